/*
 * Checks the TIMEX command. It reads a time: the current one, a typed one with an optional
 * pattern, or one from a data-file header. It can round that time or take its day or its seconds
 * since midnight, then print it or store it and its parts as results. Times count seconds from
 * 1950-01-01, which DAY_2001_02_03 reproduces with java.time to check the SEC key.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.ShellRun;
import nxm.sys.lib.Time;

/** TIMEX: sets, prints and extracts a time, which starts at the current time. */
class TimexTest {
  /** The seconds from 1950-01-01 to 2001-02-03, counted by java.time. */
  private static final double DAY_2001_02_03 =
      (LocalDate.of(2001, 2, 3).toEpochDay() - LocalDate.of(1950, 1, 1).toEpochDay()) * 86400.;

  @Test
  void printsTheCurrentTime() {
    ShellRun sh = new ShellRun();
    String out = sh.run("TIMEX NOW TERM");
    // The default print has three decimals. substring(7) drops "Time = " so the rest can be parsed
    // back and compared with the clock to within 5 seconds.
    assertTrue(out.matches("Time = \\d{4}:\\d\\d:\\d\\d::\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\n"), out);
    double printed = Time.toTime(out.substring(7).trim()).getSec();
    assertEquals(Time.current(), printed, 5);
    // Without any output argument, the time is printed at the end.
    assertTrue(sh.run("TIMEX").startsWith("Time = "));
    sh.run("TIMEX NOW Y=YR");
    // Y stores the year as an integer.
    assertEquals(Time.currentTime().getYear(), sh.results().get("YR"));
  }

  @Test
  void readsATypedTimeWithOrWithoutAPattern() {
    ShellRun sh = new ShellRun();
    assertEquals("Time = 2001:02:03::04:05:06.500\n", sh.run("TIMEX 2001:02:03::04:05:06.5"));
    assertEquals("Time = 2001:02:03::04:05:06.500\n", sh.run("TIMEX 2001:02:03::04:05:06.5 TERM"));
    // /INFMT takes a date pattern. With only a date, the time is midnight, and input that does not
    // match the pattern is an error.
    assertEquals("Time = 2001:02:03::04:05:06.250\n",
        sh.run("TIMEX 2001-02-03T04:05:06.25 /INFMT=\"yyyy-MM-dd'T'HH:mm:ss.SSS\""));
    assertEquals("Time = 2001:02:03::00:00:00.000\n",
        sh.run("TIMEX 03.02.2001 /INFMT=\"dd.MM.yyyy\""));
    assertTrue(sh.run("TIMEX 2001-02-03 /INFMT=\"dd.MM.yyyy\"")
        .startsWith("ERROR: Unable to parse '2001-02-03' with date pattern 'dd.MM.yyyy'"));
  }

  @Test
  void readsAQuotedTimeWithAPattern() {
    assertEquals("Time = 2024:03:05::10:20:30.000\n", new ShellRun()
        .run("TIMEX \"2024-03-05 10:20:30\" TERM /INFMT=\"yyyy-MM-dd HH:mm:ss\""));
  }

  @Test
  void printsWithAPatternAndDecimals() {
    ShellRun sh = new ShellRun();
    String t = "TIMEX 2001:02:03::04:05:06.1234567";
    // /PREC sets the number of decimals and rounds: .1234567 to 6 places is .123457, and 0 drops
    // the fraction.
    assertEquals("Time = 2001:02:03::04:05:06.123457\n", sh.run(t + " /PREC=6"));
    assertEquals("Time = 2001:02:03::04:05:06\n", sh.run(t + " /PREC=0"));
    String fmt = " /FMT=\"yyyy-MM-dd'T'HH:mm:ss.SSSSSS [#]\"";
    // With this /FMT and no /PREC, six rounded decimals print. /PREC cuts them to 3 or none even
    // though the pattern has six S letters, and [#] passes through as text.
    assertEquals("Time = 2001-02-03T04:05:06.123457 [#]\n", sh.run(t + fmt));
    assertEquals("Time = 2001-02-03T04:05:06.123 [#]\n", sh.run(t + fmt + " /PREC=3"));
    assertEquals("Time = 2001-02-03T04:05:06 [#]\n", sh.run(t + fmt + " /PREC=0"));
    // A word after the time stores it: formatted by /FMT, or as the time itself.
    assertEquals("", sh.run(t + " T1"));
    // The stored Time prints with three decimals.
    assertEquals("2001:02:03::04:05:06.123", sh.results().get("T1").toString());
    assertTrue(sh.results().get("T1") instanceof Time);
    sh.run(t + " T2 /FMT=\"yyyy/MM/dd HH:mm\"");
    assertEquals("2001/02/03 04:05", sh.results().get("T2"));
  }

