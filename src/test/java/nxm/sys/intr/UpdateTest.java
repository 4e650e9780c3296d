/*
 * Tests UPDATE against a commands.cnf under a temporary NMROOT, which each test points at a fresh
 * JUnit temp directory before it runs and clears after. Entries are added, changed and deleted
 * through a ShellRun. Each change is then checked twice: as the exact text of the file, and by
 * running the command or reading the shell's dictionary. The file and the live command table must
 * agree.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.ShellRun;

/** UPDATE: add, change and delete entries of an option's commands.cnf; the change is in force. */
class UpdateTest {
  @TempDir
  Path root;

  @BeforeEach
  void setRoot() {
    // Set before any ShellRun is built, so the shell made in each test sees this root. The
    // property is process-wide, which is why clearRoot removes it after every test.
    System.setProperty("NMROOT", root.toString());
  }

  @AfterEach
  void clearRoot() {
    System.clearProperty("NMROOT");
  }

  @Test
  void addsChangesAndDeletesEntries() throws Exception {
    ShellRun sh = new ShellRun();
    // Puts USER on the option path ahead of SYS, as the later OPT.PATH value USER,SYS shows, so
    // UPDATE writes into USER's cfg directory.
    sh.run("CONFIGURE C USER");
    Path cnf = root.resolve("nxm/user/cfg/commands.cnf");
    assertTrue(sh.run("MYCMD").contains("ERROR: Unknown command MYCMD"));

    // The entry pads the name to 16 columns and "I,2" to 8, then writes DEF1 and DEF2 with a comma
    // after each. With support I, the name becomes known but reports that it is not yet built.
    sh.run("UPDATE MYCMD;USER SUPPORT=I NARGS=2 DEF1=IN=A DEF2=OUT=B /AUTO");
    assertEquals("MYCMD           I,2     ,IN=A,OUT=B,\n", Files.readString(cnf));
    assertTrue(sh.run("MYCMD").contains("ERROR: Command MYCMD is not in the build yet"));

    // For an alias, ALIASED=CONF is stored as CONFIGURE ahead of DEF1. The count written is 2
    // while NARGS=1 was given.
    sh.run("UPDATE RELOAD;USER SUPPORT=A ALIASED=CONF NARGS=1 DEF1=KC /AUTO");
    // Changing only DEF2 keeps DEF1 and the line's place, so the file stays in the order the
    // entries were added.
    sh.run("UPDATE MYCMD;USER DEF2=OUT=C /AUTO");
    assertEquals("MYCMD           I,2     ,IN=A,OUT=C,\n"
        + "RELOAD          A,2     ,CONFIGURE,KC,\n", Files.readString(cnf));
    // The running dictionary carries the new defaults at once, joined by commas with no trailing
    // comma.
    assertEquals("IN=A,OUT=C", sh.shell.M.dictionary.getEntry(sh.shell.M.dictionary.findMatch("MYCMD"))
        .getS("DEFAULTS"));

    // /DELETE removes the line from the file and the name from the running table alike.
    sh.run("UPDATE MYCMD;USER /DELETE");
    assertFalse(Files.readString(cnf).contains("MYCMD"));
    assertTrue(sh.run("MYCMD").contains("ERROR: Unknown command MYCMD"));

    // The alias runs CONFIGURE KC, which leaves SYS alone on the path.
    assertEquals("USER,SYS", sh.results().getS("OPT.PATH"));
    sh.run("RELOAD");
    assertEquals("SYS", sh.results().getS("OPT.PATH"));
  }

  @Test
  void changesAnAliasWithItsCountKept() throws Exception {
    Path cnf = Files.createDirectories(root.resolve("nxm/user/cfg")).resolve("commands.cnf");
    String line = "SHOWT           A,3     ,TIMEX,%s,TERM,\n";
    Files.writeString(cnf, String.format(line, "2010:10:10::10:10:10"));
    ShellRun sh = new ShellRun();
    sh.run("CONFIGURE C USER");
    sh.run("UPDATE SHOWT;USER DEF1=2004:04:04::04:04:04 /AUTO");
    assertEquals(String.format(line, "2004:04:04::04:04:04"), Files.readString(cnf));
  }

  @Test
  void refusesNamesThatBreakThePattern() {
    ShellRun sh = new ShellRun();
    assertTrue(sh.run("UPDATE 1BAD;USER /AUTO").contains("ERROR: UPDATE: Illegal command name '1BAD'. "
        + "Command names must start with a letter"));
    assertTrue(sh.run("UPDATE MY.JAVA /AUTO").contains("ERROR: UPDATE: Illegal command name 'MY.JAVA'. "
        + "Do not include file extension"));
    assertFalse(Files.exists(root.resolve("nxm/user/cfg/commands.cnf")));
  }
}
