/*
 * Runs HELP/TERM through a ShellRun with scripted answers to its prompts, against a temporary
 * NMROOT shared by the whole class. The tests build the help index and check that each command in
 * commands.cnf has a page. They check query syntax through found, which pulls page names out of
 * the listing or the single displayed page. They also page through a chosen result, add an
 * option's pages, and run with NMROOT unset.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.ShellRun;
import nxm.sys.lib.TextFile;

/** HELP at the terminal: it builds the help index, finds the pages of a query and pages one. */
class HelpTest {
  @TempDir
  static Path root;

  /** A listed page, "  1)  TITLE (name.html)", or the one shown. */
  private static final Pattern PAGE = Pattern.compile("(?m)^ *\\d+\\) .*\\((\\w+)\\.html\\)$|^Displaying file: .*/(\\w+)\\.html$");

  @BeforeAll
  static void setRoot() {
    System.setProperty("NMROOT", root + "/");
  }

  @AfterAll
  static void clearRoot() {
    System.clearProperty("NMROOT");
  }

  /** @return what HELP/TERM printed for a query, answering its prompts */
  private static String help(String query, String... answers) {
    return new ShellRun(answers).run("HELP/TERM " + query);
  }

  /** @return the names of the pages HELP lists (or shows, for a single one) for a query */
  private static Set<String> found(String query) {
    Set<String> names = new TreeSet<>();
    // Answering Q quits after the first listing.
    Matcher m = PAGE.matcher(help(query, "Q"));
    while (m.find()) names.add((m.group(1) != null) ? m.group(1) : m.group(2));
    return names;
  }

  @Test
  void buildsTheIndexAndFindsThePagesOfQueries() throws Exception {
    String out = help("/INDEX");
    try (var pages = Files.list(root.resolve("htdocs/help"))) {
      // The count in the message must equal the number of files in htdocs/help.
      assertTrue(out.contains("Help index created. Indexed " + pages.count() + " files"), out);
    }
    assertTrue(Files.exists(root.resolve("htdocs/index/search_words_to_files.tbl")));
    // One page for each command.
    TextFile cnf = new TextFile("classpath:nxm/sys/cfg/commands.cnf");
    cnf.open();
    for (String line; (line = cnf.readProper()) != null;) {
      // Field 1 of each line is the command name; '*' is removed and the rest lowercased to give
      // the page name.
      String name = new Parser(line).get(1).replace("*", "").toLowerCase();
      assertTrue(Files.exists(root.resolve("htdocs/help/" + name + ".html")), name);
    }
    cnf.close();

    assertEquals(Set.of("fft"), found("FFT"), "one word");
    assertEquals(Set.of("fft"), found("spect"), "a word of five letters or more is a prefix");
    assertEquals(Set.of(), found("spec"), "a shorter one is a whole word");
    assertEquals(Set.of("help"), found("H"), "one letter: a title word starting with it");
    assertEquals(Set.of("polymap"), found("shapefile AND geojson"));
    assertEquals(Set.of("polymap", "shapemap"), found("polymap OR shapemap"));
    // ANDNOT keeps the pages that have shapefile but lack geojson.
    assertEquals(Set.of("shapemap"), found("shapefile ANDNOT geojson"));
    assertEquals(Set.of("polymap"), found("polymap OR shapefile AND geojson"), "AND before OR");
    assertEquals(Set.of("fcalculator"), found("(fcalculator OR calculator) AND files"));
    assertEquals(Set.of("fft"), found("\"power spectrum\""));
    assertEquals(Set.of(), found("\"spectrum power\""), "the words, but not as a phrase");
    assertEquals(Set.of("plot", "prescaler"), found("plot \"data file\""), "a word and a phrase");
    // ? stands for one character, and * for any run of characters.
    assertEquals(Set.of("shapemap"), found("shape?ap"));
    assertEquals(Set.of("polyeval", "polymap"), found("poly*"));
    assertTrue(found("*").contains("calculator"), "any word");
  }

  @Test
  void pagesTheChosenPageAndSaysWhenNothingIsFound() {
    // Answering 1 opens the first item, here shapemap, and Q then quits.
    String out = help("polymap OR shapemap", "1", "Q");
    assertTrue(out.contains("2 results found for: polymap OR shapemap"), out);
    assertTrue(out.contains("Enter item number or [N]ext/Quit/List ?: Displaying file: " + root + "/htdocs/help/shapemap.html"), out);
    assertTrue(out.contains("\n CREATE writes a new shapefile from a shapefile"), out);
    assertTrue(out.contains("view the following in your browser."), out);
    assertTrue(!out.contains("Displaying file: " + root + "/htdocs/help/polymap.html"), out);

    out = help("zzzz");
    assertTrue(out.contains("0 result found for: zzzz"), out);
    // Asked for the string when none is typed.
    out = help("", "Q");
    assertTrue(out.startsWith("Enter search string: ") && out.contains("0 result found for: Q"), out);
  }

  @Test
  void addsThePagesOfAnOption() throws Exception {
    // HELP runs once with no answers before the option's page exists.
    help("");
    Path docs = Files.createDirectories(root.resolve("nxm/user/docs"));
    Files.writeString(docs.resolve("widgets.html"), "<html><head><title>Widget guide</title></head>\n"
        + "<body><p>How to frobnicate the widgets.</p></body></html>\n");
    // /OPT=USER adds the pages under nxm/user/docs to the index.
    help("/OPT=USER");
    assertEquals(Set.of("widgets"), found("frobnicate"));
  }

  @Test
  void worksWithoutNmroot() {
    System.clearProperty("NMROOT");
    try {
      assertNull(Shell.getNmRoot());
      // ?ft matches only fft, so HELP displays it at once. With NMROOT unset, the pages live under
      // a folder starting nxm-help- in java.io.tmpdir.
      String out = help("/INDEX ?ft");
      assertTrue(out.contains("Displaying file: " + System.getProperty("java.io.tmpdir") + "/nxm-help-"), out);
      assertTrue(out.contains("/htdocs/help/fft.html"), out);
      assertNull(Shell.getNmRoot(), "NMROOT stands for the folder only while HELP runs");
    } finally {
      // Resets NMROOT, which the class's other tests depend on.
      setRoot();
    }
    assertNotNull(Shell.getNmRoot());
  }
}
