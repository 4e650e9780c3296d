/*
 * Reads a file's fixed 512-byte header once, at construction, and unpacks its fields from fixed
 * byte offsets into fields that plain getters return. The two keyword areas are read lazily and
 * cached: the main keywords from bytes 164 onward as null-separated key/value pairs, and the
 * extended header from block extStart over extSize bytes. Each keyword reader opens the file,
 * reads its area and closes it again, and both are gated by ableToParseHeader. The table builders
 * wrap the header values and extended keywords in cached tables, with either upper-case or
 * mixed-case keys.
 */
package nxm.sys.lib;

import java.io.IOException;
import java.io.RandomAccessFile;

import nxm.sys.inc.InternalUseOnly;

@InternalUseOnly
public class BlueFileLite
{
  /**
   * Path given to the constructor; each reader reopens the file from it.
   */
  private String  filepath;
  /**
   * Raw header block, kept after parsing; its byte 4 is passed again when the extended keywords
   * are initialised.
   */
  private byte[]  hbuf;
  private Midas M;

  /**
   * Shared handle that each reader replaces with a freshly opened file and closes before
   * finishing.
   */
  private RandomAccessFile raf;
  private Keywords extendedHeaderKeywords, mainKeywords;

  /**
   * Built on first request and cached; later calls return the same instance.
   */
  private Table headerValues, headKeyTable, headerValuesCS, headKeyTableCS;
  private String headerRep, dataRep;
  private int type;
  private String format;
  private byte formatMode;
  private byte formatType;
  private double xStart, xDelta;
  /**
   * fSize stays 1 unless the header type is 2000 or more.
   */
  private int xUnits, fSize;
  private double yStart, yDelta;
  private int yUnits;
  private short flagMask;
  private double dataSize, dataStart;
  private int extSize, extStart;
  private String version = "1.1";
  private int pipeId, detached, protectedFromOverwrite;
  private double timeCode;
  private int keyLength;
  private short inlet, outlet;
  private int pipeLoc, pipeSize;
  private double inByte, outByte;

