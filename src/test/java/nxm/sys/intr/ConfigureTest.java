/*
 * Points NMROOT at a fresh folder for each test and writes a TST option's command list there. The
 * test then checks how CONFIGURE puts TST in front of SYS, reports problems in the list, and
 * clears the path.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.ShellRun;

/** CONFIGURE: the SYS table at the start, a user option's table in front, and clearing. */
class ConfigureTest {
  @TempDir
  Path root;

  @BeforeEach
  void setRoot() {
    System.setProperty("NMROOT", root.toString());
  }

  @AfterEach
  void clearRoot() {
    System.clearProperty("NMROOT");
  }

  @Test
  void loadsAnOptionInFrontWithItsWarningsAndClears() throws Exception {
    Path cfg = Files.createDirectories(root.resolve("nxm/tst/cfg"));
    // The list puts ABC after ZAP, and ABC declares one parameter but gives two defaults; both
    // problems draw warnings on loading.
    Files.writeString(cfg.resolve("commands.cnf"),
        "ZAP             A,2     ,CONFIGURE,K\n"
        + "ABC             I,1     A=1,B=2\n"
        + "TIMEX           A,2     ,CONFIGURE,K\n");
    ShellRun sh = new ShellRun();
    assertEquals("SYS", sh.results().getS("OPT.PATH"));

    String out = sh.run("CONFIGURE C TST");
    assertTrue(out.contains("WARNING: Command 'ABC;TST:3,I,1,A=1,B=2' appears out-of-order in TST"), out);
    assertTrue(out.contains("WARNING: The ABC command takes in 1 parameters, but 2 defaults given. "
        + "Please run 'UPDATE ABC;TST' to correct this."), out);
    assertEquals("TST,SYS", sh.results().getS("OPT.PATH"));
    // ABC is now a known command but has no class in nxm.tst.intr.
    assertTrue(sh.run("ABC").contains("Command ABC is not in the build yet (no class nxm.tst.intr.Abc)"));

    // CONF is accepted as CONFIGURE, and an unknown option only warns.
    out = sh.run("CONF C NOSUCH");
    assertTrue(out.contains("WARNING: Unable to find option [NOSUCH] on command.cnf. Assuming raw jar."), out);

    // TST's TIMEX stands in front of SYS's: it is the alias of CONFIGURE K, which clears.
    sh.run("TIMEX");
    assertEquals("", sh.results().getS("OPT.PATH"));
    assertTrue(sh.run("ABC").contains("ERROR: Unknown command ABC"));
    // With the path cleared, the abbreviation UPD no longer resolves.
    assertTrue(sh.run("UPD X").contains("ERROR: Unknown command UPD"));
    // The system's commands still answer by their full names.
    sh.run("CONFIGURE C SYS");
    assertEquals("SYS", sh.results().getS("OPT.PATH"));
    // After SYS is loaded again, UPD reaches UPDATE, whose own error about 9X shows that it ran.
    assertTrue(sh.run("UPD 9X").contains("ERROR: UPDATE: Illegal command name '9X'"));
  }
}
