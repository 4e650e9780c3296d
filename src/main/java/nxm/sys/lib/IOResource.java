/*
 * Resolves a name once, in getInstance, into a file or a URL, and then reads or writes through
 * whichever one is set. A file: name becomes a file, a jar: name a URL, and a classpath: name
 * whatever ClassPathResource finds. A plain name is a file unless it is relative and absent, in
 * which case NMROOT and then the class path are tried. Writing needs a file; reading falls back to
 * the URL.
 */
package nxm.sys.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;

/**
 * Where the bytes of a file are: a file on disk, or a URL such as a class path resource in a
 * jar. Names starting with "classpath:" are looked up on the class path, and so is a relative
 * name that is neither in the current folder nor under NMROOT.
 */
public class IOResource {
  private final String name;
  private final File file;
  /**
   * Resources made here have a file or a url set, or neither for a classpath: name that was not
   * found; such a resource neither exists nor can be read.
   */
  private final URL url;

  private IOResource(String name, File file, URL url) {
    this.name = name;
    this.file = file;
    this.url = url;
  }

  /**
   * Gets the resource of a file name or URL.
   * @param M the context, may be null
   * @param type the file type (not used)
   * @param url a path, or a file:, jar: or classpath: URL
   * @param dir the direction (not used)
   * @param quals the qualifiers (not used)
   * @return the resource; it may not exist
   */
  public static IOResource getInstance(Midas M, int type, String url, int dir, Table quals) {
    try {
      if (url.startsWith("classpath:")) {
        IOResource res = ClassPathResource.INSTANCE.getResourceFor(M, type, url, dir, quals);
        return (res != null) ? res : new IOResource(url, null, null);
      }
      // Going through URI decodes escapes such as %20 into the path.
      if (url.startsWith("file:")) return new IOResource(url, new File(new URI(url)), null);
      if (url.startsWith("jar:")) return new IOResource(url, null, new URL(url));
    } catch (Exception e) {
      // A malformed file: or jar: URL, or a failure in the class path lookup, ends up here
      // wrapped.
      throw new MidasException("Invalid file URL " + url, e);
    }
    File file = new File(url);
    String root = Shell.getNmRoot();
    // Absolute names, and relative names that exist from the current folder, are taken as they
    // are.
    if (!file.isAbsolute() && !file.exists()) {
      // A relative name not in the current folder is looked for under NMROOT, then on the class path.
      if (root != null && new File(root + url).exists()) return new IOResource(url, new File(root + url), null);
      IOResource res = ClassPathResource.INSTANCE.getResourceFor(M, type, "classpath:" + url, dir, quals);
      if (res != null) return res;
    }
    // A missing file still gives a resource, so getOutputStream can create it.
    return new IOResource(url, file, null);
  }

  /** @return true if the resource exists */
  public boolean exists() {
    if (file != null) return file.exists();
    if (url == null) return false;
    // A URL exists when a stream to it can be opened; the stream is closed at once.
    try (InputStream in = url.openStream()) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * @return a stream that reads the resource
   * @throws IOException when it can't be read
   */
  public InputStream getInputStream() throws IOException {
    if (file != null) return new FileInputStream(file);
    if (url == null) throw new IOException("Not found: " + name);
    return url.openStream();
  }

  /**
   * @param append true to add to the end of the file
   * @return a stream that writes the resource, making its folder when it is missing
   * @throws IOException when it can't be written
   */
  public OutputStream getOutputStream(boolean append) throws IOException {
    if (file == null) throw new IOException("Can not write to " + name);
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) parent.mkdirs();
    return new FileOutputStream(file, append);
  }

  /** @return the file on disk, or null when the resource is a URL */
  java.io.File getFile() {
    return file;
  }

  @Override
  public String toString() {
    return name;
  }
}
