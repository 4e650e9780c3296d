/*
 * Writes a BufferedImage to this file with javax.imageio, first redrawing it as plain RGB when no
 * writer of the format takes its image type.
 */
package nxm.sys.lib;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

/**
 * An image file, written through javax.imageio in any format it has a writer for, such as PNG,
 * JPG, GIF or BMP.
 */
public class ImageFile extends BaseFile {
  /**
   * @param M the context
   * @param name the file name
   */
  public ImageFile(Midas M, String name) {
    super(M, name);
  }

  /**
   * Writes an image, replacing the file. A format that can't hold the image's transparency gets
   * the image drawn on black.
   * @param image the image
   * @param format the format's name, such as PNG
   */
  public void write(BufferedImage image, String format) {
    BufferedImage img = image;
    // Writers are looked up for this image's own type, so an ARGB image written as JPG, for
    // example, may find none.
    if (!ImageIO.getImageWriters(ImageTypeSpecifier.createFromRenderedImage(img), format).hasNext()) {
      // A new RGB image starts black, so the transparent parts of the original drawn over it stay
      // black.
      img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      img.createGraphics().drawImage(image, 0, 0, null);
    }
    try (OutputStream out = res.getOutputStream(false)) {
      // ImageIO.write returns false when the format has no writer at all.
      if (!ImageIO.write(img, format, out)) throw new MidasException("No writer for image format " + format);
    } catch (IOException e) {
      throw new MidasException("Unable to write " + filename + ": " + e.getMessage(), e);
    }
  }
}
