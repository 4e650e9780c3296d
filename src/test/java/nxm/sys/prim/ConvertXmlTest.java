/*
 * Tests the CONVERT modes between XML and tables, maps and data files, running each through a
 * ShellRun shell. Most inputs are given inline with /S and read back from the shell results. File
 * inputs and outputs are written and read in the test's directory through path, write and read.
 * Two XML shapes are covered. TBL2XML and XML2TBL put leaf values in attributes and number
 * repeated keys with __n, while TAB2XML and XML2TAB use child elements with _n, optionally typed
 * by an XSD.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ShellRun;
import nxm.sys.lib.Table;

/** CONVERT between XML and tables, maps and data files. */
class ConvertXmlTest {
  @TempDir
  Path dir;

  private String path(String name) {
    return dir.resolve(name).toString();
  }

  private String write(String name, String text) throws IOException {
    Files.writeString(dir.resolve(name), text);
    return path(name);
  }

  private String read(String name) throws IOException {
    return Files.readString(dir.resolve(name));
  }

  private Table table(ShellRun sh, String name) {
    return (Table) sh.results().get(name);
  }

  @Test
  void writesAndReadsTheTableXmlForm() throws IOException {
    ShellRun sh = new ShellRun();
    // Nested tables become child elements and leaves become attributes. B__2 is written as a
    // second B element.
    sh.run("CONVERT TBL2XML/S IN={A=1,B={C=2,D={E=3}},B__2={C=4}} OUT=X");
    assertEquals("<XML A=\"1\" ><B C=\"2\" ><D E=\"3\" /></B><B C=\"4\" /></XML>", sh.results().get("X"));
    // A table with no nested tables closes as an empty element.
    sh.run("CONVERT TBL2XML/S IN={A=1} OUT=X");
    assertEquals("<XML A=\"1\" />", sh.results().get("X"));

    // A file name is read with getS, which upper-cases what is not quoted.
    sh.run("CONVERT TBL2XML IN={A=x,B={C=2},B__2={C=4}} OUT=\"" + path("t.xml") + "\" /NEWLINES");
    // Reading back numbers the repeated B elements from 1 as B__1 and B__2, and every value comes
    // back as a string.
    sh.run("CONVERT XML2TBL IN=" + path("t.xml") + " OUT=T");
    Table t = table(sh, "T");
    assertEquals("x", t.get("A"));
    assertEquals("2", t.getTable("B__1").get("C"));
    assertEquals("4", t.getTable("B__2").get("C"));

    // The XML declaration is skipped. Element text goes under CDATA when the element also has
    // attributes, and otherwise becomes the value itself.
    sh.run("CONVERT XML2TBL/S IN=\"<?xml version='1.0'?><XML><R V='1'>9</R><S>5</S></XML>\" OUT=T2");
    Table t2 = table(sh, "T2");
    assertEquals("{R={V=1,CDATA=9},S=5}", t2.toString());
    // With the mismatched end tag, no result named T3 is stored.
    sh.run("CONVERT XML2TBL/S IN=\"<XML><R V='1'/></OTHER>\" OUT=T3");
    assertNull(sh.results().get("T3"));

    String html = path("t.html");
    // /HTMLKEY names the outer element, which wraps an HTML table showing the negative value in
    // red.
    sh.run("CONVERT TBL2HTML IN={S={A=1,B=-1}} OUT=" + html + " /HTMLKEY=DOC");
    String h = read("t.html");
    assertTrue(h.startsWith("<DOC>\n<table border=\"1\""), h);
    assertTrue(h.contains("<i> S</i>"), h);
    assertTrue(h.contains("F00000"), "-1 is shown red: " + h);
    assertTrue(h.endsWith("</table>\n</DOC>\n"), h);
  }

