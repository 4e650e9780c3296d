/*
 * Reads and writes data files made of a 512-byte header, the element data, and an extended header
 * of keywords, and keeps the caller's position in bytes (pos) while showing it in elements.
 * Opening a file either builds a new header from the type, the format and the name's qualifiers,
 * or parses the header already on disk. setup() then derives spa, ape and dbpe, the bytes per
 * element that every seek, read, write and size conversion divides by. All data goes through
 * dataHolder(), which is this file or a detached file opened on first use, and bytes are swapped
 * when the data's byte order is not the machine's. The header is written only on close, update or
 * flush of an output, so size, format and subrecords may change freely until then.
 */
package nxm.sys.lib;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.PlotFile;

/**
 * A data file: a 512-byte header, the data, and an extended header of keywords after the data.
 * <p>
 * The header (numbers in the byte order its header rep names):
 * <pre>
 *   0 version: "BLUE" (or GOLD, OPAL)   4 header rep ("EEEI" little-endian, "IEEE" big-endian)
 *   8 data rep         12 detached (int32: 1 when the data is in a file of its own)
 *  16 protected        20 pipe (int32)        24 extended header start (int32, 512-byte blocks)
 *  28 extended header size (int32 bytes)      32 data start (float64 bytes)
 *  40 data size (float64 bytes)               48 type (int32: 1000, 2000, 3000, 5000, 6000)
 *  52 format (mode and type letters)          54 flag mask (int16)
 *  56 time code (float64 seconds since 1950)
 * 160 main keywords length (int32)           164 main keywords (KEY=VALUE, each ended by NUL)
 * 256 X start (float64)  264 X delta (float64)  272 X units (int32)
 * 276 frame length, or number of subrecords (int32)  280 Y start  288 Y delta  296 Y units
 * 320 quadwords (24 float64)
 * </pre>
 * An element is one atom of a type 1000 file, a frame of a type 2000 file, or a record of a
 * record file (types 3000 and up). The subrecords of a record are kept in the keyword
 * SUBRECORDS of the extended header ({@code NAME:FORMAT:COUNT|...}), which this class reads
 * and writes for itself.
 */
public class DataFile extends BaseFile implements PlotFile {
  /** The byte order of this computer: "EEEI" (little-endian) or "IEEE" (big-endian). */
  static final String NATIVE_REP = (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) ? "EEEI" : "IEEE";
  /**
   * The index is the units code. Entry 2 is empty, so lookups by name skip it and getUnitsName
   * reports code 2 as "Units 2".
   */
  private static final String[] UNITS = {"None", "Time (sec)", "", "Frequency (Hz)", "Time code"};
  /**
   * This keyword exists in keywords only while writeHeader serializes it. readHeader strips it
   * after parsing, so callers never see it.
   */
  private static final String SUBRECORDS = "SUBRECORDS";
  /** Open flag: the file is optional. */
  private static final int OPTIONAL = 0x40;
  /** The names of the header's version, each for the same layout. */
  private static final String VERSIONS = "BLUE,GOLD,OPAL";

  /** The number of elements. */
  public double size;
  /** The bytes of one element. */
  public double dbpe;
  /** The type class: 1 for type 1000, 2 for 2000, and so on. */
  public int typeClass = 1;
  /** The scalars of one atom. */
  public int spa = 1;
  /** The atoms of one element. */
  public int ape = 1;
  /** The type letter of the data. */
  public byte dataType = 'F';
  /** The keywords of the extended header. */
  public Keywords keywords = new Keywords();
  /** The header, as last read or written. */
  public byte[] hb = new byte[512];
  /** The buffer a command keeps with the file. */
  public Data buffer;
  /** The key of the argument that names the file, for messages. */
  String argKey = "";

  /**
   * The type list given at construction; open() checks an existing file against it, and an empty
   * list accepts any type.
   */
  private String types = "";
  /**
   * The format list given at construction, checked like types; '#' stands for any letter in its
   * place.
   */
  private String formats = "";
  /**
   * Used when open() gets no read or write bits.
   */
  private int defaultFlags;
  /**
   * True while opened for writing. It decides whether close() writes the header and how a detached
   * data file is opened.
   */
  private boolean output;
  /**
   * True only when opened for writing alone, so the header is built here rather than read from
   * disk.
   */
  private boolean fresh;
  /**
   * The detached state as read from disk. Data of an existing file is read from where it was, even
   * if setDetached is called later.
   */
  private boolean attachedAtOpen;

  private String version = "BLUE";
  private String headRep = NATIVE_REP;
  private String dataRep = NATIVE_REP;
  private int detached;
  private String detExt = "det";
  private String refFrame = "";
  private int protect;
  private int type = 1000;
  private String format = "SF";
  private short flagMask;
  /**
   * The data starts right after the 512-byte header unless a read header or setDataStart says
   * otherwise.
   */
  private double dataStart = 512;
  /**
   * Bytes of the extended header, as last read or written.
   */
  private int extSize;
  private double timeCode;
  private final double[] quad = new double[24];
  private double xstart;
  private double xdelta = 1;
  private int xunits;
  /**
   * Frame length of a type 2000 file; 1 for other types when read.
   */
  private int subsize = 1;
  private double ystart;
  private double ydelta = 1;
  private int yunits;
  /**
   * The order matters: each subrecord's byte offset is the sum of the sizes of the ones before it.
   */
  private final List<SubRec> recs = new ArrayList<>();
  /**
   * Opened on first data access through dataHolder() and closed by close().
   */
  private BaseFile detFile;
  /**
   * Set by setFS(0). A type 2000 file is then handled and written as one stream of atoms.
   */
  private boolean unframed;
  /**
   * Elements that read(Data) reads when positive; see setXferLength.
   */
  private int xferLength;
  /**
   * Elements that read(Data) moves on when positive; see setConsLength.
   */
  private int consLength;

  /** One subrecord of a record: its name, format and number of atoms. */
  private static final class SubRec {
    /**
     * Stored in upper case by every setter except the colon form of setSubRecords, which keeps the
     * case given.
     */
    String name;
    String format;
    int count;
    /**
     * Free text kept with the subrecord and written as the fourth field of the SUBRECORDS keyword.
     */
    String type = "";
    String units = "";

    /**
     * Type and units start empty; only some parsers fill them.
     */
    SubRec(String name, String format, int count) {
      this.name = name;
      this.format = format;
      this.count = count;
    }

    /**
     * The count of atoms times the bytes per atom that Data.getBPA gives for the format. For
     * example, 4 atoms of a format with 8 bytes per atom take 32 bytes.
     */
    int bytes() {
      return count * Data.getBPA(format);
    }
  }

  /** Makes a data file with no name yet; {@code init} names it. */
  public DataFile() {
    // No name yet; an init overload later resolves one through rename().
    super(null, "");
  }

  /**
   * @param ref the command or context that uses the file
   * @param name the file name, a String or FileName
   */
  public DataFile(Object ref, Object name) {
    // No type or format limits and flags 0, so open() with no flags reads.
    this(ref, name, "", "", 0);
  }

  /**
   * @param ref the command or context that uses the file
   * @param name the file name, a String or FileName
   * @param types the types it may have, such as "1000,2000" ("" for any)
   * @param formats the formats it may have, such as "S#,C#" ('#' for any type letter)
   * @param flags the flags of {@link #open()}: 1 read, 2 write, 3 both
   */
  public DataFile(Object ref, Object name, String types, String formats, int flags) {
    // The base class resolves the name first; init then records the limits and presets the type
    // and format.
    super(ref, name);
    init(types, formats, flags);
  }

  /**
   * Makes an output file with the header and keywords of another.
   * @param ref the command or context that uses the file
   * @param name the file name, a String or FileName
   * @param template the file whose header and keywords it takes
   * @param flags the flags of {@link #open()}; the file is written whatever they are
   */
  public DataFile(Object ref, Object name, DataFile template, int flags) {
    // The template's header fields are copied after the name is resolved, so open() builds the new
    // header from them.
    super(ref, name);
    init(template, flags);
  }

  /**
   * Names a file made with no name; it is read when opened without flags.
   * @param ref the command or context that uses the file
   * @param name the file name, a String or FileName
   */
  public void init(Object ref, Object name) {
    // Same defaults as the two-argument constructor.
    init(ref, name, "", "", 0);
  }

