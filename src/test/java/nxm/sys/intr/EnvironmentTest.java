/*
 * Drives ENV through a ShellRun: SHOW prints settings, SET and GET change and read them, and
 * NSLOOKUP and GC act directly. SET changes process-wide defaults, so the test saves the file-name
 * case, table flags, table mode and privilege mask first and restores them in finally.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nxm.sys.lib.FileName;
import nxm.sys.lib.Privileges;
import nxm.sys.lib.Shell;
import nxm.sys.lib.ShellRun;
import nxm.sys.lib.Table;

/** ENVIRONMENT: shows, sets and gets the settings of the shell, looks up a host, collects garbage. */
class EnvironmentTest {
  @Test
  void showsSetsAndGetsSettings() {
    String fnCase = FileName.getDefaultFNCase();
    String flags = Table.getDefaultFlags();
    String mode = Table.getDefaultMode();
    String priv = Privileges.getPrivMaskString();
    try {
      ShellRun sh = new ShellRun();
      String all = sh.run("ENV");
      assertTrue(all.contains("------- Environment Table Settings ------"), all);
      assertTrue(all.contains("A:  HOSTNAME"), all);
      assertTrue(all.contains("\nFileNameCase         = LowerCase\n"), all);
      assertTrue(all.contains("\nUseNative            = FALSE\n"), all);
      assertTrue(sh.run("ENV SHOW MEMORY").matches("Memory: Total=\\d+ Free=\\d+ bytes\n"));
      assertTrue(sh.run("ENV SHOW THREADS").contains("Thread: " + Thread.currentThread().getName()));
      // A name after PROPERTIES keeps only the properties that start with it, so user.dir is left
      // out.
      String props = sh.run("ENV SHOW PROPERTIES java.specification.v");
      assertTrue(props.contains("java.specification.version=" + System.getProperty("java.specification.version")), props);
      assertFalse(props.contains("user.dir"), props);

      sh.run("ENV SET PAUSE 0.25");
      assertEquals("PAUSE = 0.25\n", sh.run("ENV GET PAUSE"));
      // SET PAUSE reaches the shell's own field, not only the printed table.
      assertEquals(0.25, sh.shell.M.pause);
      assertEquals("  A: ENV.PAUSE       = 0.25\n", sh.run("ENV SHOW PAUSE"));
      sh.run("ENV SET FILENAMECASE KEEP");
      assertEquals("FILENAMECASE = KeepCase\n", sh.run("ENV GET FILENAMECASE"));
      sh.run("ENV SET DEFAULTTABLEFLAGS CaseSensitive");
      sh.run("ENV SET DEFAULTTABLEMODE TM");
      // A name after GET stores the value as that result instead of printing it.
      sh.run("ENV GET DEFAULTTABLEMODE TMODE");
      assertEquals("TM", sh.results().get("TMODE"));
      assertEquals("DEFAULTTABLEFLAGS = CaseSensitive\n", sh.run("ENV GET DEFAULTTABLEFLAGS"));
      sh.run("ENV SET FLOAT_PT_NFORM 0.00");
      sh.run("RESULTS PI 3.14159");
      // FLOAT_PT_NFORM governs how RESULTS prints doubles, so 3.14159 shows as 3.14.
      assertEquals("  D: PI              = 3.14\n", sh.run("RESULTS PI"));
      sh.run("ENV SET PRIV ALL");
      assertEquals("PRIV = 0xFFFFFFFF\n", sh.run("ENV GET PRIV"));
      sh.run("ENV SET MYKEY hello");
      sh.run("ENV GET MYKEY V");
      assertEquals("hello", sh.results().get("V"));
      all = sh.run("ENV SHOW");
      assertTrue(all.contains("A:  MYKEY          = hello"), all);
      assertTrue(all.contains("\nDefaultTableMode     = TM\n"), all);

      // With a result name, NSLOOKUP stores the address; without one, it prints the address as
      // INFO.
      sh.run("ENV NSLOOKUP localhost IP");
      assertEquals("127.0.0.1", sh.results().get("IP"));
      assertEquals("INFO: Inet = 127.0.0.1\n", sh.run("ENV NSLOOKUP localhost"));
      String gc = sh.run("ENV GC /V");
      assertTrue(gc.startsWith("before GC: Memory: Total=") && gc.contains("after  GC: Memory: Total="), gc);
      assertEquals("ERROR: Unknown environment function: FOO\n", sh.run("ENV FOO"));
    } finally {
      FileName.setDefaultFNCase(fnCase);
      Table.setDefaultFlags(flags);
      Table.setDefaultMode(mode);
      // The mask string starts with 0x, which substring(2) drops. parseUnsignedInt accepts values
      // above Integer.MAX_VALUE, such as FFFFFFFF, that parseInt would reject.
      Shell.setPriv(Integer.parseUnsignedInt(priv.substring(2), 16));
    }
  }
}
