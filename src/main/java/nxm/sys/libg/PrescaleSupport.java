package nxm.sys.libg;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Args;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataFileHeader;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.prescaler;

@InternalUseOnly
public class PrescaleSupport
{
    private String inFile;
    private Midas M;
    private MPlot MP;
    private Args MA;
    private boolean debug = false;
    private boolean needScaleTable;
    private Table scaleTable;
    private static final String DEFAULT_OUTCOPY = "plot_internal_prescale_temp_out.tmp{AUX=RAM}";
    /**
     * Yields "SCALEKW", the key name used inside a prescale setup table.
     */
    private final String KEY_FOR_KEYWORD_NAME = "/SCALEKW".substring(1);//SCALEKW without the leading switch slash

    private boolean externalPrescale;
    private String inFileAfterPrescale;
    private String prescalerKeywordSwitch = "";
    private Keywords extHeaderKeywords; //only inited if keyword based prescaling was requested
    //PRESCALE RUN COMMAND STUFF
    private boolean needWaitToOpenOutInFile;
    private prescaler plotPrescaler = null;//instance of executed prescale command
    private int percent = 100;//means run full prescale command
    private String prescalarOut = null;

    //SETUP TYPE RELATED
    private boolean prescalerExternal;
    private boolean preferKeyword;
    private String prescaleKeywordName = "";
    private boolean runPrescaleCommand;
    private String prescaleType;
    private String scaletableResultName;
    private Table quals = null;
    private Table prescaleSetupTable = null;
    
    //AUTO PRESCALE HANDLING
    private static boolean psdAutoPrescale = false; //GLOBAL SETTING FOR PSD APS
    private static final int DEFAULT_MAX_SIZE_ALL_PRESCALE = 256000;
    private int maxSizeFullPrescale = DEFAULT_MAX_SIZE_ALL_PRESCALE; //allow caller to overwrite this
    
    //fields used in file header, required for autoprescale
    BaseFile bf = null;
    DataFileHeader dfHeader = null;
    boolean singleInputFile;

    //DB CONVERSION FACTORS
    private static final double SCALE_10LOG = 10 / Math.log(10);
    private static final double SCALE_20LOG = 20 / Math.log(10);

    //works closely with open (which should always occur immediately after)
    public boolean initPrescale(Midas M, MPlot MP, Args MA, String inFile) 
    {
    	this.M = M; this.MP    = MP; this.MA    = MA; this.inFile = inFile;
    	// A "|" separates several input files; a null name also counts as not single.
    	singleInputFile = inFile!=null&&!inFile.contains("|");
    	if (MA.find("SCALETABLE"))setScaleTable(MA.getTable("SCALETABLE"));
        //PRESCALE SETTING PRIORITY:
        //                   1. Prescale setup table inside qualifiers
        //                   2. Prescale specified at command line
        //                   3. (if All plot and 1000 or 2000) file header defined auto prescale

        boolean qualifierBasedPrescale = false;
        if (singleInputFile)
        {
            bf = BaseFile.getInstanceFor(M, inFile);
            prescaleSetupTable = getPrescaleTableFromQuals();
            qualifierBasedPrescale = prescaleSetupTable!=null && !prescaleSetupTable.isEmpty();
        }
        boolean prescaleDirectlySpecified = qualifierBasedPrescale || MA.find("/PRESCALE");
        
        //AUTO PRESCALE CHECK
        boolean autoPrescale = false;
        // Names starting with "_" never auto prescale; runPrescale sends their output to
        // DEFAULT_OUTCOPY when OUTCOPY is not given.
        if (!prescaleDirectlySpecified && singleInputFile && bf instanceof DataFile && !inFile.startsWith("_")){
            autoPrescale = isAutoPrescale();
            // A negative value always passes the percent<=20 test in runPrescale, so the command
            // gets /RANDOM=-256000 with the default maximum size, or the negated size given to
            // setMaxSizeFullPrescale.
            if (autoPrescale) percent = -1 * maxSizeFullPrescale;//controls threshold of when to run full
        }

        // An explicit false for /PRESCALE vetoes both qualifier and auto prescaling.
        return (prescaleDirectlySpecified||autoPrescale) && !isPrescaleForcedOff();
    }