  @Test
  void roundsAndTakesTheDayOrTheSecondsSinceMidnight() {
    ShellRun sh = new ShellRun();
    String t = "TIMEX 2001:02:03::04:05:06.7";
    // ROUND goes to the nearest multiple: 06.7 s becomes 00 at 60, 10 at 10, and 06.5 at 0.5.
    assertEquals("Time = 2001:02:03::04:05:00.000\n", sh.run(t + " ROUND=60"));
    assertEquals("Time = 2001:02:03::04:05:10.000\n", sh.run(t + " ROUND=10"));
    assertEquals("Time = 2001:02:03::04:05:06.500\n", sh.run(t + " ROUND=0.5"));
    assertEquals("Time = 2001:02:03::00:00:00.000\n", sh.run(t + " DAY"));
    // SSM keeps 4*3600 + 5*60 + 6.7 = 14706.7 seconds, shown as that much time past the 1950
    // epoch.
    assertEquals("Time = 1950:01:01::04:05:06.700\n", sh.run(t + " SSM"));
    sh.run(t + " SSM SEC=S");
    assertEquals(14706.7, (Double) sh.results().get("S"), 1e-9);
  }

  @Test
  void storesTimeKeysAsResults() {
    ShellRun sh = new ShellRun();
    assertEquals("", sh.run("TIMEX 2001:02:03::04:05:06.5 SEC=S JUL=J Y=YR FN=F SOY=SY"));
    assertEquals(DAY_2001_02_03 + 14706.5, (Double) sh.results().get("S"), 1e-6);
    // 2451943.5 is the Julian date at the midnight starting 2001-02-03, to which the day fraction
    // of 14706.5 s is added.
    assertEquals(2451943.5 + 14706.5 / 86400, (Double) sh.results().get("J"), 1e-9);
    assertEquals(2001, sh.results().get("YR"));
    // FN gives the time in a file-name form. SOY gives the seconds of the year: 33 whole days into
    // 2001 plus the time of day.
    assertEquals("20010203_040506", sh.results().get("F"));
    assertEquals(33 * 86400 + 14706.5, (Double) sh.results().get("SY"), 1e-6);
    assertEquals("ERROR: Illegal time key: BAD=X\n", sh.run("TIMEX NOW BAD=X"));
  }

  @Test
  void refusesAnOutputFileInTheInputSlot() {
    ShellRun sh = new ShellRun();
    // FILE names an output, so it cannot take the first slot when no time is given.
    assertEquals("ERROR: Need an input parameter in 1st slot - Try INFILE\n",
        sh.run("TIMEX FILE=tc"));
  }

  @Test
  void movesTimeToAndFromADataFileHeader(@TempDir Path dir) {
    ShellRun sh = new ShellRun();
    String f = dir.resolve("tc").toString();
    // POLYEVAL makes a small data file whose header can hold the times.
    sh.run("POLYEVAL OUT=" + f + " COEF=(1) NDATA=2");

    // FILE, ACQ and QUAD write to three places in the header, which INFILE, INACQ and INQUAD read
    // back.
    assertEquals("", sh.run("TIMEX 2001:02:03::04:05:06.25 FILE=" + f));
    assertEquals("Time = 2001:02:03::04:05:06.250\n", sh.run("TIMEX INFILE=" + f + " TERM"));

    assertEquals("", sh.run("TIMEX 2002:03:04::05:06:07.123456 ACQ=" + f));
    assertEquals("Time = 2002:03:04::05:06:07.123456\n", sh.run("TIMEX INACQ=" + f + " /PREC=6"));

    assertEquals("", sh.run("TIMEX 2003:04:05::06:07:08.987654321 QUAD=" + f));
    // Read back at a higher /PREC, ACQ gives all six decimals written and QUAD all nine.
    assertEquals("Time = 2003:04:05::06:07:08.987654321\n",
        sh.run("TIMEX INQUAD=" + f + " /PREC=9"));
    // Each place keeps its own time.
    assertEquals("Time = 2001:02:03::04:05:06.250\n", sh.run("TIMEX INFILE=" + f + " TERM"));
    // Without /PREC, the ACQ time prints with three decimals.
    assertEquals("Time = 2002:03:04::05:06:07.123\n", sh.run("TIMEX INACQ=" + f + " TERM"));
  }
}
