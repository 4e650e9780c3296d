/*
 * Reads position, velocity and acceleration records from a file into Cartesian rows in the file's
 * frame, then gives the state at any time by two-point Hermite interpolation, and can write states
 * out in another frame and other coordinate types. The constructor and getPosVelAccAtTime both go
 * through load, which fills times, states and known. stateAt picks the pair of rows around a time,
 * and hermite works out each coordinate from that pair. The toFileEntries overloads build a list
 * of times and hand it to the one that converts each state. stateAt needs load or setGeo to have
 * run first, and its binary search relies on times being ascending.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The states of a moving thing, position, velocity and acceleration, at times, in a reference
 * frame ({@link Transform}), interpolated at any time.
 * <p>
 * Its file is a type 5000 record file: the subrecords POS, VEL and ACC (format VD, each of the
 * coordinate type in its TYPE, see {@link Transform}), optionally TIME (SD, seconds since 1950);
 * the header holds the frame. Without TIME, record i is at the time code plus the abscissa
 * start plus i times the abscissa delta. VEL and ACC may be missing.
 * <p>
 * Between two records the state follows the polynomial that meets the positions and the
 * velocities and accelerations there (linear with POS alone, cubic with VEL, quintic with ACC),
 * worked in Cartesian coordinates of the frame; before the first and after the last it follows
 * the nearest such polynomial.
 */
public class StateVector {
  /** Times under this (100 days, in seconds) count from a file's time code, not from 1950. */
  private static final double RELATIVE_LIMIT = 8.64e6;
  /**
   * The index k of a name is also its place in a state row (values 3k to 3k+2) and, in hermite,
   * the order of derivative it holds.
   */
  private static final String[] NAMES = {"POS", "VEL", "ACC"};

  private Transform transform = Transform.toTransform("ECR");
  private String[] types = {"CARTESIAN", "CARTESIAN", "CARTESIAN"};
  /** The times, in seconds since 1950. */
  private double[] times = new double[0];
  /** The Cartesian states in the frame: position, velocity, acceleration. */
  private double[][] states = new double[0][];
  /** The states' known values: 1 the position, 2 and the velocity, 3 and the acceleration. */
  private int known = 3;

  /** Makes a state vector with no states yet, in ECR with Cartesian coordinates. */
  public StateVector() {
  }

  /**
   * Reads a state vector file.
   * @param cmd the command that reads it
   * @param fn the file's name
   */
  public StateVector(Command cmd, FileName fn) {
    // The whole file is read into one buffer of getSize() elements, and load works only from that
    // buffer; the file is closed after load.
    DataFile df = new DataFile(cmd, fn);
    df.open();
    Data data = df.getDataBuffer((int)df.getSize());
    df.read(data);
    load(df, data);
    df.close();
  }

  /**
   * @param df an open state vector file
   * @param time the time, in seconds since 1950; a time under 100 days (8.64e6 s) counts from
   *     the file's time code
   * @param data the file's records
   * @param toLLA true for the state in ECR as longitude, latitude, altitude and the velocity and
   *     acceleration as east, north and up; false for the file's frame and types
   * @return the position, velocity and acceleration at the time
   */
  public static double[] getPosVelAccAtTime(DataFile df, double time, Data data, boolean toLLA) {
    StateVector sv = new StateVector();
    sv.load(df, data);
    // A relative time is added to the file's time code: 3600 becomes the time code plus 3600 s,
    // while 1e9 is used as it is.
    double t = (time < RELATIVE_LIMIT) ? time + df.getTimeCode() : time;
    double[] s = sv.stateAt(t);
    // Without toLLA the Cartesian state only goes back to the file's own coordinate types, in
    // place, and the frame is kept.
    if (!toLLA) {
      Transform.fromCartesian(sv.types, s);
      return s;
    }
    // The state goes to ECR first and only then to geodetic coordinates, so the geodetic values
    // refer to ECR whatever the file's frame.
    sv.transform.toECR(t, s);
    Transform.fromCartesian(new String[] {"GEODETIC", "GEODETIC", "GEODETIC"}, s);
    // Exchanges the first and third value of each of the three triples (k = 0, 3, 6), so [a, b, c]
    // becomes [c, b, a], giving the order the return value describes.
    for (int k = 0; k < 9; k += 3) {
      double alt = s[k];
      s[k] = s[k + 2];
      s[k + 2] = alt;
    }
    return s;
  }

