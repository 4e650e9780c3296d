/*
 * A framed-data layer named 2D by default, which adds tuning adjustments; the field starts null
 * and no method of this class sets it.
 */
package nxm.sys.libg;

import nxm.sys.lib.TuneAdjust;

/**
 * A layer of framed (type 2000) data. The plot asks it for the tuning adjustments that turn
 * the readout's IF frequency into an RF frequency at a time.
 */
public class Layer2D extends Layer {

  /** The tuning adjustments of the data, or null. */
  protected TuneAdjust tuneAdjustments;

  /** Creates a 2-D layer. */
  public Layer2D() {
    super("2D");
  }

  /** @return the tuning adjustments of the data, or null if it has none */
  public TuneAdjust getTuneAdjustments() {
    return tuneAdjustments;
  }
}
