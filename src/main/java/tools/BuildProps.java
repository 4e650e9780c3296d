/*
 * Loads one properties resource when constructed and hands out its values, putting the root folder
 * in for every ${NMROOT} on each read. The default-taking getProperty and getPath both build on
 * the one-argument getProperty.
 */
package tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the help index, read from the class path resource {@code tools/build.props}:
 * help.index.dir (the folder of the index), help.index.locations (the folders of the pages,
 * separated by '|'), help.index.useparent (those of them that stand for their parent) and
 * help.index.filter (the names of the pages, such as {@code *.html|*.txt}). In a value,
 * {@code ${NMROOT}} stands for the root folder the settings are read for.
 */
public class BuildProps {
  private final Properties props = new Properties();
  private final String root;

  /**
   * Reads the settings.
   * @param root the folder that {@code ${NMROOT}} stands for, ending in '/'
   * @throws IOException when the resource can't be read
   */
  public BuildProps(String root) throws IOException {
    this.root = root;
    // The name is relative to the class's package, so this reads tools/build.props.
    try (InputStream in = BuildProps.class.getResourceAsStream("build.props")) {
      props.load(in);
    }
  }

  /**
   * @param key the name of a setting
   * @return its value, or null when it is not set
   */
  public String getProperty(String key) {
    String value = props.getProperty(key);
    // The replacement is literal and covers every occurrence: ${NMROOT}htdocs/index with root
    // /opt/nm/ gives /opt/nm/htdocs/index.
    return (value == null) ? null : value.replace("${NMROOT}", root);
  }

  /**
   * @param key the name of a setting
   * @param def the value to give when it is not set
   * @return its value, or def
   */
  public String getProperty(String key, String def) {
    String value = getProperty(key);
    // Only a missing setting gives def; a setting whose value is the empty string comes back
    // empty.
    return (value == null) ? def : value;
  }

  /**
   * @param key the name of a setting that holds a folder
   * @return the folder, with the separators of this system and no final one; null when it is not
   *     set
   */
  public String getPath(String key) {
    String value = getProperty(key);
    return (value == null) ? null : new File(value).getPath();
  }
}