    /**
     * Open the file: either the file specified at command line or the result of a prescaler command
     * Also may have to read in the external header keywords (if keyword prescaling is requested) and/or fill
     * scale table or handle running the appropriate prescale command.
     * <p>
     * Prescale types:
     * <li>  RANDOM    run prescaler command with /RANDOM=<val>
     * <li>  INTERNAL  run the prescaler command internally
     * <li>  EXTERNAL  use scale table supplied from outside
     * <li>  KEYWORD   scales from the keyword (default "VOLATILE_KW_PLOT_SCALE")
     *
     * @return true means launched asynch command but file may not be available yet
     */
    public boolean open()
    {
        // initPrescale sets bf only for a single input file.
        if (bf==null) bf = BaseFile.getInstanceFor(M, inFile);
        // Reset on every open; the table path clears needScaleTable when a table was supplied.
        needScaleTable       =true;
        runPrescaleCommand   =true;
        //use the prescale setup table from the quals if present, else the command line
        if (prescaleSetupTable != null && !prescaleSetupTable.isEmpty())
            tableBasedStatusUpdate(prescaleSetupTable);
        else commandLineStatusUpdate();

        boolean waitingOnPrescale = false;
        if (prescalerExternal) waitingOnPrescale = externalPrescalingSetup();
        else
        {
            // Only EXTERNAL takes a scale table from outside; the other types run on one file.
            if (!singleInputFile)//since not in external
            {   M.warning("Multiple input files not allowed on any prescaling type except EXTERNAL, defaulting to regular plot scaling");
                runPrescaleCommand = false;
                needScaleTable     = false;
                return false;//not selected
            }
            //PROCESS HEADER, gets and/or fills scale table
            boolean validFileType = processFileHeaderAndKeywords(preferKeyword);
            if (!validFileType)
            {
                runPrescaleCommand = false;
                needScaleTable     = false;
                return false;
            }
            //File Not Calculated Prescales
            if (   !preferKeyword
                && !prescaleType.startsWith("int") //if not proper type then run with command since that is internal default
                && !prescaleType.startsWith("rand")
                && !prescaleType.equals(""))//make sure being specified as default or correct type else warn and default to internal
            {   M.warning("Invalid prescale option "
                           +prescaleType+", defaulting the prescaler command to be run internally");
            }
            if (runPrescaleCommand) 
            {
                waitingOnPrescale = true;
                runPrescale();
            }
        }
        if (debug)M.info(toString()+"\n\n");
        return waitingOnPrescale;
    }
    
    private Table getPrescaleTableFromQuals()
    {
        Table prescaleSetupTable = null;
        Object prescaleValue = bf.getQualifier("PRESCALE");
        if (prescaleValue != null)
        {
            // A value containing a brace is parsed as a whole table, any other string becomes its
            // TYPE, and other objects are ignored.
            if (prescaleValue.toString().contains("{"))
                 prescaleSetupTable = new Table(prescaleValue.toString());
            else if (prescaleValue instanceof String)
                 prescaleSetupTable = new Table("{TYPE="+prescaleValue+"}");
        }
        return prescaleSetupTable;
    }
    
    private boolean isAutoPrescale()
    {
        // Auto prescale needs /ALL and an MP.scale of at most 3.
        if (MA.getState("/ALL") && MP.scale<=3)
        {
            if (dfHeader ==null)dfHeader = new DataFileHeader((DataFile)bf);

            if (!dfHeader.isAbleToParseHeader())return false;
            if (dfHeader.getType()==1000 && isSupported1000Mode())
            {
                // Y1 or Y2 given on the command line disables auto prescaling for type 1000.
                return !MA.find("Y1") && !MA.find("Y2"); //user can override direct scaling if set on cmd line
            }
            // Type 2000 also requires the global flag set through setPSDAutoPrescale.
            return psdAutoPrescale&&dfHeader.getType()==2000&&isSupportedPSD()
            		&& !MA.find("Z1")&&!MA.find("Z2"); //Z Overrides
        }
        return false;
    }
    
