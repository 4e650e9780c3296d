/*
 * Writes tones and random signals to type 1000 or 2000 files, runs FFT over them through one
 * shared ShellRun, and compares the outputs bin by bin against amplitudes worked out by hand.
 * write, open, read and fft all work inside the per-test temp dir, and fft fails the test on any
 * error text, so each case only has to state the expected spectra. assertFrames checks that every
 * frame holds the same few nonzero bins, which is why inputs are chosen so that every block sees
 * the same tone phase; assertDft compares whole transforms against a direct sum. Averaging,
 * windows, detection switches, cross spectra and rotation of complex output are each checked
 * against the scale factors in the class comment.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ShellRun;

/**
 * FFT: spectra of files that hold known tones. A real transform of size N scales by 1/(2N), so a
 * unit cosine at bin k gives 0.25 there; a complex one scales by 1/N, so a unit complex tone
 * gives 1.
 */
class FftTest {
  /**
   * Sample spacing of every written file; with 32-point transforms it sets DELF and the frame
   * times.
   */
  private static final double DELX = 0.001;
  /** The bin spacing of a 32-point transform at DELX: 1/(32*DELX). */
  private static final double DELF = 31.25;
  /**
   * Tolerance for float outputs; assertDft uses 1e-9 since its outputs are written with /DP.
   */
  private static final double TOL = 1e-5;

  @TempDir
  Path dir;

  /**
   * One shell per test instance; JUnit makes a new instance for each test, so runs in different
   * tests never share a shell.
   */
  private final ShellRun sh = new ShellRun();

  private String path(String name) {
    return dir.resolve(name).toString();
  }

  /** Writes a type 1000 file of XDELTA DELX; a CF file takes its scalars in (re, im) pairs. */
  private void write(String name, String format, double[] scalars) {
    DataFile df = new DataFile(sh.shell.M, path(name), "1000", format, 2);
    df.open();
    df.setXDelta(DELX);
    // The element count is the scalar count over scalars per atom, so a CF array of 2n values
    // makes n complex elements.
    Data d = new Data(format, scalars.length / Data.getSPA(format.charAt(0)));
    d.fromArray(scalars);
    df.write(d);
    df.close();
  }

  private DataFile open(String name) {
    DataFile df = new DataFile(sh.shell.M, path(name));
    df.open();
    return df;
  }

  /** @return all the scalars of a file */
  private double[] read(String name) {
    DataFile df = open(name);
    Data d = df.getDataBuffer((int)df.getSize());
    df.read(d);
    df.close();
    return d.castD(true);
  }

  /** Runs an FFT line and checks that it gave no error. */
  private void fft(String args) {
    String out = sh.run("FFT " + args);
    // Any run that reports ERROR or failed stops the test, with the whole output as the message.
    assertFalse(out.contains("ERROR") || out.contains("failed"), out);
  }

  /** @return n samples of amp*cos(2*pi*k*j/32 + phase) */
  private static double[] tone(int n, double k, double amp, double phase) {
    double[] x = new double[n];
    // The period is always over 32 samples whatever n is, so k is a bin of a 32-point transform
    // even in longer files, and every 32-sample block repeats when k is whole.
    for (int j = 0; j < n; j++) x[j] = amp * Math.cos(2 * Math.PI * k * j / 32 + phase);
    return x;
  }

  /** @return n complex samples of amp*exp(i*(2*pi*k*j/size + phase)), as (re, im) pairs */
  private static double[] ctone(int n, int size, double k, double amp, double phase) {
    // Interleaved re, im pairs; a negative k turns the other way and lands below DC, which complex
    // output keeps.
    double[] x = new double[2 * n];
    for (int j = 0; j < n; j++) {
      x[2 * j] = amp * Math.cos(2 * Math.PI * k * j / size + phase);
      x[2 * j + 1] = amp * Math.sin(2 * Math.PI * k * j / size + phase);
    }
    return x;
  }

  private static double[] sum(double[] a, double[] b) {
    // Element-wise sum into a copy, leaving a untouched; b must be at least as long as a.
    double[] s = a.clone();
    for (int i = 0; i < s.length; i++) s[i] += b[i];
    return s;
  }

