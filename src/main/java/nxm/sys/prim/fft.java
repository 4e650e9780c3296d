package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Primitive;
import nxm.sys.libm.Fft;

/**
 * Computes FFTs of one or two inputs with block and exponential averaging, an optional CROSS
 * output and a cyclogram mode. Transform size, overlap, averaging counts and window can be changed
 * through the setters and take effect on restart.
 */
public class fft extends Primitive
{
static public final String windowList = DataOp.windowList;
static public final String partialList = "None,All,Start";
static public final int P_NONE = 1;
static public final int P_ALL = 2;
static public final int P_START = 3;
static public final String packList = "Unpack,DC,Zero";
static public final int P_UNPACK = 1;
static public final int P_DC = 2;
static public final int P_ZERO = 3;
private DataFile hi1;		// Input 1 file.
private DataFile ho1;		// Output 1 file.
private DataFile hi2;		// Input 2 file.
private DataFile ho2;		// Output 2 file.
private DataFile hox;		// Cross correlation file.
private Data dbi1;		// Input 1 buffer.
private Data dbi2;		// Input 2 buffer.
private Data dbf1;		// Input 1 fourier series buffer.
private Data dbf2;		// Input 2 fourier series buffer.
private Data dbfx;		// Cross correlation fourier series buffer.
private Data dbo;		// Output buffer.
private Data dbw;		// Window function.
private Data dba1;		// Average 1 output buffer.
private Data dba2;		// Average 2 output buffer.
private Data dbax;		// Average cross correlation buffer.
private Data dac;		// AC average buffer.
private Data db;		// Buffer pointer.
private int nfft;		// Fft size.
private int nin;		// Number of input points per fft.
private int nrot;		// Rotation count.
private int nout;		// Output buffer size.
private int navg;		// Number of averages.
private int nexp;		// Number of exp averages.
private int iavg;		// Current fft avg number.
private int iexp;		// Current exp avg counter.
private int stride;		// Input data stride length.
private int pack;		// Pack status
private int partial;		// Partial fft handling
private double factor;		// Norm factor.
private double over;		// Overlap.
private double size;		// Input size.
private double rnavg;		// Reciprocal of navg.
private double rnexp;		// Reciprocal of navg*iexp.
private double dpcyc;		// Cycle fraction per input sample.
private double phcyc;		// Cycle phase offset.
private boolean cyclo;		// True if cyclogram output mode is enabled.
private boolean mag;		// True if input will be transformed to magnitude.
private boolean psd;		// True if output should be scaled by 1/sqrt(delf).
private boolean log;		// True if log(mag) output is enabled.
private boolean fdb;		// True if 20LOG(mag) output is enabled.
private boolean cxm;		// True if a complex FFT is done.
private boolean absc;		// Alignment flag used when aligning the inputs.
private boolean out1d;		// True if transform has no filetime.
private boolean in2d;		// True if input is type 2000.
private boolean dp;		// True if output is double precision.
private boolean ac;		// True if AC should be removed.
private boolean cmag;		// True if cross mag.
private String wname;		// Window function name.
private Fft fft;		// Fft routines.