    //trusts isAutoPrescale to have built the file header
    @InternalUseOnly("public to support JUnit tests")
    public boolean isSupported1000Mode()
    {
        if (MP.mode == 0) return true;

        boolean dbModeSpecified = MP.mode==7 || MP.mode==8;
        // Modes 7 and 8 are the ones dbAdjust converts to dB.
        if (dfHeader.getxUnits() == 3 && (MP.mode == 1 || dbModeSpecified)) return true;
        // Format mode 83 accepts only mode 3; other formats need mode 5 unless an earlier rule
        // matched.
        if (dfHeader.getFormatMode() == 83)return MP.mode == 3;
        return MP.mode == 5;
    }

    //trusts isAutoPrescale to have built the file header
    @InternalUseOnly("public to support JUnit tests")
    public boolean isSupportedPSD()
    {
        // Type 2000 needs x units 3 and y units 1 before any mode is considered.
        if (dfHeader.getxUnits() == 3 && dfHeader.getyUnits() == 1)
        {
            if (MP.mode == 0) return true;
            
            boolean dbModeSpecified = MP.mode==7 || MP.mode==8;
            if ((MP.mode == 1 || dbModeSpecified)) return true;
            return dfHeader.getFormatMode() == 83 && MP.mode == 3;
        }
        return false;
    }
    
    private boolean isPrescaleForcedOff()
    {
        // The default of true means an absent switch never forces prescaling off; a non-boolean
        // value such as INTERNAL throws and is treated as not off.
        try{return !MA.getZ("/PRESCALE", true);}
        catch (Exception e){}//test went bad, wasn't a zvalue
        return false;
    }

    /**
     * Gets the prescale type from command line qualifiers:
     * <li> /PRESCALE=    randompercent, internal, external, kw = scaling specified by a keyword
     * <li> /SCALEKW=kw
     * <li> OUTCOPY
     */
    private void commandLineStatusUpdate()
    {
        // A bare /PRESCALE yields INTERNAL; an absent switch yields the empty string, which the
        // type check in open accepts as the default.
        prescaleType = MA.find("/PRESCALE") ? MA.getS("/PRESCALE", "INTERNAL"):"";
        
        // Table syntax on the command line takes the table route, so OUTCOPY and /SCALEKW given as
        // separate arguments are not read.
        if (prescaleType.startsWith("{"))
        {   Table prescaleTable = new Table(prescaleType);
            tableBasedStatusUpdate(prescaleTable); 
        }
        else
        {   prescalarOut = MA.getRaw("OUTCOPY");
            prescaleKeywordName = MA.getS("/SCALEKW", prescaleKeywordName);
            setTypeRelatedFields(prescaleType);
        }
    }
    
    /**
     * Update type set by table parameters.
     * 
     * @param prescaleSetupTable
     */
    private void tableBasedStatusUpdate(Table prescaleSetupTable)
    {
        prescaleType = prescaleSetupTable.getS("TYPE", "INTERNAL");
        prescaleType = prescaleType.toLowerCase();
        
        if (prescaleSetupTable.containsKey("SCALETABLE"))
            {Table tempTable = prescaleSetupTable.getTable("SCALETABLE");
                            if (tempTable == null)
                            {//load the table under scaletableResultName from results, use passed-in table otherwise
                                scaletableResultName = prescaleSetupTable.getS("SCALETABLE");
                                // The current table is the fallback when the result name is not
                                // found.
                                scaleTable = M.getResults().getTable(scaletableResultName, scaleTable);
                            }
                            else scaleTable = tempTable;
                     }
        // False when a table was supplied, so no prescaler output is awaited for it.
        needScaleTable   = scaleTable==null || scaleTable.isEmpty();
        prescalarOut     = prescaleSetupTable.getString("OUTCOPY");
        setTypeRelatedFields(prescaleType);
        // This must follow setTypeRelatedFields: a RANDOM entry replaces the -10 set for the
        // random type, and without one the earlier percent is kept.
        percent = prescaleSetupTable.getL("RANDOM", percent);
        prescaleKeywordName = prescaleSetupTable.getS(KEY_FOR_KEYWORD_NAME, prescaleKeywordName); //only used in KEYWORD prescale mode
    }

