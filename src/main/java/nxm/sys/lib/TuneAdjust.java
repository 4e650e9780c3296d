/*
 * Gives the radio frequency of an intermediate frequency by adding the tune of the last tuning at
 * or before the time. Both arrays are copied, so later changes to the caller's arrays do not alter
 * results.
 */
package nxm.sys.lib;

/**
 * The tuning of a receiver over time, which turns a frequency in the intermediate band (IF) into
 * the radio frequency (RF) it came from: RF = IF + the tune frequency in effect at that time.
 */
public class TuneAdjust {
  private final double[] times;
  private final double[] tunes;

  /**
   * @param times the times at which the tuning changed, in increasing order
   * @param tunes the tune frequency from each of those times on
   */
  public TuneAdjust(double[] times, double[] tunes) {
    this.times = times.clone();
    this.tunes = tunes.clone();
  }

  /**
   * @param time a time
   * @param ifreq a frequency in the intermediate band
   * @return its radio frequency, or null when the time is before the first tuning
   */
  public Double getRF(double time, double ifreq) {
    Double rf = null;
    // The loop stops at the first later time, so rf keeps the last earlier tune: times {0,10},
    // tunes {100,200}, time 5, ifreq 3 give 103.
    for (int i = 0; i < times.length && times[i] <= time; i++) rf = ifreq + tunes[i];
    return rf;
  }
}