  /** Initialize FFT parameters and open data buffers and files.
  *  @return 0 */
  public @Override int open ()
    {
    hi1 = MA.getDataFile ("IN1", "1000,2000", "S#,C#", 0);
    hi1.open (131072);
    in2d = (hi1.typeClass == 2);
    hi2 = MA.getDataFile ("IN2", "1000,2000", "S#,C#", 0);
    hi2.open (131136);
// Fft size defaults to the input size.
    nfft = MA.getL ("NFFT");
    // An NFFT of -1 means the transform size is the full input size, or a type 2000 input's frame.
    if (nfft == -1) nfft = in2d? hi1.getSubSize (): (int)hi1.getSize ();
    // The transfer length defaults to nfft. A shorter block is zero padded up to nfft in
    // processInput.
    nin = MA.getL ("/TL", nfft);
// Get output options.
    psd = MA.getState ("/PSD");
    log = MA.getState ("/LOG");
    fdb = MA.getState ("/DBF");
    mag = MA.getState ("/MAG", fdb || log || psd);
    cmag = MA.getState ("/CMAG");
    absc = MA.getState ("/ABSC", true);
    out1d = MA.getState ("/1D");
    ac = MA.getState ("/AC");
    dp = MA.getState ("/DP");
    partial = MA.getSelectionIndex (
      "/PARTIAL", "None,All,Start", P_START);
// Keep the current settings if restarting
    if (state != 7)
      {
      // On a state 7 restart these are skipped, so values set through the setters survive the
      // reopen.
      navg = MA.getL ("NAVG");
      over = MA.getD ("OVER");
      nexp = MA.getL ("/NEXP", 1);
      wname = MA.getS ("WIN");
      }
    double delx = hi1.getXDelta();
    double delf = 1.0 / (nfft*delx);
// Complex FFT if either input is complex.
    cxm = (hi1.spa == 2) || (hi2.isOpen && hi2.spa == 2);
// Do cyclo if second file is absent and /CYCLO= present.
    cyclo = MA.isPresent ("/CYCLO");
    // Converts the /CYCLO value into cycles per sample. For example, 1000 with delx=1e-4 gives 0.1
    // cycle per sample.
    if (cyclo) {phcyc = 0.; dpcyc = MA.getD ("/CYCLO") * delx;}
// Type 2000 input: one frame per transform.
    double dely, stry;
    if (in2d)
      {
      // For type 2000 input each frame is one transform, so nin becomes the frame length and
      // overrides /TL.
      nin = hi1.getSubSize ();
      dely = hi1.getYDelta ();
      stry = hi1.getYStart ();
      hi1.setFS (0); hi2.setFS (0);
      // This must run after nin is reset, because stride is derived from nin.
      setOverlap (over);
      }
// Type 1000 input: overlap via the stride.
    else
      {
      // This must run before dely is computed, because dely uses stride.
      setOverlap (over);
      dely = delx * stride;
      stry = hi1.getXStart ();
// Align the input files.
      if (hi2.isOpen) hi1.align (hi2, absc, false);
      }
// Get input size.
    size = hi1.size;
    if (hi2.isOpen) size = Math.min (hi2.size, size);
// Default navg to the maximum number of averages possible (SLOW!).
    if (navg < 0) navg = (int)((size - nfft)/stride) + 1;
// Clamp the averaging counts.
    setNAvg (navg);
    setNExp (nexp);
// Determine the number of points in each complex fft buffer.
    int flags = 8;
    byte dtype = dp? (byte)'D' : (byte)'F';
    String cform = dp? "CD": "CF";
    String sform = dp? "SD": "SF";
// Default packing: unpacked for 1D output, zeroed DC otherwise.
    pack = out1d? P_UNPACK: P_ZERO;
    pack = MA.getSelectionIndex ("/PACK", packList, pack);
// Set complex parameters if either input is complex.
    if (cxm)
      {
      // A complex transform keeps all nfft bins and rotates nfft/2-1 of them. Setting pack to 0
      // matches no P_ value, so DC zeroing is skipped.
      nout = nfft;
      nrot = nfft/2 - 1;
      flags |= 2;
      factor = 1. / nfft;
      pack = 0;
      }
// Otherwise allow either float or double real fft's.
    else
      {
      // A real transform needs an even size. For example, nfft=1024 gives 512 bins, or 513 when
      // unpacked.
      nout = nfft/2;
      if (nfft != 2*nout)
        M.error ("Invalid FFT size parameter: " + nfft);
      nrot = 0;
      flags |= 1;
      if (pack == P_UNPACK)
        {flags |= 0x40; nout++;}
      else
        flags |= 0x20;
      factor = 1. / (2*nfft);
      }
// Get the user's scale factor.
    factor = MA.getD ("/SCALE", factor);
// Create the FFT of the desired size.
    fft = new Fft (nfft, flags);
// Correct the norm factor for PSDs.
    if (psd) factor /= Math.sqrt (delf);
// Rotate only if requested.
    if (!MA.getState ("/ROTATE", cxm)) nrot = 0;
// Output is real for magnitudes, complex otherwise.
    String oform = mag? sform: cform;
    // Number of output frames, with at least 1. For example, size=10000, nfft=1024, stride=512 and
    // navg=4 give floor(4.38)=4.
    double osize = out1d? 1.: Math.max 
      (1., Math.floor ((size - nfft)/stride/navg));
// Open the first output file.
    ho1 = MA.getDataFile ("OUT1", "2000", oform, 0);
    ho1.propagate (hi1, "TIMECODE|KEYWORDS");
    ho1.setSubSize (nout);
    // The start is shifted down by the nrot bins that rotation moves to the front.
    ho1.setXStart (-nrot*delf);
    ho1.setXDelta (delf);
    ho1.setXUnits (3);
    // The start is placed at the middle of the first averaged span. The halving uses integer
    // division, so for example (1024+3*512)/2=1280 samples.
    ho1.setYStart (stry + (nfft + (navg-1)*stride)/2*delx);
    // One output frame is written per navg transforms.
    ho1.setYDelta (dely*navg);
    if (!out1d) ho1.setYUnits (1);
    ho1.setSize (osize);
    ho1.open (131136);
// Build the window function.
    setWindow (wname);
// Allocate buffers to hold the AC values as well as input FFT data.
    dac = hi1.getDataBuffer (1, dtype);
    dbi1 = hi1.getDataBuffer (nin, dtype);
    dbf1 = new Data (cform, nout);
    dbo = ho1.getDataBuffer (1, dtype);
    dba1 = ho1.getDataBuffer (1, dtype);
// Open second output file.
    ho2 = MA.getDataFile ("OUT2", ho1, 0);
    ho2.propagate (hi2, "TIMECODE|KEYWORDS");
    ho2.open (131136);
// Open cross correlation file. 
    hox = MA.getDataFile ("CROSS", ho1, 0);
    if (cmag) hox.setFormat (oform);
    else hox.setFormat (cform);
    hox.open (131136);
// CROSS needs a second input or cyclo mode.
    if (!hi2.isOpen && hox.isOpen && !cyclo)
      M.error ("CROSS parameter is invalid when only one input file supplied");
    // The second-channel buffers are allocated only when IN2, OUT2, CROSS or cyclo mode needs them.
    if (hi2.isOpen || ho2.isOpen || hox.isOpen || cyclo)
      {
      dbi2 = hi2.getDataBuffer (nin, dtype);
      dba2 = ho2.getDataBuffer (1, dtype);
      dbf2 = new Data (cform, nout);
      dbfx = new Data (cform, nout);
      dbax = new Data (cmag? oform: cform, nout);
      }
// Initialize index variables.
    iexp = 1;
    iavg = 1;
    return 0;
    }
  /** Main loop process. */
  public @Override int process ()
    {
    int navgSaved = navg;
    int stat = 0;
// Read both inputs.
    int n1 = hi1.isOpen? hi1.read (dbi1): 0;
    int n2 = hi2.isOpen? hi2.read (dbi2): n1;
    // A negative count marks end of input. If no transform of the current average has been done,
    // stop now. Otherwise shrink navg to iavg to finish the partial average; this pass adds zeros
    // and the sum is scaled by 1/(iavg-1), its transform count. navg is restored below.
    if (n1 < 0 || n2 < 0)
      {
      stat = 9;
      if (iavg == 1) return stat;
      navg = iavg; n1 = n2 = Math.max (0, Math.min (n1, n2));
      }
    // For example, navg=1 and iexp=3 weight the new spectrum by 1/3 and the old average by 2/3.
    rnavg = 1./navg; rnexp = 1./navg/iexp;
    if (stat == 9) {rnavg = 1./(navg-1); rnexp = 0.;}
// Process data if there are at least minimum particle size.
    if (n1 == nin || partial != P_NONE)
      {
      if (hi1.isOpen)
        processInput  (n1, ho1, dbi1, dbf1, dba1);
      if (hi2.isOpen)
        processInput  (n2, ho2, dbi2, dbf2, dba2);
      else if (cyclo)
        processCyclo (n1, ho2, dbi1, dbf2, dba2);
      if (hox.isOpen)
        processCross (hox, dbf1, dbf2, dbax);
      }
// Advance the counters.
    if (++iavg > navg)
      {
      iavg = 1;
      // A 1D output stops after one averaged frame.
      if (out1d) stat = 9;
      if (partial == P_START) partial = P_NONE;
      if (nexp <= 1) iexp = 1;
      else if (++iexp > nexp) iexp = nexp;
      }
    navg = navgSaved;
    return stat;
    }
  /** Processes a cyclogram. */
  private void processCyclo (int n, DataFile ho, Data dbi, Data dbf, Data dba)
    {
    fshift (dbi, n, phcyc, dpcyc);
    // The phase advances only by the non-overlapped part of the block, because overlapped samples
    // are read again. The phase that fshift returns is not used.
    phcyc += (1. - over) * n * dpcyc;
    // Keeps the phase in [0,1).
    phcyc -= Math.floor (phcyc);
    processInput (n, ho, dbi, dbf, dba);
    return;
    }
  /** Processes a data buffer of size n. */
  private void processInput (int n, DataFile ho, Data dbi, Data dbf, Data dba)
    {
    // dbf takes the input's element type before the window multiply. It is set back to complex
    // after the transform.
    dbf.setSPA (dbi.spa);
// Accumulate the AC component if removing it.
    if (ac)
      {
      // The sum scaled by -1/n is the negative mean over the n valid samples, and it is added back
      // to every sample. For example, 1,2,3 become -1,0,1.
      DataOp.sum (dbi, dac, n);
      DataOp.scale (dac, dac, 1, -1. / n);
      DataOp.add (dbi, dac, dbi, n);
      }
// Multiply times the window.
    DataOp.mul (dbw, dbi, dbf);
// Zero pad the buffer.
    if (n < nfft) DataOp.zero (dbf, n, nfft - n);
// If we're fft'ing S1000 as C1000, convert to complex.
    if (cxm && (dbi.spa == 1)) DataOp.cmplx (dbf, dbf, nfft, 33);
// Do the fft.
    fft.work (dbf); dbf.setSPA (2);
    db = dbf;
// Suppress the DC component.
    if (pack == P_ZERO) dbf.setF (1, 0.f);
// Compute the magnitude, log magnitude, etc.
    if (mag) {DataOp.mag2 (db, dbo); db = dbo;}
// If doing exponential averaging, do it.
    if (iexp > 1)
      {
      DataOp.scale (dba, dba, nout, 1. - rnexp);
      DataOp.scale (db, dbo, nout, rnexp);
      DataOp.add (dbo, dba, dba);
      if (iavg < navg) return; db = dba;
      }
// Otherwise if doing multiple averages or starting exponential ones, increment the average buffer.
    else if (navg > 1 || nexp > 1)
      {
      // The first transform copies into dba, which resets the sum. The last one scales the sum by
      // 1/navg.
      if (iavg == 1) DataOp.copy (db, dba); else DataOp.add (db, dba, dba);
      if (iavg < navg) return;
      DataOp.scale (dba, dba, nout, rnavg); db = dba;
      }
// If multiple exponential averages supplied, copy to an output buffer.
    if (nexp > 1) {DataOp.copy (dba, dbo); db = dbo;}
// Do not modify the FFT buffer used for CROSS.
    if (db == dbf && hox.isOpen) {DataOp.copy (dbf, dbo); db = dbo;}
// Compute the log if requested.
    if (fdb) DataOp.dbf (db, nout, 0);
    else if (log) DataOp.dblogb (db, db);
// Rotate if requested.
    if (nrot != 0) fft.rotate (db);
// Propagate the header.
    db.setHeader (dbi.getHeader ());
// Write data to output.
    if (ho.isOpen) ho.write (db);
    return;
    }
  /** Processes cross-correlation. */
  private void processCross (DataFile ho, Data dbf1, Data dbf2, Data dba)
    {
    // CROSS is built from the two unwindowed-after-FFT spectra of this pass. It has its own
    // averaging buffer.
    db = dbfx;
    DataOp.mul (dbf1, dbf2, db, nout, 2594);
    if (cmag) {DataOp.mag (db, dbo); db = dbo;}
    if (iexp > 1)
      {
      DataOp.scale (dba, dba, nout, 1. - rnexp);
      DataOp.scale (db, db, nout, rnexp);
      DataOp.add (db, dba, dba);
      if (iavg < navg) return; db = dba;
      }
    else if (navg > 1 || nexp > 1)
      {
      if (iavg == 1) DataOp.copy (db, dba); else DataOp.add (db, dba, dba);
      if (iavg < navg) return;
      DataOp.scale (dba, dba, nout, rnavg); db = dba;
      }
    if (nexp > 1) db = db.copy ();
    // The log is applied only to magnitude cross output, never to complex output.
    if (cmag)
      {
      if (fdb) DataOp.dbf (db, nout, 0);
      else if (log) DataOp.dblogb (db, db);
      }
    if (nrot != 0) fft.rotate (db);
    ho.write (db);
    return;
    }
  /** Close the fft.
   *  @return 0. */
  public @Override int close ()
    {
    fft.free ();
    if (out1d && ho1.isOpen) ho1.setFS (0);
    if (out1d && ho2.isOpen) ho2.setFS (0);
    if (out1d && hox.isOpen) hox.setFS (0);
    hi1.close (); ho1.close ();
    hi2.close (); ho2.close ();
    hox.close ();
    return 0;
    }
  /** Returns the processReady value of all the files.
   *  @return the processReady value of all files in ticks. */
  public @Override int processReady ()
    {
    // Until state 2, readiness reports 0.
    if (state != 2) return 0;
    // The inputs need nin elements and the outputs need room for one frame. The smallest value
    // wins.
    int n = hi1.processReady (nin);
    if (hi2.isOpen) n = Math.min (n, hi2.processReady (nin));
    if (ho1.isOpen) n = Math.min (n, ho1.processReady (1));
    if (ho2.isOpen) n = Math.min (n, ho2.processReady (1));
    if (hox.isOpen) n = Math.min (n, hox.processReady (1));
    return n;
    }