  @Test
  void convertsTablesToXmlAndBack() throws IOException {
    ShellRun sh = new ShellRun();
    // Leaves become elements and CDATA becomes the parent's leading text. I_1 and I_2 are both
    // written as I, and & is escaped.
    sh.run("CONVERT TAB2XML/S IN={A=1,B={C=x&y,CDATA=t},I_1={V=1},I_2={V=2}} OUT=X /NEWLINES=F");
    assertEquals("<XML><A>1</A><B>t<C>x&amp;y</C></B><I><V>1</V></I><I><V>2</V></I></XML>",
        sh.results().get("X"));
    // /COMP turns leaves into attributes, and /XMLKEY renames the root.
    sh.run("CONVERT TAB2XML/S IN={A=1,B={C=x}} OUT=X /COMP /XMLKEY=DOC");
    assertEquals("<DOC A=\"1\">\n<B C=\"x\"/>\n</DOC>\n", sh.results().get("X"));

    sh.run("CONVERT TAB2XML IN={A=1,B={C=x},I_1={V=1},I_2={V=2}} OUT=" + path("tab.xml"));
    assertEquals("<XML>\n<A>1</A>\n<B>\n<C>x</C>\n</B>\n<I>\n<V>1</V>\n</I>\n<I>\n<V>2</V>\n</I>\n</XML>\n",
        read("tab.xml"));
    // /COMP reads an element holding only text as a plain value and numbers repeats as I_1 and
    // I_2. Without /COMP each text goes under CDATA, and /BASE=0 with /DELIM=- gives I-0 and I-1.
    sh.run("CONVERT XML2TAB IN=" + path("tab.xml") + " OUT=T /COMP");
    assertEquals("{A=1,B={C=x},I_1={V=1},I_2={V=2}}", table(sh, "T").toString());
    sh.run("CONVERT XML2TAB IN=" + path("tab.xml") + " OUT=T /BASE=0 /DELIM=-");
    assertEquals("{A={CDATA=1},B={C={CDATA=x}},I-0={V={CDATA=1}},I-1={V={CDATA=2}}}",
        table(sh, "T").toString());

    // /USEROOTFORRES names the result after the root, upper-cased to DOC, and also sets dotted
    // results such as DOC.A.B. The dotted element name stays as the key A.B.
    sh.run("CONVERT XML2TAB/S IN=\"<doc id='7'><a.b>1</a.b></doc>\" /USEROOTFORRES /COMP");
    Table doc = table(sh, "DOC");
    assertEquals("{ID=7,A.B=1}", doc.toString());
    assertEquals("1", sh.results().get("DOC.A.B"));
    // /KEEPROOTKEY adds ROOTNAME, which keeps the root's own case.
    sh.run("CONVERT XML2TAB/S IN=\"<doc id='7'/>\" /USEROOTFORRES /KEEPROOTKEY");
    assertEquals("{ROOTNAME=doc,ID=7}", table(sh, "DOC").toString());

    // The schema gives types for x, n, r and ok, and gives none for s.
    write("s.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
        + "<xs:element name=\"rec\">\n<xs:complexType>\n<xs:sequence>\n"
        + "<xs:element name=\"pos\">\n<xs:complexType>\n<xs:all>\n"
        + "<xs:element name=\"x\" type=\"xs:double\"/>\n</xs:all>\n</xs:complexType>\n</xs:element>\n"
        + "<xs:element name=\"n\" type=\"xs:integer\"/>\n"
        + "<xs:element name=\"r\" type=\"xs:double\"/>\n"
        + "<xs:element name=\"ok\" type=\"xs:boolean\"/>\n"
        + "</xs:sequence>\n</xs:complexType>\n</xs:element>\n</xs:schema>\n");
    write("s.xml", "<rec><pos><x>1</x></pos><n>3</n><r>0.5</r><ok>true</ok><s>3</s></rec>");
    // /XSD with no value still gives typed values here, with s.xsd beside s.xml. N is read as an
    // integer even though it follows a nested complex type.
    sh.run("CONVERT XML2TAB IN=" + path("s.xml") + " OUT=T /COMP /XSD");
    Table typed = table(sh, "T");
    assertEquals(1.0, typed.getTable("POS").get("X"));
    assertEquals(3, typed.get("N"), "the element after a nested complex type");
    assertEquals(0.5, typed.get("R"));
    assertEquals(true, typed.get("OK"));
    assertEquals("3", typed.get("S"), "no type in the schema");
    // Without /COMP each value sits under CDATA. /DATA stores it as a Data, and xs:integer becomes
    // SL.
    sh.run("CONVERT XML2TAB IN=" + path("s.xml") + " OUT=T /XSD=" + path("s.xsd") + " /DATA");
    Data n = (Data) table(sh, "T").getTable("N").get("CDATA");
    assertEquals("SL", n.getFormat());
    assertEquals(3.0, n.toD());
  }

