package nxm.sys.lib;

/**
 * CommandLine defines a command. Each command is defined in a commands.cnf file
 * using a single line of ascii text.
 * 
 * The command line format is as follows: cmdname support,nargs [defs]
 * where,
 * 
 * cmdname is the name of the command. It may also contain an '*' which signifies
 * that the user can enter only a subset of the command name, at the beginning of
 * the name, up to the position of the '*'. For example, a cmdname of "PR*INT"
 * signifies that the user can enter "PR" to invoke PRINT, but no less.
 * 
 * support is a code composed of one or more of the features I, P, M, H, D, O, U
 * and A. A support of "A" marks an alias; the first default of an alias is the
 * name of the aliased command.
 * 
 * nargs is the number of command arguments, optionally followed by a '+'.
 * 
 * defs are the comma separated default values of the arguments.
 */

public class CommandLine {

    private String RawCommandName    = null;
    private String CommandOption     = null;
    private String CommandSupport    = null;
    private String CommandNargsString = null;
    private String CommandDefaults   = null;
    private String aliasedCommand = null;
    private boolean isAlias = false;    
    
    public static final String DEFAULT_OPTION = "USER";
    public static final String DEFAULT_SUPPORT = "M";
    public static final String VALID_SUPPORTS = "IPMHDOUA";    
    public static final String ALL_SUPPORTS = VALID_SUPPORTS + '%';

    private static boolean Debug = false;


    /**
     * CommandLine is a convenience method for constructing a CommandLine object
     * with additional information gleaned from the path.
     * @param cmdName - Name of the command
     * @param path - List of options whose commands.cnf files are searched
     */
    public CommandLine (String cmdName, String path) {
        setAllFromFile(cmdName, path);
    }   
    

    /**
     * CommandLine - a constructor which takes a text line containing a commands.cnf
     * line (cmdname support nargsString defaults)
     */
    public CommandLine (String cmdLine) {

        this (parseRawName(cmdLine),
            null,
            parseSupport(cmdLine),
            parseNargsString(cmdLine),
            parseDefaults(cmdLine));
    }


    /**
     * CommandLine - a constructor for creating an object using discrete pieces.
     */
    public CommandLine (String cmdName, String opt, String support,
    int nargs, String defaults) {
        this(cmdName, opt, support, Integer.toString(nargs), defaults);
    }


    /**
     * CommandLine - a constructor for creating an object using discrete pieces.
     */
    public CommandLine (String cmdName, String opt, String support,
    String sargs, String defaults) {

        setName(cmdName);
        setOption(opt);
        // The support must be set before the defaults are split, because setSupport is what sets
        // isAlias.
        setSupport(support);
        setNargsString(sargs);
        // Only alias entries carry the aliased command name as their first default. It is split
        // off so that CommandDefaults keeps just the argument defaults. For example, "PRINT,1,2"
        // gives the aliased name "PRINT" and the defaults "1,2". With no comma, or a comma in
        // position 0, the defaults stay whole and no aliased name is set.
        if (isAlias && defaults != null) {
            int endOfAliased = defaults.indexOf(',');
            if (endOfAliased > 0) {
                String aliasedCommand = defaults.substring(0, endOfAliased);
                setAliasedCmd(aliasedCommand);
                defaults = defaults.substring(endOfAliased + 1);
            }
        }
        setDefaults(defaults);
    }

    /**
     * Constructor for creating an alias command
     * @param cmdName
     * @param opt
     * @param support
     * @param sargs
     * @param defaults
     * @param aliased
     */
    public CommandLine (String cmdName, String opt, String support,
    String sargs, String defaults, String aliased) {
        this(cmdName, opt, support, sargs, defaults);
        // Only a support of exactly "A" counts as an alias here; a code that merely contains 'A'
        // does not.
        boolean alias = "A".equals(support);
        if (alias) {
            setAliasedCmd(aliased);
            // This runs after the five-argument constructor, so the explicit aliased name replaces
            // any name split off the defaults.
            propagateAliasedCommandDefaults(opt, sargs);
        }
    }