  /** Takes the frame, types and states of a file's records. */
  private void load(DataFile df, Data data) {
    transform = new Transform(df);
    types = typesOf(df);
    int[] off = new int[3];
    for (int k = 0; k < 3; k++) {
      // A missing subrecord gets offset -1, which both sets known and stops its values from being
      // read below.
      int i = df.findRec(NAMES[k]);
      off[k] = (i < 0) ? -1 : df.getRecOffset(i);
    }
    // VEL decides first: with no VEL, known is 1 even if ACC exists, so any ACC values are read
    // but hermite ignores them; VEL without ACC gives 2.
    known = (off[1] < 0) ? 1 : (off[2] < 0) ? 2 : 3;
    int it = df.findRec("TIME");
    int len = df.getRecLength();
    // The count is the smaller of the file's size and the number of records the buffer holds, so a
    // short buffer reads fewer rows rather than running past its end.
    int n = Math.min((int)df.getSize(), data.buf.length / len);
    times = new double[n];
    states = new double[n][];
    for (int r = 0; r < n; r++) {
      // Values of a missing subrecord stay 0 in the row.
      double[] s = new double[9];
      for (int k = 0; k < 3; k++) {
        // Record r starts at r times the record length, and each VD value takes 8 bytes, so
        // coordinate i of subrecord k is 8i bytes past its offset.
        for (int i = 0; i < 3 && off[k] >= 0; i++) s[3 * k + i] = data.unpackD(r * len + off[k] + 8 * i);
      }
      // Rows are kept Cartesian so interpolation works the same whatever the file's coordinate
      // types.
      Transform.toCartesian(types, s);
      states[r] = s;
      // Without TIME, with a time code T, start 0 and delta 60, record 2 is at T + 120.
      times[r] = (it >= 0) ? data.unpackD(r * len + df.getRecOffset(it))
          : df.getTimeCode() + df.getStart() + r * df.getDelta();
    }
  }

  /** @return the coordinate types of a file's POS, VEL and ACC */
  private static String[] typesOf(DataFile df) {
    Table defs = df.getRecordDefs();
    String[] t = new String[3];
    for (int k = 0; k < 3; k++) {
      // The dotted key reads TYPE from the nested table of that subrecord's definition; an empty
      // or absent TYPE counts as Cartesian.
      String type = defs.getS(NAMES[k] + ".TYPE", "");
      t[k] = type.isEmpty() ? "CARTESIAN" : type;
    }
    return t;
  }

  /**
   * @param t a time, in seconds since 1950
   * @return the Cartesian state in the frame at that time
   */
  private double[] stateAt(double t) {
    // A single state is carried forward at constant acceleration: with position 0, velocity 1,
    // acceleration 2 and dt 3, the position becomes (1 + 2*3/2)*3 = 12 and the velocity 1 + 2*3 =
    // 7. A state from setGeo has zero velocity and acceleration, so it stays put.
    if (times.length == 1) {
      double[] s = states[0].clone();
      double dt = t - times[0];
      for (int i = 0; i < 3; i++) {
        s[i] += (s[3 + i] + s[6 + i] * dt / 2) * dt;
        s[3 + i] += s[6 + i] * dt;
      }
      return s;
    }
    // binarySearch gives the index of an exact match or -(insertion point)-1, so -r-2 is the last
    // time before t. The clamp keeps a valid pair and makes times outside the records use the
    // first or last pair. With times {0,10,20}: t=15 gives -3, then 1, the pair 10 and 20; t=25
    // gives -4, then 2, clamped to 1; t=-5 gives -1, clamped to 0; t=20 gives 2, clamped to 1.
    int r = Arrays.binarySearch(times, t);
    r = Math.max(0, Math.min(times.length - 2, (r >= 0) ? r : -r - 2));
    double[] s = new double[9];
    for (int i = 0; i < 3; i++) {
      // Each coordinate is worked out from the pair, with x measured from the earlier time.
      hermite(times[r + 1] - times[r], states[r], states[r + 1], i, t - times[r], s);
    }
    return s;
  }