  PipeResource resPipe;
  /**
   * Set only after every header field unpacked without an exception; the keyword getters return
   * their cached value, possibly null, while it is false.
   */
  private boolean ableToParseHeader = false;

/**
 * The header is parsed here, so a failure is only warned about, and the object still exists with
 * default field values.
 */
public BlueFileLite ( String url ) {
    filepath = url;
    M = new Midas ();
    readHeader ();
  }

@InternalUseOnly
public Keywords getExtendedHeaderKeywords ()
{
  if ( extendedHeaderKeywords == null && ableToParseHeader)
  {
    // extStart counts 512-byte blocks and is widened before multiplying, so extStart 5,000,000
    // gives 2,560,000,000 rather than an int overflow.
    long off = (long)extStart * 512;
    
    try
    {
      raf = new RandomAccessFile( filepath, "r" );
      // Rejects negative sizes or offsets and areas that run past the end of the file; for a
      // 10,240-byte file with extStart 10 (offset 5120), extSize may be at most 5120.
      if (extSize < 0 || off < 0 || extSize > raf.length() - off)
      {
        raf.close();
        throw new IOException("invalid extended header size "+extSize+" at offset "+off);
      }
      //Round the size up to the nearest 512 block size.
      int len = (int)Math.min(((extSize+511L)/512)*512, Integer.MAX_VALUE);
      // For extSize 700 the buffer is 1024 bytes, but only the first 700 are handed to init as the
      // keyword length.
      byte[] bufWithKeys = new byte[len];
      raf.seek (off);
      raf.read (bufWithKeys);
      extendedHeaderKeywords = new Keywords();
      // hbuf[4] is the first byte of the header-rep field unpacked in readHeader.
      extendedHeaderKeywords.init(bufWithKeys, extSize, hbuf[4]);
      raf.close();
    }
    catch (IOException ioe)
    {
      // Errors are only printed; if one is thrown before the Keywords object is assigned, the
      // field stays null and a later call tries again.
      System.out.println ("error getting extended header keywords:"+ioe);
    }
  }
  return extendedHeaderKeywords;
}

private void readHeader ()
{
  hbuf = new byte[512];

  try
  {
    raf=new RandomAccessFile(filepath, "r");
    // A file shorter than 512 bytes leaves the rest of the new array at zero, so the later fields
    // unpack from zeros.
    raf.read(hbuf);
    raf.close();
    version = Convert.unpackS(hbuf, 0, 4);
    headerRep = Convert.unpackS(hbuf, 4, 4);
    dataRep = Convert.unpackS(hbuf, 8, 4);
    detached = Convert.unpackL(hbuf, 12);
    protectedFromOverwrite = Convert.unpackL(hbuf, 16);
    pipeId = Convert.unpackL(hbuf, 20);
    extStart = Convert.unpackL(hbuf, 24);
    extSize = Convert.unpackL(hbuf, 28);
    dataStart = Convert.unpackD(hbuf, 32);
    dataSize = Convert.unpackD(hbuf, 40);
    type = Convert.unpackL(hbuf, 48);
    // The same two bytes at offsets 52 and 53 also supply formatMode and formatType separately.
    format = Convert.unpackS(hbuf, 52, 2);
    formatMode = Convert.unpackB(hbuf, 52);
    formatType = Convert.unpackB(hbuf, 53);
    flagMask = Convert.unpackI(hbuf, 54);
    timeCode = Convert.unpackD(hbuf, 56);
    inlet = Convert.unpackI(hbuf, 64);
    outlet = Convert.unpackI(hbuf, 66);
    pipeLoc = Convert.unpackL(hbuf, 72);
    pipeSize = Convert.unpackL(hbuf, 76);
    inByte = Convert.unpackD(hbuf, 80);
    outByte = Convert.unpackD(hbuf, 88);
    // keyLength is the byte count of the main keyword area that getMainKeywords reads from offset
    // 164.
    keyLength = Convert.unpackL(hbuf, 160);
    xStart = Convert.unpackD(hbuf, 256);
    xDelta = Convert.unpackD(hbuf, 264);
    xUnits = Convert.unpackL(hbuf, 272);

    fSize = 1;
    // Only types 2000 and up carry frame fields at offsets 276 to 299; for other types the y
    // fields stay 0.
    if (type >= 2000)
    {
      fSize = Convert.unpackL(hbuf, 276);
      yStart = Convert.unpackD(hbuf, 280);
      yDelta = Convert.unpackD(hbuf, 288);
      yUnits = Convert.unpackL(hbuf, 296);
    }
    
    ableToParseHeader = true;
  }
  
  //Don't bubble up if we can't parse the header
  catch(Exception e){
    // Catches every Exception, so a missing or unreadable file never propagates out of the
    // constructor.
    Shell.getMidasContext().warning("Unable to parse the header from " + filepath);
  }
}

public String getStatus ()
{
  Time timec = new Time (timeCode);

  // The element count divides a double, so a frame size of 0 prints Infinity or NaN instead of
  // throwing. For example, 4096 bytes of 256-element SF frames give 4096 / 256 / 4 = 4.0.
  String status = "DataFile (BLUE)    :  " + filepath
      + "\nTimecode           :  " + timec.toString (6)
      + "\nData Rep (H/D)     :  " + headerRep + " / " + dataRep
      + "\nNumber of Elements :  " + dataSize / fSize / Data.getBPA(format)
      + "\nFile Type          :  " + type
      + "\nData Format        :  " + format
      + "\nWrite Protect      :  " + (protectedFromOverwrite != 0)
      + "\nAbscissa units     :  " + DataFile.getUnitsName (xUnits)
      + "\nAbscissa start     :  " + xStart
      + "\nAbscissa delta     :  " + xDelta;
  if (type >= 2000)
    status += "\nFrame Length       :  " + fSize
           + "\nSecondary units    :  " + DataFile.getUnitsName (yUnits)
           + "\nSecondary start    :  " + yStart
           + "\nSecondary delta    :  " + yDelta;
  status += "\nIntHeader KeySize  :  " + keyLength;
  return status;
}

@InternalUseOnly
public byte[] getHeaderbuf ()
{
  // Returns the internal array itself, so changes made by a caller are visible in this object.
  return hbuf;
}

@InternalUseOnly
public Keywords getMainKeywords ()
{
  if ( mainKeywords == null && ableToParseHeader)
  {
    // The area from 164 to the end of the 512-byte block holds 348 bytes, so keyLength 500 reads
    // 348 and keyLength -3 reads nothing.
    byte[] mainKeysBuf = new byte[Math.max(0, Math.min(keyLength, 348))];
    try
    {
      raf = new RandomAccessFile( filepath, "r" );
      raf.seek (164);
      raf.read (mainKeysBuf);
      mainKeywords = new Keywords();
      mainKeywords.ibuf = new byte[348];
      mainKeywords.setScope("EXT");
      raf.close();
    }
    catch (IOException ioe)
    {
      System.out.println ("error reading main keywords "+ioe);
    }
    mainKeywords.setScope("EXT");

    // Decodes with the platform's default charset.
    String keytemp = new String(mainKeysBuf);
    String keyValueArray[] = keyValueArrayFromNullSeparatedKeys(keytemp);
      
    // Null only for an empty buffer, for example when keyLength is 0.
    if ( keyValueArray == null)
    {
      return mainKeywords;
    }
  
    // Elements are taken in pairs, so an odd trailing key has no value and is skipped: [A, 1, B]
    // stores only A=1.
    for (int i=0; i<keyValueArray.length-1; i+=2) {
      mainKeywords.put(keyValueArray[i], keyValueArray[i+1]);
    }
  }
  return mainKeywords;
}

/**
 * Turns each NUL into '=', drops one trailing '=' and splits on '='. For example, "A\01\0\0\0"
 * becomes "A=1===", then "A=1==", and split discards the trailing empty strings to give [A, 1]. A
 * value that itself contains '=' is split as well.
 */
private String []keyValueArrayFromNullSeparatedKeys(String nullSeparatedKeys) {
  nullSeparatedKeys = nullSeparatedKeys.replaceAll(String.valueOf('\0'),"=");
  int lastIndex = nullSeparatedKeys.length()-1;
  if (lastIndex == -1) {
    return null;
  }
  else if( nullSeparatedKeys.charAt(lastIndex) == '=' ) {
    nullSeparatedKeys = nullSeparatedKeys.substring(0,lastIndex);
  }
  return nullSeparatedKeys.split("=");
}

// Accessors for the fields parsed from the header block.

@InternalUseOnly
public String getHeaderRep  ()   { return headerRep; }

@InternalUseOnly
public String getDataRep    () { return dataRep; }

@InternalUseOnly
public int    getType    () { return type; }

@InternalUseOnly
public String getFormat   () { return format; }

@InternalUseOnly
public byte getFormatMode () { return formatMode; }

@InternalUseOnly
public byte getFormatType () { return formatType; }

@InternalUseOnly
public double getXStart   () { return xStart; }

@InternalUseOnly
public double getXDelta   () { return xDelta; }

@InternalUseOnly
public int    getXUnits   () { return xUnits; }

@InternalUseOnly
public double getYStart   () { return yStart; }

@InternalUseOnly
public double getYDelta   () { return yDelta; }

@InternalUseOnly
public int    getYUnits   () { return yUnits; }

/**
 * Returns 1 for files whose type is below 2000.
 */
public int    getFrameSize   () { return fSize; }

@InternalUseOnly
public short  getFlagMask () { return flagMask; }

@InternalUseOnly
public double getDataSize () { return dataSize; }

@InternalUseOnly
public double getDataStart() { return dataStart; }

@InternalUseOnly
public int    getExtSize  () { return extSize; }

@InternalUseOnly
public int    getExtStart () { return extStart; }

@InternalUseOnly
public String getVersion  () { return version; }

@InternalUseOnly
public int    getPipeId   () { return pipeId; }

@InternalUseOnly
public int    getDetached () { return detached; }

@InternalUseOnly
public int getProtectedFromOverwrite () { return protectedFromOverwrite; }

@InternalUseOnly
public double    getTimeCode () { return timeCode; }

@InternalUseOnly
public int getKeyLength () { return keyLength; }

@InternalUseOnly
public short  getInlet  () { return inlet; }

@InternalUseOnly
public short  getOutlet () { return outlet; }

@InternalUseOnly
public int getPipeLoc () { return pipeLoc; }

@InternalUseOnly
public int getPipeSize () { return pipeSize; }

@InternalUseOnly
public double   getInByte () { return inByte; }

@InternalUseOnly
public double getOutByte () { return outByte; }

@InternalUseOnly
public byte[] getHbuf () { return hbuf; }

@InternalUseOnly
public boolean isAbleToParseHeader(){
  return this.ableToParseHeader;
}

