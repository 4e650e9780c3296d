/*
 * Reads a data file to find its least and greatest values, then stores them in the public table.
 * open takes any /RANDOM sample before the first buffer is read. process then copies each buffer
 * to OUT and widens min and max through take, and fills the table once the input ends.
 */
package nxm.sys.prim;

import java.util.Random;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;

/**
 * PRESCALER: finds the range of a data file's values, the scale table that a plot takes before it
 * draws the file: Y1 and Y2, or Z1 and Z2 for a framed file. Complex values count by their
 * magnitude when the abscissa is a frequency, else by their real and imaginary parts.
 * <p>
 * /RANDOM=p reads only elements picked at random: p percent of them for p &gt; 0, at most -p of
 * them for p &lt; 0 (all of a file that holds no more). OUT= copies the file, and /SCALEKW=K puts
 * the table into the copy's keyword K.
 */
public class prescaler extends Primitive {
  /** The scale table: empty until the file has been read. */
  public final Table table = new Table();
  private DataFile hi;
  private DataFile ho;
  private Data data;
  private boolean magnitude;
  /** True when only elements picked at random count. */
  private boolean sampled;
  /**
   * If nothing is taken, the table keeps these starting values: Y1 = Double.MAX_VALUE and Y2 =
   * -Double.MAX_VALUE.
   */
  private double min = Double.MAX_VALUE;
  private double max = -Double.MAX_VALUE;

  @Override
  public int open() {
    hi = MA.getDataFile("IN");
    hi.open();
    if (!MA.getS("OUT").isEmpty()) {
      ho = MA.getDataFile("OUT", hi, 0);
      ho.open();
    }
    magnitude = hi.getFormatMode() == 'C' && hi.getXUnits() == 3;
    xfer = Math.max(1, (int)(bufSize / hi.dbpe));
    data = hi.getDataBuffer(xfer);
    double size = hi.getSize();
    int p = MA.getL("/RANDOM", 0);
    // 1000 elements at p = 5 give 50 picks. p = -200 on 150 elements gives 200, which is not below
    // size, so the whole file is read instead.
    double n = (p > 0) ? Math.ceil(size * p / 100) : -p;
    sampled = (p != 0 && n < size);
    if (sampled) {
      Random r = new Random();
      // Picks may repeat, which leaves the range unchanged; the seek rewinds the input so OUT
      // still gets a whole copy.
      for (int i = 0; i < n; i++) take(hi.getData(Math.floor(r.nextDouble() * size)));
      hi.seek(0);
    }
    return 0;
  }

  @Override
  public int process() {
    // A sample without OUT needs no reading: n = -1 goes straight to building the table.
    int n = (ho != null || !sampled) ? hi.read(data, xfer) : -1;
    if (n > 0) {
      data.setSize(n);
      if (ho != null) ho.write(data, n);
      if (!sampled) take(data);
      return 0;
    }
    String y = (hi.typeClass == 2) ? "Z" : "Y";
    Table t = new Table();
    t.put(y + "1", min);
    t.put(y + "2", max);
    // The keyword gets only the two entries, and ho is cleared so close does not close it a second
    // time.
    if (ho != null) {
      if (MA.find("/SCALEKW")) ho.keywords.put(MA.getS("/SCALEKW"), t.toString());
      ho.close();
      ho = null;
    }
    table.putAll(t);
    return 9;
  }

  /** Widens the range by a buffer's values. */
  private void take(Data d) {
    if (d == null) return;
    double[] v = d.castD(true);
    int step = magnitude ? 2 : 1;
    // In magnitude mode a lone trailing value is skipped: of 5 values only the pairs (0,1) and
    // (2,3) count.
    for (int i = 0; i + step <= v.length; i += step) {
      double x = magnitude ? Math.hypot(v[i], v[i + 1]) : v[i];
      min = Math.min(min, x);
      max = Math.max(max, x);
    }
  }

  @Override
  public int close() {
    if (hi != null) hi.close();
    if (ho != null) ho.close();
    return 0;
  }
}