  /**
   * Names a file made with no name, as the constructor of the same arguments does.
   * @param ref the command or context that uses the file
   * @param name the file name, a String or FileName
   * @param types the types it may have
   * @param formats the formats it may have
   * @param flags the flags of {@link #open()}
   */
  public void init(Object ref, Object name, String types, String formats, int flags) {
    // Resolve the name first, then apply limits and presets as the constructor does.
    rename(ref, name);
    init(types, formats, flags);
  }

  /**
   * Names a file made with no name as an output with the header and keywords of another.
   * @param ref the command or context that uses the file
   * @param name the file name, a String or FileName
   * @param template the file whose header and keywords it takes
   * @param flags the flags of {@link #open()}
   */
  public void init(Object ref, Object name, DataFile template, int flags) {
    // Resolve the name, then copy the template's header as the template constructor does.
    rename(ref, name);
    init(template, flags);
  }

  /**
   * Resolves the reference and name through a temporary BaseFile exactly as the constructors do,
   * then takes its message handler and file name; the temporary itself is not kept.
   */
  private void rename(Object ref, Object name) {
    BaseFile named = new BaseFile(ref, name);
    M = named.M;
    setName(named.fn);
  }

  /**
   * Splitting "" gives one empty string, so an empty list presets nothing. For "2000,3000" the
   * type is preset to 2000. For "S#,C#" the format stays as it is, because '#' is no concrete
   * letter.
   */
  private void init(String types, String formats, int flags) {
    this.types = types;
    this.formats = formats;
    this.defaultFlags = flags;
    String[] t = types.split("[,|]");
    if (!t[0].isEmpty()) setType(Integer.parseInt(t[0].trim()));
    String[] f = formats.split("[,|]");
    if (f[0].length() == 2 && f[0].indexOf('#') < 0) setFormat(f[0]);
  }

  private void init(DataFile template, int flags) {
    // OUTPUT is added so that open() with no flags creates the file. If the flags also carry
    // INPUT, open() reads the existing header over the copied fields instead.
    init("", "", flags | OUTPUT);
    type = template.type;
    format = template.format;
    version = template.version;
    headRep = template.headRep;
    dataRep = template.dataRep;
    detached = template.detached;
    detExt = template.detExt;
    dataStart = template.dataStart;
    flagMask = template.flagMask;
    timeCode = template.timeCode;
    // The quadwords are copied so the two files do not share one array.
    System.arraycopy(template.quad, 0, quad, 0, quad.length);
    xstart = template.xstart;
    xdelta = template.xdelta;
    xunits = template.xunits;
    subsize = template.subsize;
    refFrame = template.refFrame;
    ystart = template.ystart;
    ydelta = template.ydelta;
    yunits = template.yunits;
    // Each subrecord is a new SubRec, so changing a count or format in one file does not reach the
    // other.
    for (SubRec r : template.recs) recs.add(new SubRec(r.name, r.format, r.count));
    keywords.copyFrom(template.keywords);
  }

  /**
   * @param ext a file name extension
   * @return true if it is one of a data file
   */
  static boolean isDataExt(String ext) {
    // Commas on both sides stop partial matches. "det" becomes ",det," and is found; "de" becomes
    // ",de," and is not.
    return ext.isEmpty() || ",tmp,prm,det,".contains("," + ext + ",");
  }

  /**
   * @param bf an open file
   * @return true if it starts with a data file header
   */
  static boolean hasHeader(BaseFile bf) {
    // Four bytes, the width of the version field at offset 0.
    byte[] magic = new byte[4];
    // The file is opened only if it was closed and closed again only then, so the caller's open
    // state is left as it was.
    boolean open = bf.isOpen;
    if (!open) bf.openBytes(INPUT, false);
    try {
      return bf.readAt(0, magic, 0, 4) == 4 && VERSIONS.contains(new String(magic));
    } finally {
      if (!open) bf.close();
    }
  }

  /**
   * Opens the file with the flags it was made with.
   * @return true if it is open
   */
  @Override
  public boolean open() {
    // Flags from the constructor, init or setFlags.
    return open(defaultFlags);
  }

  /** @param flags the flags of {@link #open()}: 1 read, 2 write, 3 both */
  @Override
  public void setFlags(int flags) {
    defaultFlags = flags;
  }

  /**
   * Opens the file.
   * @param flags 1 read, 2 write a new file, 3 read and write; 0 the way it was made with (else
   *     read); other bits are ignored
   * @return true if it is open
   */
  @Override
  public boolean open(int flags) {
    // Only the read and write bits pick the mode. Explicit bits win, then the default flags, then
    // plain reading. For example, open(0) on a file made with flags 2 gives io 2, a new output.
    int io = flags & (INPUT | OUTPUT);
    if (io == 0) io = defaultFlags & (INPUT | OUTPUT);
    if (io == 0) io = INPUT;
    // A name with neither root nor path names no file. An optional file just reports that it is
    // not open.
    if (fn.getRoot().isEmpty() && fn.getPath().isEmpty()) {
      if ((flags & OPTIONAL) != 0) return false;
      M.error("Argument " + argKey + " names no file");
    }
    // An optional file (flag 0x40) that is missing is left closed.
    if ((flags & OPTIONAL) != 0 && (io & OUTPUT) == 0 && !exists()) return false;
    // Flags 3 read an existing header and also allow writing; only flags 2 alone make a fresh
    // file.
    output = (io & OUTPUT) != 0;
    fresh = (io == OUTPUT);
    // A new non-record file with exactly one subrecord takes that subrecord's format as its own
    // and drops the list. For example, addSubRec("A","CF") on a type 1000 output gives format CF.
    if (fresh && type < 3000 && recs.size() == 1) {
      format = recs.get(0).format;
      recs.clear();
    }
    if (fresh) {
      // Size starts at 0 elements. Qualifiers come before setup so that a TYPE qualifier shapes
      // the element sizes.
      openBytes(OUTPUT, true);
      size = 0;
      takeQualifiers();
      setup();
    }
    else {
      // An existing file must be on disk when it is read or updated.
      if (!exists()) M.error("File " + filename + " not found");
      openBytes(io, false);
      readHeader();
      // A protected file may still be written when the name carries PROT=0. A missing qualifier
      // gives "null", not "0", so it does not override.
      if (output && protect != 0 && !"0".equals(String.valueOf(fn.getQualifier("PROT")))) {
        // Output is cleared before close so that closing does not write the header of a file that
        // was refused.
        output = false;
        close();
        M.error("File " + filename + " is write protected");
      }
      checkTypeAndFormat();
      // Record where existing data lives now, so setDetached later does not change where it is
      // read from.
      attachedAtOpen = (detached == 0);
    }
    // Both paths start at the first element.
    pos = 0;
    return isOpen;
  }

  /** Takes the header values a new file's name gives as qualifiers: TYPE, TIME, XSTART, XDELTA, XUNITS. */
  private void takeQualifiers() {
    // Each qualifier replaces the value set by the constructor or template; absent ones leave it
    // alone.
    Table q = fn.getQualifiers();
    if (q.containsKey("TYPE")) setType(q.getL("TYPE"));
    if (q.containsKey("TIME")) setTime(Time.toTime(q.get("TIME")));
    if (q.containsKey("XSTART")) xstart = q.getD("XSTART");
    if (q.containsKey("XDELTA")) xdelta = q.getD("XDELTA");
    if (q.containsKey("XUNITS")) setXUnits(q.getS("XUNITS"));
  }

  /**
   * A wanted type that is a multiple of 1000 accepts the whole class. "2000" accepts 2001; "3001"
   * accepts only 3001.
   */
  private void checkTypeAndFormat() {
    if (!types.isEmpty()) {
      boolean ok = false;
      for (String t : types.split("[,|]")) {
        int want = Integer.parseInt(t.trim());
        ok |= (want == type) || (want % 1000 == 0 && want / 1000 == type / 1000);
      }
      if (!ok) M.error("File " + filename + " has type " + type + ", not one of " + types);
    }
    // '#' matches any letter in its place. "C#" accepts CF and CI but not SF; entries that are not
    // two letters match nothing.
    if (!formats.isEmpty()) {
      boolean ok = false;
      for (String f : formats.split("[,|]")) {
        f = f.trim();
        ok |= f.length() == 2 && (f.charAt(0) == '#' || f.charAt(0) == format.charAt(0))
            && (f.charAt(1) == '#' || f.charAt(1) == format.charAt(1));
      }
      if (!ok) M.error("File " + filename + " has format " + format + ", not one of " + formats);
    }
  }