    /**
     * Returns the name of the command object. Does not include the '*'.
     */
    public String getName () {
        String cmdName = RawCommandName;
        if (cmdName != null) {
            int lstar = cmdName.indexOf("*");
            // A '*' in position 0 is kept as part of the name. For example, "PR*INT" becomes
            // "PRINT".
            if (lstar > 0) {
                cmdName = cmdName.substring(0, lstar) + cmdName.substring(lstar+1);
            }
        }
        return(cmdName);
    }


    /**
     * Returns the part of the command name before the '*'.
     */
    public String getAbbrevName () {
        String cmdName = RawCommandName;
        // Unlike getName, this assumes a raw name has been set.
        int lstar = cmdName.indexOf("*");
        if (lstar > 0) {
            cmdName = cmdName.substring(0, lstar);
        }
        return(cmdName);
    }


    /**
     * getRawName returns the name as given in the commands.cnf file. It may
     * contain an '*' designator in the name.
     */
    public String getRawName() {
        return(RawCommandName);
    }


    /**
     * Returns the command support for the CommandLine.
     */
    public String getSupport () {
        return(CommandSupport);
    }


    /**
     * Returns the command argument number designator.
     */
    public String getNargsString () {
        return(CommandNargsString);
    }

    public int getNargs() {
        return nargsStringToInt(CommandNargsString);
    }

    public String getAliasedCmd() {
        return aliasedCommand;
    }

    /**
     * Returns the command default string for the CommandLine.
     */
    public String getDefaults () {
        return(CommandDefaults);
    }

    
    /** 
     * Return the ith default value from the defaults string
     */
    public String getDefault (int defnum) {
        String defstr = null;

        if (CommandDefaults != null) {
            // The defaults string is reparsed on every call, and defnum is the field position as
            // Parser numbers it.
            Parser defParser = new Parser(CommandDefaults);
            defParser.clean();
            defstr = defParser.get(defnum);
        }

        return(defstr);
    }

    /**
     * Returns the entire command line similar to a line in the file but might
     * be slightly different in spacing.
     */
    public String getCommandLine () {
        String cmdLine = "";
        // This gives "" until a name is set.
        if (RawCommandName != null) {
            cmdLine = buildCommandLine (RawCommandName, CommandSupport, 
                                        CommandNargsString, 
                                        CommandDefaults, aliasedCommand);
        }  
        
        return(cmdLine);
    }


    /**
     * Returns the option whose commands file the command was loaded from, or
     * null if not set.
     */
    public String getOption () {
        return(CommandOption);
    }


    /**
     * isInCommandsFile () - returns true if the command name is found in one of
     * the commands.cnf files of the given path.
     */
    public boolean isInCommandsFile (String path) {
        boolean exists = false;
        
        // The lookup uses the name with its '*' removed.
        if (getCommandLine(getName(), path) != null)  
            exists = true;  
        
        
        return(exists);
    }

    public static boolean isValidSupport(String in) {

        boolean status = true;
        if (in == null) {
            status = false;
        }
        else {
            int len = in.length();
            if (len <= 0) {
                status = false;
            }
            else {
                // The check stops at the first character not in VALID_SUPPORTS. '%' is rejected,
                // and so are null and "".
                for (int ii=0; ii < len && status; ii++) {
                    char ch = in.charAt(ii);
                    status = (VALID_SUPPORTS.indexOf(ch) >= 0);
                }
            }
        }
        return(status);
    }

    public static String getValidSupports() {
        return( VALID_SUPPORTS );
    }    
    

    public static String parseSupport (String cmdLine) {
        Parser cmdParser = new Parser(cmdLine);
        cmdParser.clean();
        return(cmdParser.get(2));
    }


    /**
     * Public String parseName (String cmdLine) - remove * sign from command name.
     */
    public static String parseName (String cmdLine) {
        String name = parseRawName(cmdLine);
        int la = name.indexOf("*");
        if ( la > 0 )
            name = name.substring(0, la) + name.substring(la+1);
        return(name);
    }


    public static String parseRawName (String cmdLine) {
        Parser cmdParser = new Parser(cmdLine);
        cmdParser.clean();
        return(cmdParser.get(1));
    }

    public static String parseNargsString (String cmdLine) {
        Parser cmdParser = new Parser(cmdLine);
        cmdParser.clean();
        return(cmdParser.get(3));
    }