  /**
   * Works out one coordinate of the polynomial that meets the known values of two states, by
   * divided differences on the nodes 0 and h, each taken as often as values are known.
   * @param h the time from the first state to the second
   * @param f0 the first state
   * @param f1 the second state
   * @param c the coordinate, 0 to 2
   * @param x the time from the first state
   * @param out the state that gets the polynomial's value and first two derivatives at x
   */
  private void hermite(double h, double[] f0, double[] f1, int c, double x, double[] out) {
    // Each known value makes one node per state, so known 1, 2 or 3 gives 2, 4 or 6 nodes and a
    // polynomial of degree 1, 3 or 5.
    int n = 2 * known;
    double[] z = new double[n];
    double[][] q = new double[n][n];
    // The first known nodes sit at 0 and carry the first state; the rest sit at h and carry the
    // second.
    for (int i = 0; i < n; i++) {
      z[i] = (i < known) ? 0 : h;
      q[i][0] = ((i < known) ? f0 : f1)[c];
    }
    // The table is filled column by column, each from the one before. A node repeats at most 3
    // times, so a repeated-node entry only arises for j of 1 or 2, where j equals j factorial. The
    // index 3*j+c then picks this coordinate's velocity or acceleration.
    for (int j = 1; j < n; j++) {
      for (int i = j; i < n; i++) {
        // On a repeated node the difference is the derivative divided by j factorial.
        q[i][j] = (z[i] == z[i - j]) ? ((i < known) ? f0 : f1)[3 * j + c] / j
            : (q[i][j - 1] - q[i - 1][j - 1]) / (z[i] - z[i - j]);
      }
    }
    // The Newton form is evaluated from its highest term down, carrying its first and second
    // derivatives. p2 and p1 are updated before p0, so each uses the previous step's lower value.
    // With known 1 the nodes are 0 and h, q[1][1] is (f1 - f0)/h, and the loop ends with p0 = f0 +
    // x(f1 - f0)/h, p1 = (f1 - f0)/h and p2 = 0.
    double p0 = 0;
    double p1 = 0;
    double p2 = 0;
    for (int j = n - 1; j >= 0; j--) {
      double d = x - z[j];
      p2 = p2 * d + 2 * p1;
      p1 = p1 * d + p0;
      p0 = p0 * d + q[j][j];
    }
    // out is filled at this coordinate's place in the position, velocity and acceleration triples.
    out[c] = p0;
    out[3 + c] = p1;
    out[6 + c] = p2;
  }

  /**
   * @param df the file the entries go to; with no elements yet, one entry is made at each of the
   *     state vector's times, else one at each of its elements' times (its time code plus its
   *     abscissa start, at its abscissa delta)
   * @return the entries, in the file's frame and types, as {@link #toFileEntries(List,DataFile)}
   */
  public List<Table> toFileEntries(DataFile df) {
    List<Time> list = new ArrayList<>();
    // A file with no elements takes the state vector's own times; otherwise the file's abscissa
    // decides.
    if (df.getSize() == 0) {
      for (double t : times) list.add(new Time(t));
    }
    else {
      for (int i = 0; i < df.getSize(); i++) {
        // Each time is the base plus i deltas, not a running sum, so rounding does not build up.
        list.add(new Time(df.getTimeCode() + df.getStart()).addSec(i * df.getDelta()));
      }
    }
    return toFileEntries(list, df);
  }