  /** Works out the element sizes from the type, format and subrecords. */
  private void setup() {
    // Called before nearly every read, write and seek, so the sizes follow any change to type,
    // format, frame length or subrecords.
    typeClass = type / 1000;
    spa = Data.getSPA(format.charAt(0));
    dataType = (byte)format.charAt(1);
    // For a record an element is one record, and ape and dbpe are both its length in bytes. It is
    // handled as that many SB bytes, as getDataBuffer shows.
    if (isRecordBased() && !recs.isEmpty()) {
      int len = 0;
      for (SubRec r : recs) len += r.bytes();
      ape = len;
      dbpe = len;
    }
    else {
      // Only a framed type 2000 file has more than one atom per element: its frame length.
      ape = (typeClass == 2 && !unframed) ? subsize : 1;
      // Packed bits take an eighth of a byte each.
      dbpe = (dataType == 'P') ? ape * spa / 8.0 : (double)ape * Data.getBPA(format);
    }
  }

  /** Reads the header and the extended header. */
  private void readHeader() {
    // The version is assigned inside the test, so a good file leaves it set to the name read from
    // disk.
    if (readAt(0, hb, 0, 512) < 512 || !VERSIONS.contains(version = new String(hb, 0, 4))) {
      // Output is cleared before close so that the bad header is not written over.
      output = false;
      close();
      M.error("File " + filename + " is not a data file");
    }
    headRep = Convert.unpackS(hb, 4, 4);
    dataRep = Convert.unpackS(hb, 8, 4);
    // The first letter of the header rep selects the byte order for every unpack below.
    byte rep = (byte)headRep.charAt(0);
    detached = Convert.unpackL(hb, 12, rep);
    protect = Convert.unpackL(hb, 16, rep);
    // Counted in 512-byte blocks; it is multiplied out below.
    int extStart = Convert.unpackL(hb, 24, rep);
    extSize = Convert.unpackL(hb, 28, rep);
    dataStart = Convert.unpackD(hb, 32, rep);
    // Bytes of data; turned into an element count once setup has set dbpe.
    double dataSize = Convert.unpackD(hb, 40, rep);
    type = Convert.unpackL(hb, 48, rep);
    format = new String(hb, 52, 2);
    flagMask = Convert.unpackI(hb, 54, rep);
    timeCode = Convert.unpackD(hb, 56, rep);
    for (int i = 0; i < quad.length; i++) quad[i] = Convert.unpackD(hb, 320 + 8 * i, rep);
    // Clamped to 0..92 because the main keywords fill offsets 164 to 255, just before X start at
    // 256.
    int keyLength = Math.max(0, Math.min(Convert.unpackL(hb, 160, rep), 92));
    // Each KEY=VALUE is ended by a NUL. Only DETEXT and RF are taken; other keys are ignored.
    for (String kv : new String(hb, 164, keyLength).split("\0")) {
      if (kv.startsWith("DETEXT=")) detExt = kv.substring(7);
      if (kv.startsWith("RF=")) refFrame = kv.substring(3);
    }
    xstart = Convert.unpackD(hb, 256, rep);
    xdelta = Convert.unpackD(hb, 264, rep);
    xunits = Convert.unpackL(hb, 272, rep);
    // Files below type 2000 have no frame or Y fields, so those keep their defaults.
    subsize = (type >= 2000) ? Convert.unpackL(hb, 276, rep) : 1;
    if (type >= 2000) {
      ystart = Convert.unpackD(hb, 280, rep);
      ydelta = Convert.unpackD(hb, 288, rep);
      yunits = Convert.unpackL(hb, 296, rep);
    }
    // Reset first, so a reopened file does not keep keywords or subrecords from before.
    keywords = new Keywords();
    recs.clear();
    if (extSize > 0) {
      byte[] ext = new byte[extSize];
      // Widened to long before multiplying so a large block number does not overflow int.
      readAt((long)extStart * 512, ext, 0, extSize);
      keywords.init(ext, extSize, rep);
      // The subrecord list comes from the keyword and the keyword is dropped, so writeHeader does
      // not add it twice.
      String defs = keywords.getS(SUBRECORDS, null);
      if (defs != null) setSubRecords(defs);
      keywords.removeAll(SUBRECORDS);
    }
    setup();
    // For example, 8192 data bytes with dbpe 8 give 1024 elements. A dbpe of 0 gives 0 elements
    // rather than a division by zero.
    size = (dbpe > 0) ? dataSize / dbpe : 0;
  }

  /** Writes the header and the extended header. */
  private void writeHeader() {
    // A new record file carries NH unless its writer named a format other than the default SF.
    if (fresh && isRecordBased() && format.equals("SF")) format = "NH";
    // The format may just have changed, so the element sizes are worked out again before size is
    // turned into bytes.
    setup();
    byte rep = (byte)headRep.charAt(0);
    // A new zeroed array, so fields not written below, such as offset 20, are zero and hb keeps
    // exactly what goes to disk.
    hb = new byte[512];
    Convert.packS(hb, 0, 4, version);
    Convert.packS(hb, 4, 4, headRep);
    Convert.packS(hb, 8, 4, dataRep);
    double dataSize = size * dbpe;
    // SUBRECORDS is added only for serialization and removed at once, keeping keywords as the
    // caller left them.
    if (!recs.isEmpty()) keywords.add(SUBRECORDS, getSubRecords());
    byte[] ext = keywords.toBytes(rep);
    keywords.removeAll(SUBRECORDS);
    // The extended header follows the data when the file holds it, else the header.
    boolean holdsData = holdsData();
    // With the data in this file, the extended header starts at the first block after the data.
    // For example, data start 512 and 1000 data bytes give ceil(1512/512) = 3, so byte 1536. With
    // detached data it takes block 1, right after the header.
    int extStart = holdsData ? (int)Math.ceil((dataStart + dataSize) / 512) : 1;
    extSize = ext.length;
    Convert.packL(hb, 12, detached, rep);
    Convert.packL(hb, 16, protect, rep);
    // A start of 0 marks that there is no extended header.
    Convert.packL(hb, 24, (extSize > 0) ? extStart : 0, rep);
    Convert.packL(hb, 28, extSize, rep);
    Convert.packD(hb, 32, dataStart, rep);
    Convert.packD(hb, 40, dataSize, rep);
    // An unframed type 2000 file is written as type 1000 with the same last three digits; 2000
    // becomes 1000 and 2001 becomes 1001.
    Convert.packL(hb, 48, (unframed && typeClass == 2) ? 1000 + type % 1000 : type, rep);
    Convert.packS(hb, 52, 2, format);
    Convert.packI(hb, 54, flagMask, rep);
    Convert.packD(hb, 56, timeCode, rep);
    for (int i = 0; i < quad.length; i++) Convert.packD(hb, 320 + 8 * i, quad[i], rep);
    // DETEXT is written only for detached data and RF only when set; each ends with a NUL, as
    // readHeader expects.
    String main = ((detached != 0) ? "DETEXT=" + detExt + "\0" : "") + (refFrame.isEmpty() ? "" : "RF=" + refFrame + "\0");
    Convert.packL(hb, 160, main.length(), rep);
    Convert.packS(hb, 164, main.length(), main);
    Convert.packD(hb, 256, xstart, rep);
    Convert.packD(hb, 264, xdelta, rep);
    Convert.packL(hb, 272, xunits, rep);
    // Frame and Y fields are written only for files that keep them. A record file stores its
    // number of subrecords where a frame file stores its frame length.
    if (type >= 2000 && !(unframed && typeClass == 2)) {
      Convert.packL(hb, 276, isRecordBased() ? recs.size() : subsize, rep);
      Convert.packD(hb, 280, ystart, rep);
      Convert.packD(hb, 288, ydelta, rep);
      Convert.packL(hb, 296, yunits, rep);
    }
    writeAt(0, hb, 0, 512);
    if (extSize > 0) writeAt((long)extStart * 512, ext, 0, extSize);
    // The file ends after the extended header if there is one, else after the data it holds, else
    // after the header.
    long end = (extSize > 0) ? (long)extStart * 512 + extSize : holdsData ? (long)Math.ceil(dataStart + dataSize) : 512;
    // The length is set only for a file that holds its data or is new, and never below the
    // 512-byte header.
    if (holdsData || fresh) setLength(Math.max(end, 512));
  }

  /** Writes the header now, as at close. */
  public void update() {
    // A read-only or closed file is left alone.
    if (isOpen && output) writeHeader();
  }

