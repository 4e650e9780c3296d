/*
 * Runs CONVERT modes through a ShellRun shell and writes every input into a temporary directory
 * for each test. Results are checked from the shell's results table or by reading the written
 * files back. JSON becomes maps or Tables, a data file becomes a JSON object, and CSV and dBase
 * input become tables, XML text or record files shaped by a FORM table. The path, write, readJson
 * and records helpers all resolve names against the same dir, so a file written in one step can be
 * read by name in the next.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.JsonUtilities;
import nxm.sys.lib.ShellRun;
import nxm.sys.lib.Table;

/** CONVERT JSON2MAP, JSON2TAB, BLUE2JSON, CSV2TBL, CSV2XML, CSV2BLUE and DBF2BLUE. */
class ConvertJsonCsvTest {
  /**
   * JUnit gives each test a fresh directory here, so names such as form.tbl can be reused from one
   * test to the next without clashing.
   */
  @TempDir
  Path dir;

  private String path(String name) {
    return dir.resolve(name).toString();
  }

  private String write(String name, String text) throws IOException {
    Files.writeString(dir.resolve(name), text);
    return path(name);
  }

  private Map<?,?> readJson(String name) throws IOException {
    // Parsing into a LinkedHashMap keeps the JSON key order, which the keySet order check in
    // writesADataFileAsJson relies on.
    return JsonUtilities.fromJSON(LinkedHashMap.class, Files.readString(dir.resolve(name)));
  }

