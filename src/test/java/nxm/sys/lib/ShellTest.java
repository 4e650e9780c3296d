/*
 * Checks the shell by feeding it scripted lines and reading what it printed, and checks
 * Shell.parseCommand by inspecting the Args it builds for FFT. The Args checks show how positional
 * values fill the command's default slots, how tags and switches are read, and what absent names
 * return.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The shell: its start, its prompt, the lookup of command names and the parsing of arguments. */
class ShellTest {

  @Test
  void startsRunsTypedLinesAndEndsAtExit() {
    // Five lines: an unknown name, an abbreviation, a too-short abbreviation, EXIT, and a line
    // that must never run.
    ShellRun sh = new ShellRun("BOGUS 1 2", "upd 9BAD /AUTO", "con k", "EXIT", "CONFIGURE K").loop();
    String out = sh.text();
    // The prompt is the first thing printed, before any line's output.
    assertTrue(out.startsWith(Shell.PROMPT), out);
    assertTrue(out.contains("ERROR: Unknown command BOGUS"), out);
    // "upd" is UPDATE by its abbreviation, so UPDATE's own check answers.
    assertTrue(out.contains("ERROR: UPDATE: Illegal command name '9BAD'"), out);
    // CONF*IGURE needs four letters.
    assertTrue(out.contains("ERROR: Unknown command CON"), out);
    // The line after EXIT is not run: the table is still loaded.
    assertEquals("SYS", sh.results().getS("OPT.PATH"));
  }

  @Test
  void argumentsFillTheSlotsOfTheCommandsDefaults() {
    Midas M = new ShellRun().shell.M;
    Args a = Shell.parseCommand(M,
        "fft/psd/x/pack=CI in,\"Out File\",,4 WIN={A=1, B=2} in2 /SCALE=a/b out2,cross,extra");
    assertEquals("FFT", a.name);
    assertEquals("IN", a.getS("IN1"));
    assertEquals("in", a.getCS("IN1"));
    assertEquals("Out File", a.getS("OUT1"));
    assertEquals(-1, a.getL("NFFT"), "an empty slot keeps its default");
    assertFalse(a.isPresent("NFFT"));
    assertTrue(a.find("NFFT"));
    // The fourth comma-separated value, 4, lands in NAVG.
    assertEquals(4, a.getL("NAVG="));
    assertEquals(0, a.getL("OVER"));
    assertEquals("2", a.getTable("WIN").getS("B"), "brackets keep their blank and comma");
    assertEquals("IN2", a.getS("IN2"), "after a tag, values go on from the tagged slot");
    assertEquals("CROSS", a.getU(9));
    // A value past the command's own slots gets the name P10.
    assertEquals("P10", a.getKey(10));
    assertEquals("EXTRA", a.getS("P10"));
    assertEquals(10, a.numberOf());
    assertTrue(a.getState("/PSD"));
    assertTrue(a.getState("/X"));
    assertEquals("CI", a.getS("/PACK"));
    assertEquals("a/b", a.getCS("/SCALE"));
    // The length of "a/b" is 3; a switch that is absent gives -1.
    assertEquals(3, a.getLength("/SCALE"));
    assertEquals(-1, a.getLength("/LOG"));
    // /LOG=off reads false even when true is passed as the default.
    assertFalse(Shell.parseCommand(M, "FFT /LOG=off").getState("/LOG", true));
    assertEquals("", a.getS("NOSUCH"));
    // An unknown name gives an empty string from getS but null from getUQ.
    assertEquals(null, a.getUQ("CROSS2"));
  }
}