  /**
   * Checks complex frames: bin k of frame f is (re[f], im[f]) where k is given, else 0.
   * @param s the scalars of the frames
   * @param bins the elements of one frame
   * @param expect {bin, re, im} triples that every frame holds; all other bins are 0
   */
  private static void assertFrames(double[] s, int bins, double[]... expect) {
    // The scalar count must be a whole number of frames of bins complex elements.
    assertEquals(0, s.length % (2 * bins));
    for (int f = 0; f < s.length / (2 * bins); f++) {
      for (int k = 0; k < bins; k++) {
        double re = 0;
        double im = 0;
        for (double[] e : expect) {
          // A later triple for the same bin overrides an earlier one; bins named by no triple
          // expect 0 in both parts.
          if ((int)e[0] == k) {
            re = e[1];
            im = e[2];
          }
        }
        // Element k of frame f starts at scalar 2*(f*bins+k); for example frame 1, bin 5 of 16
        // starts at scalar 42.
        int at = 2 * (f * bins + k);
        assertEquals(re, s[at], TOL, "re of frame " + f + " bin " + k);
        assertEquals(im, s[at + 1], TOL, "im of frame " + f + " bin " + k);
      }
    }
  }

  @Test
  void realToneHasItsPeakInTheRightBinWithItsPhase() {
    // Exactly 5 cycles fit in the 32 samples, so the energy sits in bin 5 alone with no leakage
    // into its neighbours.
    write("x", "SF", tone(32, 5, 1, 0.3));
    fft("IN1=" + path("x") + " OUT1=" + path("s"));
    DataFile s = open("s");
    assertEquals(2000, s.getType());
    assertEquals("CF", s.getFormat());
    // A real 32-point transform keeps 16 complex bins, the Nyquist packed into bin 0, spaced DELF
    // apart from 0 Hz.
    assertEquals(16, s.getSubSize());
    assertEquals(1, s.getSize());
    assertEquals(DELF, s.getXDelta(), 1e-9);
    assertEquals(0, s.getXStart());
    assertEquals(3, s.getXUnits());
    // Half the 32 samples is the middle of the one transform; one frame per 32 samples.
    assertEquals(0.016, s.getYStart(), 1e-12);
    assertEquals(0.032, s.getYDelta(), 1e-12);
    s.close();
    // N/2 * 1/(2N) = 0.25 at bin 5, with the tone's phase 0.3.
    assertFrames(read("s"), 16, new double[] {5, 0.25 * Math.cos(0.3), 0.25 * Math.sin(0.3)});
  }

  @Test
  void packingRulesPlaceDcAndNyquist() {
    // DC 1 and a Nyquist tone of 1 each give N*1/(2N) = 0.5; the tone at bin 5 gives 0.25.
    double[] x = tone(32, 5, 1, 0);
    // Adds 1 plus the alternating +1,-1 sequence, that is DC 1 and a unit Nyquist tone: even
    // samples gain 2 and odd ones gain 0.
    for (int j = 0; j < 32; j++) x[j] += 1 + ((j % 2 == 0) ? 1 : -1);
    write("x", "SF", x);
    // Packed with /PACK=Zero (the default): bin 0's imaginary part, the Nyquist, is zeroed.
    fft("IN1=" + path("x") + " OUT1=" + path("zero"));
    assertFrames(read("zero"), 16, new double[] {0, 0.5, 0}, new double[] {5, 0.25, 0});
    // /PACK=DC keeps the Nyquist there.
    fft("IN1=" + path("x") + " OUT1=" + path("dc") + " /PACK=DC");
    assertFrames(read("dc"), 16, new double[] {0, 0.5, 0.5}, new double[] {5, 0.25, 0});
    // /1D unpacks to N/2+1 bins, in one frame written as a type 1000 file.
    fft("IN1=" + path("x") + " OUT1=" + path("one") + " /1D");
    DataFile one = open("one");
    assertEquals(1000, one.getType());
    assertEquals(17, one.getSize());
    one.close();
    // The Nyquist now has its own bin 16 holding 0.5 real, and bin 0 keeps only the DC.
    assertFrames(read("one"), 17, new double[] {0, 0.5, 0}, new double[] {5, 0.25, 0},
        new double[] {16, 0.5, 0});
  }