  @Test
  void readsXmlIntoMaps() throws IOException {
    ShellRun sh = new ShellRun();
    // The root name is kept under ROOTNAME and the repeated i elements are gathered into a List.
    // An element with attributes becomes a nested LinkedHashMap with its text under CDATA.
    sh.run("CONVERT XML2MAP/S IN=\"<doc><i>a</i><i>b</i><n k='1'>t</n></doc>\" OUT=M");
    Map<?,?> m = (Map<?,?>) sh.results().get("M");
    assertTrue(m instanceof LinkedHashMap);
    assertEquals("doc", m.get("ROOTNAME"));
    assertEquals(List.of("a", "b"), m.get("I"));
    assertTrue(m.get("N") instanceof LinkedHashMap);
    assertEquals(Map.of("K", "1", "CDATA", "t"), m.get("N"));

    write("s.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
        + "<xs:element name=\"rec\"><xs:complexType><xs:sequence>\n"
        + "<xs:element name=\"v\" type=\"xs:float\"/>\n"
        + "</xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n");
    String xml = write("s.xml", "<rec><v>1.5</v><v>2</v></rec>");
    // The result is a Table named REC with no ROOTNAME, and the xs:float values come back as
    // Floats.
    sh.run("CONVERT XML2MAPKBT IN=" + xml + " /XSD /USEROOTFORRES");
    Table k = table(sh, "REC");
    assertFalse(k.containsKey("ROOTNAME"));
    assertEquals(List.of(1.5f, 2f), k.get("V"));
    // With OUT given instead of /USEROOTFORRES, ROOTNAME stays in the table.
    sh.run("CONVERT XML2MAPKBT/S IN=\"<rec><v>1</v></rec>\" OUT=K");
    assertEquals("{ROOTNAME=rec,V=1}", table(sh, "K").toString());
  }

