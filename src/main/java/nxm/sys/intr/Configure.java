package nxm.sys.intr;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.OptionTree;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.TextFile;

//- STOP
//: Command configuration file processor
//--
//- Configure intrinsic.
//- It reads an option's commands.cnf file and adds its command
//- definitions to the dictionary.
//- STOP
//# ord: Macro/Command
public class Configure extends Intrinsic
{
	@Override
	public int process()
	{
		String func = MA.getU("FUNC");
		String opt = MA.getU("OPT", "SYS");
		warn = MA.getState("/WARN", true);
		// FUNC holds letters: K clears and C adds. With both, the clear runs first, so "KC"
		// reloads from scratch.
		if (func.indexOf("K") >= 0)
			clear_commands();
		if (!opt.equals("") && func.indexOf("C") >= 0)
			add_commands(opt);
		return 9;
	}

	private void clear_commands()
	{
		M.dictionary.clear();
		MR.put("OPT.PATH", "", 16);
		OptionTree.removeFromOptClasspath(MR.getTable("OPT.CLASSPATH"), "*");
	}

	private final int MIN_CMD_ABBREV = 2;

	/**
	 * Reads the option's commands.cnf into the dictionary, then moves the option to the front of
	 * OPT.PATH.
	 */
	private void add_commands(String option)
	{
		String prevLine = null;

		String fname = M.io.name("CFG", "COMMANDS", "CNF", option);
		TextFile file = new TextFile(M,fname);
		boolean open = file.open(33);
		String line;

		// A missing file only produces messages. The read loop is then skipped but close() is
		// still called.
		if(!open)
		{
			// Before reporting error, check for X-Midas formatted command file:
			String cfg = M.io.name("CFG", "COMMANDS", "CFG", option);
			BaseFile cfgf = new BaseFile(this, cfg);
			if (cfgf.exists())
			{
				M.info("No NeXtMidas commands found for option [" + option
					+ "], only X-Midas commands were found.");
			}
			else
			{	// try checking if X-Midas formatted commands file is available:
				String optCfgPath = OptionTree.getOptionPath(M, option, "cfg");
				if (optCfgPath == null)
				{
					if (warn)
					{
						M.warning("Unable to find option [" + option + "] on command.cnf. Assuming raw jar. ");
					}
				}
				else
				{
					cfg = FileName.addPathRootExt(optCfgPath, 
							"commands", "cfg");
					cfgf = new BaseFile(this, cfg);
					if (cfgf.exists())
					{
						M.info("No NeXtMidas commands found; only X-Midas commands were found for option ["
							+ option + "]");
					}
					else if (warn)
					{
						M.warning("No file commands.cnf found for option [" 
							+ option + "] at path=["+optCfgPath+"]. Assuming raw jar.");
					}
				}
			}
		}

		while(open && ((line = file.readProper()) != null))
		{
		Parser conf = new Parser(line);

		conf.clean();

		String name = conf.get(1);
		
		int ln = name.length();
		// A '*' marks the abbreviation point and is removed. For example, "CAL*CULATOR" becomes
		// "CALCULATOR;SYS:3". Without a '*', or with one at index 0, the full length is used.
		int la = name.indexOf("*");	// la: index of abbreviation point

		if(la > 0)
			name = name.substring(0,la) + name.substring(la + 1);
		else
			la = name.length();

		name += ";" + option + ":" + la;	// NAME;OPTION:ABBREV
		line = conf.getAll();
		// ln is the original name length, so everything after the first field is re-attached
		// unchanged.
		line = name + line.substring(ln, line.length());
		// check if command being inserted is in alphabetical order
		if ((prevLine != null) && (line.charAt(0) < prevLine.charAt(0)))
			M.warning("Command '"+line+"' appears out-of-order in "+option);
		prevLine = line;
		line = checkArgCount(line);	// correct the number of arguments

		if(option.equals("SYS"))
			M.dictionary.append(line);
		else
			M.dictionary.insert(line);
		}
		file.close();
		// Rebuilt once after all lines are loaded.
		M.dictionary.genAlpha();

		// Update the OPT.PATH results entry:

		removeFromPath(option);
		addToPath(option);
	}

	//: check if the number of arguments entered in the command.cnf file
	//- matches the number of arguments currently being passed
	private String checkArgCount(String line)
	{
		//- create parser object
		Parser parser = new Parser(line);

		//- get num of args from command.cnf file
		String NARGS = parser.get(3); // third element in command.cnf file
		// A '+' suffix allows extra defaults, so no count correction is made.
		boolean xargs = false;

		//- check if nargs has '+'
		if(NARGS.endsWith("+"))
		{
			NARGS = NARGS.substring(0, NARGS.length()-1);
			xargs = true;
		}

		//- create int version of arg count
		int numArgs = -1;
		try
		{
			// A non-numeric count leaves -1, so any positional default triggers a rewrite.
			numArgs = Integer.parseInt(NARGS);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		//- num of args passed in
		int argCount = 0;

		// Defaults start at element 4; switches are not counted.
		for(int arg = 1; (arg+3) <= parser.elements(); arg++)
		{
			//- switches start with a slash and are not counted
			if(!parser.get(arg+3).startsWith("/"))
				++argCount;
		}

		//- check if they match
		if(!xargs && (argCount > numArgs))
		{
			//- split the command name to remove unecessary flags
			String nameParts[] = parser.get(1).split("[:;]");

			//- log an error warning about the num of args not matching
			Shell.warning(String.format
				(
					"The %s command takes in %d parameters, but %d defaults " +
					"given. Please run 'UPDATE %s;%s' to correct this.",
					nameParts[0], numArgs, argCount, nameParts[0],
					nameParts[1]
				));

			//- a new line to return
			String newLine = parser.get(1) + "," + parser.get(2) + "," +
				argCount + ",";
	
			//- loop through and create the new command string
			for(int i = 4; i <= parser.elements(); i++)
				newLine += parser.get(i) + ",";
			
			//- return new line with updated arg count
			return newLine;
		}

		//- don't do anything and return the original line
		return line;
	}

	private void addToPath(String optName)
	{
		String s = MR.getS("OPT.PATH");
		// The new option goes to the front.
		if(s == null || s.length() == 0)
			s = optName;
		else
			s = optName + "," + s;
		MR.put("OPT.PATH", s, 16);

		Shell.addOptToClasspath(optName, true);
	}

	private void removeFromPath(String optName)
	{
		String s = MR.getS("OPT.PATH");
		if(s == null || s.length() == 0)
		{
			return;
		}
		// Commas on both ends make only whole entries match. For example, "A,SYS,B" minus SYS
		// gives ",A,B," and then "A,B". Only the first occurrence is removed.
		String sc = "," + s + ",";
		String oc = "," + optName + ",";
		int i = sc.indexOf(oc);
		if(i < 0)
		{
			return;
		}
		// At the start, the leading ",SYS" is dropped: ",SYS,B," becomes ",B,".
		if(i == 0)
			sc = sc.substring(optName.length() + 1);
		else
			sc = sc.substring(0,i) + sc.substring(i + optName.length() + 1);
		// Removing the only entry leaves "," and clears the path.
		if(sc.equals(","))
			s = "";
		else
			s = sc.substring(1,sc.length()-1);
		MR.put("OPT.PATH", s, 16);
	}

	private boolean warn = true;
}
