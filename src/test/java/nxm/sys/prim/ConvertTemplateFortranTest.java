/*
 * Tests the CONVERT modes that rename or reshape header keywords, turn message configuration text
 * into a table or include file, and turn Fortran declarations into Java wrappers. Small data files
 * are made with chosen keywords, converted through the shell, and reopened to check their keywords
 * and data. The Fortran test compiles the generated Java with the system compiler and loads it
 * through a new class loader. It then uses reflection to check where each setter writes in a
 * ByteBuffer. NMROOT is cleared after every test so the value set by one test cannot reach the
 * others.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ShellRun;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

/** CONVERT TEMPLATE2TBL, PLAT2BLUE, KWCONV, MSGCFG2TBL/INC, BBDEF2JAVA and FSTRUCT2JAVA. */
class ConvertTemplateFortranTest {
  @TempDir
  Path dir;

  @AfterEach
  void clearRoot() {
    System.clearProperty("NMROOT");
  }

  /** Makes a data file of 4 floats with keywords given as name, value pairs. */
  private String dataFile(ShellRun sh, String name, Object... kw) {
    String path = dir.resolve(name).toString();
    // The file is opened for output as type 1000 with SF elements. Reopening the same name later
    // gives these four values back.
    DataFile df = new DataFile(sh.shell.M, path, "1000", "SF", 2);
    df.open();
    df.write(new Data(new float[] {1, 2, 3, 4}));
    // Arguments alternate name and value, so an odd count fails on kw[i + 1]. Using add keeps both
    // FIELD entries in the template test.
    for (int i = 0; i < kw.length; i += 2) df.keywords.add((String)kw[i], kw[i + 1]);
    df.close();
    return path;
  }

  private DataFile open(ShellRun sh, String name) {
    DataFile df = new DataFile(sh.shell.M, dir.resolve(name).toString());
    df.open();
    return df;
  }

  @Test
  void templateGivesATableOfItsFields() {
    ShellRun sh = new ShellRun();
    // COMMENT comes before SECTION and is dropped. The keywords after SECTION up to the first
    // FIELD make up _GLOBAL_, with SECTION shown as TYPE. Each FIELD starts a section named by its
    // SUBR, or _2_ when it has none.
    String in = dataFile(sh, "tpl", "COMMENT", "before", "SECTION", "XDATALIST", "FIELDS", 2, "NAME", "grid",
        "FIELD", 1, "SUBR", "LAT", "FORMAT", "SD", "FIELD", 2, "UNITS", "m");
    sh.run("CONVERT TEMPLATE2TBL IN=" + in + " OUT=TT");
    Table t = sh.results().getTable("TT");
    assertEquals("{_GLOBAL_={TYPE=XDATALIST,FIELDS=2,NAME=grid},LAT={FORMAT=SD},_2_={UNITS=m}}", t.toString());

    String out = dir.resolve("tpl.tbl").toString();
    // /F writes the table to a file, and reading that file back gives the same text.
    sh.run("CONVERT TEMPLATE2TBL/F IN=" + in + " OUT=" + out);
    assertEquals(t.toString(), new Table(new TextFile(out)).toString());
  }