    private boolean externalPrescalingSetup()
    {
        boolean waitingOnPrescale = true;
        externalPrescale = true;
        runPrescaleCommand = false;
        inFileAfterPrescale = inFile;
        // In a pipe the table can still arrive later, so the caller keeps waiting; outside a pipe
        // it proceeds only with a table already present.
        if (!M.isPiped())
        {
            if (scaleTable!=null && !scaleTable.isEmpty())  
            { waitingOnPrescale = false;
              // Cleared so tryLoadScaleTable does not reload over the table already supplied.
              externalPrescale  = false;//scale table already available
            }
            else
            {   M.warning("Not running prescaler=ext due to no scale table and not in a pipe/pipe section");
                waitingOnPrescale = false;
                needScaleTable    = false;
            }
        }
        return waitingOnPrescale;
    }

    @InternalUseOnly
    public void processScaleTable()
    {
        if (scaleTable != null)
        {
            // A lower bound clears bit 1 of MP.scale and an upper bound clears bit 2; with both
            // present, a scale of 3 becomes 0.
            if (scaleTable.containsKey("Y1") || scaleTable.containsKey("YMIN") || scaleTable.containsKey("Z1") || scaleTable.containsKey("ZMIN"))
            {   MP.scale &= ~1;
            }
            if (scaleTable.containsKey("Y2") || scaleTable.containsKey("YMAX") || scaleTable.containsKey("Z2") || scaleTable.containsKey("ZMAX"))
            {   MP.scale &= ~2;
            }
            // Must run before setLayerMinMaxScale so the plot and layer receive the converted
            // values.
            dbAdjust();//possible scale table adjustment for db
            setLayerMinMaxScale();
        }
    }
    
    private void dbAdjust()
    {
        double scale = 1; //orig linear scale
        switch (MP.mode)
        {
            case 7:
                scale = SCALE_10LOG;
                break;
            case 8:
                scale = SCALE_20LOG;
                break;
            default:return; //we are at linear scaling orig. scale
        }
        //switch to db scaling
        for(String entry: scaleTable.keySet())
        {
            // Every entry is converted, not only the bounds: natural log times 10/ln10 gives
            // 10*log10, so 100 becomes 20 in mode 7 and 40 in mode 8.
            scaleTable.setKey(entry, Math.log(scaleTable.getD(entry))*scale);
        }
    }
    
    //sets the scale table into the plot and its base layer
    private void setLayerMinMaxScale()
    {
        if (scaleTable == null || scaleTable.isEmpty())return;
        needScaleTable = false; //we have processed it

        // Both the plot and its base layer get the bounds.
        KeyObject.setKeys(MP, scaleTable, MA, 1);
        KeyObject.setKeys(MP.getBaseLayer(), scaleTable, MA, 1);
    }