  /** Makes written data reach the file (it is written at once). */
  public void flush() {
    // Data is written through at once, so only the header needs writing.
    update();
  }

  @Override
  public void close() {
    // The header is written through this file, so it must come before super.close(); the detached
    // file is closed too and forgotten.
    if (isOpen && output) writeHeader();
    if (detFile != null) detFile.close();
    detFile = null;
    super.close();
  }

  /** @param output false to close without writing the header */
  public void setOutput(boolean output) {
    // Clearing it makes close() and update() skip the header.
    this.output = output;
  }

  // ----- data -----

  /**
   * @return true if the data is in this file: a file read that was attached when it was opened,
   *     or a new file that is attached now
   */
  private boolean holdsData() {
    // A new file follows the current detached setting; an existing one keeps its state from open
    // time.
    return fresh ? (detached == 0) : attachedAtOpen;
  }

  /** @return true if the data is not in this computer's byte order; VAX data is little-endian */
  private boolean swapped() {
    // For example, "IEEE" data on a little-endian machine (NATIVE_REP "EEEI") is swapped, and
    // "VAX" data there is not.
    return !NATIVE_REP.equals(dataRep.startsWith("VAX") ? "EEEI" : dataRep);
  }

  /** @return the file holding the data: this one, or the file of the detached data */
  private BaseFile dataHolder() {
    // The detached file is opened once, with the mode that output has at that first call, and then
    // reused.
    if (holdsData()) return this;
    if (detFile == null) {
      // Named from this file's path and root with the detached extension.
      detFile = new BaseFile(M, getDetachName());
      detFile.openBytes(output ? INPUT | OUTPUT : INPUT, false);
    }
    return detFile;
  }

  /**
   * @param n the number of elements
   * @return a buffer for n elements in the file's format
   */
  public Data getDataBuffer(int n) {
    // setup first, so the buffer size uses the current ape.
    setup();
    // A record is raw bytes, one SB scalar per byte; for example, 3 records of 40 bytes give 120.
    if (isRecordBased() && !recs.isEmpty()) return new Data("SB", n * ape);
    return new Data(format, n * ape);
  }

  /**
   * @param n the number of elements
   * @param type the type letter of the buffer
   * @return a buffer for n elements in the file's mode and the given type
   */
  public Data getDataBuffer(int n, byte type) {
    setup();
    // Keeps the file's mode letter but uses the caller's type letter, with room for n elements.
    return new Data("" + format.charAt(0) + (char)type, n * ape);
  }

  /**
   * @param n the number of elements wanted
   * @return 1 when the file can give (or take) them, 0 when not yet
   */
  public int processReady(int n) {
    // An output is always ready; an input is ready only when at least n elements remain.
    return (!output && avail() < n) ? 0 : 1;
  }

  /**
   * Takes parts of another file's header.
   * @param from the other file
   * @param what the parts, joined by '|': TIMECODE, KEYWORDS
   */
  public void propagate(DataFile from, String what) {
    // Matched by substring in upper case, so "timecode|keywords" takes both.
    what = what.toUpperCase();
    if (what.contains("TIMECODE")) timeCode = from.timeCode;
    if (what.contains("KEYWORDS")) keywords.copyFrom(from.keywords);
  }

  /**
   * Moves this file and another to the first abscissa they both have.
   * @param other the other file
   * @param absc true to align on the abscissa; false leaves both where they are
   * @param flag not used
   */
  public void align(DataFile other, boolean absc, boolean flag) {
    if (!absc) return;
    // For example, xstart 0 and other.xstart 5 with deltas of 1: this file seeks element 5 and the
    // other element 0.
    double start = Math.max(xstart, other.xstart);
    seek(Math.round((start - xstart) / xdelta));
    other.seek(Math.round((start - other.xstart) / other.xdelta));
  }

  /**
   * Reads elements at the file's position into a buffer, as many as it holds.
   * @param d the buffer
   * @return the number of elements read, -1 at the end of the data
   */
  public int read(Data d) {
    // With no transfer length, as many whole elements are read as the buffer holds.
    if (xferLength <= 0) return read(d, d.size / ape);
    long at = pos;
    int n = read(d, xferLength);
    // With a consume length, the position moves that many elements from where the read began, not
    // past what was read. Transfer 1024 with consume 512 makes successive reads overlap by 512.
    if (n > 0 && consLength > 0) pos = at + (long)(consLength * dbpe);
    return n;
  }

  /** @param n the elements that {@link #read(Data)} reads, 0 for as many as the buffer holds */
  public void setXferLength(int n) {
    xferLength = n;
  }

  /** @param n the elements that {@link #read(Data)} moves on, 0 for as many as it reads */
  public void setConsLength(int n) {
    consLength = n;
  }

  /**
   * Reads elements at the file's position into a buffer.
   * @param d the buffer, in the file's format or another type letter of the same mode
   * @param n the number of elements
   * @return the number of elements read, -1 at the end of the data
   */
  public synchronized int read(Data d, int n) {
    setup();
    // n is capped by the buffer's room in whole elements; max(1, ape) avoids dividing by zero.
    n = Math.min(n, d.size / Math.max(1, ape));
    double avail = size - seek();
    // Less than one whole element left counts as the end.
    if (avail < 1) return -1;
    // For example, size 10 at element 8 asking for 5 reads 2.
    n = (int)Math.min(n, Math.floor(avail));
    // A record counts bytes, so no scalars-per-atom factor.
    int scalars = n * ape * ((isRecordBased() && !recs.isEmpty()) ? 1 : spa);
    // Rounded up so packed bits that end inside a byte still read that byte.
    int nb = (int)Math.ceil(n * dbpe);
    byte[] raw = new byte[nb];
    dataHolder().readAt((long)dataStart + pos, raw, 0, nb);
    // The position moves before conversion, in bytes.
    pos += nb;
    if (isRecordBased() && !recs.isEmpty()) {
      // Record bytes are copied as they are; readDataTable and getData(int, String) swap them
      // field by field.
      System.arraycopy(raw, 0, d.buf, 0, nb);
      return n;
    }
    // Swapped in the file's own type letter, before any conversion.
    if (swapped()) Convert.swap(raw, 0, Data.getBPS((char)dataType), scalars);
    if (d.getFormat().charAt(1) == dataType) System.arraycopy(raw, 0, d.buf, 0, nb);
    else Convert.type(raw, 0, dataType, d.buf, 0, (byte)d.getFormat().charAt(1), scalars);
    return n;
  }

  /**
   * Reads elements at a place.
   * @param d the buffer
   * @param index the first element
   * @param n the number of elements
   * @return the number of elements read, -1 at the end of the data
   */
  public synchronized int read(Data d, double index, int n) {
    // Moves to the element, then reads from there as read(Data, int) does.
    seek(index);
    return read(d, n);
  }

  /**
   * Writes a buffer's elements at the file's position.
   * @param d the buffer
   * @return the number of elements written
   */
  public int write(Data d) {
    // As many whole elements as the buffer holds.
    return write(d, d.size / ape);
  }

  /**
   * Writes elements at the file's position, converting the buffer's type letter to the file's.
   * @param d the buffer
   * @param n the number of elements
   * @return the number of elements written
   */
  public synchronized int write(Data d, int n) {
    setup();
    // n is capped by the buffer's room in whole elements, as in read.
    n = Math.min(n, d.size / Math.max(1, ape));
    // Taken before pos moves, to grow size below.
    double start = seek();
    int nb = (int)Math.ceil(n * dbpe);
    byte[] raw = new byte[nb];
    if (isRecordBased() && !recs.isEmpty()) {
      System.arraycopy(d.buf, 0, raw, 0, nb);
    }
    else {
      int scalars = n * ape * spa;
      // For numbers, convert to the file's type first and then swap; read does the reverse.
      if (d.getFormat().charAt(1) == dataType) System.arraycopy(d.buf, 0, raw, 0, nb);
      else Convert.type(d.buf, 0, (byte)d.getFormat().charAt(1), raw, 0, dataType, scalars);
      if (swapped()) Convert.swap(raw, 0, Data.getBPS((char)dataType), scalars);
    }
    dataHolder().writeAt((long)dataStart + pos, raw, 0, nb);
    // The position moves past what was written, in bytes.
    pos += nb;
    // Size only grows. Writing inside the data leaves it alone, and writing past the end extends
    // it to start + n.
    size = Math.max(size, start + n);
    return n;
  }