    /**
     * Fields 4 through the last field are joined into one list, each followed by a comma. For
     * example, fields "1" and "X" give "1,X,". A nargs of 0, or -1 when the nargs field is absent,
     * gives "", never null.
     */
    public static String parseDefaults (String cmdLine) {
        Parser cmdParser = new Parser(cmdLine);

        cmdParser.clean();
        int nargs = getNargs(cmdLine);
        String defaultsString ;
        if (nargs > 0) {
            // Collect the default values following the nargs field
            String val = cmdParser.get(4);
            // An empty field is written as a comma, so later defaults keep their count of
            // separators.
            if (val == null || val=="" || val==" ") val = ",";
            defaultsString = val + ",";
            for (int i=2; i<=((cmdParser.elements())-3); i++) {
                val = cmdParser.get(i+3);
                if (val == null || val=="" || val==" ") val = ",";
                defaultsString = defaultsString + val + ",";
            }
        } else defaultsString = "";    // Nargs == 0
        
        debug("parseDefaults; returning " + defaultsString);
        
        return defaultsString;

    }


    /**
     * Command Set Section
     */
    /**
     * Public void setName (String name) - set the name of the command (exactly
     * as specified).
     */
    public void setName (String name) {
        // Names are stored upper-cased. A null name is ignored and the previous name is kept.
        if (name != null)
            RawCommandName = name.toUpperCase();
    }


    /*
     * Public boolean setAbbrevName (String abbrevName) - set the allowable
     * subset of the command name. Must match beginning of command name. On match,
     * return true.
     */
    public boolean setAbbrevName(String abbrevName) {
        String setNameStr = null;
        String cmdName = getName();
        String rawCmdName = getRawName();
        // There are four cases. If the input equals the raw name, '*' is appended, so the full
        // name is required. If it has the name's length, the input plus '*' is used. If it has a
        // '*', that position marks the abbreviation within the name. Otherwise the input must be a
        // prefix of the name. abbrevName must not be null. When no case matches, the name is left
        // unchanged and false is returned.
        if (abbrevName.equalsIgnoreCase(rawCmdName)) {
            setNameStr = rawCmdName + "*";
        }
        else if (abbrevName.length() == cmdName.length()) {
            setNameStr = abbrevName + "*";
        }
        else {
            int lstar = abbrevName.indexOf("*");
            if (lstar > 0) {
                String nameToStar = abbrevName.substring(0, lstar);
                // For example, "PRI*" against PRINT gives "PRI*NT". A star at the end of the name
                // is dropped.
                if (cmdName.length() >= lstar &&
                cmdName.substring(0, lstar).equalsIgnoreCase(nameToStar)) {
                    String rawName = cmdName.substring(0, lstar);
                    String afterStar = cmdName.substring(lstar);
                    if (afterStar.length() > 0) {
                        rawName += "*" + afterStar;
                    }
                    setNameStr = rawName;
                } 
            }
            else {
                int la = abbrevName.length();
                if (la > 0 && cmdName.length() >= la) {
                    String cmdAbbrev = cmdName.substring(0, la);
                    if (cmdAbbrev.equalsIgnoreCase(abbrevName)) {
                        // For example, "pr" against PRINT gives "PR*INT". A full-length match gets
                        // no '*'.
                        String rawName = cmdName.substring(0,la);
                        if (!cmdAbbrev.equalsIgnoreCase(cmdName)) {
                            rawName += "*" + cmdName.substring(la);
                        }
                        setNameStr = rawName;
                    }  
                } 
            }
        }
        if (setNameStr != null) {
            setName(setNameStr);
        }
        return (setNameStr != null);
    }

    /*
     * Public void setOption (String opt) - set the command file name into which
     * the command was loaded from.
     */
    public void setOption (String opt) {
        CommandOption = opt;
    }


    /*
     * Public void setSupport (String support) - set the support of the command
     * to one of the accepted type in CommandSupport.
     */
    public void setSupport (String support) {
        CommandSupport = support;
        isAlias = "A".equals(support);
    }