    /**
     * Runs the prescale command in the background.
     */
    private void runPrescale()
    {
        if (prescalarOut==null && inFile.startsWith("_"))
            prescalarOut = DEFAULT_OUTCOPY;
        String prescalerCmd = "prescaler IN="+inFile;
        if (prescalarOut!=null)
        {
            inFileAfterPrescale = prescalarOut;
            prescalerCmd       += " OUT="+prescalarOut;
            needWaitToOpenOutInFile = true;
        }
        else inFileAfterPrescale = inFile;
        // Only values of 20 or less add the switch: the default 100 adds none, 15 adds /RANDOM=15,
        // and the negative values set for random or auto prescaling are always passed on.
        if (percent<=20) prescalerCmd += " /RANDOM="+percent;
        if (!prescalerKeywordSwitch.equals(""))prescalerCmd += " "+prescalerKeywordSwitch;

        plotPrescaler = (prescaler)Shell.execBackgroundCommand(M, prescalerCmd);
        // The table is taken from the instance right after the background launch and may still be
        // empty; tryLoadScaleTable reports when it has entries.
        scaleTable = plotPrescaler.table;
    }


    /**
     * Tries to reload scale table after asynchronous prescale completed. For EXTERNAL, will be loaded from SCALETABLE.
     *
     * @return true if has a valid scale table
     */
    public boolean tryLoadScaleTable()
    { boolean loaded = false;
      // Only the external case reloads from SCALETABLE or results; otherwise the table already
      // referenced, such as the prescaler's, is just checked for entries.
      if (externalPrescale)
      {
          //scaletableResultName: will use result key name if previously established in tableBasedStatusUpdate
          if (scaletableResultName==null)scaleTable = MA.getTable("SCALETABLE");
          else scaleTable = M.getResults().getTable(scaletableResultName, scaleTable);
      }
      if (scaleTable!=null && !scaleTable.isEmpty()) loaded=true;
      return loaded;
    }




    /***********************************************************
	 *************************Utility Methods*******************
     ***********************************************************/
    
    /**
     * Sets the fields derived from the prescale type.
     * 
     * @param type
     */
    private void setTypeRelatedFields(String type)
    {   prescaleType = prescaleType.toLowerCase();
	    if (prescaleType.equals("kw")||prescaleType.startsWith("key"))
	    {   preferKeyword = true;
	    }
        else if (prescaleType.startsWith("ext"))
        {   prescalerExternal = true;
        }
        else if (prescaleType.startsWith("rand"))
        {
            // Negative like the auto prescale value, so runPrescale always appends /RANDOM=-10
            // unless a table RANDOM entry overrides it.
            percent = -10;
        }
    }


    /**
     * Process header and get file type. Requires the file be a DataFile.
     * If requested, gets the extended header keywords and tries to build
     * the scale table from them.
     *
     * @param needKeywords true if the extended header keywords are requested
     * @return whether or not processed header and all requested keywords. failure means invalid file or KEYWORD request gone bad
     */
    private boolean processFileHeaderAndKeywords(boolean needKeywords)
    {
        if (!(bf instanceof DataFile))
        {   M.warning("PLOT PRESCALE option requires the file be a DataFile, defaulting to regular scaling :"+bf);
            return false;
        }
        boolean is1000or2000 = false;
        boolean validFile = false;
        DataFile df = (DataFile)bf;
        if (dfHeader ==null)dfHeader = new DataFileHeader(df);
        if (dfHeader.isAbleToParseHeader())
        {
            // Types 1000 through 2999 count as valid.
            int dfType = dfHeader.getType(); is1000or2000 = (validFile = (dfType>=1000&&dfType<3000));
            if (!is1000or2000 && !needKeywords)
            {   M.warning("PLOT INTERNAL PRESCALE option requires the file a 1000 or 2000 file, defaulting to regular scaling :"+df);
                return false;
            }
            // Any scale table set earlier through SCALETABLE is replaced here by an empty one,
            // which the keyword or the prescaler run must fill.
            scaleTable = new Table();
            if (needKeywords)
            {
                this.extHeaderKeywords = dfHeader.getExtendedHeaderKeywords();
                if (scaleTableFromKeywordFromFile())
                {   runPrescaleCommand = false;
                    validFile          = true;   //scaletable was created from keywords
                }
                else
                {   //no keyword found on request, return failure condition unless it can be resolved by prescaling
                    if (!is1000or2000)
                    {   M.warning("No precale keyword was found in file and file is not 1000 or 2000, defaulting to regular scaling :"+df);
                        return false;
                    }
                    // A missing keyword on a 1000 or 2000 file falls back to running the prescaler
                    // with the /SCALEKW switch, whose output must be waited on before opening.
                    needWaitToOpenOutInFile = true;
                }
            }
        }
        return validFile;
    }