  /**
   * @param times the times of the entries
   * @param df the file whose frame (header) and coordinate types (the TYPE of its POS, VEL and
   *     ACC) the entries take, or null for the state vector's own
   * @return one Table a time, of TIME (the Time) and POS, VEL and ACC (Data of 3 values each)
   */
  public List<Table> toFileEntries(List<Time> times, DataFile df) {
    Transform to = (df == null) ? transform : new Transform(df);
    String[] toTypes = (df == null) ? types : typesOf(df);
    List<Table> list = new ArrayList<>();
    for (Time time : times) {
      double t = time.getSec();
      // stateAt gives Cartesian values in this state vector's frame. They go through ECR to the
      // target frame while still Cartesian, and the target coordinate types are applied last.
      double[] s = stateAt(t);
      transform.toECR(t, s);
      to.fromECR(t, s);
      Transform.fromCartesian(toTypes, s);
      Table row = new Table();
      row.put("TIME", new Time(time));
      // Each name gets its own three-value slice of the row.
      for (int k = 0; k < 3; k++) row.put(NAMES[k], new Data(Arrays.copyOfRange(s, 3 * k, 3 * k + 3)));
      list.add(row);
    }
    return list;
  }

  /**
   * @param start the first time
   * @param end the time the entries stop before, or null to stop after the state vector's last
   *     time
   * @param delta the step between times, in seconds, or null for the state vector's own times
   *     from start on
   * @param df the file whose frame and types the entries take, or null for the state vector's
   *     own
   * @return the entries, as {@link #toFileEntries(List,DataFile)}
   */
  public List<Table> toFileEntries(Time start, Time end, Double delta, DataFile df) {
    // Times a microsecond apart count as the same, as a file's times are rounded.
    double eps = 1e-6;
    // With no end, the stop is the last time and the bound +eps keeps it. With an end, the bound
    // -eps drops the end itself and any time less than a microsecond before it. Times {0,10} with
    // no end give 0 and 10; with end 10 they give only 0.
    Time stop = (end != null) ? end : new Time(times[times.length - 1]);
    double last = (end != null) ? -eps : eps;
    List<Time> list = new ArrayList<>();
    if (delta == null) {
      for (double t : times) {
        Time time = new Time(t);
        if (time.diff(start) > -eps && time.diff(stop) < last) list.add(time);
      }
    }
    else {
      // Each time is worked out from the start, so rounding does not add up.
      for (int i = 0; new Time(start).addSec(i * delta).diff(stop) < last; i++) {
        list.add(new Time(start).addSec(i * delta));
      }
    }
    return toFileEntries(list, df);
  }

  /**
   * @return the record definitions of a state vector file of this state vector's types, for
   *     {@link DataFile#setRecordDefs(Table)}: POS, VEL, ACC and TIME
   */
  public Table toFileRecDefs() {
    Table t = new Table();
    // Each of POS, VEL and ACC is declared VD with its coordinate type from types, and TIME is
    // declared SD with no type.
    for (int k = 0; k < 3; k++) t.put(NAMES[k], FileUtil.recDef(NAMES[k], "VD", types[k], 0, 1));
    t.put("TIME", FileUtil.recDef("TIME", "SD", null, 1, 1));
    return t;
  }

  /** @return the time of the first state */
  public Time getStartTime() {
    return new Time(times[0]);
  }

  /** @return the frame of the states */
  public Transform getTransform() {
    return transform;
  }

  /** @param t the frame of the states, which {@link #setGeo(double,double,double)} uses */
  public void setTransform(Transform t) {
    // Stored states are not converted: the same Cartesian values are then read as being in the new
    // frame.
    transform = t;
  }

  /**
   * Makes the state vector a place that stays still in the frame at all times.
   * @param alt the altitude above the WGS-84 ellipsoid, in metres
   * @param lat the geodetic latitude, in degrees
   * @param lon the longitude, in degrees
   */
  public void setGeo(double alt, double lat, double lon) {
    double[] s = new double[9];
    // Only the position is filled; velocity and acceleration stay 0. The single time makes stateAt
    // take its one-state path, which then gives this position at every time. known is left as it
    // was, and that path does not use it.
    System.arraycopy(GeodeticUtil.geo2car(alt, lat, lon), 0, s, 0, 3);
    times = new double[] {0};
    states = new double[][] {s};
  }
}