    public void setNargsString (String nargsString) {
        int nargs = 0;
        String sargs = nargsString;
        int plusIndex = (nargsString != null) ? nargsString.indexOf("+") : -1;
        String moreString = "";
        if (sargs != null) {
            // A '+' in position 0 is not treated as the open-ended marker. Null or unparseable
            // text becomes 0.
            if (plusIndex > 0) {
                sargs = sargs.substring(0, plusIndex);
                moreString = "+";
            }
            try {
                nargs = Integer.parseInt(sargs);
            }
            catch (NumberFormatException e) { nargs = 0; }
        }
        setNargsString(nargs);
        // The '+' is re-appended after the number is normalised. For example, "03+" becomes "3+",
        // "x+" becomes "0+", and null becomes "0".
        CommandNargsString = CommandNargsString + moreString;
    }

    /*
     * Public void setAliasedCmd (String aliasedCmd) - sets the command that 
     * is being aliased.
     */
    public void setAliasedCmd(String aliasedCmd) {
        aliasedCommand = aliasedCmd;
    }
    
    /*
     * Public void setDefaults (String defaults) - set the default values for
     * the command.
     */
    public void setDefaults(String defaults) {
        CommandDefaults = defaults;
    }
 
    /**
     * Command Static Section
     */
    
    public static int nargsStringToInt(String sargs) {
        // -1 marks a missing nargs string, while 0 marks one that would not parse. For example,
        // "3+" gives 3.
        int nargs = -1;
        if (sargs != null) {
            try {
                int index = sargs.indexOf("+");
                if (index > 0) {
                    sargs = sargs.substring(0, index);
                }
                nargs = Integer.parseInt(sargs);
            }
            catch (NumberFormatException e) { nargs = 0; }
        }
        return(nargs);
    }
    
    public static String buildCommandLine(String cmdName, String support, 
                                          String nargsString, String defaults) {
        String line = "";
        String tabstr = "";

        // The columns are the name padded to 15 and support,nargs padded to 7, each followed by
        // one space.
        String cmdNamePad = StringUtil.padRight(cmdName, 15) + " ";
        String padString = StringUtil.padRight(support + "," + 
                                               nargsString, 7) + " ";
        line = cmdNamePad + padString + defaults;
        return (line);
    }
    
    private static String buildCommandLine(String cmdName, String support, 
            String nargsString, String defaults, String aliased) {
        String line = "";
        String tabstr = "";
        boolean isAlias = "A".equals(support);
        
        String cmdNamePad = StringUtil.padRight(cmdName, 15) + " ";
        // An alias is written with its nargs one higher, to count the aliased name that is written
        // back ahead of the defaults.
        String padString = isAlias ? 
               StringUtil.padRight(support + "," + getNArgsStringAlias(nargsString), 7) + " " :
               StringUtil.padRight(support + "," + nargsString, 7) + " ";
        line = cmdNamePad + padString;
        line += isAlias ? "," + aliased + defaults : defaults;
        return (line);
    }


    /** 
     * Adjusts the defaults and nargs string of an alias command using 
     * defaults/nargs from the referenced command if they are not set.
     * @param path directories in which to search for the referenced command
     * @param sargs string holding the nargs for the alias; if null or empty the
     * nargs of the referenced command are used
     */
    public void propagateAliasedCommandDefaults(String path, String sargs) {
        // This only fills in what the alias left unset. Defaults come from the aliased command
        // only when none were given, and nargs only when sargs is null or empty.
        if (aliasedCommand == null) return;

        // The aliased command's line is looked up along path. If it is not found, its getters
        // return null.
        CommandLine aliasedCommandLine = new CommandLine(aliasedCommand, path);
        if (CommandDefaults == null) {
            CommandDefaults = aliasedCommandLine.getDefaults(); 
        }
        if (sargs == null || sargs.isEmpty()) {
            setNargsString(aliasedCommandLine.getNargsString());
        }
    }





    private String getOption (String path) {
        return(getOption(RawCommandName, path));
    }


    private static int getNargs(String cmdLine) {
        String sargs = parseNargsString(cmdLine);
        int nargs = nargsStringToInt(sargs);
        return nargs;
    }
    