  @Test
  void keywordsAreRenamedThroughATable() {
    ShellRun sh = new ShellRun();
    // PLAT2BLUE renames DATE and TIME by default but leaves GAIN unchanged.
    String in = dataFile(sh, "plat", "DATE", "2020:01:02", "TIME", "03:04:05", "GAIN", 2.5);

    sh.run("CONVERT PLAT2BLUE IN=" + in + " OUT=" + dir.resolve("blue"));
    DataFile df = open(sh, "blue");
    assertEquals("2020:01:02", df.keywords.get("ACQDATE"));
    assertEquals("03:04:05", df.keywords.get("ACQTIME"));
    assertEquals(2.5, df.keywords.get("GAIN"));
    assertNull(df.keywords.get("DATE"));
    // The four data values are copied unchanged alongside the renamed keywords.
    Data d = df.getDataBuffer(4);
    assertEquals(4, df.read(d));
    assertArrayEquals(new double[] {1, 2, 3, 4}, d.castD(true));
    df.close();

    // OPTIONS entries stand beside or in place of the shipped ones.
    sh.run("CONVERT PLAT2BLUE IN=" + in + " OUT=" + dir.resolve("over") + " OPTIONS={TIME=START,GAIN=SCALE}");
    df = open(sh, "over");
    assertEquals("2020:01:02", df.keywords.get("ACQDATE"));
    assertEquals("03:04:05", df.keywords.get("START"));
    assertEquals(2.5, df.keywords.get("SCALE"));
    df.close();

    // KWCONV renames only through OPTIONS, so DATE keeps its name here.
    sh.run("CONVERT KWCONV IN=" + in + " OUT=" + dir.resolve("kw") + " OPTIONS={GAIN=SCALE}");
    df = open(sh, "kw");
    assertEquals("2020:01:02", df.keywords.get("DATE"));
    assertEquals(2.5, df.keywords.get("SCALE"));
    assertNull(df.keywords.get("GAIN"));
    df.close();
  }

  @Test
  void messageConfigurationGivesATableOrAnInclude() throws Exception {
    // IN=TST is found at NMROOT/nxm/tst/cfg/messages.cfg, and messages.tbl is written beside it.
    System.setProperty("NMROOT", dir.toString());
    Path cfg = Files.createDirectories(dir.resolve("nxm/tst/cfg"));
    // A line starting with ! and the blank line are skipped, and names are upper-cased, so stop
    // becomes STOP.
    Files.writeString(cfg.resolve("messages.cfg"), "! the messages\nSTART  1\n\nstop 2\n");
    ShellRun sh = new ShellRun();
    sh.run("CONVERT MSGCFG2TBL IN=TST");
    assertEquals("{START=1,STOP=2}", new Table(new TextFile(cfg.resolve("messages.tbl").toString())).toString());

    Path disk = dir.resolve("Disk");
    Files.createDirectories(disk.resolve("tst/cfg"));
    Files.writeString(disk.resolve("tst/cfg/messages.cfg"), "GO 7\n");
    // /XMDISK makes the lookup use Disk/tst/cfg instead, and the include file declares each name
    // as an INTEGER PARAMETER.
    sh.run("CONVERT MSGCFG2INC IN=TST /XMDISK=\"" + disk + "\"");
    assertEquals("      INTEGER GO\n      PARAMETER (GO=7)\n", Files.readString(disk.resolve("tst/cfg/messages.inc")));
  }

