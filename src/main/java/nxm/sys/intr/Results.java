/*
 * Sets, shows, loads or saves entries in a Midas results table. open handles /LOAD and /SAVE by
 * letting the file name pick a text or data file, and returns 9 after either; otherwise it returns
 * 0 and leaves LABEL, VALUE, /ALL and /RES recorded for process. process picks the current, parent
 * or root table. It then either stores VALUE under LABEL or lists entries through listSingleResult
 * and listMultipleResult, which share doMultiple, formatEntry and format for matching, recursion,
 * radix conversion and column layout.
 */
package nxm.sys.intr;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import nxm.sys.inc.Keyable;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Command;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.Message;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

/** Intrinsic allowing you to set or show a results value,
    list all results, or load or save results to files.
*/
public class Results extends Intrinsic 
{
    /**
     * Quote character wrapped around string values that are empty or have leading or trailing
     * spaces, so that these values show up in listings.
     */
    public static char SHOW_DELIM = '"';
    /** The default results filename for transporting results is {@value}. */
    public static final String DEF_FILENAME ="results.tmp";
    
    String label;
    String value;
    String outRes;

    FileName inFile;
    FileName outFile;

    boolean all;
    boolean isSet;
    
    MFormat mfmt;
    nxm.sys.lib.Results rt;
    /**
     * isRestricted searches this array by binary search, so it must stay in sorted order. A name
     * matches only exactly, with case counted.
     */
    String [] restrictedSets = {"AUX","ENV","OPT","RAM","REG"};
    
    public int open() {
	rt = MR;
	label = MA.getU("LABEL");
	value = MA.getUQ("VALUE");
	all = MA.getZ("/ALL");
	outRes = MA.getU("/RES",null);
	isSet = value != null;
	int len;

	// A length of zero means /LOAD was given with no file name, and DEF_FILENAME is used instead.
	// When /LOAD is present, /SAVE is never examined.
	if((len = MA.getLength("/LOAD")) >= 0) {
	    inFile = len == 0 ? new FileName(DEF_FILENAME) : MA.getFileName("/LOAD");
	    BaseFile bf = BaseFile.getInstanceFor(this,inFile);
	    // A file that is neither a TextFile nor a DataFile loads nothing.
	    if (bf instanceof TextFile)
		loadFromTextFile(bf);
	    else if (bf instanceof DataFile)
		loadFromDataFile(bf);
	    return 9;
	}
	
	if ((len = MA.getLength("/SAVE")) >= 0) {
	    outFile = len == 0 ? new FileName(DEF_FILENAME) : MA.getFileName("/SAVE");
	    // If LABEL has an entry, its text replaces any /RES value. Otherwise the /RES value is
	    // passed on unchanged, and a null leads to a not-found warning.
	    if (rt.get(label) != null) outRes = rt.get(label).toString();
	    BaseFile bf = BaseFile.getInstanceFor(this,outFile);
	    if (bf instanceof TextFile)
		saveToTextFile(bf,outRes);
	    else if (bf instanceof DataFile)
		saveToDataFile(bf,outRes);
	    else
		throw new MidasException("Unsupported file type "+bf.getClass());
	    return 9;
	}
	return 0;
    }

