package nxm.sys.libg;

/**
 * The GRID layer a plot keeps at index 0. It holds no data; it gives the plot its range
 * (0..1 on every axis) while no data layer is present.
 */
public class LayerGrid extends Layer {

  /** Creates the grid layer. */
  public LayerGrid() {
    super("GRID");
    scaleable = 0;
    rescale();
  }

  /** Keeps the range of the empty plot, 0..1 on every axis. */
  @Override
  public void rescale() {
    x1 = y1 = z1 = a1 = 0;
    x2 = y2 = z2 = a2 = 1;
  }
}