  /**
   * Writes elements at a place.
   * @param d the buffer
   * @param index the first element
   * @param n the number of elements
   * @return the number of elements written
   */
  public synchronized int write(Data d, double index, int n) {
    // Moves to the element, then writes from there.
    seek(index);
    return write(d, n);
  }

  /**
   * Reads data bytes at the file's position.
   * @param b the buffer
   * @param off the offset in the buffer
   * @param len the number of bytes wanted
   * @return the number read, -1 at the end of the data
   */
  @Override
  public int read(byte[] b, int off, int len) {
    // Bytes left before the end of the data; raw reads never run past it.
    long left = (long)(size * dbpe) - pos;
    if (left <= 0) return -1;
    int n = dataHolder().readAt((long)dataStart + pos, b, off, (int)Math.min(len, left));
    // Moves only by the bytes actually read.
    if (n > 0) pos += n;
    return n;
  }

  /**
   * Writes data bytes at the file's position.
   * @param b the buffer
   * @param off the offset in the buffer
   * @param len the number of bytes
   */
  @Override
  public void write(byte[] b, int off, int len) {
    dataHolder().writeAt((long)dataStart + pos, b, off, len);
    pos += len;
    // Size may become fractional when the bytes end partway into an element.
    if (dbpe > 0) size = Math.max(size, pos / dbpe);
  }

  /** @return the position, in elements */
  public double seek() {
    // Fractional when pos is not on an element boundary; 0 before dbpe is known.
    return (dbpe > 0) ? pos / dbpe : 0;
  }

  /** @param index the new position, in elements */
  public void seek(double index) {
    setup();
    // Truncated to whole bytes; for example, index 2.5 with dbpe 8 gives byte 20.
    pos = (long)(index * dbpe);
  }

  /** @return the number of elements left to read */
  public double avail() {
    return size - seek();
  }

  /**
   * Reads one element at a place and moves past it.
   * @param index the element
   * @return the element, or null past the end of the data
   */
  public Data getData(double index) {
    // Fills a one-element buffer; the read also moves the position past it.
    Data d = getDataBuffer(1);
    return (read(d, index, 1) > 0) ? d : null;
  }

  /**
   * Writes one element at a place and moves past it.
   * @param index the element
   * @param value a Data (its scalars fill the element: two SF values make one CF element), a
   *     number, or text for a text format
   */
  public void setData(double index, Object value) {
    Data d;
    if (value instanceof Data) {
      d = (Data)value;
    }
    else {
      d = getDataBuffer(1);
      // Text is packed into the element's bytes as given.
      if (Data.isString(dataType)) Convert.packS(d.buf, 0, d.buf.length, String.valueOf(value));
      else {
        // A number fills the first scalar and leaves the rest 0, so a complex element gets a zero
        // imaginary part.
        double[] v = new double[spa];
        v[0] = Convert.o2d(value);
        d = new Data(v);
      }
    }
    // Elements written are the value's scalars over the scalars per element, at least 1. For
    // example, two SF values (size 2, spa 1) into a CF file (ape 1, spa 2) give 2*1/(1*2) = 1.
    write(d, index, Math.max(1, d.size * d.spa / (ape * spa)));
  }

  /** @return true if the file is on disk */
  public boolean isFile() {
    return res.getFile() != null;
  }

  /** @return true if the file is a resource in a jar */
  public boolean isJarFile() {
    // A classpath name counts as a jar resource only when it is not on disk.
    return filename.startsWith("jar:") || (filename.startsWith("classpath:") && !isFile());
  }

  /** @return false: this shell runs no pipes */
  public boolean isPipe() {
    return false;
  }

  // ----- records -----

  /** @return true for a file of records (types 3000 and up) */
  public boolean isRecordBased() {
    // Types 3000 and up, including 5000 and 6000.
    return type >= 3000;
  }

  /**
   * Sets the subrecords of a record.
   * @param defs "(NAME|FORMAT,NAME|FORMAT...)", or NAME:FORMAT:COUNT entries joined by '|'
   */
  public void setSubRecords(String defs) {
    // Both forms replace the whole list.
    recs.clear();
    if (defs.startsWith("(")) {
      // In the form with parentheses, each NAME|FORMAT entry is upper-cased with a count of 1.
      for (String d : defs.substring(1, defs.length() - 1).split(",")) {
        String[] p = d.split("\\|");
        recs.add(new SubRec(p[0].trim().toUpperCase(), p[1].trim().toUpperCase(), 1));
      }
    }
    else {
      for (String d : defs.split("\\|")) {
        // The -1 limit keeps empty trailing fields, so "A:SF:1::" has five parts and sets empty
        // type and units. Entries with fewer than five parts leave them empty.
        String[] p = d.split(":", -1);
        SubRec r = new SubRec(p[0], p[1], Integer.parseInt(p[2]));
        if (p.length > 4) {
          r.type = p[3];
          r.units = p[4];
        }
        recs.add(r);
      }
    }
    // The record length changes, so the element sizes are worked out again.
    setup();
  }

  /**
   * Sets the components of a type 5000 record; a file that is not yet a record file becomes
   * type 5000.
   * @param defs NAME/FORMAT/UNITS/TYPE entries joined by ',', such as "POS/VD/6/5,NAME/2A/0/0";
   *     each component is one element of its format, and its units and coordinate type codes
   *     (5 for GEODETIC, as {@link Transform} numbers them) are kept with it
   */
  public void setComponents(String defs) {
    recs.clear();
    for (String d : defs.split(",")) {
      // Units are the third field and type the fourth, the reverse of the SUBRECORDS keyword's
      // order.
      String[] p = d.split("/", -1);
      SubRec r = new SubRec(p[0].trim().toUpperCase(), p[1].trim().toUpperCase(), 1);
      if (p.length > 3) {
        r.units = p[2].trim();
        r.type = p[3].trim();
      }
      recs.add(r);
    }
    // An existing record type such as 3000 is kept; other types become 5000.
    if (!isRecordBased()) setType(5000);
    setup();
  }

  /**
   * The result is NAME:FORMAT:COUNT:TYPE:UNITS entries joined by '|', which setSubRecords reads
   * back in full because each has five parts.
   */
  private String getSubRecords() {
    StringBuilder sb = new StringBuilder();
    for (SubRec r : recs) {
      if (sb.length() > 0) sb.append('|');
      sb.append(r.name).append(':').append(r.format).append(':').append(r.count);
      sb.append(':').append(r.type).append(':').append(r.units);
    }
    return sb.toString();
  }

  /**
   * @return the subrecords as a Table of name to a Table of NAME, FORMAT, TYPE, UNITS, SIZE (the
   *     number of atoms) and OFFSET (in bytes); changing it changes nothing until
   *     {@link #setRecordDefs(Table)}
   */
  public Table getRecordDefs() {
    // Keyed by name, so a later subrecord of the same name replaces an earlier one in the table.
    Table t = new Table();
    for (int i = 0; i < recs.size(); i++) {
      SubRec r = recs.get(i);
      Table d = new Table();
      d.put("NAME", r.name);
      d.put("FORMAT", r.format);
      d.put("TYPE", r.type);
      d.put("UNITS", r.units);
      d.put("SIZE", r.count);
      // Recomputed from the start of the record for each subrecord.
      d.put("OFFSET", getRecOffset(i));
      t.put(r.name, d);
    }
    return t;
  }

  /**
   * Sets the subrecords.
   * @param defs a Table of name to a Table of FORMAT and, optionally, NAME, TYPE, UNITS and SIZE
   */
  public void setRecordDefs(Table defs) {
    // The order of getKeys decides the layout of the record.
    recs.clear();
    for (String key : defs.getKeys()) {
      Table d = defs.getTable(key);
      // A missing NAME uses the table key and a missing SIZE gives 1 atom.
      SubRec r = new SubRec(d.getS("NAME", key).toUpperCase(), d.getS("FORMAT").toUpperCase(), d.getL("SIZE", 1));
      r.type = d.getS("TYPE", "");
      r.units = d.getS("UNITS", "");
      recs.add(r);
    }
    setup();
  }

  /**
   * Adds a subrecord at the end of the record.
   * @param name its name
   * @param format its format
   */
  public void addSubRec(String name, String format) {
    // Appended after the last subrecord, so earlier offsets stay the same.
    recs.add(new SubRec(name.toUpperCase(), format.toUpperCase(), 1));
    setup();
  }