    public int process() {
	rt = MR;
	// When both switches are set, /GLOBAL is used.
	boolean parent = MA.getState("/PARENT");
	boolean global = MA.getState("/GLOBAL");
	if(parent && global)
	    M.warning("/PARENT and /GLOBAL switches both present. Using /GLOBAL.");

	// Only rt is switched; the /RES and /COUNT outputs below still go to MR.
	if (global)
	    rt = (nxm.sys.lib.Results) MR.getRoot();
	else if (parent)
	    rt = (nxm.sys.lib.Results) MR.getPrevious();

	if (isSet) {
	    int attr = 0;
	    if(value == null && (label.indexOf('(') < 0))
		M.error("No value specified for "+label);
	    if(MA.getState("/FORCE")) attr |= 0x10;
	    if(MA.getState("/ADDROOT")) attr |= 0x20;
	    // The check uses the label as given, before any prefix is added.
	    if(isRestricted(label))
		M.error("Forbidden to overwrite result: "+label);
	    // A label whose second character is not a colon gets the _: prefix: FOO becomes _:FOO,
	    // while A:FOO is kept.
	    if (label.length() < 2 || label.charAt(1) != ':') { 
		label = "_:" + label;
		}
	    rt.put(label,value,attr,args);
	    return 9;
	}
	
	// Later switches win: /BIN overrides /OCT, which overrides /HEX, and /RADIX overrides them
	// all. A value of -1 means no radix was chosen.
	int radix = -1;
	if(MA.getState("/HEX")) radix = 16;
	if(MA.getState("/OCT")) radix = 8;
	if(MA.getState("/BIN")) radix = 2;
	radix = MA.getL("/RADIX",radix);
	String floatFormat = MA.getS("/NFORM",null);
	mfmt = (floatFormat == null) ?
	    M.getResultsFloatingPointFormat() :
	    MFormat.getNumberFormatFor(floatFormat);
	
	int count = 0;
	boolean doCount = false;
	String countID = MA.get("/COUNT"); 
	if (countID != null) {
	    countID = countID.toUpperCase();
	    doCount = true;
	}
	
	// mfmt is applied only for radix 10 or -1; any other radix goes through toRadix. The value is
	// stored under outRes even when it is null.
	if(outRes != null) { 	    // Specific result variable
            Object val = mfmt != null && (radix == 10 || radix == -1) ?
                Data.toMForm(mfmt,rt.get(label)) :
                Data.toRadix(radix,rt.get(label)) ;
	    if(val == null)
	        M.println("Result ["+label+"] not found");
	    MR.put(outRes,val);
	} else if(label.length() == 0) {// No keys specified
	    count = listMultipleResult(M,rt,label,0,all,radix,mfmt,doCount,verbose);
	} else if (StringUtil.isWildcardString(label)) {
	    count = listMultipleResult(M,rt,label,0,all,radix,mfmt,doCount,verbose);
	} else  {
	    count = listSingleResult(M,rt,label,0,all,radix,mfmt,doCount,verbose);
	} 
	// The count is printed through listSingleResult with counting and verbose both on, so this
	// line always shows.
	if (doCount) {
	    MR.put(countID,count);
	    doCount = false;
	    count = 0;
	    listSingleResult(M,rt,countID,0,all,radix,mfmt,true,true);
	}
	return 9;
    }
    
    private void saveToTextFile(BaseFile bf,String myRes)
    {
	TextFile tf = (TextFile) bf;
	tf.open(8194);
	String outString;

	// A label of * or an empty label writes the text form of the whole table; otherwise one
	// LABEL=value line is written.
	if (label.equals("*") || label.equals(""))
	    tf.write(rt.toString());
	else if (myRes != null) {
	    outString = label+"="+myRes;
	    tf.write(outString);
	} else
	    M.warning("Results " + label + " not found");
	tf.close();
    }

    private void saveToDataFile(BaseFile bf,String myRes) {
	DataFile df = (DataFile) bf;
	df.open(2);

	df.setType(1000); 
	df.setFormat("TA");

	Keywords kw = df.getKeywordsObject();
	// The START and END markers bracket the dumped keywords; loadFromDataFile reads only what lies
	// between them.
	kw.add("RESULTS_DUMP","START");
	if (label.equals("*") || label.equals("")) {
            String[] keys = rt.getKeys();
	    // Only Data, Table and String values are dumped; values of other types are left out.
	    for (String key : keys ) {
		    if ((rt.get(key) instanceof Data)	 ||
			(rt.get(key) instanceof Table) ||
			(rt.get(key) instanceof String) )
			kw.add(key,rt.get(key));
		}
	}
	else if (myRes != null) 
	    kw.add(label,myRes);
	else
	    M.warning("Results " + label + " not found");
	kw.add("RESULTS_DUMP","END");

	df.close();
    }

    private void loadFromTextFile(BaseFile bf) {
	Table myInput = new Table((TextFile) bf);
	loadFromTable(myInput);
    }