  @Test
  void nfftNavgAndOverlapMakeTheFrames() {
    // Bin 4 of 32 turns twice in a stride of 16, so every block sees the same phase.
    write("x", "SF", tone(256, 4, 1, 0));
    fft("IN1=" + path("x") + " OUT1=" + path("s") + " NFFT=32 NAVG=2 OVER=0.5");
    DataFile s = open("s");
    // (256-32)/16+1 = 15 transforms: 7 frames of 2 (the last transform has no partner).
    assertEquals(7, s.getSize());
    assertEquals(16, s.getSubSize());
    // A frame's time is the centre of the span it averages: the pair covers 32+16 samples from 0,
    // so the first frame sits at 24 samples, 0.024 s.
    assertEquals((32 + 16) / 2 * DELX, s.getYStart(), 1e-12);
    // Consecutive frames start two 16-sample strides apart: 32 samples, 0.032 s.
    assertEquals(16 * DELX * 2, s.getYDelta(), 1e-12);
    s.close();
    assertFrames(read("s"), 16, new double[] {4, 0.25, 0});
    // NAVG defaults to all that fit: one frame.
    fft("IN1=" + path("x") + " OUT1=" + path("all") + " NFFT=32 OVER=0.5");
    assertFrames(read("all"), 16, new double[] {4, 0.25, 0});
    // 16 complex bins make 32 scalars, so exactly one frame was written.
    assertEquals(32, read("all").length);
    // More averages than the input holds: the 2 transforms there are make a frame of their mean.
    write("short", "SF", tone(64, 4, 1, 0));
    // 64 samples hold only two 32-point transforms, at 0 and at 32, fewer than the four asked for.
    fft("IN1=" + path("short") + " OUT1=" + path("part") + " NFFT=32 NAVG=4");
    assertFrames(read("part"), 16, new double[] {4, 0.25, 0});
  }

  @Test
  void windowShapesTheSpectrum() {
    write("x", "SF", tone(32, 5, 1, 0));
    // A Hanning window of 32 points: 0.5 of the peak at bin 5 and -0.25 of it at bins 4 and 6.
    fft("IN1=" + path("x") + " OUT1=" + path("s") + " WIN=HANN");
    // The peak of 0.25 times 0.5 is 0.125, and times -0.25 it is -0.0625 at each neighbour.
    assertFrames(read("s"), 16, new double[] {4, -0.0625, 0}, new double[] {5, 0.125, 0},
        new double[] {6, -0.0625, 0});
    // A Hamming window: 0.54 and -0.23 of the peak.
    fft("IN1=" + path("x") + " OUT1=" + path("h") + " WIN=HAMMING");
    // 0.25 times 0.54 is 0.135, and times -0.23 it is -0.0575.
    assertFrames(read("h"), 16, new double[] {4, -0.0575, 0}, new double[] {5, 0.135, 0},
        new double[] {6, -0.0575, 0});
    String out = sh.run("FFT IN1=" + path("x") + " OUT1=" + path("bad") + " WIN=SQUARE");
    // Only the start of the message is matched, not the list of names that follows it.
    assertTrue(out.contains("ERROR: Window SQUARE is not one of"), out);
  }

  @Test
  void detectedOutputsFollowTheirSwitches() {
    // A unit cosine at bin 5 plus a constant 3, which tone(32, 0, 3, 0) gives.
    write("x", "SF", sum(tone(32, 5, 1, 0), tone(32, 0, 3, 0)));
    // /MAG: powers, 0.25^2 at bin 5 and (32*3/64)^2 = 2.25 at DC; /AC removes the DC.
    fft("IN1=" + path("x") + " OUT1=" + path("m") + " /MAG");
    DataFile mf = open("m");
    assertEquals("SF", mf.getFormat());
    mf.close();
    double[] m = read("m");
    // Detected output is real: one SF value per bin, 16 in all.
    assertEquals(16, m.length);
    assertEquals(2.25, m[0], TOL);
    assertEquals(0.0625, m[5], TOL);
    // Bin 6 is 0, since the tone has whole cycles in the frame and leaks nowhere.
    assertEquals(0, m[6], TOL);
    fft("IN1=" + path("x") + " OUT1=" + path("ac") + " /AC /MAG");
    assertEquals(0, read("ac")[0], TOL);
    assertEquals(0.0625, read("ac")[5], TOL);
    // /PSD: power per hertz, and it makes the output detected.
    fft("IN1=" + path("x") + " OUT1=" + path("p") + " /PSD");
    // 0.0625 of power over a 31.25 Hz bin is 0.002 per hertz.
    assertEquals(0.0625 / DELF, read("p")[5], TOL);
    // /LOG: log10 of the power; /DBF: decibels, 10*log10 of the power.
    fft("IN1=" + path("x") + " OUT1=" + path("l") + " /LOG");
    assertEquals(Math.log10(0.0625), read("l")[5], TOL);
    fft("IN1=" + path("x") + " OUT1=" + path("d") + " /DBF /AC");
    // Decibels are compared at 1e-4, looser than TOL, since the log scales the rounding of the
    // float power.
    assertEquals(10 * Math.log10(0.0625), read("d")[5], 1e-4);
    // A zero power gives the floor, -200 dB.
    assertEquals(-200, read("d")[0], 1e-4);
  }

