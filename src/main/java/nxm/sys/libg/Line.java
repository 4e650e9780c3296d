package nxm.sys.libg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;
import nxm.sys.lib.Table;

/**
 * How points are drawn: colour, fill colour, type, thickness, circle radius and symbol. The type
 * is a mask: 1 a polyline, 2 points, 4 circles, 8 a filled polygon, 0x10 lines dropped from each
 * point to the bottom, 0x20 symbols. A change asks for the graphics to be updated
 * ({@link #getNeedRefresh()}); {@link #configure()} sets them from a dialog on the line's plot.
 */
public class Line implements MessageHandler {
  private static final Color[] PEN = MColor.getColorMap("PEN", -1);

  private Object parent;
  private MWindow plot;
  private Color color = Color.WHITE;
  private Color fillColor;
  private int type = 1;
  private int thickness = 1;
  private int radius = 2;
  private Symbol symbol;
  private boolean needRefresh = true;

  /** @param parent the object that owns the line */
  public Line(Object parent) {
    this.parent = parent;
  }

  /** @return a new line with the same settings; it shares this line's symbol */
  public Line copy() {
    Line l = new Line(parent);
    l.plot = plot;
    l.color = color;
    l.fillColor = fillColor;
    l.type = type;
    l.thickness = thickness;
    l.radius = radius;
    l.symbol = symbol;
    return l;
  }

  /** @return the colour */
  public Color getColor() {
    return color;
  }

  /** @param c the colour */
  public void setColor(Color c) {
    color = c;
    needRefresh = true;
  }

  /** @param name the colour, as {@link MColor#getColor(Object)} takes it, such as RED; one that is none keeps the old */
  public void setColor(String name) {
    Color c = MColor.getColor(name);
    if (c != null) setColor(c);
  }

  /**
   * @param i a pen number: 1 to 7 the colours of the PEN map (8 on starts again at 1); 0 black,
   *     -1 white, below that transparent
   */
  public void setColor(int i) {
    setColor((i > 0) ? PEN[(i - 1) % (PEN.length - 1) + 1] : MColor.getSpecialXMidasColor(i));
  }

  /** @return the fill colour of a filled polygon (type 8); the colour when none is set */
  public Color getFillColor() {
    return (fillColor == null) ? color : fillColor;
  }

  /** @param c the fill colour of a filled polygon */
  public void setFillColor(Color c) {
    fillColor = c;
    needRefresh = true;
  }

  /** @return the type mask */
  public int getTypeInt() {
    return type;
  }

  /** @param type the type mask: 1 polyline, 2 points, 4 circles, 8 filled, 0x10 drop-lines, 0x20 symbols */
  public void setType(int type) {
    this.type = type;
    needRefresh = true;
  }

  /**
   * @param bits type bits
   * @return true when any of the bits is set
   */
  public boolean isTypeSet(int bits) {
    return (type & bits) != 0;
  }

  /** @return the thickness in pixels */
  public int getThickness() {
    return thickness;
  }

  /** @return the radius of circles (type 4) in pixels */
  public int getRadius() {
    return radius;
  }

  /** @param radius the radius of circles (type 4) in pixels */
  public void setRadius(int radius) {
    this.radius = radius;
    needRefresh = true;
  }

  /** @return the symbol (type 0x20), or null */
  public Symbol getSymbol() {
    return symbol;
  }

  /** @param name the symbol's name, as {@link Symbol#getSymbol(String)} */
  public void setSymbol(String name) {
    symbol = Symbol.getSymbol(name);
    needRefresh = true;
  }

  /** @return the symbol's size in pixels, 0 without a symbol */
  public int getSymbolSize() {
    return (symbol == null) ? 0 : symbol.getSize();
  }

  /** @return the symbol's heading in degrees clockwise from up, 0 without a symbol */
  public float getSymbolHeading() {
    return (symbol == null) ? 0 : symbol.getHeading();
  }

  /** @param heading the symbol's heading in degrees clockwise from up */
  public void setSymbolHeading(float heading) {
    if (symbol != null) symbol.setHeading(heading);
  }

  /** @return true when a setting changed since {@link #clearNeedRefresh()} */
  public boolean getNeedRefresh() {
    return needRefresh;
  }

  /** Marks the graphics as up to date. */
  public void clearNeedRefresh() {
    needRefresh = false;
  }

  /**
   * Sets a graphics' colour and, on a Graphics2D, its stroke to the line's thickness.
   * @param g the graphics
   */
  public void updateGraphics(Graphics g) {
    g.setColor(color);
    if (g instanceof Graphics2D) ((Graphics2D)g).setStroke(new BasicStroke(Math.max(1, thickness)));
  }

  /** @param parent the object that owns the line */
  public void setParent(Object parent) {
    this.parent = parent;
  }

  /** @param plot the plot that shows the line, and owns its {@link #configure()} dialog */
  public void setPlot(MWindow plot) {
    this.plot = plot;
  }

  /** Opens a dialog on the plot to set the colour, type, thickness and radius. */
  public void configure() {
    GDialog gd = new GDialog(plot, "Line.Dialog", 250, 75, "Submit,Cancel,Apply", "Apply", 0, this);
    new GPrompt(gd, "Color", MColor.toString(color), 16, this);
    new GValue(gd, "Type", type, 0, 0x3F, 1, 16, this);
    new GValue(gd, "Thickness", thickness, 1, 32, 1, 16, this);
    new GValue(gd, "Radius", radius, 0, 64, 1, 16, this);
    gd.resize(1);
  }

  /**
   * Takes the reply of the {@link #configure()} dialog; a colour that is not one keeps the old.
   * @param msg the message
   * @return 1 when it was the reply, else 0
   */
  @Override
  public int processMessage(Message msg) {
    if (!msg.name.equals("LINE.DIALOG")) return 0;
    Table tbl = (Table) msg.data;
    Color c = MColor.getColor(tbl.getString("COLOR.VALUE"));
    if (c != null) color = c;
    type = (int) tbl.getD("TYPE.VALUE");
    thickness = (int) tbl.getD("THICKNESS.VALUE");
    radius = (int) tbl.getD("RADIUS.VALUE");
    needRefresh = true;
    if (plot != null) plot.refresh();
    return 1;
  }
}