    private void loadFromDataFile(BaseFile bf) {
	DataFile df = (DataFile) bf;
	df.open(8193);
	Keywords myKeys = df.getKeywordsObject();

	Keywords.Iterator kwi = myKeys.iterator();
	Keywords.Key key = null;
	Object myObj;
	boolean loadIt = false;
	Table myRes = new Table();

	// loadIt turns on at START and off at END, so keywords outside the block and the markers
	// themselves are skipped. Values are rebuilt from their string form by Convert.s2o.
	while (kwi.hasNext()) {
	    key = kwi.next();
	    if (key.name.equals("RESULTS_DUMP") &&
		key.value.toString().equals("START"))
		loadIt = true;
	    else if (key.name.equals("RESULTS_DUMP") &&
		    key.value.toString().equals("END"))
		loadIt = false;

	    if(loadIt &&
	       !key.name.equals("RESULTS_DUMP") &&
	       !isRestricted(key.name)) 
	    {
		myObj = Convert.s2o(key.value.toString(), null);
		myRes.put(key.name,myObj);
		
	    } else if(isRestricted(key.name)) {
		M.warning("Forbidden to overwrite "+key.name);
	    }
	}	
	loadFromTable(myRes);

	df.close();
    }

    private void loadFromTable(Table myRes) 
    {
        String [] keys = myRes.getKeys();
        for( String key : keys) {
	    // Restricted keys are skipped with a warning; every other key is put into rt.
	    if(isRestricted(key))
	  	M.warning("Forbidden to overwrite "+key);
	    else
		rt.put(key,myRes.get(key));
	}
    }

    private boolean isRestricted(String key)
    {
	// binarySearch returns a non-negative index only on an exact match.
	return (Arrays.binarySearch(restrictedSets,key) >= 0);
    }

    /** list a single result as it should be shown in Midas.
    */
    static void listSingleResult(Midas M, Map<?, ?> map, String key, int level, boolean recurse){
        // No radix, no number format and no counting.
        listSingleResult(M,map,key,level,recurse,-1,null,false,false);
    }

    /** list a single result as it should be shown in Midas.
    */
    private static int listSingleResult(Midas M, Map<?, ?> map, String key, int level, boolean recurse, int radix, MFormat mfmt, boolean doCount, boolean verbose) {
        int count = 0;
        // The key is looked up exactly, with no wildcard. rlevel is passed as level, so doMultiple
        // expands a container found here even without recurse.
        Object result = map.get(key);
	if(result == null) {
	    M.println("Result ["+key+"] not found");
        } else
            count = doMultiple(M,key,result,"*",level,recurse,level,radix,mfmt,doCount,verbose);
        return count;
    }

    /** list multiple results as they should be shown in Midas.
    */
    static void listMultipleResult(Midas M, Map<?, ?> map, String match, int level, boolean recurse) {
        listMultipleResult(M,map,match,level,recurse,-1,null,false,false);
    }

    /** list multiple results as they should be shown in Midas.
    */
    private static int listMultipleResult(Midas M, Map<?, ?> map, String match, int level, boolean recurse, int radix, MFormat mfmt, boolean doCount, boolean verbose) {

        // Below the top level every entry is shown, so the pattern filters only the outermost
        // keys.
        if (level > 0) match = "*";
        int count = 0;
	Iterator<?> mi = map.entrySet().iterator();
        Map.Entry<?,?> entry;
        String key;
        Object value;

	while(mi.hasNext()) {
	    entry = (Map.Entry<?,?>) mi.next();
            key = entry.getKey().toString();
            // Null keys and null values are skipped and not counted.
            if (key == null ) continue;
            value = entry.getValue();
            if (value == null) continue;
            count += doMultiple(M, key, value,match,level,recurse,-1,radix,mfmt,doCount,verbose);
	}
        return count;
    }

    public static void listMultiple(Midas M, Map<?, ?> map, String match, int level, boolean recurse) {
	listMultipleResult(M,map,match,level,recurse);
    }

    /**
     * Entries under a Keyable or a KeyVector are printed but, unlike entries of a Map, not added
     * to the count.
     */
    private static void listMultipleKeyable(Midas M, Keyable keyable, String match, int level, boolean recurse,int radix,MFormat mfmt) {
	String[] keys = keyable.getKeys();
	Object value;
	for(String key : keys) {
	    if(key == null) continue;
	    value = keyable.getKey(key);
	    doMultiple(M,key,value,match,level,recurse,-1,radix,mfmt,false,false);
	}
    }

    private static void listMultipleKeyVector(Midas M, KeyVector kv, String match, int level, boolean recurse,int radix,MFormat mfmt) {
	String key;
	Object value;
	for(int i=0;i<kv.size();i++) {
	    key = kv.getKey(i);
	    value = kv.get(i);
	    doMultiple(M,key,value,match,level,recurse,-1,radix,mfmt,false,false);
	}
    }