  @Test
  void complexInputKeepsAllBinsAndRotates() {
    // Tones at bins 5 and -3 with amplitudes 1 and 0.5; a complex transform scales by 1/N, so they
    // read 1 and 0.5.
    write("z", "CF", sum(ctone(32, 32, 5, 1, 0), ctone(32, 32, -3, 0.5, 0)));
    fft("IN1=" + path("z") + " OUT1=" + path("s"));
    DataFile s = open("s");
    assertEquals(32, s.getSubSize());
    // Rotated: the bins run from -15 to 16, so bin 5 is element 20 and bin -3 element 12.
    assertEquals(-15 * DELF, s.getXStart(), 1e-9);
    s.close();
    // The element is bin + 15: 5+15 = 20 and -3+15 = 12.
    assertFrames(read("s"), 32, new double[] {20, 1, 0}, new double[] {12, 0.5, 0});
    fft("IN1=" + path("z") + " OUT1=" + path("r") + " /ROTATE=OFF /DP");
    DataFile r = open("r");
    assertEquals("CD", r.getFormat());
    assertEquals(0, r.getXStart());
    r.close();
    // Unrotated, bin -3 wraps to 32-3 = 29, and /DP makes the output CD.
    assertFrames(read("r"), 32, new double[] {5, 1, 0}, new double[] {29, 0.5, 0});
    // A size that is not a power of two: bin 7 of 30, rotated by 14.
    write("z30", "CF", ctone(30, 30, 7, 1, 0.5));
    fft("IN1=" + path("z30") + " OUT1=" + path("s30"));
    // Bin 7 rotated by 14 is element 21, carrying the tone's phase of 0.5 unchanged.
    assertFrames(read("s30"), 30, new double[] {21, Math.cos(0.5), Math.sin(0.5)});
  }

  @Test
  void transformOfAnySizeMatchesTheDirectDft() {
    Random rnd = new Random(7);
    // Real inputs need even sizes; these include sizes that are not powers of two, and /1D returns
    // n/2+1 bins to compare.
    for (int n : new int[] {2, 6, 24, 64, 100}) {
      double[] x = new double[n];
      // Each value is rounded to float first, so the SF file holds exactly the numbers the direct
      // sum uses.
      for (int j = 0; j < n; j++) x[j] = (float)rnd.nextGaussian();
      write("x", "SF", x);
      fft("IN1=" + path("x") + " OUT1=" + path("s") + " /1D /DP");
      assertDft(x, read("s"), n / 2 + 1, 1.0 / (2 * n), false);
    }
    // Complex sizes take odd and power-of-two lengths alike, down to a single point.
    for (int n : new int[] {1, 3, 15, 16, 49}) {
      double[] z = new double[2 * n];
      for (int j = 0; j < 2 * n; j++) z[j] = (float)rnd.nextGaussian();
      write("z", "CF", z);
      fft("IN1=" + path("z") + " OUT1=" + path("s") + " /1D /DP /ROTATE=OFF");
      assertDft(z, read("s"), n, 1.0 / n, true);
    }
  }

