/*
 * Static helpers for Swing graphics: running work on the event thread, making a BufferedImage from
 * any image, reading which button and keys a mouse message carries, and drawing a data file as a
 * coloured image file. The mouse tests all read the event through mouseEvent, so a message without
 * one answers false.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.image.BufferedImage;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ImageFile;

/**
 * Graphics helpers.
 */
public class GraphicsUtil {
  private GraphicsUtil() {
  }

  /** @param r the work to run on the Swing event thread, later */
  public static void invokeLater(Runnable r) {
    javax.swing.SwingUtilities.invokeLater(r);
  }

  /**
   * @param im an image
   * @return the image itself when it is a BufferedImage, else a copy of it in one
   */
  public static BufferedImage toBufferedImage(java.awt.Image im) {
    if (im instanceof BufferedImage) return (BufferedImage)im;
    // ImageIcon waits for the image to load, so its width and height are known; they are kept at
    // least 1 because getWidth gives -1 while a size is unknown and BufferedImage rejects sizes
    // below 1.
    im = new javax.swing.ImageIcon(im).getImage();
    BufferedImage bi = new BufferedImage(Math.max(1, im.getWidth(null)), Math.max(1, im.getHeight(null)),
        BufferedImage.TYPE_INT_ARGB);
    java.awt.Graphics2D g = bi.createGraphics();
    g.drawImage(im, 0, 0, null);
    g.dispose();
    return bi;
  }

  /**
   * @param msg a mouse message whose qualifiers (a Table) hold the mouse event as ORIG_MSG_DATA
   * @return true for a left click with Alt held
   */
  public static boolean isAltLMB(nxm.sys.lib.Message msg) {
    java.awt.event.MouseEvent me = mouseEvent(msg);
    return me != null && me.isAltDown() && isLeft(me);
  }

  /**
   * @param msg a mouse message whose qualifiers (a Table) hold the mouse event as ORIG_MSG_DATA
   * @return true when Ctrl was held
   */
  public static boolean isCtrl(nxm.sys.lib.Message msg) {
    java.awt.event.MouseEvent me = mouseEvent(msg);
    return me != null && me.isControlDown();
  }

  /**
   * @param msg a mouse message whose qualifiers (a Table) hold the mouse event as ORIG_MSG_DATA
   * @return true for a left click with Ctrl held
   */
  public static boolean isCtrlLMB(nxm.sys.lib.Message msg) {
    java.awt.event.MouseEvent me = mouseEvent(msg);
    return me != null && me.isControlDown() && isLeft(me);
  }

  private static java.awt.event.MouseEvent mouseEvent(nxm.sys.lib.Message msg) {
    // Null unless the qualifiers are a Map holding a MouseEvent under ORIG_MSG_DATA.
    if (msg == null || !(msg.getQuals() instanceof java.util.Map)) return null;
    Object o = ((java.util.Map<?, ?>)msg.getQuals()).get("ORIG_MSG_DATA");
    return (o instanceof java.awt.event.MouseEvent) ? (java.awt.event.MouseEvent)o : null;
  }

  private static boolean isLeft(java.awt.event.MouseEvent me) {
    // The held-button mask also catches drags, where getButton need not name the button.
    return me.getButton() == java.awt.event.MouseEvent.BUTTON1
        || (me.getModifiersEx() & java.awt.event.InputEvent.BUTTON1_DOWN_MASK) != 0;
  }