  /**
   * Makes a subrecord name that is not used yet: the prefix with its last digits replaced by n,
   * or by the next number that is free.
   * @param prefix the prefix, such as "TR00"
   * @param n the number to start from
   * @param ref not used
   * @return the name, such as "TR01"
   */
  public String getUniqueRecName(String prefix, int n, Object ref) {
    // Counts the trailing digits of the prefix: "TR00" has 2 and stem "TR".
    int digits = prefix.length() - prefix.replaceAll("\\d+$", "").length();
    String stem = prefix.substring(0, prefix.length() - digits);
    String name;
    do {
      // Padded with zeros to the prefix's digit count but never cut, so n 100 gives "TR100". A
      // prefix with no digits gets n appended unpadded.
      String num = String.valueOf(n++);
      while (num.length() < digits) num = "0" + num;
      name = stem + num;
    } while (findRec(name) >= 0);
    return name;
  }

  /** @return the number of records (or elements) */
  public int getNumberOfRows() {
    // Any fractional part of size is dropped.
    return (int)size;
  }

  /**
   * Writes a record at the file's position and moves past it.
   * @param row a Table of subrecord name to value: a number, a Data or a list of numbers, or text
   */
  public void writeDataTable(Table row) {
    setup();
    // A zero-filled record, so subrecords missing from the row stay zero.
    Data rec = new Data("SB", (int)dbpe);
    for (int i = 0; i < recs.size(); i++) {
      SubRec r = recs.get(i);
      Object v = row.get(r.name);
      if (v == null) continue;
      char t = r.format.charAt(1);
      int off = getRecOffset(i);
      if (Data.isString((byte)t)) {
        // Text is packed into the subrecord's bytes.
        Convert.packS(rec.buf, off, r.bytes(), String.valueOf(v));
        continue;
      }
      // Text for a numeric subrecord is parsed into a value first.
      if (v instanceof String) v = Convert.s2o((String)v, null);
      Data d = (v instanceof Data) ? (Data)v : (v instanceof java.util.List) ? listData((java.util.List<?>)v)
          : new Data(new double[] {Convert.o2d(v)});
      // Scalars converted: the fewer of the subrecord's room and the value's scalars. Extra values
      // are dropped and missing ones stay zero.
      int n = Math.min(r.bytes() / Data.getBPS(t), d.buf.length / Data.getBPS(d.getFormat().charAt(1)));
      Convert.type(d.buf, 0, (byte)d.getFormat().charAt(1), rec.buf, off, (byte)t, n);
    }
    // The whole record is swapped once, field by field, after it is built.
    if (swapped()) swapRecord(rec.buf);
    dataHolder().writeAt((long)dataStart + pos, rec.buf, 0, rec.buf.length);
    pos += rec.buf.length;
    // Size grows to the new position when writing past the end.
    size = Math.max(size, seek());
  }

  private static Data listData(java.util.List<?> list) {
    double[] d = new double[list.size()];
    // Each item is turned into a double; the result is one scalar per item.
    for (int i = 0; i < d.length; i++) d[i] = Convert.o2d(list.get(i));
    return new Data(d);
  }

  /**
   * Reads the record at the file's position and moves past it.
   * @param row the Table that gets each subrecord's value: a Double for one number, a Data for
   *     more, text for a text subrecord
   * @return 1 when a record was read, 0 at the end of the data
   */
  public int readDataTable(Table row) {
    setup();
    // Returns 0 at or past the last element without moving.
    if (seek() >= size) return 0;
    byte[] b = new byte[(int)dbpe];
    dataHolder().readAt((long)dataStart + pos, b, 0, b.length);
    pos += b.length;
    // Swapped once, before the fields are taken apart.
    if (swapped()) swapRecord(b);
    for (int i = 0; i < recs.size(); i++) {
      SubRec r = recs.get(i);
      char t = r.format.charAt(1);
      int off = getRecOffset(i);
      if (Data.isString((byte)t)) {
        row.put(r.name, Convert.unpackS(b, off, r.bytes()));
        continue;
      }
      Data d = new Data("S" + t, r.bytes() / Data.getBPS(t));
      System.arraycopy(b, off, d.buf, 0, r.bytes());
      // A single scalar is given as a Double; more come back as Data in the subrecord's type
      // letter.
      row.put(r.name, (d.size == 1) ? (Object)d.toD() : d);
    }
    return 1;
  }

  /** Reverses the bytes of each number of a record, to or from the data's byte order. */
  private void swapRecord(byte[] b) {
    for (int i = 0; i < recs.size(); i++) {
      char t = recs.get(i).format.charAt(1);
      // Each numeric subrecord is swapped in its own scalar width; text is left alone. The same
      // call converts in either direction.
      if (!Data.isString((byte)t)) Convert.swap(b, getRecOffset(i), Data.getBPS(t), recs.get(i).bytes() / Data.getBPS(t));
    }
  }

  /**
   * @param name a subrecord name
   * @return its index, from 0, or -1 when there is none
   */
  public int findRec(String name) {
    for (int i = 0; i < recs.size(); i++) {
      // Ignores case; the first match wins when names repeat.
      if (recs.get(i).name.equalsIgnoreCase(name)) return i;
    }
    return -1;
  }

  /**
   * @param index the subrecord's index
   * @return its name
   */
  public String getRecName(int index) {
    return recs.get(index).name;
  }

  /**
   * @param index the subrecord's index
   * @return its format
   */
  public String getRecFormat(int index) {
    return recs.get(index).format;
  }

  /**
   * @param index the subrecord's index
   * @param format its new format; the bytes of the record stay as they are
   */
  public void setRecFormat(int index, String format) {
    // The record length and the offsets of later subrecords follow the new format's size at once.
    recs.get(index).format = format;
  }


  /**
   * @param index the subrecord's index
   * @param count its new number of atoms
   */
  public void setRecElements(int index, int count) {
    // Like setRecFormat, this moves the offsets of later subrecords but leaves stored bytes alone.
    recs.get(index).count = count;
  }

  /**
   * @param index the subrecord's index
   * @return its offset in the record, in bytes
   */
  public int getRecOffset(int index) {
    int off = 0;
    // For example, subrecords of 8, 24 and 4 bytes put index 2 at offset 32.
    for (int i = 0; i < index; i++) off += recs.get(i).bytes();
    return off;
  }

  /**
   * @param index the component's index (a subrecord of a type 5000 record)
   * @return its offset in the record, in bytes
   */
  public int getCompOffset(int index) {
    return getRecOffset(index);
  }

  /**
   * @param index the component's index, or -1 for none
   * @return its format, such as "VD", or null for index -1
   */
  public String getCompFormat(int index) {
    // -1 is the "no component" value and gives null.
    return (index < 0) ? null : getRecFormat(index);
  }

  /** @return the bytes of one record */
  public int getRecLength() {
    // The offset just past the last subrecord is the total length.
    return getRecOffset(recs.size());
  }

  /**
   * Writes a subrecord of a record.
   * @param row the record, from 0
   * @param name the subrecord's name
   * @param value its value, in any type letter of the subrecord's format
   */
  public void setData(int row, String name, Data value) {
    int i = findRec(name);
    // The check comes before the subrecord is looked up.
    if (i < 0) M.error("File " + filename + " has no subrecord " + name);
    SubRec r = recs.get(i);
    setup();
    byte[] raw = new byte[r.bytes()];
    char t = r.format.charAt(1);
    // Text, or a value in the subrecord's own type letter, is copied byte for byte up to the
    // subrecord's size.
    if (Data.isString((byte)t) || value.getFormat().charAt(1) == t) {
      System.arraycopy(value.buf, 0, raw, 0, Math.min(raw.length, value.buf.length));
    }
    else {
      // Otherwise the fewer of the subrecord's and the value's scalars are converted.
      int n = Math.min(raw.length / Data.getBPS(t), value.buf.length / Data.getBPS(value.getFormat().charAt(1)));
      Convert.type(value.buf, 0, (byte)value.getFormat().charAt(1), raw, 0, (byte)t, n);
    }
    if (swapped() && !Data.isString((byte)t)) Convert.swap(raw, 0, Data.getBPS(t), raw.length / Data.getBPS(t));
    // Written at the record's byte place plus the field's offset; the file's position does not
    // move.
    dataHolder().writeAt((long)(dataStart + row * dbpe + getRecOffset(i)), raw, 0, raw.length);
    // Writing a row past the end extends size to include it.
    size = Math.max(size, row + 1);
  }

