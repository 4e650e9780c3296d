package nxm.sys.intr;

import java.util.regex.Pattern;

import nxm.sys.lib.Args;
import nxm.sys.lib.CommandLine;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.TextFile;

public class Update extends Intrinsic {
 
 /**
  * An optional single '*' may follow the first character, e.g. UPD*ATE; a leading '*' does not
  * match.
  */
 private static final Pattern CMD_NAME_REGEX = Pattern.compile("[A-Z_][A-Z0-9_]*([*][A-Z0-9_]*)?");
 
 CommandLine OldCmdLine;  // Definition of current command
 CommandLine CurCmdLine;  // Modified command defintion
 String path;  // Commands file directory path
 boolean done;            // Set when not to update command record
 @Override
 public int process() {
  done = false;
  boolean delete = MA.getState("/DELETE");
  boolean autoUpdate = MA.getState("/AUTO") || delete;
  String commandName = MA.getS("NAME");
  String support = MA.getS("SUPPORT");
  String sargs = MA.getS("NARGS");
  String opt = "";
  String aliased = MA.getS("ALIASED");
  // A dictionary form entry is resolved first, so the real command is updated rather than its
  // alias.
  commandName = getCommandName(commandName);
    
  int iSemi;
  // Get command name and optional command tree
  iSemi = commandName.indexOf(";");
  // NAME may carry a tree after ';', e.g. "MYCMD;USER" gives name MYCMD and option USER.
  if (iSemi >= 0) {
   opt = commandName.substring(iSemi+1);
   commandName = commandName.substring(0,iSemi);
  }
  if (commandName.length() == 0) {
   commandName = promptUser("Command name","", null);
   if (commandName == null || commandName.length() == 0) throw new MidasException ("UPDATE: No command name specified.");
   commandName = commandName.toUpperCase();
  }
  if (commandName.endsWith(".MM") || commandName.endsWith(".JAVA") || commandName.endsWith(".FOR")) {
   throw new MidasException("UPDATE: Illegal command name '" + commandName +
        "'. Do not include file extension when calling UPDATE.");
  }
  if (!CMD_NAME_REGEX.matcher(commandName).matches())
   throw new MidasException("UPDATE: Illegal command name '" + commandName +
       "'. Command names must start with a letter and may only include letters (A-Z) numbers (0-9) and the underscore (_)." );
  
  // An OPT argument takes precedence over the ';' suffix; the warning appears only when they
  // differ ignoring case.
  String savedOpt = opt;
  opt = MA.getS("OPT",opt);
  if (!savedOpt.equals("")) { 
   if (!savedOpt.equalsIgnoreCase(opt)) M.warning("Option '" + savedOpt + "' on command name overridden by OPT=" + opt);
  }
  // String concatenation turns a missing OPT.PATH result into the text "null" instead of a null
  // reference.
  path = ""+M.results.get("OPT.PATH");
  if (!autoUpdate) { // USE SPECIFIC OPTION
   // Outside /AUTO, an explicit option narrows the lookup path to that single tree.
   if (opt != null && !opt.equals("")) path = opt;
  }    
  // Load current command
  OldCmdLine = new CommandLine(commandName,path);
  if (OldCmdLine.isInCommandsFile(path))  { // Does command exist
   CurCmdLine = OldCmdLine;
  } else { // New command
   CurCmdLine = new CommandLine(commandName, opt, support,sargs,aliased+",");
  }
  // Assemble updates
  if (opt != null && !opt.equals("")) { // Command tree specified
   CurCmdLine.setOption(opt);
  }
  if (MA.isPresent("SUPPORT")) { // Support specified
   CurCmdLine.setSupport(support);
  }
  if (MA.isPresent("NARGS")) { // Nargs specified
   CurCmdLine.setNargsString(sargs);
  }
  if (MA.isPresent("ALIASED")) { // Aliased specified
   Args aliasedArgs = Shell.parseCommand(M, aliased);
   CurCmdLine.setAliasedCmd(aliasedArgs.name);
  }
  // This runs after the NARGS argument, so a dictionary NARGS entry overrides it.
  int entry = M.dictionary.findMatch(commandName);
  if (entry != -1) {
   nxm.sys.lib.Table tbl = M.dictionary.getEntry(entry);
   if (tbl != null && tbl.containsKey("NARGS")) CurCmdLine.setNargsString(tbl.getS("NARGS"));
  }
  int nargs = CurCmdLine.getNargs();
  String defs = ",";
  boolean anyDefaultsPresent = false;
  // Builds ",d1,d2,...,", e.g. two defaults A and B give ",A,B,"; absent DEFi keep the existing
  // default.
  for(int i = 1; i <= nargs; i++) {
   String defStr = MA.getS("DEF"+i);
   if (defStr == null || defStr == "") {
    defs = defs.concat(CurCmdLine.getDefault(i) + ",");
   } else {
    anyDefaultsPresent = true;
    defs = defs.concat(defStr + ",");
   }
  }
  // Defaults are rewritten only when at least one DEFi was given.
  if (anyDefaultsPresent) CurCmdLine.setDefaults(defs);

  // Prompt user (unless /AUTO)
  if (!autoUpdate && !done) prompt(commandName);
  
  // Update commands file
  if (!done) {
   updateCommand(delete);
   Shell.runCommand(M,"PATH,REDO");
  }

  return 9;
 }
 private String getCommandName(String cmdName) {
  // Interpret command name which may be defined on a dictionary table with a form entry.
  // i.e. - MY_COMMAND=FORM:ACTUAL_COMMAND_NAME
  // In this case we want to update our current command definition rather than the one we are renaming.
  Parser p = M.dictionary.findParser(cmdName);
  if (p != null) {
   // Keeps the text before the first ';' of the form's first field.
   String tmp = p.get(1);
   int i = tmp.indexOf(';');
   return (i >= 0) ? tmp.substring(0,i) : tmp;
  }
  return cmdName;
 }
 public void prompt(String commandName) {

  String opt;
  String nameAbbrev;
  String nameFull;
  String support;
  String sargs;
  String aliasOf;
  String aliasDef;
  // Ask for command tree (with default)
  if (!MA.isPresent("OPT")) {
   opt = CurCmdLine.getOption();
   // Defaults to the first comma-separated path entry, e.g. "USER,SITE" gives USER.
   if (opt.equals("") && path != null) { // Choose first entry of the path if none is specified
    int index = path.indexOf(",");
    if (index != -1) opt = path.substring(0, index);
    else opt = path;
   }
   opt = promptUser("Option tree (USER, SITE, UCL, etc):", opt, "Invalid option tree entered");
   if (opt != null && opt != "") CurCmdLine.setOption(opt);
   else done = true;
  }
  // This is a case-insensitive substring test against the whole path string.
  if (path.toUpperCase().indexOf(CurCmdLine.getOption().toUpperCase()) < 0) 
   M.error(CurCmdLine.getOption() + " is not in path "+path);

  // Abbreviation
  nameAbbrev = CurCmdLine.getAbbrevName();
  nameFull = CurCmdLine.getName();
  // A name containing '*' after its first character is not asked for an abbreviation.
  if (commandName.indexOf("*") <= 0) {
   nameAbbrev = promptUser(nameFull+ " Abbreviation:", nameAbbrev, "Invalid name abbreviation entered");
  }
  CurCmdLine.setAbbrevName(nameAbbrev);
  
  // Support
 
  if (!MA.isPresent("SUPPORT")) {
   support = CurCmdLine.getSupport();
   if (support == null || support == "") support = "M"; // Default to Mode if unspecified. 
   support = promptUser("Support (Any of: IPMHDOUA)", support, "Invalid support entered");
   if (support != null && support != "") {
    support = support.trim().toUpperCase();
    if (!CommandLine.isValidSupport(support)) {
     M.error("Invalid support '" + support + "' entered. Valid supports are " + CommandLine.getValidSupports());
    }
    CurCmdLine.setSupport(support);
   }
   else done = true;
  } 
  
  // Command to be Aliased
  boolean isAlias = "A".equals(CurCmdLine.getSupport());
  // Only alias commands are asked for a target; a changed target clears defaults and reloads them
  // from the aliased command.
  if (isAlias && !MA.isPresent("ALIASED")) {
   aliasOf = CurCmdLine.getAliasedCmd();
   aliasDef = aliasOf==null? "" : aliasOf;  
   aliasOf = promptUser("Command to be aliased [" + aliasDef + "] ", aliasOf,"Invalid Command entered");
   if (aliasOf != null && aliasOf != "") { // made a change
    if (!aliasOf.equalsIgnoreCase(CurCmdLine.getAliasedCmd())) { // if change is different than original
     Args aliasedArgs = Shell.parseCommand(M,aliasOf);
     CurCmdLine.setAliasedCmd(aliasedArgs.name);
     CurCmdLine.setDefaults(null);
     CurCmdLine.propagateAliasedCommandDefaults(path, MA.getS("NARGS"));
    }
   } else done = true;
  }
  
  // Number of arguments
  if (!MA.isPresent("NARGS")) {
   sargs = CurCmdLine.getNargsString();
   sargs = promptUser("Number of arguments", sargs, "Invalid NARGS entered");
   if (sargs != null && sargs != "") CurCmdLine.setNargsString(sargs); 
   else done = true;
   // Check if user supplied number of arguments...if they did, we need to prepopulate the default with their supplied one
   CurCmdLine.propagateAliasedCommandDefaults(path, sargs);
  }

  // Defaults
  int nargs = CurCmdLine.getNargs();
  String defs = ",";
  for(int i = 1; i <= nargs; i++) {
   String token = CurCmdLine.getDefault(i);
   if (!MA.isPresent("DEF"+i)) {
    if (token == null) token = "";
    token = promptUser("Default (TAG=value or - to remove) " + i,token,"Invalid default value entered");
   }
   // "-" leaves an empty slot, e.g. ",," for the first argument.
   if (token.equals("-")) {
    defs = defs.concat(","); // Remove default
   } else { 
    defs = defs.concat(token + ","); // Append comma (but not for minus case above)
   }
  }
  CurCmdLine.setDefaults(defs);

 }
 private String promptUser(String prompt, String def, String warnMsg) {
  // Prompt user and return response.  If response is invalid return default or if no default warn.
  if (def != null) prompt += " [" + def + "] -> ";
  String strInput = M.terminal.getInput(prompt, "", 2);
  // Answers starting with '!', '[' or '^' are discarded, which makes them fall back to the
  // default.
  if (strInput.startsWith("!") || strInput.startsWith("[") || strInput.startsWith("^")) { // Filter for special characters
   Shell.warning("Invalid input. Setting to default, if applicable");
   strInput = "";
  }
  if (strInput.length() == 0) { // Handle default
   strInput = def;
   // With no default the warning is issued and null is returned.
   if (def == null) M.warning(warnMsg);
  }
  return strInput;
 }
 private String[] getTemplate() {
     // Get template commands
     String fname = M.io.name("CFG","commands","template","SYS");
     TextFile infile = new TextFile(M,fname);
     String[] lines = null;
     if (infile.open(32)) lines = infile.readAllLines();
     else lines = new String[0];
     infile.close();
     return lines;
 }
 private void updateCommand(boolean delete) {
  boolean updated = false;
     // Get real commands
     String fname = M.io.name("CFG","commands","cnf",CurCmdLine.getOption());
     TextFile infile = new TextFile(M,fname);
     TextFile outfile = new TextFile(M,fname);
     String cmdName = CurCmdLine.getName();
     String[] lines = null;
     // All lines are read and the input closed before the same file is reopened for writing.
     if (!infile.exists()) lines = getTemplate(); // First time so use template
     else { // Read pre-existing commands from file
      infile.open(8193);
      lines = infile.readAllLines();
     }
     infile.close();
     // Save commands to new file
     outfile.open(8194);
     // Assumes the lines are sorted by name and inserts the new line before the first name that is
     // not smaller.
     for (String line : lines) {
      
      CommandLine tempCL = new CommandLine(line);
      String curname = tempCL.getName();
      // Add new line if not found
      int comparison = curname.compareTo(cmdName);
      if (comparison >= 0 && !updated) {
       if (!delete) writeCommand(outfile);
       // An equal name is dropped, so the old entry is replaced, or simply removed when deleting.
       if (comparison > 0) outfile.writeln(line);  // Don't duplicate existing line
       updated = true;
      } else {
       outfile.writeln(line);
      }
     }
     // A name sorting after every existing entry is appended here.
     if (!updated && !delete) writeCommand(outfile); // Update was at the end o the list
     outfile.close();
     
 }
 private void writeCommand(TextFile outfile) {
     // Write new command line to outfile
     outfile.writeln(CurCmdLine.getCommandLine());
 }
}
