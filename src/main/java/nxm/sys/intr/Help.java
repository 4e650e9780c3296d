/*
 * Runs the HELP command: it fixes a root for the pages, makes sure a search index exists under it,
 * and then answers the query in a window or at the terminal. process drives the steps, query
 * gathers the search string from the argument slots, and copyPages fills the pages folder from the
 * class path before each full index build. When no root is configured, NMROOT is set as a system
 * property only for the length of the call and is cleared in the finally block, so later commands
 * still see no root.
 */
package nxm.sys.intr;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

import nxm.sys.lib.HelpSearchEngine;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Shell;
import nxm.sys.libg.MJHelp;
import nxm.sys.libg.Theme;
import tools.BuildProps;

/**
 * Searches the help pages: {@code HELP [query] [/TERM] [/PATH] [/INDEX] [/OPT=name]}. The
 * arguments, joined by blanks, are the search string. The first HELP (or one with /INDEX) copies
 * the pages shipped on the class path to their folder and builds the help index from the folders
 * that build.props names; /OPT adds the pages of an option (those under nxm/name/docs, and the
 * help pages named name_*.html). The pages found are listed in the help window when there is a
 * display, else (or with /TERM) at the terminal, which asks for the string when none is given and
 * pages through the chosen pages; /PATH lists their paths. The pages and the index live under
 * NMROOT; when it is not set, under the folder nxm-help-user of the temporary folder, which
 * stands for NMROOT while HELP runs.
 */
public class Help extends Intrinsic {
  /** The folder of the shipped pages, on the class path and under the root alike. */
  private static final String PAGES = "htdocs/help";

  @Override
  public int process() {
    String root = Shell.getNmRoot();
    boolean noRoot = (root == null);
    // Without a root, a per-user folder under the temporary folder is used, ending in a slash so
    // paths can be joined to it.
    if (noRoot) {
      // The search engine reads the pages at NMROOT and their path in the index.
      root = System.getProperty("java.io.tmpdir") + "/nxm-help-" + System.getProperty("user.name")
          + "/";
      System.setProperty("NMROOT", root);
    }
    try {
      BuildProps props = new BuildProps(root);
      String opt = MA.getU("/OPT");
      boolean index = MA.getState("/INDEX");
      String query = query();
      String indexPath = props.getPath("help.index.dir");
      HelpSearchEngine engine = new HelpSearchEngine();
      // The index is rebuilt on /INDEX or when its words table is missing; the pages are copied
      // first because the build reads them from the root.
      if (index || !new File(indexPath, "search_words_to_files.tbl").exists()) {
        copyPages(root);
        engine.runHelpIndex(props, null, null, false);
      }
      // An option's pages are added on top of whatever index now exists.
      if (!opt.isEmpty()) engine.updateHelpIndex(opt, props, null, null);
      // Indexing or adding an option with no query ends here without a search.
      if ((index || !opt.isEmpty()) && query.isEmpty()) return 9;
      // A headless session always uses the terminal search, whatever /TERM says.
      if (Theme.isHeadless() || MA.getState("/TERM")) {
        engine.runHelpCLI(props, query, MA.getState("/PATH"));
      } else {
        new MJHelp(indexPath).open(query);
      }
    } catch (IOException | URISyntaxException e) {
      M.error("HELP: " + e, e);
    } finally {
      if (noRoot) System.clearProperty("NMROOT");
    }
    return 9;
  }

  /** @return the arguments as typed, joined by blanks */
  private String query() {
    StringBuilder sb = new StringBuilder();
    for (int i = 1; i <= MA.numberOf(); i++) {
      String arg = MA.get(MA.getKey(i));
      // Empty and absent slots are skipped, and switches are not slots, so /TERM and /PATH never
      // enter the search string; typing HELP data file gives the string data file.
      if (arg != null && !arg.isEmpty()) sb.append((sb.length() > 0) ? " " : "").append(arg);
    }
    return sb.toString();
  }

  /** Copies the pages shipped on the class path to their folder under the root. */
  private static void copyPages(String root) throws IOException, URISyntaxException {
    URI uri = Help.class.getResource("/" + PAGES + "/").toURI();
    // A resource inside a jar is reached through a zip file system; a folder on disk is listed
    // directly.
    boolean inJar = uri.getScheme().equals("jar");
    // A null resource is allowed in try-with-resources and is simply not closed; the page stream
    // is closed before the jar file system.
    try (FileSystem jar = inJar ? FileSystems.newFileSystem(uri, Map.of()) : null;
        Stream<Path> pages = Files.list(inJar ? jar.getPath("/" + PAGES) : Paths.get(uri))) {
      Path to = Files.createDirectories(Paths.get(root, PAGES));
      // Only the top level of the folder is listed, and pages already at the target are
      // overwritten.
      for (Path page : (Iterable<Path>)pages::iterator) {
        Files.copy(page, to.resolve(page.getFileName().toString()),
            StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
