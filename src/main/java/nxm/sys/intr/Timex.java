/*
 * Runs each command argument in order against one Time that starts as the current time. A tagless
 * first argument may replace it with a parsed input time. TIME or positional labels truncate,
 * print or store it, IN* keys load it from a data file, and ROUND rounds it. Other keys write it
 * to a file or store one of its fields as a named result. If no argument printed or stored
 * anything, the final time is printed using /FMT and /PREC.
 */
package nxm.sys.intr;

import java.text.ParseException;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Time;

public class Timex extends Intrinsic {
 
 private static final int ARG_INPUT_TIME = 1;
 
 @Override
 public int process() {
  int args;
  boolean matched;
  int dp = MA.getL("/PREC",-1);
  String inFmt = MA.getS("/INFMT",null);
  String outFmt = MA.getS("/FMT",null);
  Time time = Time.currentTime();
  boolean hasOutput = false;
  for (args = 1;args<=MA.numberOf();args+=1) {
   String key = MA.getKey(args);
   String label = MA.getU(args);
   matched = true;
   // A key of P plus the argument's own position marks an untagged argument, which is handled like
   // TIME.
   if ((key.equals("TIME")) || (key.equals("P"+args))) { // time extraction keywords
    if (label.equals("NOW")) { } // NOW leaves the time unchanged
    else if (label.equals("DAY")) time.floor(86400);
    else if (label.equals("SSM")) time.modulo(86400);
    else if (label.equals("TERM")) {
     M.println("Time = " + time);
     hasOutput = true;
    } else if (label.equals("TERMINAL")) {
     M.println("Time = " + time);
     hasOutput = true;
    } else if (args == ARG_INPUT_TIME) {
     time = getInputTime(inFmt, time);
    } else { // store formatted time in the named result
     // outFmt is reassigned here, so later stores and the final print start from the converted
     // format.
     outFmt = time.createHighPrecisionSimpleDateFormat(outFmt);
     MFormat outFormat = outFmt == null ? null : MFormat.getDateFormatFor(outFmt, dp);
     // Without a usable format the Time object itself is stored rather than a string.
     if (outFormat == null) MR.put(label, time);
     else MR.put(label, outFormat.format(time));
     hasOutput = true;
    }
   } else if (key.equals("INFILE")) { // TC format extraction keywords
    DataFile hcb = MA.getDataFile("INFILE");
    hcb.open();
    time.fromTimeCode(hcb);
    hcb.close();
   } else if (key.equals("INACQ")) {
    DataFile hcb = MA.getDataFile("INACQ");
    hcb.open();
    time.fromAcqDate(hcb);
    hcb.close();
   } else if (key.equals("INQUAD")) {
    DataFile hcb = MA.getDataFile("INQUAD");
    hcb.open();
    time.fromQuadwords(hcb);
    hcb.close();
   } else if (key.equals("ROUND")) {	    
    double sec = MA.getD("ROUND");
    time.round(sec);
   } else {
    matched = false;
    // Unmatched keys either write a file, store a result or raise an error, so the default print
    // is suppressed.
    hasOutput = true;
   }
   
   if (!matched) {
    if (args == ARG_INPUT_TIME) {
     // For example, key FILE in slot 1 adds the hint "Try INFILE".
     String extra = "FILE,ACQ,QUAD".indexOf(key) >= 0 ? "- Try IN"+key : "";
     M.error("Need an input parameter in 1st slot " + extra);
    } else if (key.equals("FILE")) { // TC extraction keywords
     DataFile hcb = MA.getDataFile("FILE");
     hcb.open(3);
     time.toTimeCode(hcb);
     hcb.close();
    } else if (key.equals("ACQ")) {
     DataFile hcb = MA.getDataFile("ACQ");
     hcb.open(3);
     time.toAcqDate(hcb);
     hcb.close();
    } else if (key.equals("QUAD")) {
     DataFile hcb = MA.getDataFile("QUAD");
     hcb.open(3);
     time.toQuadwords(hcb);
     hcb.close();

    } else { // general key extraction
     // Short aliases map onto the key names KeyObject understands, e.g. SEC becomes MJS.
     if (key.equals("SEC")) key = "MJS";
     else if (key.equals("JUL")) key = "JD";
     else if (key.equals("Y")) key = "YEAR";
     else if (key.equals("FN")) key = "TOFILENAME"; // File Name - always use FS sensitive form
     Object obj = KeyObject.getKey(time,key);
     if (obj == null) M.error("Illegal time key: " + key + "=" + label);
     MR.put(label,obj);
    } // key extraction
   } // all keys
  } // all args
  if (!hasOutput) {
   outFmt = time.createHighPrecisionSimpleDateFormat(outFmt);
   MFormat outFormat = outFmt == null ? null : MFormat.getDateFormatFor(outFmt, dp);
   if (outFormat == null) M.println("Time = " + time.toString(dp));
   else M.println("Time = " + outFormat.format(time));
  }
  return 9;
 }

 private Time parseTime(MFormat fmt, String str) {
  try {
   // A null conversion and a ParseException both surface as MidasException naming the input
   // string.
   Time t = Time.toTime(fmt.parseObject(str));
   if (t == null) throw new MidasException("Unable to parse '" + str + "' using " + fmt + ".");
   return t;
  } catch (ParseException e) {
   throw new MidasException("Unable to parse '" + str + "': " + e.getMessage(), e);
  }
 }

 private Time getInputTime(String inFmt, Time time) {
  String inTimeArg = MA.getRaw(MA.getKey(1));
  // With /INFMT the raw, unparsed argument text is parsed with that format; otherwise the argument
  // parser builds the time.
  if (inFmt != null) time = new Time(inTimeArg, inFmt);
  else time = MA.getTime(1);
  return time;
 }

}
