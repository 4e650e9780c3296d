/*
 * Scans a data file's keywords once, at construction. Each TC_TIME is paired with the TC_OFF
 * before it, and the pairs go into two parallel lists, together with the file's time code and the
 * tolerance. The two getFilled methods add a start entry, built from offset 0 and the time code,
 * when the first offset is not 0. They use the same test, so their arrays stay the same length and
 * line up by index.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The time line of a data file: the times of some of its elements, kept as pairs of keywords,
 * TC_OFF (the byte offset of an element in the data) followed by TC_TIME (its time, in seconds
 * since 1950). Elements between two entries are one delta apart. The keyword TC_PREC, when
 * present, gives the tolerance of times in seconds; else it is half the file's delta.
 */
public class TimeLine {
  private final List<Double> offsets = new ArrayList<>();
  private final List<Time> times = new ArrayList<>();
  private final double timeCode;
  private final double tolerance;

  /** @param df the data file, open */
  TimeLine(DataFile df) {
    // A TC_TIME with no TC_OFF pending is dropped, and a second TC_OFF replaces the first, so only
    // a TC_OFF followed by a TC_TIME makes an entry.
    Double off = null;
    for (Keywords.Iterator it = df.keywords.iterator(); it.hasNext();) {
      Keywords.Key k = it.next();
      if (k.name.equals("TC_OFF")) {
        off = Convert.o2d(k.value);
      }
      else if (k.name.equals("TC_TIME") && off != null) {
        offsets.add(off);
        times.add(new Time(Convert.o2d(k.value)));
        off = null;
      }
    }
    timeCode = df.getTimeCode();
    Object prec = df.keywords.get("TC_PREC");
    // Without TC_PREC, a delta of 0.001 gives a tolerance of 0.0005 s; the abs keeps it positive
    // for a negative delta.
    tolerance = (prec != null) ? Convert.o2d(prec) : Math.abs(df.getDelta()) / 2;
  }

  /** @return the number of entries, with the start filled in */
  public int getSize() {
    return getFilledOffsets().length;
  }

  /** @return the times of the entries as kept */
  public Time[] getTimes() {
    return times.toArray(new Time[0]);
  }

  /** @return the byte offsets of the entries, with the start (offset 0) first when it is missing */
  public double[] getFilledOffsets() {
    // The comparison unboxes the Double, so an offset of 0.0 counts as the start and nothing is
    // added.
    boolean fill = offsets.isEmpty() || offsets.get(0) != 0;
    double[] d = new double[offsets.size() + (fill ? 1 : 0)];
    for (int i = 0; i < offsets.size(); i++) d[i + (fill ? 1 : 0)] = offsets.get(i);
    return d;
  }

  /** @return the times of the entries, with the start (the file's time code) first when it is missing */
  public Time[] getFilledTimes() {
    boolean fill = offsets.isEmpty() || offsets.get(0) != 0;
    List<Time> t = new ArrayList<>(times);
    if (fill) t.add(0, new Time(timeCode));
    return t.toArray(new Time[0]);
  }

  /** @return true when the entries are not in order of offset and time */
  public boolean isUnreliableTimeLine() {
    for (int i = 1; i < offsets.size(); i++) {
      // Offsets must rise strictly, but equal times are allowed; diff compares the whole and
      // fractional parts.
      if (offsets.get(i) <= offsets.get(i - 1) || times.get(i).diff(times.get(i - 1)) < 0) return true;
    }
    return false;
  }

  /** @return the tolerance of times, in seconds */
  public double getTolerance() {
    return tolerance;
  }
}