  /**
   * Reads a subrecord of a record.
   * @param row the record, from 0
   * @param name the subrecord's name
   * @return its value in the subrecord's type letter, or null when there is no such subrecord
   */
  public Data getData(int row, String name) {
    int i = findRec(name);
    // Null also for a row at or past the end.
    if (i < 0 || row >= size) return null;
    SubRec r = recs.get(i);
    char t = r.format.charAt(1);
    // A numeric subrecord gets count times the mode's scalars per atom; text gets one scalar per
    // character width.
    Data d = Data.isString((byte)t) ? new Data("S" + t, r.bytes() / Data.getBPS(t))
        : new Data("S" + t, r.count * Data.getSPA(r.format.charAt(0)));
    // Read straight from the record's place; the position does not move.
    dataHolder().readAt((long)(dataStart + row * dbpe + getRecOffset(i)), d.buf, 0, r.bytes());
    if (swapped() && !Data.isString((byte)t)) Convert.swap(d.buf, 0, Data.getBPS(t), d.buf.length / Data.getBPS(t));
    return d;
  }

  // ----- header fields -----

  /** @return the type, such as 1000 */
  public int getType() {
    return type;
  }

  /** @param type the type, such as 1000 */
  public void setType(int type) {
    this.type = type;
    // The element sizes wait for the next setup, which reads, writes and seeks call.
    typeClass = type / 1000;
  }

  /** @return the format: mode and type letters, such as "SF" */
  public String getFormat() {
    return format;
  }

  /** @param format the format: mode and type letters, such as "SF" */
  public void setFormat(String format) {
    this.format = format.toUpperCase();
    // Upper-cased, then the element sizes are worked out again.
    setup();
  }

  /** @return the mode letter of the format */
  public char getFormatMode() {
    return format.charAt(0);
  }

  /** @return the type letter of the format */
  public byte getFormatType() {
    return (byte)format.charAt(1);
  }

  /** @return the number of elements */
  @Override
  public double getSize() {
    return size;
  }

  /** @param size the number of elements */
  public void setSize(double size) {
    this.size = size;
  }

  /** @return the frame length of a type 2000 file, or the number of subrecords of a record */
  public int getSubSize() {
    // A record file reports its number of subrecords in place of a frame length.
    return isRecordBased() ? recs.size() : subsize;
  }

  /** @return the atoms of one element: the frame length of a type 2000 file, else 1 */
  public int getFrameSize() {
    // An unframed type 2000 file reports 1, like type 1000.
    return (typeClass == 2 && !unframed) ? subsize : 1;
  }

  /**
   * Sets the frame length; 0 makes the data one stream of atoms, read and written as if the
   * file were of type 1000 (an output is written as one).
   * @param fs the frame length, or 0
   */
  public void setFS(int fs) {
    // The data's byte count is kept across the change and turned back into elements. For example,
    // 10 frames of 1024 atoms at 8 bytes each (dbpe 8192) with setFS(0) become 10240 elements of 8
    // bytes.
    double bytes = size * dbpe;
    unframed = (fs == 0);
    // 0 keeps the old frame length for when frames are used again.
    if (fs > 0) subsize = fs;
    setup();
    size = (dbpe > 0) ? bytes / dbpe : 0;
  }

  /** @param subsize the frame length of a type 2000 file */
  public void setSubSize(int subsize) {
    this.subsize = subsize;
    // Unlike setFS, size stays in elements, so the data's byte count changes with the frame
    // length.
    setup();
  }

  /** @return the bytes of one element */
  public double getBPE() {
    return dbpe;
  }

  @Override
  public double getXStart() {
    return xstart;
  }

  /** @param start the abscissa of the first element */
  public void setXStart(double start) {
    xstart = start;
  }

  @Override
  public double getXDelta() {
    return xdelta;
  }

  /** @param delta the abscissa step between elements */
  public void setXDelta(double delta) {
    xdelta = delta;
  }

  @Override
  public int getXUnits() {
    return xunits;
  }

  /** @param units the abscissa units code */
  public void setXUnits(int units) {
    xunits = units;
  }

  /** @param units the abscissa units, by name (such as "Time (sec)") or code */
  public void setXUnits(String units) {
    for (int i = 0; i < UNITS.length; i++) {
      // Matches a case-insensitive start of a name, first in code order; "T" gives 1 ("Time
      // (sec)"), not 4.
      if (!UNITS[i].isEmpty() && UNITS[i].toUpperCase().startsWith(units.trim().toUpperCase())) {
        xunits = i;
        return;
      }
    }
    // Not a name: the text is converted as a number.
    xunits = Convert.o2l(units);
  }

  /** @return the abscissa of the first element: YSTART for a type 2000 file (frames), else XSTART */
  @Override
  public double getStart() {
    // Elements of a type 2000 file are frames, which step along Y.
    return (typeClass == 2) ? ystart : xstart;
  }

  /** @param start the abscissa of the first element */
  public void setStart(double start) {
    xstart = start;
  }

  /** @return the abscissa step between elements: YDELTA for a type 2000 file (frames), else XDELTA */
  public double getDelta() {
    return (typeClass == 2) ? ydelta : xdelta;
  }

  /** @param delta the abscissa step between elements */
  public void setDelta(double delta) {
    xdelta = delta;
  }

  /** @param units the abscissa units code */
  public void setUnits(int units) {
    xunits = units;
  }

  /** @return the second abscissa's start (type 2000) */
  public double getYStart() {
    return ystart;
  }

  /** @param start the second abscissa's start */
  public void setYStart(double start) {
    ystart = start;
  }

  /** @return the second abscissa's step (type 2000) */
  public double getYDelta() {
    return ydelta;
  }

  /** @param delta the second abscissa's step */
  public void setYDelta(double delta) {
    ydelta = delta;
  }

  /** @param units the second abscissa's units code */
  public void setYUnits(int units) {
    yunits = units;
  }

  /** @return the second abscissa's units code */
  public int getYUnits() {
    return yunits;
  }

  /**
   * @param element an element
   * @return its time, in seconds since 1950, when the abscissa is time
   */
  @Override
  public double getTimeAt(double element) {
    // For example, time code 100, xdelta 0.5 and element 4 give 102.
    return timeCode + element * xdelta;
  }

  /** @return the time of the element at the file's position, in seconds since 1950 */
  public double getTimeAt() {
    // Uses the position in elements, which may be fractional.
    return getTimeAt(seek());
  }

  /** @return the time code: the time of the first element, in seconds since 1950 */
  public double getTimeCode() {
    return timeCode;
  }

  /** @param timeCode the time of the first element, in seconds since 1950 */
  public void setTimeCode(double timeCode) {
    this.timeCode = timeCode;
  }

  /**
   * @param i a quadword, 0 to 23
   * @return its value
   */
  public double getQuadword(int i) {
    return quad[i];
  }

  /**
   * @param i a quadword, 0 to 23
   * @param value its new value
   */
  public void setQuadword(int i, double value) {
    quad[i] = value;
  }

  /** @param version the name of the header's version: BLUE, GOLD or OPAL */
  public void setVersion(String version) {
    this.version = version;
  }

  /** @return the byte order of the header, such as "EEEI" */
  public String getHeadRep() {
    return headRep;
  }

  /** @return the byte order of the data, such as "EEEI" */
  public String getDataRep() {
    return dataRep;
  }

  /** @param rep the byte order of the data: "IEEE" or "EEEI" */
  public void setDataRep(String rep) {
    dataRep = rep;
  }

  /** @return the keywords of the extended header */
  public Keywords getKeywordsObject() {
    return keywords;
  }

  /** @return the bytes of the extended header, as last read or written */
  public int getExtSize() {
    return extSize;
  }

  /** @return the place of the data, in bytes */
  public double getDataStart() {
    return dataStart;
  }

  /** @param start the place of the data, in bytes */
  public void setDataStart(double start) {
    dataStart = start;
  }

  /** @return the bytes of the data */
  public double getDataSize() {
    return size * dbpe;
  }

  /** @param bytes the bytes of the data */
  public void setDataSize(double bytes) {
    setup();
    // setup first, so dbpe is current; for example, 800 bytes at dbpe 8 give 100 elements.
    size = (dbpe > 0) ? bytes / dbpe : 0;
  }

  /** @return true if the file is write protected */
  public boolean getProtected() {
    return protect != 0;
  }

  /** @param protect true to protect the file from being written */
  public void setProtected(boolean protect) {
    this.protect = protect ? 1 : 0;
  }