  /** Reads all records of a record file, one Table each. */
  private Table[] records(ShellRun sh, String name) {
    DataFile df = new DataFile(sh.shell.M, path(name));
    df.open();
    // The array is sized from the row count known after open. Each readDataTable call then fills
    // the next Table, so the rows come back in file order.
    Table[] rows = new Table[df.getNumberOfRows()];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = new Table();
      df.readDataTable(rows[i]);
    }
    df.close();
    return rows;
  }

  @Test
  void readsJsonIntoMapsAndTables() throws IOException {
    ShellRun sh = new ShellRun();
    String json = write("in.json", "{\"name\":\"abc\",\"vals\":[1,2.5],\"sub\":{\"Key\":true},\"list\":[{\"x\":1}]}");

    // The result is stored as OUT=m and read back as M, because result names are upper-cased.
    // JSON2MAP keeps the map keys as they were written.
    sh.run("CONVERT JSON2MAP IN=" + json + " OUT=m");
    Map<?,?> m = (Map<?,?>)sh.results().get("M");
    assertTrue(m instanceof LinkedHashMap);
    assertEquals("abc", m.get("name"));
    assertEquals(List.of(1, 2.5), m.get("vals"));
    assertEquals(Map.of("Key", true), m.get("sub"));
    // With /S the IN value is the JSON text itself rather than a file name, and here the key a
    // comes back as A.
    sh.run("CONVERT JSON2MAP/S IN={\"a\":[1,2]} OUT=m2");
    assertEquals(List.of(1, 2), ((Map<?,?>)sh.results().get("M2")).get("A"));

    sh.run("CONVERT JSON2TAB IN=" + json + " OUT=t");
    Table t = (Table)sh.results().get("T");
    // JSON2TAB upper-cases every key, including nested ones such as Key becoming KEY, and keeps
    // the JSON order. A list of objects stays a List whose elements are Tables.
    assertArrayEquals(new String[] {"NAME", "VALS", "SUB", "LIST"}, t.getKeys());
    assertEquals(true, t.getTable("SUB").get("KEY"));
    assertEquals(1, ((Table)((List<?>)t.get("LIST")).get(0)).get("X"));
    // /CS keeps the case of the keys at every level.
    sh.run("CONVERT JSON2TAB/CS IN=" + json + " OUT=tcs");
    Table tcs = (Table)sh.results().get("TCS");
    assertArrayEquals(new String[] {"name", "vals", "sub", "list"}, tcs.getKeys());
    assertArrayEquals(new String[] {"Key"}, tcs.getTable("sub").getKeys());
    // /DATA turns the numeric array into a Data, read here as doubles, while a string value stays
    // a String.
    sh.run("CONVERT JSON2TAB/DATA IN=" + json + " OUT=td");
    Table td = (Table)sh.results().get("TD");
    assertArrayEquals(new double[] {1, 2.5}, ((Data)td.get("VALS")).castD(true));
    assertEquals("abc", td.get("NAME"));
    // With /S the inline text comes back upper-cased, so the value x is read as X.
    sh.run("CONVERT JSON2TAB/S IN={\"a\":{\"b\":\"x\"}} OUT=ts");
    assertEquals("X", ((Table)sh.results().get("TS")).getTable("A").get("B"));
  }

  @Test
  void writesADataFileAsJson() throws IOException {
    ShellRun sh = new ShellRun();
    String in = path("ramp");
    // Makes a 40-point ramp of single floats in which each value equals its index, so element 39
    // is 39.0.
    sh.run("POLYEVAL OUT=" + in + " COEF=(0,1) NDATA=40 FORMAT=SF");
    // The file is reopened so that a LABEL keyword can be added. Closing it stores the keyword,
    // and BLUE2JSON then reports it under FILEKEYWORDSEXT.
    DataFile df = new DataFile(sh.shell.M, in, "", "", 3);
    df.open();
    df.keywords.put("LABEL", "ramp");
    df.close();

    // 40 elements are read 32 at a time: the last block holds 8, and only those are written.
    sh.run("CONVERT BLUE2JSON IN=" + in + " OUT=" + path("all.json"));
    Map<?,?> all = readJson("all.json");
    List<?> data = (List<?>)all.get("FILEDATA");
    assertEquals(40, data.size());
    assertEquals(39.0, ((Number)data.get(39)).doubleValue());
    assertEquals(1000, ((Map<?,?>)all.get("FILEHEADER")).get("Type"));
    assertEquals("ramp", ((Map<?,?>)all.get("FILEKEYWORDSEXT")).get("LABEL"));

    // /OMITDATA leaves FILEDATA out of the object.
    sh.run("CONVERT BLUE2JSON IN=" + in + " OUT=" + path("head.json") + " /OMITDATA");
    assertFalse(readJson("head.json").containsKey("FILEDATA"));

    // An OPTIONS table picks fields and renames them. Only the listed fields appear, under their
    // new names and in the table's order.
    sh.run("CONVERT BLUE2JSON IN=" + in + " OUT=" + path("some.json") + " OPTIONS={TYPE=type,LABEL=name,FILEDATA=values}");
    Map<?,?> some = readJson("some.json");
    assertArrayEquals(new Object[] {"type", "name", "values"}, some.keySet().toArray());
    assertEquals(1000, some.get("type"));
    assertEquals("ramp", some.get("name"));
    assertEquals(40, ((List<?>)some.get("values")).size());
  }

  @Test
  void convertsCsvToTableXmlAndRecords() throws IOException {
    ShellRun sh = new ShellRun();
    // The header row names the columns. The blank line is skipped, the short row gets an empty
    // Note, a quoted field may hold a comma, and a doubled quote inside quotes stands for one
    // quote.
    String csv = write("cities.csv", "Name,Lat,Note\nParis,48.85,\"big, old\"\n\nStra\u00dfe,47.37\n"
        + "Rome,41.9,\"say \"\"hi\"\" & go\"\n");

    sh.run("CONVERT CSV2TBL IN=" + csv + " OUT=rows");
    Table rows = (Table)sh.results().get("ROWS");
    // Rows are keyed ROW1, ROW2 and ROW3, counting from 1, and each row's column names are
    // upper-cased into keys such as NOTE.
    assertArrayEquals(new String[] {"ROW1", "ROW2", "ROW3"}, rows.getKeys());
    assertEquals("big, old", rows.getTable("ROW1").get("NOTE"));
    assertEquals("", rows.getTable("ROW2").get("NOTE"));

    sh.run("CONVERT CSV2XML IN=" + csv + " OUT=" + path("cities.xml"));
    // XML keeps the header's case for attribute names, writes quote and ampersand as entities, and
    // passes the ß through unchanged.
    assertEquals("<XML>\n"
        + "  <ROW Name=\"Paris\" Lat=\"48.85\" Note=\"big, old\" />\n"
        + "  <ROW Name=\"Stra\u00dfe\" Lat=\"47.37\" Note=\"\" />\n"
        + "  <ROW Name=\"Rome\" Lat=\"41.9\" Note=\"say &quot;hi&quot; &amp; go\" />\n"
        + "</XML>\n", Files.readString(dir.resolve("cities.xml")));

    // A number under a grouping that is no column is written as it is.
    String form = write("form.tbl", "NAME/SA/NAME/NONE={Name}\nLAT/SD/LATITUDE/DEG={Lat}\n"
        + "NOTE/SA/TEXT/NONE={Note}\nALT/SD/ALTITUDE/M={100}\n");
    // Each FORM line reads NAME/format/type/units={column}. CSV2BLUE fills each field from that
    // column, or from the literal 100 for ALT. OPTIONS sets header values: type, reference frame,
    // x units, UCODE and write protection.
    sh.run("CONVERT CSV2BLUE IN=" + csv + " OUT=" + path("cities") + " FORM=" + form
        + " OPTIONS={TYPE=5001,RF=ECR,XU=Time,UCODE=#,WPROTECT=true}");
    DataFile df = new DataFile(sh.shell.M, path("cities"));
    df.open();
    assertEquals(5001, df.getType());
    assertEquals("ECR", df.getReferenceFrame());
    // XU=Time is stored as units code 1.
    assertEquals(1, df.getXUnits());
    assertTrue(df.getProtected());
    assertEquals("LATITUDE", df.getRecordDefs().getTable("LAT").get("TYPE"));
    assertEquals("DEG", df.getRecordDefs().getTable("LAT").get("UNITS"));
    df.close();
    Table[] recs = records(sh, "cities");
    assertEquals(3, recs.length);
    assertEquals("{NAME=Paris,LAT=48.85,NOTE=\"big, old\",ALT=100.0}", recs[0].toString());
    // The ß in Straße is written as #, the character given by UCODE=#.
    assertEquals("{NAME=Stra#e,LAT=47.37,NOTE=\"\",ALT=100.0}", recs[1].toString());
    // Only the first 8 characters of the Rome note are kept, which is say "hi"; the JSON check
    // below sees the same value.
    assertEquals("say \"hi\"", recs[2].get("NOTE"));

    // A record file goes to JSON one object a record.
    String opts = write("opts.tbl", "FILEDATA=records\n");
    // The OPTIONS file renames FILEDATA to records. For a record file, each element of that list
    // is one object keyed by the field names.
    sh.run("CONVERT BLUE2JSON IN=" + path("cities") + " OUT=" + path("cities.json") + " OPTIONS=" + opts);
    List<?> json = (List<?>)readJson("cities.json").get("records");
    assertEquals(Map.of("NAME", "Rome", "LAT", 41.9, "NOTE", "say \"hi\"", "ALT", 100.0), json.get(2));

    // run returns the shell's output text, which carries the error when OPTIONS asks for a type
    // other than 5000.
    String out = sh.run("CONVERT CSV2BLUE IN=" + csv + " OUT=" + path("bad") + " FORM=" + form + " OPTIONS={TYPE=3000}");
    assertTrue(out.contains("must be to type 5000 file"), out);
  }

  @Test
  void convertsDbfToRecords() throws IOException {
    ShellRun sh = new ShellRun();
    // Each entry is a field name, a type letter and a width. A record is one flag character plus
    // the field widths: 1 + 12 + 8 + 8 + 1 = 30 bytes.
    String[][] fields = {{"NAME", "C", "12"}, {"POP", "N", "8"}, {"FOUNDED", "D", "8"}, {"CAPITAL", "L", "1"}};
    // Each record begins with a flag character. The record flagged * is the one missing from the
    // output, which holds only 2 rows.
    String[] recs = {String.format(" %-12s%8d18000101T", "Paris", 2161000),
        String.format("*%-12s%8d19990101F", "Gone", 1), String.format(" %-12s%8d19000101n", "Lyon", 513000)};
    // The header is 32 bytes, plus four 32-byte descriptors, plus 1 closing byte, giving 161. Then
    // come 3 records of 30 bytes and one final byte.
    ByteBuffer b = ByteBuffer.allocate(161 + 3 * 30 + 1).order(ByteOrder.LITTLE_ENDIAN);
    // From offset 4 the buffer holds the record count 3, then the header length 161 and the record
    // length 30, all little-endian. The descriptors start at offset 32.
    b.put(new byte[] {3, 124, 1, 31}).putInt(3).putShort((short)161).putShort((short)30).position(32);
    for (String[] f : fields) {
      int at = b.position();
      // Within each 32-byte descriptor, the name is at the start, the type letter at offset 11 and
      // the width at offset 16. The indexed put calls do not move the position, so it is set to
      // the next descriptor explicitly.
      b.put(f[0].getBytes(StandardCharsets.ISO_8859_1)).put(at + 11, (byte)f[1].charAt(0));
      b.put(at + 16, (byte)Integer.parseInt(f[2])).position(at + 32);
    }
    b.put((byte)0x0D);
    for (String r : recs) b.put(r.getBytes(StandardCharsets.ISO_8859_1));
    b.put((byte)0x1A);
    Files.write(dir.resolve("towns.dbf"), b.array());
    String form = write("form.tbl", "NAME/SA/NAME/NONE={NAME}\nPOP/SL/COUNT/NONE={POP}\n"
        + "FOUNDED/SA/DATE/NONE={FOUNDED}\nCAPITAL/SA/FLAG/NONE={CAPITAL}\n");

    sh.run("CONVERT DBF2BLUE IN=" + path("towns.dbf") + " OUT=" + path("towns") + " FORM=" + form);
    Table[] rows = records(sh, "towns");
    assertEquals(2, rows.length);
    assertEquals("{NAME=Paris,POP=2161000.0,FOUNDED=18000101,CAPITAL=T}", rows[0].toString());
    // POP prints as a double even though its FORM format is SL, and Lyon's n flag comes out as F.
    assertEquals("{NAME=Lyon,POP=513000.0,FOUNDED=19000101,CAPITAL=F}", rows[1].toString());
  }
}
