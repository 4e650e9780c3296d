/*
 * Runs CALC through a ShellRun and checks both what it prints and what it stores as results,
 * covering stack operations, output formats and argument errors.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nxm.sys.lib.ShellRun;

/** CALCULATOR: an RPN calculator on the command line, storing its outputs as results. */
class CalculatorTest {
  /**
   * String.valueOf lets numeric results be compared as text, such as 3.0.
   */
  private static String value(ShellRun sh, String name) {
    return String.valueOf(sh.results().get(name));
  }

  @Test
  void computesAndStoresResults() {
    ShellRun sh = new ShellRun();
    assertEquals("Calc: X = 3.0\n", sh.run("CALC X 1 2 +"));
    assertEquals("3.0", value(sh, "X"));
    // =A stores the top of the stack without popping it: 2 is stored as A, then 2 * 3 = 6 is
    // stored as B.
    assertEquals("Calc: A = 2.0\nCalc: B = 6.0\n", sh.run("CALC 2 =A 3 * =B"));
    // PUSH repeats the top, so 3 3 * gives 9. POP drops the top, leaving 1. <> swaps, so 5 - 1
    // gives 4.
    sh.run("CALC P 3 PUSH *");
    assertEquals("9.0", value(sh, "P"));
    sh.run("CALC Q 1 2 POP");
    assertEquals("1.0", value(sh, "Q"));
    sh.run("CALC S 1 5 <> -");
    assertEquals("4.0", value(sh, "S"));
    // The quoted slash is division rather than a switch: 2^10 = 1024, divided by 4 is 256, sqrt
    // gives 16 and NEG gives -16.
    sh.run("CALC R 2 10 ^ 4 \"/\" sqrt NEG");
    assertEquals("-16.0", value(sh, "R"));
    sh.run("RESULTS N 100");
    sh.run("CALC L N LOG (1,2) +");
    assertEquals("3.0", value(sh, "L"));
  }

  @Test
  void takesALoneSlashAsDivision() {
    assertEquals("Calc: T2 = 3.5\n", new ShellRun().run("CALC T2 7 2 /"));
  }

  @Test
  void writesTypesRadicesAndFormats() {
    ShellRun sh = new ShellRun();
    assertEquals("Calc: H = FF\n", sh.run("CALC H 250 5 + /HEX"));
    assertEquals("FF", sh.results().get("H"));
    sh.run("CALC B 5 /BIN /HEX");
    assertEquals("101", value(sh, "B"));
    // /TYPE=L turns 3.5 into 3; /TYPE=F keeps float precision, so 1/3 reads 0.33333334.
    sh.run("CALC I 7 2 \"/\" /TYPE=L");
    assertEquals("3", value(sh, "I"));
    sh.run("CALC F 1 3 \"/\" /TYPE=F");
    assertEquals("0.33333334", value(sh, "F"));
    sh.run("CALC E 2 SQRT /NFORM=\"0.00\"");
    assertEquals("1.41", sh.results().get("E"));
  }

  @Test
  void refusesBadArguments() {
    ShellRun sh = new ShellRun();
    assertTrue(sh.run("CALC 3 4 +")
        .contains("ERROR: Calculator results label must start with a letter"));
    assertTrue(sh.run("CALC X FOO").contains("ERROR: Bad argument FOO"));
    assertTrue(sh.run("CALC X 1 +").contains("ERROR: Too few values on the stack for +"));
    assertTrue(sh.run("CALC X").contains("ERROR: Too few values on the stack for X"));
  }
}