    //use after open in plot to know to call waitForOutputFile before open inFileAfterPrescale
    public boolean getNeedWaitToOpenOutInFile()
    {   return needWaitToOpenOutInFile;
    }

    //name of the file the plot data comes from after prescaling
    public String getInFileAfterPrescale()
    {   return inFileAfterPrescale;
    }

    public Table getFileQualifiers()
    {   return quals;
    }

   
    /**
     * Set the maximum file size allowed to process in full for AutoPrescale.
     */
    public void setMaxSizeFullPrescale(int maxSize) 
    {   maxSizeFullPrescale = maxSize;
    }
    /**
     * Builds a scale table from this file's keywords, looking under
     * the name given, or if none given then under
     * "VOLATILE_KW_PLOT_SCALE".
     *
     * @return true if keyword found, false when named keyword can't be found in file
     */
    private boolean scaleTableFromKeywordFromFile()
    {
        if (prescaleKeywordName.equals("")) prescaleKeywordName = "VOLATILE_KW_PLOT_SCALE";
        // The switch is set even when the keyword is absent, so a fallback prescaler run still
        // looks under the same name.
        prescalerKeywordSwitch = "/SCALEKW="+prescaleKeywordName;
        Object tempScale = extHeaderKeywords.get(prescaleKeywordName);
        if (tempScale != null)
        {
            scaleTable = new Table(tempScale.toString()); //keyword value must be in table form
            return true;
        }
        return false;
   }


    //USED FOR DEBUG AND STATE INFO ************
    @Override
    public String toString()
    {
        String preScaleState = "PRESCALE type="+prescaleType.toUpperCase()+", inFile:"+inFile
                                +", plot data coming from:"+inFileAfterPrescale+", waiting to open in/out file:"+needWaitToOpenOutInFile;
        
        if (prescalerExternal)
        {   preScaleState += "\n      Selected external prescaling ... are conditions met to proceed:"+externalPrescale
                                +" scaleTable="+scaleTable;
        }
        if (preferKeyword)
        {   int startOfKeyword = prescalerKeywordSwitch.indexOf('=') + 1;
            preScaleState += (runPrescaleCommand)?"\n      Unsuccessful in ":"\n      Successful in ";
            preScaleState += "basing scaling on keyword:"+prescalerKeywordSwitch.substring(startOfKeyword)+"\nextheader keywords:\n"+extHeaderKeywords;
        }
        
        if (runPrescaleCommand)
        {   if (!preferKeyword) preScaleState += "\n";
            preScaleState += "      Launching prescale cmd, processing "+percent+" percent of file, in/out file:"+prescalarOut+", with prescaler instance:\n        "+plotPrescaler;
        }
        return preScaleState;
    }
    //PrescaleSupport only holds the qualifiers table to pass it back to the caller
    public void setQualifiers(Table qualifiers)
    {
        quals = qualifiers;
    }
    
	public void setScaleTable(Table scaleTable)
	{	this.scaleTable = scaleTable;
	}

    public boolean needsScaleTable()
    {
        return needScaleTable;
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    @InternalUseOnly("evaluation support")
    public static void setPSDAutoPrescale(boolean enablePSDAutoPrescale){
    	psdAutoPrescale = enablePSDAutoPrescale;
    }
    @InternalUseOnly("evaluation support")
    public static boolean getPSDAutoPrescale(){
    	return psdAutoPrescale;
    }
}