    private static String getNArgsStringAlias(String cmdRegularArgsStr) {
        // For example, "2+" becomes "3+" and "2" becomes "3". Text that is not numeric throws
        // NumberFormatException.
        boolean hasPlus = cmdRegularArgsStr.endsWith("+");
        String numberStr = hasPlus ? cmdRegularArgsStr.substring(0, cmdRegularArgsStr.length() - 1) : cmdRegularArgsStr;
        int number = Integer.valueOf(numberStr);
        number = number + 1;
        String aliasNArgs = hasPlus ? number + "+" : "" + number;
        return aliasNArgs;
    }    
    
    private void setNargsString (int nargs) {

        CommandNargsString = Integer.toString(nargs);
    }

    private static String getOption (String cmdName, String path) {
        String optionOut = null;
        String cmdLine = null;
        Parser pathParser = new Parser(path);

        // Options are searched in path order, and the first commands file containing the name
        // decides.
        for (int i=1; i<=pathParser.elements(); i++) {
            String opt = pathParser.get(i);
            // A new Midas is created for each option searched.
            Midas M = new Midas();
            String fname = M.io.name("CFG", "COMMANDS", "CNF", opt);
            TextFile infile = new TextFile(M, fname);
            cmdLine = getCommandLineFromText(cmdName, infile);
            if (cmdLine != null) {
                optionOut = opt;
                break;
            }
        }
        return(optionOut);
    }


    private static String getCommandLine (String cmdName, String path) {
        String cmdLineOut = null;
        Parser pathParser = new Parser(path);
        for (int i=1; i<=pathParser.elements(); i++) {
            String opt = pathParser.get(i);
            Midas M = new Midas();
            String fname = M.io.name("CFG", "COMMANDS", "CNF", opt);
            TextFile infile = new TextFile(M, fname);
            String cmdLine = getCommandLineFromText(cmdName, infile);
            if (cmdLine != null) {
                cmdLineOut = cmdLine;
                break;
            }  
        }
        return(cmdLineOut);
    }


    private void setAllFromFile (String cmdName, String path) {
        Parser pathParser = new Parser(path);
        String opt = null;
        Midas M = new Midas();
        String fname = null;
        String cmdLine = null;

        for (int i=1; i<=pathParser.elements(); i++) {
            opt = pathParser.get(i);
            fname = M.io.name("CFG", "COMMANDS", "CNF", opt);
            TextFile infile = new TextFile(M, fname);
            cmdLine = getCommandLineFromText(cmdName, infile);
            // If no option holds the command, every field keeps its initial value and isAlias
            // stays false.
            if (cmdLine == null) continue;  
            
            // Found the command; set all paramaters and return.
            setOption(opt);
            setName(parseRawName(cmdLine));
            setSupport(parseSupport(cmdLine));
            setNargsString(parseNargsString(cmdLine));
            String defaults = parseDefaults(cmdLine);
            if (isAlias) {
               // parseDefaults never returns null, so indexOf is always applicable here.
               int endOfAliased = defaults.indexOf(',');
               if (endOfAliased > 0) {
                   String aliasedCommand = defaults.substring(0, endOfAliased);
                   setAliasedCmd(aliasedCommand);
                   defaults = defaults.substring(endOfAliased + 1);
                }
            }            
            setDefaults(defaults);
            break;
        }
    }


    private static String getCommandLineFromText (String cmdName, TextFile infile) {
        boolean done = false;
        String lineout = null;

        // A null name returns null without opening the file. The file is closed only when it was
        // opened.
        if (cmdName != null && infile.open(33)) {
            while (!done) {
                String line = infile.read();
                if (line == null) {  // EOF
                    done=true;
                    continue;
                }
                String curname = CommandLine.parseRawName(line);
                // The match is exact and case-sensitive on the name with its '*' removed. An
                // abbreviation typed by a user is not matched here.
                int la = curname.indexOf("*");
                if ( la > 0 )
                    curname = curname.substring(0, la) +
                        curname.substring(la+1);
                if (curname.compareTo(cmdName) == 0) {
                    lineout = line; done = true;
                }
            }
            infile.close();
        }
        return(lineout);
    }
    
    
    private static void debug (String str) {
        if (Debug) System.out.println(str);
    }
    
}