  /**
   * Draws a data file as an image, one pixel a value: a type 2000 file a frame a row (the first
   * frame at the top), any other file one row. A value of Z between zmin and zmax takes the
   * colour at its place in the map, a value below zmin the map's entry 0, one above zmax its last
   * entry.
   * @param df the data file, not open
   * @param colors the colour map: entry 0 for values below the range, then the map
   * @param zmin the lowest Z of the map, -Double.MAX_VALUE for the data's lowest
   * @param zmax the highest Z of the map, Double.MAX_VALUE for the data's highest
   * @param cthru true to make values below the range transparent
   * @param fmt the image format, such as PNG
   * @param file the image file
   * @param cnt the contrast, 0 to 100: 50 spreads the range over the map, more narrows the range
   *     about its middle (100 to half of it), less widens it (0 makes it all the middle colour)
   * @param brt the brightness, 0 to 100: 50 as it is, more moves values up the map (100 by half
   *     of it), less down
   * @param alpha the colours' alpha, 0 (transparent) to 255, or -1 for the map's own
   * @param gray true for each colour's grey of the same brightness
   * @param cxMode the value of a complex number: MAG (magnitude), PHASE (radians), REAL or IMAG
   * @param terrain true to put Z 0 (the sea's level) in the middle of the map: the lower half
   *     runs from zmin to 0, the upper half from 0 to zmax
   */
  public static void createImageFile(DataFile df, Color[] colors, double zmin, double zmax, boolean cthru,
      String fmt, ImageFile file, int cnt, int brt, int alpha, boolean gray, String cxMode, boolean terrain) {
    // The file is read whole into one buffer and closed before any drawing.
    df.open();
    int rows = (int)df.getSize();
    // A type from 2000 to 2999 gives one row per frame, frameSize wide; any other type gives one
    // row of all the values.
    int width = (df.getType() / 1000 == 2) ? df.getFrameSize() : rows;
    int height = (df.getType() / 1000 == 2) ? rows : 1;
    Data data = df.getDataBuffer(rows);
    df.read(data);
    df.close();
    double[] d = data.castD(true);
    double[] z = new double[width * height];
    double lo = Double.MAX_VALUE;
    double hi = -Double.MAX_VALUE;
    for (int i = 0; i < z.length; i++) {
      if (df.getMode() == 2) {
        // Mode 2 data holds each value as a real then an imaginary number, so value i reads
        // entries 2i and 2i+1.
        double re = d[2 * i];
        double im = d[2 * i + 1];
        // Only the first two letters of cxMode are tested; anything else gives the magnitude.
        z[i] = cxMode.startsWith("PH") ? Math.atan2(im, re) : cxMode.startsWith("RE") ? re
            : cxMode.startsWith("IM") ? im : Math.hypot(re, im);
      }
      else {
        z[i] = d[i];
      }
      lo = Math.min(lo, z[i]);
      hi = Math.max(hi, z[i]);
    }
    if (zmin == -Double.MAX_VALUE) zmin = lo;
    if (zmax == Double.MAX_VALUE) zmax = hi;
    int n = colors.length - 1;
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int i = 0; i < z.length; i++) {
      // k starts at the last colour, which stays for values above zmax.
      int k = n;
      if (z[i] < zmin) {
        k = 0;
      }
      else if (z[i] <= zmax) {
        double f;
        if (terrain) {
          // Terrain splits the map at Z 0: with zmin -200 and zmax 100, Z -100 gives 0.25 and Z 50
          // gives 0.75; without a negative zmin, Z at or below 0 gives 0.5.
          f = (z[i] > 0) ? 0.5 + 0.5 * z[i] / zmax : (zmin < 0) ? 0.5 * (z[i] - zmin) / -zmin : 0.5;
        }
        else {
          f = (zmax > zmin) ? (z[i] - zmin) / (zmax - zmin) : 0;
        }
        // Contrast scales the distance from the middle by cnt/50, and brightness shifts it by
        // (brt-50)/100.
        f = 0.5 + (f - 0.5) * cnt / 50 + (brt - 50) / 100.0;
        // In-range values always take entries 1 to n, so entry 0 is only for values below zmin.
        // Example: with 10 map entries, zmin 0, zmax 100 and Z 25, cnt and brt of 50 keep f at
        // 0.25, floor(2.5) is 2 and k is 3; cnt 100 makes f 0 and k 1.
        k = 1 + (int)Math.max(0, Math.min(n - 1, Math.floor(f * n)));
      }
      Color c = colors[k];
      if (gray) {
        // The grey keeps the colour's alpha and weighs red, green and blue by the usual luma
        // weights.
        int y = (int)Math.round(0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue());
        c = new Color(y, y, y, c.getAlpha());
      }
      // A given alpha replaces the colour's own top byte.
      int argb = (alpha >= 0) ? (alpha << 24) | (c.getRGB() & 0xFFFFFF) : c.getRGB();
      // With cthru, values below the range become fully transparent; value i goes to column i mod
      // width and row i / width, so the first frame is the top row.
      img.setRGB(i % width, i / width, (cthru && k == 0) ? 0 : argb);
    }
    file.write(img, fmt);
  }
}