  /** Checks bins 0 to bins-1 against the sum over j of x[j]*exp(-2*pi*i*j*k/n), times f. */
  private static void assertDft(double[] x, double[] s, int bins, double f, boolean complex) {
    int n = complex ? x.length / 2 : x.length;
    assertEquals(2 * bins, s.length);
    for (int k = 0; k < bins; k++) {
      double re = 0;
      double im = 0;
      for (int j = 0; j < n; j++) {
        // j*k is reduced mod n in long arithmetic before scaling, so it cannot overflow and the
        // angle stays within one turn, where cos and sin keep their precision.
        double a = -2 * Math.PI * ((long)j * k % n) / n;
        double xr = complex ? x[2 * j] : x[j];
        // For real input the imaginary part is 0, so the sums reduce to x[j]*cos(a) and
        // x[j]*sin(a).
        double xi = complex ? x[2 * j + 1] : 0;
        re += xr * Math.cos(a) - xi * Math.sin(a);
        im += xr * Math.sin(a) + xi * Math.cos(a);
      }
      assertEquals(re * f, s[2 * k], 1e-9, "re of bin " + k + " of " + n);
      assertEquals(im * f, s[2 * k + 1], 1e-9, "im of bin " + k + " of " + n);
    }
  }

  @Test
  void crossSpectrumOfTwoTonesCarriesTheirPhase() {
    double phi = 0.7;
    write("x", "SF", tone(32, 5, 1, 0));
    // y has twice the amplitude and lags x by phi, so bin 5 of OUT2 is 0.25*2 = 0.5 at phase -phi.
    write("y", "SF", tone(32, 5, 2, -phi));
    fft("IN1=" + path("x") + " IN2=" + path("y") + " OUT1=" + path("a") + " OUT2=" + path("b")
        + " CROSS=" + path("c"));
    assertFrames(read("a"), 16, new double[] {5, 0.25, 0});
    assertFrames(read("b"), 16, new double[] {5, 0.5 * Math.cos(phi), -0.5 * Math.sin(phi)});
    // A second input with no output of its own leaves the first one's spectra as they are.
    fft("IN1=" + path("x") + " IN2=" + path("y") + " OUT1=" + path("a1"));
    assertFrames(read("a1"), 16, new double[] {5, 0.25, 0});
    // X times the conjugate of Y: 0.25 * 0.5 * exp(i*phi), y lagging x by phi.
    DataFile c = open("c");
    assertEquals("CF", c.getFormat());
    assertEquals(16, c.getSubSize());
    c.close();
    // 0.25 times 0.5 is 0.125, and the conjugate turns y's -phi into +phi.
    assertFrames(read("c"), 16, new double[] {5, 0.125 * Math.cos(phi), 0.125 * Math.sin(phi)});
    // /CMAG: the cross magnitude, in the complex format of OUT1 or, with /MAG, as real values.
    fft("IN1=" + path("x") + " IN2=" + path("y") + " OUT1=" + path("a") + " CROSS=" + path("cm")
        + " /CMAG");
    // Magnitude only: 0.125 in the real part and no phase.
    assertFrames(read("cm"), 16, new double[] {5, 0.125, 0});
    fft("IN1=" + path("x") + " IN2=" + path("y") + " OUT1=" + path("a") + " CROSS=" + path("cd")
        + " /CMAG /DBF");
    // 10*log10(0.125) is about -9.03 dB.
    assertEquals(10 * Math.log10(0.125), read("cd")[5], 1e-4);
    String out = sh.run("FFT IN1=" + path("x") + " OUT1=" + path("a") + " CROSS=" + path("c1"));
    // CROSS needs IN2, so with only IN1 the run is refused.
    assertTrue(out.contains("ERROR: CROSS parameter is invalid when only one input"), out);
  }

