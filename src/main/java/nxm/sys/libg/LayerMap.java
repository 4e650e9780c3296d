package nxm.sys.libg;

/**
 * A map layer: a plot whose base layer is one uses the map bounds options and shows in a
 * lon/lat view.
 */
public class LayerMap extends Layer {

  /** Creates a map layer. */
  public LayerMap() {
    super("MAP");
  }

  /** @return the lon/lat view (11) */
  @Override
  public int getDefaultView() {
    return 11;
  }
}
