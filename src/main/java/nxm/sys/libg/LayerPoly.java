package nxm.sys.libg;

/**
 * A layer of polygons on a map: a plot whose base layer is one uses the map bounds options and
 * shows in a lon/lat view.
 */
public class LayerPoly extends Layer {

  /** Creates a polygon layer. */
  public LayerPoly() {
    super("POLY");
  }

  /** @return the lon/lat view (11) */
  @Override
  public int getDefaultView() {
    return 11;
  }
}