  /** @return 1 when the data is in a file of its own, else 0 */
  public int getDetached() {
    return detached;
  }

  /** @param detached 1 to keep the data in a file of its own (extension "det"), 0 not */
  public void setDetached(int detached) {
    this.detached = detached;
  }

  /**
   * Keeps the data in a file of its own.
   * @param ext the extension of the data file; a number sets the detached state alone
   */
  public void setDetached(String ext) {
    // Digits alone set the flag as a number; "0" attaches the data.
    if (ext.matches("\\d+")) {
      setDetached(Integer.parseInt(ext));
    }
    else {
      detached = 1;
      // Any other text detaches and becomes the extension in lower case; "DAT" gives "dat".
      detExt = ext.toLowerCase();
    }
  }

  /** @return the name of the file that holds the data when it is detached */
  public String getDetachName() {
    // For example, path and root of this file with "det" as the extension.
    return FileName.addPathRootExt(fn.getPath(), fn.getRoot(), detExt);
  }

  /** @return the file name */
  public FileName getName() {
    return fn;
  }

  /** @return the qualifiers of the file name, such as XDELTA in {@code out{XDELTA=60}} */
  public Table getQualifiers() {
    return fn.getQualifiers();
  }

  /** @return the scalars of one atom: 2 for a complex format */
  public int getMode() {
    return spa;
  }

  /** @return the atoms of a frame along the abscissa: the frame length of a type 2000 file, else 1 */
  public int getXFrame() {
    return getFrameSize();
  }

  /** @param type the type letter of the format */
  public void setFormatType(byte type) {
    setFormat("" + format.charAt(0) + (char)type);
  }

  /** @return the time of the first element */
  public Time getTime() {
    return new Time(timeCode);
  }

  /** @param time the time of the first element */
  public void setTime(Time time) {
    timeCode = time.getSec();
  }

  /** @return the time of the element at the file's position */
  public Time getTimeAtCurrent() {
    return new Time(getTimeAt(seek()));
  }

  /**
   * @param time a time, in seconds since 1950; a time under 100 days (8.64e6 s) counts from the
   *     time code
   * @param mode not used
   * @param flags not used
   * @return the element at that time, with a fraction
   */
  public double getIndex(double time, int mode, int flags) {
    // For example, 30 counts from the time code and gives 30 / xdelta; an absolute time first has
    // the time code taken off.
    return ((time < 8.64e6) ? time : time - timeCode) / xdelta;
  }

  /** @return the reference frame of the positions in the file, such as ECR */
  public String getReferenceFrame() {
    return refFrame;
  }

  /** @param frame the reference frame of the positions in the file */
  public void setReferenceFrame(String frame) {
    refFrame = frame;
  }

  /**
   * @param rep a byte order name: IEEE, EEEI or VAX
   * @return its code: 'I', 'E' or 'V'
   * @throws MidasException for any other name
   */
  public static byte testRep(String rep) {
    String r = rep.trim().toUpperCase();
    // Checked trimmed and in upper case.
    if (r.equals("IEEE") || r.equals("EEEI") || r.equals("VAX")) return (byte)r.charAt(0);
    throw new MidasException("Unknown data representation " + rep);
  }

  /** @param rep the byte order to write the header in: IEEE, EEEI or VAX */
  public void convertHeaderRep(String rep) {
    testRep(rep);
    headRep = rep.trim().toUpperCase();
    // Padded to four characters to fill the 4-byte header rep field.
    if (headRep.equals("VAX")) headRep = "VAX ";
  }

  /** @return the time line of the file, from its keywords */
  public TimeLine getTimeLineHandler() {
    return new TimeLine(this);
  }

  /** Removes the time line keywords (named TC_...), which tie elements to times. */
  public void deleteTimeLineKeywords() {
    keywords.removeAll("TC_");
  }

  /** @return the packet file of the data, set through {@link PacketHandler} */
  public PacketHandler getPacketHandler() {
    // The handler keeps no state, so a new one each call is enough.
    return new PacketHandler();
  }

  /** Names the packet file that goes with a data file, in its keyword PACKET. */
  public static class PacketHandler {
    /**
     * @param df the data file
     * @param name the packet file's name
     */
    public void setFileName(DataFile df, FileName name) {
      // The keyword is written with the header at close.
      df.keywords.put("PACKET", name.toString());
    }
  }

  /**
   * @param units a units code
   * @return its name
   */
  public static String getUnitsName(int units) {
    if (units == 60) return "Latitude (deg)";
    if (units == 61) return "Longitude (deg)";
    // Codes out of range, or whose entry is empty, get a generic name with the number.
    return (units >= 0 && units < UNITS.length && !UNITS[units].isEmpty()) ? UNITS[units] : "Units " + units;
  }

  /**
   * @param units a units code
   * @param mult a prefix of the units, such as "k" (or empty)
   * @return its name, with the prefix put before the short name in parentheses, as
   *     "Frequency (kHz)"; or, for a name without one, followed by the prefix in parentheses
   */
  public static String getUnitsName(int units, String mult) {
    String name = getUnitsName(units);
    if (mult == null || mult.isEmpty()) return name;
    int p = name.indexOf('(');
    // For example, code 3 with "k" gives "Frequency (kHz)", and code 0 with "k" gives "None (k)".
    return (p < 0) ? name + " (" + mult.trim() + ")" : name.substring(0, p + 1) + mult + name.substring(p + 1);
  }

  /**
   * @param units a units code
   * @return the short name: the part of its name in parentheses (such as "Hz"), or empty
   */
  public static String getUnitsNameShort(int units) {
    String name = getUnitsName(units);
    int p = name.indexOf('(');
    // For example, code 1 gives "sec" and code 0 gives "".
    return (p < 0) ? "" : name.substring(p + 1, name.indexOf(')', p));
  }

  /**
   * @param units units, by a name's start (such as "Freq") in any case, or by code
   * @return the code
   * @throws MidasException when it is neither a name nor a number
   */
  public static int getUnitsID(String units) {
    for (int i = 0; i < UNITS.length; i++) {
      // The same name matching as setXUnits(String), falling back to a number.
      if (!UNITS[i].isEmpty() && UNITS[i].toUpperCase().startsWith(units.trim().toUpperCase())) return i;
    }
    return Convert.o2l(units);
  }

  /**
   * @param x an abscissa
   * @return the element nearest to it
   */
  public double getIndexAt(double x) {
    // Rounded to nearest; for example, xstart 10, xdelta 2 and x 15 give 2.5, which rounds to 3.
    return Math.round((x - xstart) / xdelta);
  }

  /**
   * @param chars the characters of a line
   * @param form the number form, or null for the default
   * @param flags 1 hexadecimal, 2 binary
   * @return the elements a line of that many characters holds, at least 1
   */
  public int listElementsPerLine(int chars, String form, int flags) {
    return Math.max(1, chars / elementWidth(flags));
  }

  /** @return the characters one listed element takes, with the blank after it */
  private int elementWidth(int flags) {
    // Bytes are rounded up, so packed elements take whole bytes.
    int bytes = (int)Math.ceil(dbpe);
    // Two hex digits per byte, then the blank; for example, 4 bytes take 9.
    if ((flags & 1) != 0) return 2 * bytes + 1;
    if ((flags & 2) != 0) return 8 * bytes + 1;
    if (Data.isString(dataType)) return bytes + 1;
    // 14 characters per scalar, for all the scalars of an element.
    return 14 * ape * spa;
  }

  /**
   * Lists elements on one line, each padded to the same width.
   * @param start the first element
   * @param count the number of elements
   * @param form the number form, or null for the default
   * @param flags 1 hexadecimal, 2 binary
   * @return the elements
   */
  @Override
  public String listElements(double start, int count, String form, int flags) {
    StringBuilder sb = new StringBuilder();
    // -1 asks Data.toRadix for the default form; form is not passed on.
    int radix = ((flags & 1) != 0) ? 16 : ((flags & 2) != 0) ? 2 : -1;
    int w = elementWidth(flags);
    // Stops at the end of the data even when count asks for more.
    for (int i = 0; i < count && start + i < size; i++) {
      // Each getData call moves the file's position past the element it lists.
      String s = String.valueOf(Data.toRadix(radix, getData(start + i)));
      sb.append(StringUtil.padRight(s, w));
    }
    // Trimmed, so the last element carries no padding.
    return sb.toString().trim();
  }

}
