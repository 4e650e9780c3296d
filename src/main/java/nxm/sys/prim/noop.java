package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

/**
 * Copies IN to OUT block by block, with optional pacing, size limit, flushing and rewind.
 */
public class noop extends Primitive
{
static public final String throttleList = "RealTime,Full,Block";
private static final int REALTIME = 1;
private static final int FULL = 2;
private static final int BLOCK = 3;
private DataFile hi;
private DataFile ho;
private Data data;
private boolean wrap = false;
private int throttle;
private double tdelta;
private double tstart;
private double offs;
private double size;
private double flush, tflush;
private double rateWindow;
private double rateWindowOffset = 0;
private static double RW_DEF = 1;
private static double RW_MIN = .01;
private boolean noPropagationOfTimelineKeywords;

  /** Opens the input and output files and builds the buffer. */
  public @Override int open () 
    {
    hi = MA.getDataFile ("IN"); hi.open ();
    size = MA.getD ("/SIZE");
    offs = MA.getD ("/START", 0.);
    noPropagationOfTimelineKeywords = MA.getState("/NOPROPAGATIONOFTIMELINEKEYWORDS");
    ho = MA.getDataFile ("OUT", hi, 0);
    if (noPropagationOfTimelineKeywords)    ho.deleteTimeLineKeywords(); // remove timeline keywords if requested
    if (size > 0) ho.setSize (size);
    ho.open ();
    setProgressFeed (hi, "NOOP " + hi.getURL() + " to " + ho.getURL());
    if (MA.find("/PACKET")) {
    FileName pfn = MA.getFileName("/PACKET");    //add an mpk file to the out
    ho.getPacketHandler().setFileName(ho, pfn);
    }
    // Elements per transfer are bufSize bytes over bytes per element, with at least 1.
    xfer = Math.max (1, (int)(bufSize / hi.dbpe));
    xfer = MA.getL ("/TL", xfer);
    data = hi.getDataBuffer (xfer);
    wrap = MA.getState ("/WRAP");
    tstart = 0.;
    setRate (MA.getD ("/RATE"));
    setRateWindow (MA.getD ("/RATEWINDOW", RW_DEF));
    throttle = MA.getState ("/RT") ? REALTIME: FULL;
    throttle = MA.getChoice ("/THROTTLE", throttleList, throttle);
    flush = MA.getD ("/FLUSH");
    if (offs > 0) hi.seek (offs);
    if (hi.getFormatMode() != ho.getFormatMode())
      M.error ("Mixed mode reformats are not supported: " +
        hi.getFormat() + " -> " + ho.getFormat());
    return 0;
    }
  /** Performs a data buffer shuffle.
   *  @return 0 for normal completion, -1 for throttle wait, 9 for EOF. */
  public @Override int process ()
    {
    int n;
    double tcur = (flush > 0. || throttle == REALTIME)? Time.current(): 0.;
//  set the throughput window if new setup command to restart the throughput calcs
    if (state == 12) resetWindow();
//  check for synchronization and time at which throughput window restarts.
    if (throttle == REALTIME)
      {
      // Real-time pacing starts its clock once a full transfer, or the file's rest, is available.
      if (tstart == 0. && hi.avail () < Math.min (xfer, hi.getSize () - hi.seek ())) return -1;
      if (tstart == 0.) tstart = tcur;
      // Waits until elements written since the window start, times tdelta, have elapsed. For
      // example, 500 elements at 1e-3 wait until 0.5 s after tstart.
      if (tcur < tstart + (ho.seek ()-rateWindowOffset)*tdelta) return -1;
      // Restarting the window bases the pacing on recent throughput only.
      if (tcur > tstart+rateWindow) resetWindow();   //window has expired, so repeat calcs.
      }
    else if (throttle == BLOCK)
      return -1;
    if (size > 0 && ho.seek () >= size) return 9;
    if ((n = hi.read (data)) > 0)
      {
      // Truncates the last block so the output never passes /SIZE.
      if (size > 0 && n + ho.seek () > size) n = (int)(size - ho.seek ());
      ho.write (data, n);
      }
    else if (n == 0)
      return -1;
    else if (!wrap || !(hi.isFile () || hi.isJarFile ()))
      return 9;
    else
      hi.seek (0.);
    // Flushes at most once per flush seconds.
    if (flush > 0. && (tcur - tflush) > flush)
      {ho.flush (); tflush = tcur;}
    return 0;
    }
  /** Closes the input and output files.
   *  @return 0. */
  public @Override int close () {hi.close (); ho.close (); return 0;}
  /** Define the number of seconds per data element. */
  public void setTDelta (double value) {tdelta = value;}
  /** Define the throughput rate in bytes/second. */
  public void setRate (double value)
    {
    // Converts bytes/second to seconds per element. For example, 4 bytes per element at 8000 B/s
    // gives 0.0005. A non-positive rate uses the input's own delta.
    if (value <= 0) tdelta = hi.getDelta ();
    else tdelta = hi.dbpe / value;
    }
  /** Define the throttling mechanism. */
  public void setThrottle (String value)
    {throttle = Parser.find (throttleList, value, throttle, 0, 1);}
  /** Return the throttling mechanism. */
  public String getThrottle () {return Parser.get (throttleList, throttle);}
  /** reset window dimension. Can't be less than RW_MIN.  **/
  public void setRateWindow(double value){
    if (value < RW_MIN)  {M.warning ( "Rate window reset to minimum value of " + RW_MIN + " seconds."); rateWindow=RW_MIN;}
    else rateWindow = value;
    }
  /** reset rate calculation window.  **/
  private void resetWindow(){
    tstart = Time.current();
    rateWindowOffset = ho.seek();
    }
}
