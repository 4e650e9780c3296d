/*
 * Reads a DBF table into memory when it is opened and serves its records as rows of text fields
 * keyed by field name. open reads the fixed 32-byte head for the record count and the header and
 * record lengths. It then walks the field descriptors to give each field its byte offset in a
 * record, and reads every record into all, copying the live ones (not flagged '*') into records.
 * Both lists hold the same arrays, so removeData must drop a record from both. close writes the
 * header and all back only when OUTPUT was set at open.
 */
package nxm.sys.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.PlotFile;

/**
 * A DBF table file (.dbf), as the attributes of a shape file are kept. Its layout
 * (numbers little-endian):
 * <pre>
 *  0 version (1 byte)   1 date of the last change (3 bytes: year - 1900, month, day)
 *  4 number of records (int32)   8 bytes of the header (int16)   10 bytes of a record (int16)
 * 32 one 32-byte descriptor a field, ended by the byte 0x0D:
 *      0 name (11 bytes, NUL-padded)  11 type letter  16 length (1 byte)  17 decimals (1 byte)
 * </pre>
 * The records follow the header. Each starts with a flag byte, '*' for a deleted record, then
 * holds its fields in order as text: C (characters, padded with blanks), N and F (numbers,
 * right-aligned), D (a date, YYYYMMDD) and L (logical: T, t, Y or y for true; F, f, N or n for
 * false; ? when not set). The whole file is read when it is opened; deleted records are left
 * out of its rows, but keep their place among its records, as a shape file numbers them. A file
 * opened to write (flags 3) gets its records written back when it is closed.
 */
public class DbfFile extends BaseFile implements ListFile, PlotFile {
  /**
   * The fields in descriptor order; each offset is where the field starts in a record, counted
   * after the flag byte.
   */
  private final List<Field> fields = new ArrayList<>();
  /**
   * The live records only, indexed by row; they are the same arrays that all holds, not copies.
   */
  private final List<byte[]> records = new ArrayList<>();
  /**
   * Every record in file order, deleted ones included; close writes this list back.
   */
  private final List<byte[]> all = new ArrayList<>();
  /**
   * The whole header as read, descriptors and 0x0D included; close writes it back with a new
   * record count.
   */
  private byte[] header;
  private boolean output;

  /** A field of a record. */
  private static class Field {
    String name;
    char type;
    int offset;
    int length;
  }

  /**
   * @param M the context
   * @param fn the file name
   */
  public DbfFile(Midas M, FileName fn) {
    super(M, fn);
  }

  /**
   * Opens the file and reads its fields and records.
   * @param flags 1 to read, 3 to read and write back at close
   * @return true if it is open
   */
  @Override
  public boolean open(int flags) {
    super.open(flags);
    // Only the OUTPUT bit is kept; close writes back only when it was set here.
    output = (flags & OUTPUT) != 0;
    // The first 32 bytes give the full header length, so the rest of the header can be read only
    // after them.
    ByteBuffer head = ByteBuffer.wrap(new byte[32]).order(ByteOrder.LITTLE_ENDIAN);
    readAt(0, head.array(), 0, 32);
    int count = head.getInt(4);
    // Both lengths are unsigned 16-bit, so the mask keeps a length above 32767 from turning
    // negative.
    int headLength = head.getShort(8) & 0xffff;
    int recLength = head.getShort(10) & 0xffff;
    header = new byte[headLength];
    readAt(0, header, 0, headLength);
    // Descriptors run from byte 32 to the header's end; e.g. a 97-byte header with two fields
    // leaves 65 bytes here: two descriptors and the 0x0D.
    byte[] desc = new byte[headLength - 32];
    readAt(32, desc, 0, desc.length);
    // Offsets start at 1 because byte 0 of every record is the deletion flag; e.g. fields of
    // lengths 10 and 5 sit at offsets 1 and 11.
    int offset = 1;
    // The walk stops at the 0x0D terminator, or when fewer than 32 bytes remain, so a header
    // without a terminator still ends.
    for (int d = 0; d + 32 <= desc.length && desc[d] != 0x0D; d += 32) {
      Field f = new Field();
      f.name = Convert.unpackS(desc, d, 11);
      f.type = (char)desc[d + 11];
      f.offset = offset;
      f.length = desc[d + 16] & 0xff;
      offset += f.length;
      fields.add(f);
    }
    for (int r = 0; r < count; r++) {
      byte[] rec = new byte[recLength];
      // The long cast keeps the position of a late record in a large file from overflowing int.
      readAt(headLength + (long)r * recLength, rec, 0, recLength);
      all.add(rec);
      // Every record goes into all, so shape numbering stays intact, but only unflagged ones
      // become rows.
      if (rec[0] != '*') records.add(rec);
    }
    return isOpen;
  }