  /** Returns the current average number.
   *  @return the current number of averages. */
  public int getNAvg () {return navg;}
  /** Returns the current exponential average number.
   *  @return the current number of exponential averages. */
  public int getNExp () {return nexp;}
  /** Returns the current FFT length.
   *  @return the current FFT length. */
  public int getNFft () {return nfft;}
  /** Returns the current overlap factor.
   *  @return the current overlap factor. */
  public double getOverlap () {return over;}
  /** Returns the current window name.
  *  @return the current window name. */
  public String getWindow () {return wname;}
  /** Set the averaging count -- this will take effect at restart.
   *  @param value the desired number of averages.
   *  @return nothing. */
  public void setNAvg (int value) {navg = Math.max (1, value);}
  /** Set the exponential averaging count -- this will take effect at restart.
   *  @param value the desired number of average iterations. A negative
   *  integer sets the current average to 1.
   *  @return nothing. */
  public void setNExp (int value)
    {
    // For example, -5 gives nexp=5 and restarts iexp at 1.
    if (value < 0) {iexp = 1; value = -value;}
    nexp = Math.max (1, value);
    }
  /** Set the FFT length -- this will take effect at restart.
   *  @param value a desired FFT length.
  *  @return nothing. */
  public void setNFft (int value)
    {
    if (value == nfft) return;
    // Stores NFFT for open to read again. State 7 forces the restart that keeps the other
    // settings.
    MA.put ("NFFT", ""+value); setState (7);
    }
  /** Set the overlap factor -- this will take effect at restart.
   *  @param value the desired overlap.
  *  @return nothing. */
  public void setOverlap (double value)
    {
    if (in2d && (stride % nin) != 0)
      M.warning ("Type 2000 inputs don't have integral overlap=" + over);
    over = value;
    // For example, nin=1024 and over=0.5 give stride 512. An overlap of 1 or more gives 0. Each
    // read transfers nin elements but consumes only stride, so successive blocks share nin-stride
    // samples.
    stride = Math.max (0, (int)((1. - over)*nin));
    hi1.setXferLength (nin);
    hi1.setConsLength (stride);
    hi2.setXferLength (nin);
    hi2.setConsLength (stride);
    }
  /** Set the window function -- this will take effect at restart.
   *  @param value a window function name chosen from those in the Window
   *  object.
   *  @return nothing. */
  public void setWindow (String value)
    {
    // The window covers the valid samples only. Padding beyond nin is zero anyway.
    int nwind = Math.min (nin, nfft);
    wname = value; dbw = DataOp.getWindow (wname, nwind, factor, M);
    }
/** Frequency-shifts n complex samples in place and returns the advanced phase. */
private double fshift (Data dbi, int n, double phase, double dphase)
  {
// Compute the initial frequency-shift calculation oscillator values.
  float cxr = (float)Math.cos (phase*2*Math.PI);
  float cxi = (float)Math.sin (phase*2*Math.PI);
  float dxr = (float)Math.cos (dphase*2*Math.PI);
  float dxi = (float)Math.sin (dphase*2*Math.PI);
// Modulate the samples.
  float bxr, bxi, axr, axi;
  float[] fbuf = dbi.castF (true);
  // n complex samples are stored as 2n interleaved floats.
  for (int i = 0; i < 2*n;)
    {
    bxr = fbuf[i]; bxi = fbuf[i+1];  
    axr = cxr*bxr - cxi*bxi;
    axi = cxr*bxi + cxi*bxr;
    fbuf[i++] = axr; fbuf[i++] = axi;
    // The oscillator is advanced by one complex multiply per sample instead of calling cos and sin
    // each time.
    axr = cxr*dxr - cxi*dxi;
    axi = cxr*dxi + cxi*dxr;
    cxr = axr; cxi = axi;
    }
  dbi.uncast (fbuf, true);
// Advance and return the phase.
  return (phase += n*dphase) - Math.floor (phase);
  }
}