    static int doMultiple(Midas M, String key, Object result, 
	    String match, int level, boolean recurse, int rlevel,
	    int radix,MFormat mfmt, boolean doCount, boolean verbose)
    {
        int count = 0;
	// A null or empty match accepts every key.
	if(match != null && match.length() != 0 && !StringUtil.isWildcardMatch(match,key)){
	    return count;
        }

        count ++;
	// With counting on, a line prints only when verbose is set, but the count still rises.
	if (doCount == false || verbose == true)
	    M.println(formatEntry(key,result,level,radix,mfmt));

	// A nested results table is printed as an entry but never descended into.
	if(result instanceof nxm.sys.lib.Results)
	    M.println(formatEntry(key,result,level,radix,mfmt));
	else if(recurse || level == rlevel){

	    if(result instanceof Map)
                count += listMultipleResult(M,(Map<?,?>)result,match,level+1,recurse,radix,mfmt,doCount,verbose);

	    else if(result instanceof KeyVector)
		listMultipleKeyVector(M,(KeyVector)result,match,level+1,recurse,radix,mfmt);

	    else if( (result instanceof Keyable) && !(result instanceof Command ))
		listMultipleKeyable(M,(Keyable)result,match,level+1,recurse,radix,mfmt);
        }
        return count;
    }

    private static String showEntry(String key,Object object,int level) {
        return formatEntry(key,object,level,-1,null);
    }

    static String formatEntry(String key,Object object,int level,int radix,MFormat mfmt) {
        String spec;
	if(object instanceof Data)
	    spec = ((Data)object).getSpecs();
	else {
	    // For values that are not Data, the spec is the type letter, with the multiplier in front
	    // when it is not negative.
	    char type = Data.getDataTypeLetter(object);
	    int mult = Data.getMultiplier(object);
		if(mult < 0)
		    spec = String.valueOf(type);
		else
		    spec = String.valueOf(mult)+String.valueOf(type);
	}

	object = mfmt != null && (radix == 10 || radix == -1) ?
            Data.toMForm(mfmt, object) :
            Data.toRadix(radix, object) ;
	
	String obj;

	// Containers are summarised by their class name, cut after the last $ or dot, and their size;
	// a HashMap with 3 entries shows as "HashMap of 3 entries".
	if(object instanceof Map) {
	    String name = object.getClass().getName();
	    int i = name.lastIndexOf('$');
	    if(i < 0) i = name.lastIndexOf('.');
	    obj = name.substring(i+1)+" of "+((Map<?,?>) object).size()+" entries";
	} else if(object instanceof Message) {
	    obj = "A "+((Message)object).name+" message";
	} else if((object instanceof Keyable) && !(object instanceof Command)) {
	    String name = object.getClass().getName();
	    int i = name.lastIndexOf('$');
	    if(i < 0) i = name.lastIndexOf('.');
	    obj = name.substring(i+1)+" with "+((Keyable)object).getKeys().length+" keys";
	} else if(object instanceof String []) {
	    obj = "Array of "+((String[])object).length+" strings";
	} else if(object instanceof String) {
	    String str = obj = object.toString();
	    if(str.startsWith(" ") || str.endsWith(" ") || str.equals("") )
		obj = SHOW_DELIM+str+SHOW_DELIM;
	} else if(object == null)
	    obj = "null";
	else 
	    obj = object.toString();

	return format(key,obj,spec,level);
    }
    
    private static String format(String key, String obj,String spec,int level) {
	StringBuilder str = new StringBuilder();
	
	// For spec SD, key X and level 1, the line starts as " SD:  X". It is padded to 20 characters,
	// then " = " and the value follow.
	for(int i=spec.length(); i<3; i++) str.append(' ');
	str.append(spec).append(": ");

	for(int i=0; i<level; i++) str.append(' ');
	str.append(key);

	for(int i=str.length(); i<20; i++) str.append(' ');
	str.append(" = ").append(obj);
	
	return str.toString();
    }

    public String getStatus() {
      // Reads from rt, which process may have switched to the parent or root table.
      Object obj = rt.get(label);
      return obj == null ? "NULL" : obj.toString();
    }
}