  @Test
  void averagesOfSteadyTonesEqualEveryTransform() {
    // Complex tones: OUT1 holds 1 at bin 5 (element 20 rotated), CROSS 2*exp(i*phi) there.
    double phi = 0.4;
    write("x", "CF", ctone(256, 32, 5, 1, 0));
    // Bin 5 of 32 repeats every 32 samples, so all eight 32-point blocks of the 256 samples give
    // the same spectrum and every averaging setting must return it unchanged.
    write("y", "CF", ctone(256, 32, 5, 2, -phi));
    String in = "IN1=" + path("x") + " IN2=" + path("y") + " NFFT=32 ";
    String[] avgs = {"NAVG=1 /NEXP=3", "NAVG=2 /NEXP=3", "NAVG=2 /NEXP=-2", "NAVG=4"};
    for (String avg : avgs) {
      fft(in + avg + " OUT1=" + path("a") + " CROSS=" + path("c"));
      // The eight transforms fall into frames of NAVG each: 8, 4 or 2 frames, whatever /NEXP is
      // set to.
      int frames = avg.startsWith("NAVG=1") ? 8 : avg.startsWith("NAVG=2") ? 4 : 2;
      // Each frame is 32 complex bins, 64 scalars.
      assertEquals(frames * 64, read("a").length, avg);
      assertFrames(read("a"), 32, new double[] {20, 1, 0});
      // X times the conjugate of Y: magnitude 1*2 at phase 0-(-phi) = phi.
      assertFrames(read("c"), 32, new double[] {20, 2 * Math.cos(phi), 2 * Math.sin(phi)});
      // Detected cross output in decibels: the average goes on in magnitudes, not in decibels.
      fft(in + avg + " OUT1=" + path("a") + " CROSS=" + path("cd") + " /MAG /CMAG /DBF");
      double[] cd = read("cd");
      // The detected cross output is real, 32 values per frame, and its magnitude 2 gives
      // 10*log10(2), about 3.01 dB, in every frame.
      for (int f = 0; f < frames; f++) assertEquals(10 * Math.log10(2), cd[32 * f + 20], 1e-4, avg);
    }
  }

  @Test
  void cycloShiftsTheSecondChannel() {
    // /CYCLO=3*DELF shifts the tone at bin 2 by 3 bins: OUT2 has it at bin 5 (element 20).
    write("x", "CF", ctone(128, 32, 2, 1, 0));
    fft("IN1=" + path("x") + " OUT1=" + path("a") + " OUT2=" + path("b") + " NFFT=32 NAVG=1"
        + " /CYCLO=" + 3 * DELF);
    assertFrames(read("a"), 32, new double[] {17, 1, 0});
    assertFrames(read("b"), 32, new double[] {20, 1, 0});
    assertEquals(4 * 64, read("b").length);
    // Without OUT2 or CROSS the shifted channel goes nowhere, and OUT1 is whole.
    fft("IN1=" + path("x") + " OUT1=" + path("a1") + " NFFT=32 NAVG=1 /CYCLO=" + 3 * DELF);
    assertEquals(4 * 64, read("a1").length);
  }

  @Test
  void type2000InputTransformsEachFrame() {
    DataFile df = new DataFile(sh.shell.M, path("f"), "2000", "SF", 2);
    df.open();
    df.setSubSize(32);
    df.setXDelta(DELX);
    double[] x = new double[96];
    // Frame f holds a whole-cycle tone at bin f+1, so each output frame has its peak at a
    // different bin.
    for (int f = 0; f < 3; f++) System.arraycopy(tone(32, f + 1, 1, 0), 0, x, 32 * f, 32);
    df.write(new Data(x));
    df.close();
    // NAVG=1 keeps each frame's transform on its own rather than averaging the three.
    fft("IN1=" + path("f") + " OUT1=" + path("s") + " NAVG=1");
    double[] s = read("s");
    // Three frames of 16 complex bins make 96 scalars.
    assertEquals(3 * 32, s.length);
    for (int f = 0; f < 3; f++) {
      double[] frame = java.util.Arrays.copyOfRange(s, 32 * f, 32 * f + 32);
      assertFrames(frame, 16, new double[] {f + 1, 0.25, 0});
    }
  }

  @Test
  void oddNfftOnRealDataIsAnError() {
    write("x", "SF", tone(64, 5, 1, 0));
    // A real transform needs an even size, so 31 is refused.
    String out = sh.run("FFT IN1=" + path("x") + " OUT1=" + path("s") + " NFFT=31");
    assertTrue(out.contains("ERROR: Invalid FFT size parameter: 31"), out);
    // The same size is fine for a complex input.
    write("z", "CF", ctone(31, 31, 4, 1, 0));
    fft("IN1=" + path("z") + " OUT1=" + path("z31") + " NFFT=31");
    // For size 31 the rotation is 14, so bin 4 is element 18.
    assertFrames(read("z31"), 31, new double[] {4 + 14, 1, 0});
  }
}
