/*
 * Resolves a name once, in getSymbol, to a fixed shape string, or to an IconSymbol when the name
 * is a readable image file; draw then switches on that string. Each outline is a list of offsets
 * from the centre that turn rotates by the heading. segments then draws them as separate lines and
 * polygon as a closed outline, so every shape scales with size/2. getImage reuses draw on a fresh
 * transparent image by changing size for the length of the call.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A mark drawn at a point: a shape by name (DOT, CROSS, PLUS, CIRCLE, SQUARE, TRIANGLE, DIAMOND,
 * ARROW, NONE), turned by a heading, or an image ({@link IconSymbol}). A name is matched by its
 * start, in any case; an unknown name is drawn as CROSS.
 */
public class Symbol {
  private static final String[] SHAPES = {"NONE", "NULL", "DOT", "CROSS", "PLUS", "CIRCLE", "SQUARE", "BOX",
    "TRIANGLE", "DIAMOND", "ARROW"};
  private static final int DEF_SIZE = 8;

  private final String name;
  private final String shape;
  private int size = DEF_SIZE;
  private float heading;

  private Symbol(String name, String shape) {
    this.name = name;
    this.shape = shape;
  }

  /**
   * @param name the symbol's name, or an image file (.png, .gif, .jpg) for an icon
   * @return a new symbol of the default size, 8 pixels
   */
  public static Symbol getSymbol(String name) {
    // null is taken as NONE, which draws nothing.
    String s = (name == null) ? "NONE" : name.trim();
    String lc = s.toLowerCase();
    // The extension test ignores case, but the file is opened by the name as given. An unreadable
    // file, or an image ImageIO cannot decode (null), falls through to name matching, where such a
    // name matches no shape and becomes CROSS.
    if (lc.endsWith(".png") || lc.endsWith(".gif") || lc.endsWith(".jpg") || lc.endsWith(".jpeg")) {
      try {
        BufferedImage img = ImageIO.read(new File(s));
        if (img != null) return new IconSymbol(s, img);
      } catch (IOException e) {
        // not readable: drawn as the default shape
      }
    }
    String uc = s.toUpperCase();
    // The given name must be a prefix of a shape, and the first in array order wins: "C" gives
    // CROSS before CIRCLE, "D" gives DOT, "B" gives BOX and "SQ" gives SQUARE. An empty name
    // matches nothing and becomes CROSS. The upper-cased input is kept as the name, so getName
    // returns "C" in that case.
    for (String shape : SHAPES) {
      if (!uc.isEmpty() && shape.startsWith(uc)) return new Symbol(uc, shape);
    }
    return new Symbol(uc, "CROSS");
  }

  /**
   * @param name the symbol's name, as {@link #getSymbol(String)}
   * @param size the symbol's size in pixels
   * @return a new symbol
   */
  public static Symbol get(String name, int size) {
    Symbol sym = getSymbol(name);
    sym.setSize(size);
    return sym;
  }

  /** @return the symbol's name */
  public String getName() {
    return name;
  }

  /** @return the symbol's width and height in pixels */
  public int getSize() {
    return size;
  }

  /** @param size the symbol's width and height in pixels */
  public void setSize(int size) {
    this.size = size;
  }

  /** @return the heading in degrees clockwise from up */
  public float getHeading() {
    return heading;
  }

  /** @param heading the heading in degrees clockwise from up: the symbol is turned by it */
  public void setHeading(float heading) {
    this.heading = heading;
  }