  @Test
  void fortranDataGivesJavaWrappers() throws Exception {
    Path lib = Files.createDirectories(dir.resolve("nxm/tst/lib"));
    // The continuation line adds NBITS, which has no type line and is written through an int. The
    // block is laid out in COMMON order: COUNT 4 bytes at 0, GAIN 8 at 4, NAME 6 at 12, LEVELS 4 x
    // 4 at 18 and NBITS 4 at 34, 38 bytes in all.
    Files.writeString(lib.resolve("bufdef.f"), String.join("\n",
        "C     The buffer",
        "      BLOCK DATA BUFDEF",
        "      INTEGER COUNT",
        "      DOUBLE PRECISION GAIN",
        "      CHARACTER NAME*6",
        "      REAL LEVELS(0:3)",
        "      COMMON /BUF/ COUNT, GAIN, NAME,",
        "     &             LEVELS, NBITS",
        "      END", ""));
    // The structure is packed with no gaps: ID 2 bytes at 0, POS 3 x 8 at 2, VALID 1 at 26 and TAG
    // 4 at 27, 31 bytes in all. The trailing ! text is a comment.
    Files.writeString(dir.resolve("point.f"), String.join("\n",
        "      STRUCTURE /POINT/",
        "        INTEGER*2 ID         ! the number",
        "        REAL*8 POS(3)",
        "        LOGICAL*1 VALID",
        "        CHARACTER*4 TAG",
        "      END STRUCTURE",
        "      RECORD /POINT/ PT",
        "      COMMON /PTBLK/ PT", ""));
    ShellRun sh = new ShellRun();
    // With no OUT, bufdef.java is written next to its input, and the class is loaded below as
    // nxm.tst.lib.bufdef.
    sh.run("CONVERT BBDEF2JAVA IN=" + lib.resolve("bufdef.f"));
    // /VARIABLE names the common block that holds the record, and the C stub returns a direct
    // buffer over that block's 31 bytes.
    sh.run("CONVERT FSTRUCT2JAVA IN=" + dir.resolve("point.f") + " OUT=" + lib.resolve("point.java")
        + " FORM=POINT /VARIABLE=PTBLK /PACKAGE");
    assertEquals("#include <jni.h>\n\nextern char ptblk_[];\n\n"
        + "JNIEXPORT jobject JNICALL Java_nxm_tst_lib_point_getBuffer(JNIEnv *env, jclass cls) {\n"
        + "  return (*env)->NewDirectByteBuffer(env, (void *) &ptblk_, 31);\n}\n",
        Files.readString(lib.resolve("point.c")));

    Path classes = Files.createDirectories(dir.resolve("classes"));
    // Both generated sources must compile, and a return of 0 means the compiler reported no
    // errors.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
        lib.resolve("bufdef.java").toString(), lib.resolve("point.java").toString()));
    try (URLClassLoader cl = new URLClassLoader(new URL[] {classes.toUri().toURL()})) {
      ByteBuffer bb = ByteBuffer.allocate(38).order(ByteOrder.LITTLE_ENDIAN);
      Class<?> buf = cl.loadClass("nxm.tst.lib.bufdef");
      assertEquals(38, buf.getField("SIZE").get(null));
      Object w = buf.getConstructor(ByteBuffer.class).newInstance(bb);
      buf.getMethod("setCount", int.class).invoke(w, 5);
      buf.getMethod("setGain", double.class).invoke(w, 1.5);
      buf.getMethod("setName", String.class).invoke(w, "ab");
      // setLevels(3, 7f) writes at 18 + 3 x 4 = 30. Index 3 is the last element of LEVELS(0:3), so
      // the index counts from 0.
      buf.getMethod("setLevels", int.class, float.class).invoke(w, 3, 7f);
      buf.getMethod("setNbits", int.class).invoke(w, 12);
      assertEquals(5, bb.getInt(0));
      assertEquals(1.5, bb.getDouble(4));
      // NAME is padded with blanks to its 6 characters, and getName gives back only ab.
      assertEquals("ab    ", new String(bb.array(), 12, 6, "ISO-8859-1"));
      assertEquals(7f, bb.getFloat(18 + 12));
      assertEquals(12, bb.getInt(34));
      assertEquals("ab", buf.getMethod("getName").invoke(w));
      assertEquals(7f, buf.getMethod("getLevels", int.class).invoke(w, 3));

      // The point wrapper's constructor and setters are reached through getDeclared calls and
      // setAccessible. This buffer keeps Java's default big-endian order.
      bb = ByteBuffer.allocate(31);
      Class<?> pt = cl.loadClass("nxm.tst.lib.point");
      Constructor<?> c = pt.getDeclaredConstructor(ByteBuffer.class);
      c.setAccessible(true);
      Object p = c.newInstance(bb);
      Method set = pt.getDeclaredMethod("setValid", boolean.class);
      set.setAccessible(true);
      set.invoke(p, true);
      set = pt.getDeclaredMethod("setPos", int.class, double.class);
      set.setAccessible(true);
      // setPos(2, 4.0) writes at 2 + 2 x 8 = 18, so POS is also indexed from 0.
      set.invoke(p, 2, 4.0);
      set = pt.getDeclaredMethod("setId", short.class);
      set.setAccessible(true);
      set.invoke(p, (short)9);
      assertEquals(9, bb.getShort(0));
      assertEquals(4.0, bb.getDouble(2 + 16));
      // VALID set to true is stored as the single byte 1 at 2 + 24 = 26.
      assertEquals(1, bb.get(26));
      assertTrue(pt.getDeclaredMethod("getTag").getReturnType() == String.class);
    }
  }
}