  @Test
  void writesDataFilesAsXmlAndBack() throws IOException {
    ShellRun sh = new ShellRun();
    String in = path("in");
    sh.run("POLYEVAL OUT=" + in + " COEF=(0,0.5) NDATA=4 FORMAT=SF");
    // The file is reopened so that keywords of two types can be added before it is closed.
    DataFile df = new DataFile(sh.shell.M, in, "", "", 3);
    df.open();
    df.keywords.put("NAME", "ramp <1>");
    df.keywords.put("GAIN", 2.5);
    df.close();

    // The header is written as attributes and each keyword carries a type letter, with < and >
    // escaped. All data follow as space-separated text.
    sh.run("CONVERT BLUE2XML/S IN=" + in + " OUT=X");
    String x = (String) sh.results().get("X");
    assertTrue(x.startsWith("<DATAFILE TYPE=\"1000\" FORMAT=\"SF\" TIMECODE="), x);
    assertTrue(x.contains("<KEYWORD NAME=\"NAME\" TYPE=\"A\">ramp &lt;1&gt;</KEYWORD>"), x);
    assertTrue(x.contains("<KEYWORD NAME=\"GAIN\" TYPE=\"D\">2.5</KEYWORD>"), x);
    assertTrue(x.contains("<DATA>0.0 0.5 1.0 1.5</DATA>"), x);

    // TextFile.getMimeType gives application/xml for a .xml name, which XML2BLUE refuses.
    sh.run("CONVERT BLUE2XML IN=" + in + " OUT=" + path("in.txt"));
    // FORMAT=SD sets the new file's element format, and the keywords keep their string and double
    // types.
    sh.run("CONVERT XML2BLUE IN=" + path("in.txt") + " OUT=" + path("back") + " OPTIONS={FORMAT=SD}");
    DataFile back = new DataFile(sh.shell.M, path("back"));
    back.open();
    assertEquals("SD", back.getFormat());
    assertEquals("ramp <1>", back.keywords.get("NAME"));
    assertEquals(2.5, back.keywords.get("GAIN"));
    Data d = back.getDataBuffer(4);
    back.read(d);
    back.close();
    assertArrayEquals(new double[] {0, 0.5, 1, 1.5}, d.castD(true));

    // SUBRECORDS describes one field per entry, and each RECORD gives its field values as
    // attributes of a type 3000 file.
    sh.run("CONVERT XML2BLUE/S IN=\"<DATAFILE TYPE='3000' FORMAT='NH'><SUBRECORDS>"
        + "<SUBRECORD NAME='T' FORMAT='SD'/><SUBRECORD NAME='L' FORMAT='SA'/></SUBRECORDS>"
        + "<DATA><RECORD T='1.5' L='A'/><RECORD T='2' L='B'/></DATA></DATAFILE>\" OUT=" + path("rec"));
    sh.run("CONVERT BLUE2XML/S IN=" + path("rec") + " OUT=X");
    x = (String) sh.results().get("X");
    assertTrue(x.contains("<SUBRECORD NAME=\"T\" FORMAT=\"SD\" SIZE=\"1\" TYPE=\"\" UNITS=\"\"/>"), x);
    // T is SD, so 2 comes back as 2.0.
    assertTrue(x.contains("<RECORD T=\"1.5\" L=\"A\"/>\n<RECORD T=\"2.0\" L=\"B\"/>"), x);

    String txt = write("note.txt", "a < b\n");
    // The text goes into a FILE element named after the path, with < escaped.
    sh.run("CONVERT FILE2XML/S IN=" + txt + " OUT=F");
    assertEquals("<FILE NAME=\"" + txt + "\">a &lt; b\n</FILE>\n", sh.results().get("F"));
    Files.write(dir.resolve("b.bin"), new byte[] {1, 2, 3});
    sh.run("CONVERT FILE2XML IN=" + path("b.bin") + " OUT=" + path("b.xml"));
    // The .bin file is written Base64 encoded, so the bytes 1, 2, 3 become AQID.
    assertTrue(read("b.xml").contains("ENCODING=\"BASE64\">AQID</FILE>"));
  }

  @Test
  void writesARecordFileFromXml() throws IOException {
    ShellRun sh = new ShellRun();
    String xml = write("rows.xml", "<XML>\n<DATA>\n<ROW A=\"1\" B=\"2.5\"/>\n<ROW A=\"2\" B=\"3.5\"/>\n</DATA>\n</XML>\n");
    // /XMLKEY=XML|DATA gives the element path to the rows. Each ROW becomes a record whose fields
    // come from FORM, and the result is a type 3000 file.
    sh.run("CONVERT XML2B IN=" + xml + " OUT=" + path("rows") + " FORM=A=SL|B=SD /XMLKEY=XML|DATA");
    DataFile df = new DataFile(sh.shell.M, path("rows"));
    df.open();
    assertEquals(3000, df.getType());
    assertEquals(2, df.getNumberOfRows());
    Table row = new Table();
    df.readDataTable(row);
    // A is SL but prints as 1.0.
    assertEquals("{A=1.0,B=2.5}", row.toString());
    df.readDataTable(row);
    assertEquals("{A=2.0,B=3.5}", row.toString());
    df.close();
  }
}