  /**
   * Draws the symbol centred on a point, in the colour of g.
   * @param x the point's column
   * @param y the point's row
   * @param g where to draw
   */
  public void draw(int x, int y, Graphics g) {
    // r is half the size, rounded down: size 8 gives r = 4 and an outline 8 pixels across; size 1
    // gives r = 0.
    int r = size / 2;
    switch (shape) {
      case "NONE":
      case "NULL":
        return;
      case "DOT":
        // With r = 0 only the single pixel is drawn.
        if (r < 1) g.drawLine(x, y, x, y);
        else g.fillOval(x - r, y - r, 2 * r, 2 * r);
        return;
      case "CIRCLE":
        g.drawOval(x - r, y - r, 2 * r, 2 * r);
        return;
      case "CROSS":
        // Two diagonals through the centre.
        segments(x, y, g, -r, -r, r, r, -r, r, r, -r);
        return;
      case "PLUS":
        segments(x, y, g, 0, -r, 0, r, -r, 0, r, 0);
        return;
      case "ARROW":
        // A shaft from (0, r) to the tip at (0, -r), then two strokes from the tip back to (-r/2,
        // -r/2) and (r/2, -r/2); unturned, the tip points up.
        segments(x, y, g, 0, r, 0, -r, 0, -r, -r / 2, -r / 2, 0, -r, r / 2, -r / 2);
        return;
      case "TRIANGLE":
        polygon(x, y, g, 0, -r, r, r, -r, r);
        return;
      case "DIAMOND":
        polygon(x, y, g, 0, -r, r, 0, 0, r, -r, 0);
        return;
      default:
        // SQUARE, BOX and any other shape land here; an IconSymbol never does, since it overrides
        // draw.
        polygon(x, y, g, -r, -r, r, -r, r, r, -r, r);
    }
  }

  /**
   * @param w the image's width
   * @param h the image's height
   * @param c the colour to draw in
   * @return a transparent image with the symbol in its middle, as large as fits
   */
  public Image getImage(int w, int h, Color c) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(c);
    int save = size;
    // The size is set to fit the image with a one-pixel margin on each side, and restored
    // afterwards. Example: 16 by 12 gives size 10, so r = 5.
    size = Math.max(1, Math.min(w, h) - 2);
    draw(w / 2, h / 2, g);
    size = save;
    g.dispose();
    return img;
  }

  /**
   * Turns offset pairs by the heading about (x, y). Screen rows grow downward, so a positive
   * heading turns clockwise on screen: at heading 90 the offset (0, -r) becomes (r, 0), and
   * ARROW's tip points right. Each coordinate is rounded.
   */
  private int[] turn(int x, int y, int... d) {
    double a = Math.toRadians(heading);
    double cos = Math.cos(a);
    double sin = Math.sin(a);
    int[] p = new int[d.length];
    for (int i = 0; i < d.length; i += 2) {
      p[i] = x + (int)Math.round(d[i] * cos - d[i + 1] * sin);
      p[i + 1] = y + (int)Math.round(d[i] * sin + d[i + 1] * cos);
    }
    return p;
  }

  private void segments(int x, int y, Graphics g, int... d) {
    int[] p = turn(x, y, d);
    // Each line takes four values: x0, y0, x1, y1.
    for (int i = 0; i < p.length; i += 4) g.drawLine(p[i], p[i + 1], p[i + 2], p[i + 3]);
  }

  private void polygon(int x, int y, Graphics g, int... d) {
    int[] p = turn(x, y, d);
    int[] px = new int[p.length / 2];
    int[] py = new int[p.length / 2];
    for (int i = 0; i < px.length; i++) {
      px[i] = p[2 * i];
      py[i] = p[2 * i + 1];
    }
    // drawPolygon joins the last point back to the first.
    g.drawPolygon(px, py, px.length);
  }

  /**
   * A symbol drawn as an image, centred on the point, at the image's own size.
   */
  public static class IconSymbol extends Symbol {
    private final Image image;

    private IconSymbol(String name, Image image) {
      super(name, "ICON");
      this.image = image;
    }

    /** @return the image's width in pixels */
    public int getIconWidth() {
      return image.getWidth(null);
    }

    /** @return the image's height in pixels */
    public int getIconHeight() {
      return image.getHeight(null);
    }

    @Override
    public void draw(int x, int y, Graphics g) {
      // Centred at the image's own size; size and heading are not used.
      g.drawImage(image, x - getIconWidth() / 2, y - getIconHeight() / 2, null);
    }

    @Override
    public Image getImage(int w, int h, Color c) {
      // The colour is not used, and the image is stretched to w by h without keeping its aspect
      // ratio.
      return image.getScaledInstance(w, h, Image.SCALE_SMOOTH);
    }
  }
}