  Keywords getKeywords ( String type )
  {
// The type argument is ignored; the extended keywords are always returned.
return getExtendedHeaderKeywords ();
  }

  Object getHeaderField(String fieldName)
  {
// Upper-casing makes the lookup case-insensitive; an unknown name logs a warning and yields an
// empty string rather than null.
String ucFieldName = fieldName.toUpperCase();
  switch (ucFieldName) {

  case "TYPE":
    return getType ();

  case "SIZE":
    return getDataSize();

  case "DATASTART":
    return getDataStart();

  case "DATAREP":
    return getDataRep ();

  case "FORMAT":
    return getFormat ();

  case "XSTART":
    return getXStart ();

  case "XDELTA":
    return getXDelta ();

  case "YSTART":
    return getYStart ();

  case "YDELTA":
    return getYDelta ();

  case "TIMECODE":
    return getTimeCode ();

  default:
    M.warning("DataFieldHeader.getHeaderField() does not currently have support for "+ucFieldName);
    return "";

  }
  }

@InternalUseOnly
public Table getHeaderValuesCS()
{
// Unlike getHeaderValues, this table has no DataStart entry, and its keys keep mixed case.
if (headerValuesCS == null) {
  headerValuesCS = new Table("SLHM", "AutoReadPrev|CaseSensitive");
  headerValuesCS.put("Type", getType ());
  headerValuesCS.put("Size", getDataSize());
  headerValuesCS.put("DataRep", getDataRep());
  headerValuesCS.put("Format", getFormat());
  headerValuesCS.put("XStart", getXStart());
  headerValuesCS.put("XDelta", getXDelta());
  headerValuesCS.put("YStart", getYStart());
  headerValuesCS.put("YDelta", getYDelta());
  headerValuesCS.put("Timecode", getTimeCode());
}
return headerValuesCS;
}

@InternalUseOnly
public Table getHeaderAndKeywordsAsTableCS()
{
if (headKeyTableCS == null) {
  headKeyTableCS = new Table();
  Keywords extKeys = getExtendedHeaderKeywords();
  // A null keyword set, from an unparsed header or a failed read, becomes an empty table, so the
  // key is always present.
  headKeyTableCS.put("FileKeywordsExt", (extKeys == null) ? new Table() : extKeys.makeTable());
  headKeyTableCS.put("FileHeader", getHeaderValuesCS ());
}
return headKeyTableCS;
}

/** 
 *  Returns the header fields as a table. Together with the extended keywords
 *  (see getHeaderAndKeywordsAsTable) they are used as:
 *  >symtab[File][EXTENDED][KeyName]
 *  and
 *  >symtab[File][HEADER][fieldName]
 */
 
@InternalUseOnly
public Table getHeaderValues()
{
// Keys match the names accepted by getHeaderField, so the table and that lookup give the same
// values.
if (headerValues == null) {
  headerValues = new Table();
  headerValues.put("TYPE", getType ());
  headerValues.put("SIZE", getDataSize());
  headerValues.put("DATASTART", getDataStart());
  headerValues.put("DATAREP", getDataRep());
  headerValues.put("FORMAT", getFormat());
  headerValues.put("XSTART", getXStart());
  headerValues.put("XDELTA", getXDelta());
  headerValues.put("YSTART", getYStart());
  headerValues.put("YDELTA", getYDelta());
  headerValues.put("TIMECODE", getTimeCode());
}
return headerValues;
}

@InternalUseOnly
public Table getHeaderAndKeywordsAsTable()
{
if (headKeyTable == null) {
  headKeyTable = new Table();
  Keywords extKeys = getExtendedHeaderKeywords();
  // As in the mixed-case variant, a missing extended keyword set is stored as an empty table.
  headKeyTable.put("EXTENDED", (extKeys == null) ? new Table() : extKeys.makeTable());
  headKeyTable.put("HEADER", getHeaderValues ());
}
return headKeyTable;
}

}