  /** @return the number of fields */
  @Override
  public int getRecordDefCount() {
    return fields.size();
  }

  /**
   * @param index the field, from 0
   * @return its NAME and FORMAT (SD for a number, N or F; XA for text)
   */
  @Override
  public Table getRecordDef(int index) {
    Field f = fields.get(index);
    Table t = new Table();
    t.put("NAME", f.name);
    // Only N and F map to a number format; C, D, L and any other type letter are text.
    t.put("FORMAT", (f.type == 'N' || f.type == 'F') ? "SD" : "XA");
    return t;
  }

  /** @return the number of records, as {@link #getNumberOfRows()} */
  @Override
  public double getSize() {
    return records.size();
  }

  /** @return the number of records, deleted ones left out */
  @Override
  public int getNumberOfRows() {
    return records.size();
  }

  /**
   * @param row the record, from 0, deleted ones left out
   * @return its fields as text keyed by field name: characters without their trailing blanks,
   *     numbers without blanks, dates as YYYYMMDD, logicals as T, F or empty; every field is
   *     empty past the last record
   */
  @Override
  public Table getDataTable(double row) {
    // The cast drops a fraction, e.g. row 2.7 reads record 2; a row at or past the end passes
    // null, so every field comes out empty.
    return tableOf((row < records.size()) ? records.get((int)row) : null);
  }

  /**
   * @param index the record, from 0, deleted ones counted, as a shape file numbers its shapes
   * @return its fields as {@link #getDataTable(double)} gives them; every field is empty for a
   *     deleted record and past the last record
   */
  public Table getRecordTable(int index) {
    // A record flagged '*' is passed as null too, so it gives the same all-empty Table as an index
    // past the end.
    return tableOf((index < all.size() && all.get(index)[0] != '*') ? all.get(index) : null);
  }

  private Table tableOf(byte[] rec) {
    Table t = new Table();
    // Every field gets a key even for a null record, so callers always see the same names.
    for (Field f : fields) t.put(f.name, valueOf(rec, f));
    return t;
  }

  /**
   * @param field the name of a field, in any case
   * @return the field's value in every record, in order, as {@link #getDataTable(double)} gives
   *     it; null when there is no such field
   */
  public String[] getElementArray(String field) {
    // The first field whose name matches is used; the array has one entry per live record, so
    // entry r matches getDataTable(r).
    for (Field f : fields) {
      if (f.name.equalsIgnoreCase(field)) {
        String[] values = new String[records.size()];
        for (int r = 0; r < values.length; r++) values[r] = valueOf(records.get(r), f);
        return values;
      }
    }
    return null;
  }

  /**
   * @param rec a record, or null for none
   * @param f a field
   * @return the field's value in the record as text, as {@link #getDataTable(double)} gives it;
   *     "" for no record
   */
  private static String valueOf(byte[] rec, Field f) {
    // Only N and F values are trimmed here; C, D and L values keep the text as unpackS gives it.
    String v = (rec == null) ? "" : Convert.unpackS(rec, f.offset, f.length);
    if (f.type == 'N' || f.type == 'F') v = v.trim();
    // A logical value is matched as a whole, so 'y' gives T and 'n' gives F, while '?' or any
    // other text gives empty.
    if (f.type == 'L' && !v.isEmpty()) v = "TtYy".contains(v) ? "T" : "FfNn".contains(v) ? "F" : "";
    return v;
  }

  /**
   * Removes a record; a file opened to write loses it at close.
   * @param row the record, from 0, deleted ones left out
   */
  public void removeData(double row) {
    // The int cast picks List.remove(int) on records, which returns the array; List.remove(Object)
    // on all then matches that same array by reference, because arrays use identity equals.
    all.remove(records.remove((int)row));
  }

  /** Closes the file; one opened to write first gets its header and records written back. */
  @Override
  public void close() {
    if (isOpen && output) {
      // The count at byte 4 is set to the number of records actually written, so records dropped
      // by removeData are no longer counted.
      Convert.packL(header, 4, all.size(), (byte)'E');
      writeAt(0, header, 0, header.length);
      long at = header.length;
      for (byte[] rec : all) {
        writeAt(at, rec, 0, rec.length);
        at += rec.length;
      }
      // The file ends with the byte 0x1A after the last record, and its length is then set to end
      // just after that byte.
      writeAt(at, new byte[] {0x1A}, 0, 1);
      setLength(at + 1);
    }
    super.close();
  }
}
