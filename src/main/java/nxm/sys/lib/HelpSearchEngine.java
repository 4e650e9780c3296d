/*
 * Builds a word index over help documents as plain table files, searches it, and runs a terminal
 * dialog that lists hits and pages through a chosen document. Indexer collects the files of the
 * configured API, help, training, users-guide and per-option docs directories. It writes one
 * numbered location file per source, holding PATH and TITLE under four-hex-digit keys, then reads
 * those files back to write a word-to-entries table and a title-initial table. Searcher loads
 * those two tables, turns a query with phrases, parentheses, AND/OR/ANDNOT and ? or * wildcards
 * into entry strings ranked best first, and resolves each entry through its location file into a
 * Document. An entry is a score digit, a three-character location and a file key, as in
 * "11000003". createIndexLocationTable must fill the static indexLocations table before an Indexer
 * runs, and the outer class creates one Searcher on first use and keeps it for later queries and
 * updates.
 */
package nxm.sys.lib;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;

import nxm.sys.inc.AsciiMap;
import nxm.sys.inc.InternalUseOnly;

import tools.BuildProps;

/**
 * Help search engine: builds a word index over the help documents and
 * searches that index from the command line.
 *
 * @see Searcher
 * @see Document
 * @see Indexer
 */
public class HelpSearchEngine extends JPanel implements AsciiMap {

  /**
   * findHits only ever appends to this model; findResultHitPath reads it back by the list's
   * selected index.
   */
  protected DefaultListModel<Document> resultsModel;
  /**
   * Selection source for findResultHitPath; its selected index is used directly on resultsModel,
   * so both must hold the same items in the same order.
   */
  protected JList<Document> results;
  /**
   * Midas context taken when the panel is built; the terminal methods use it for input prompts,
   * paged output and messages.
   */
  private Midas M = Shell.getMidasContext();

  /**
   * Create a HelpSearchEngine panel.
   */
  public HelpSearchEngine() throws HeadlessException {
  }

  /**
   * @return pointer to results model
   */
  protected DefaultListModel<Document> getResultsModel() {
    return resultsModel;
  }

  /**
   * Find hits in the search index based on the search String
   *
   * @param searcher    the Searcher to use to perform the query
   * @param queryString the search String
   * @param maxResults  the maximum number of hits allowed
   */
  protected String findHits(Searcher searcher, String queryString, int maxResults) throws ParseException {
    List<Document> hits;
    String statusMessage;
    // One hit more than maxResults is requested so an overflow can be seen: with maxResults 50 and
    // 51 hits the status reads "50+ results found for: ..." and only 50 are added. A negative
    // maxResults makes the searcher return every hit, and the maxResults >= 0 guard then skips the
    // cap.
    hits = searcher.query(queryString, maxResults + 1);
    queryString = queryString.trim();
    int len = hits.size();
    // Zero and one hit share the singular wording, so an empty search reports "0 result found for:
    // ...".
    if (len != 0 && len != 1) {
      if (len > maxResults && maxResults >= 0) {
        len = maxResults;
        statusMessage = len + "+ results found for: " + queryString;
      } else {
        statusMessage = len + " results found for: " + queryString;
      }
    } else {
      statusMessage = len + " result found for: " + queryString;
    }
    // Hits go after whatever the model already holds.
    for (int ii = 0; ii < len; ++ii) {
      resultsModel.addElement(hits.get(ii));
    }
    return statusMessage;
  }

  /**
   * Returns the path of the selected document, or an empty string when nothing is selected or the
   * slot holds null; an out-of-range index is logged with its stack trace and also yields the
   * empty string.
   */
  protected String findResultHitPath() {
    String path = "";
    int i = results.getSelectedIndex();
    if (i < 0) {
      return path;
    }
    try {
      Document doc = resultsModel.get(i);
      if (doc != null) {
        path = doc.getPath();
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      Shell.warnStackTrace("showResultHit Exception: " + e, e);
    }
    return path;
  }

  /**
   * Terminal help search: asks for a query when none is given, lists the hits, then lets the user
   * page through them. Exactly one hit skips both the list and the prompt and is displayed at
   * once. showpath switches list labels from bare file names to paths below NMROOT. Every exit
   * returns 9, including an empty query.
   */
  @InternalUseOnly
  public int runHelpCLI(BuildProps sysBuildProps, String queryStr, boolean showpath) {
    if (queryStr == null || queryStr.trim().length() == 0) {
      // An empty answer ends the command before the index is touched.
      queryStr = M.terminal.getInput("Enter search string: ", "").trim();
      if (queryStr.length() == 0) {
        return 9;
      }
    }
    List<Document> results = searchIndex(queryStr, sysBuildProps);
    int len = results.size();

    if (len != 1) {
      listResults(results, queryStr, showpath);
    }
    // ilist is both the loop counter and the item to show: N moves to the next item, L reprints
    // the list and the decrement keeps the same item for the next prompt, a number jumps straight
    // to that item so the following N shows the one after it, and other text re-prompts without
    // advancing. Q or a terminal interrupt leaves the loop.
    for (int ilist = 0; ilist < len; ilist++) {
      String ans = "N";
      // With a single hit ans stays "N", so that hit is shown without asking.
      if (len > 1) {
        ans = M.terminal.getInput("Enter item number or [N]ext/Quit/List ?: ", "");
      }
      if (M.terminal.getInterrupt() > 0) {
        break;
      }
      // Pressing Enter alone counts as Next.
      if (ans.length() == 0) {
        ans = "N";
      } else {
        ans = ans.trim().toUpperCase();
      }
      if (ans.startsWith("Q")) {
        break;
      }
      if (ans.startsWith("L")) {
        listResults(results, queryStr, showpath);
        --ilist;
      } else {
        if (ans.startsWith("N")) {
          if (ilist == len) {
            return 9;
          }
        } else {
          try {
            // An answer of 3 sets ilist to 3 and shows item 3; with 5 hits an answer of 12 reaches
            // the ilist >= len check below and ends the command.
            ilist = Integer.parseInt(ans);
          } catch (NumberFormatException nfe) {
            --ilist;
            continue;
          }
        }
        if (ilist >= len) {
          return 9;
        }
        Object obj = results.get(ilist);
        if (obj instanceof Document) {
          Document doc = (Document) obj;
          String docPath = doc.getPath();
          TextFile tf = new TextFile(M, new FileName(docPath, FileName.FNCase.KeepCase));
          if (tf.open(32)) {
            M.more(1);
            M.more("Displaying file: " + docPath);
            // HTML files are stripped of markup line by line; three flags track whether the
            // current line lies inside a pre, script or style block.
            boolean isHtml = tf.getMimeType().equals(HTML);
            boolean insidePreTag = false;
            boolean insideScriptTag = false;
            boolean insideStyleTag = false;
            String text;
            while (M.more() && (text = tf.read()) != null) {
              if (isHtml) {
                // The pre markers count only when a whole line is "<pre>" or "</pre>" in any case,
                // because matches needs the full line, while script and style openings are found
                // anywhere in a line. Opening tests run before closing tests, so a line such as
                // "<script>x</script>" leaves its flag cleared.
                if (!insidePreTag && PRE_OPEN_REGEX.matcher(text).matches()) {
                  insidePreTag = true;
                }
                if (insidePreTag && PRE_CLOSE_REGEX.matcher(text).matches()) {
                  insidePreTag = false;
                }
                if (!insideScriptTag && SCRIPT_OPEN_REGEX.matcher(text).find()) {
                  insideScriptTag = true;
                }
                if (insideScriptTag && SCRIPT_CLOSE_REGEX.matcher(text).find()) {
                  insideScriptTag = false;
                }
                if (!insideStyleTag && STYLE_OPEN_REGEX.matcher(text).find()) {
                  insideStyleTag = true;
                }
                if (insideStyleTag && STYLE_CLOSE_REGEX.matcher(text).find()) {
                  insideStyleTag = false;
                }
                text = StringUtil.html2Text(text);
                // Outside pre, blank lines are dropped, and so are lines inside script or style;
                // inside pre every line is kept so preformatted spacing survives. The flags were
                // already updated for this line, so the line with the opening tag is skipped and
                // the line with the closing tag is printed.
                if ((!insidePreTag && text.trim().length() == 0)
                    || (!insidePreTag && (insideScriptTag || insideStyleTag))) {
                  continue;
                }
              }
              M.more(text);
            }
            M.more(9);
            tf.close();
            M.println("For better formatting of the contents, view the following in your browser.\n " + docPath);
          }
        }
      }
    }
    return 9;
  }

  /**
   * Case-insensitive tag patterns shared by the terminal display and by Indexer; the script and
   * style openers stop before '>' so tags with attributes still match.
   */
  private static final Pattern PRE_OPEN_REGEX = Pattern.compile("(?i)<pre>");
  private static final Pattern PRE_CLOSE_REGEX = Pattern.compile("(?i)</pre>");
  private static final Pattern TITLE_OPEN_REGEX = Pattern.compile("(?i)<title>");
  private static final Pattern TITLE_CLOSE_REGEX = Pattern.compile("(?i)</title>");
  private static final Pattern SCRIPT_OPEN_REGEX = Pattern.compile("(?i)<script");
  private static final Pattern SCRIPT_CLOSE_REGEX = Pattern.compile("(?i)</script>");
  private static final Pattern STYLE_OPEN_REGEX = Pattern.compile("(?i)<style");
  private static final Pattern STYLE_CLOSE_REGEX = Pattern.compile("(?i)</style>");

  /**
   * list of items in order they will be referenced by user
   *
   * @param list     the documents found
   * @param query    the search string
   * @param showpath show the path from NMROOT instead of just the file name
   */
  private void listResults(List<Document> list, String query, boolean showpath) {
    // Numbers start at 0 so the printed numbers are the ones runHelpCLI accepts as item numbers;
    // M.more() can end the loop early when paging stops.
    int len = list.size();
    String statusMessage = len + " result";
    if (len != 0 && len != 1) {
      statusMessage += "s found for: ";
    } else {
      statusMessage += " found for: ";
    }
    M.more(1);
    M.more(statusMessage + query);
    String nmroot = Shell.getNmRoot();
    for (int i = 0; i < len && M.more(); ++i) {
      Document doc = list.get(i);
      String doctitle = doc.getTitle();
      String path = doc.getPath();
      // For "/nm/nxm/sys/docs/plot.html" with NMROOT "/nm/", filename is "plot.html" and
      // pathFromNMROOT is "nxm/sys/docs/plot.html"; when NMROOT does not occur in the path both
      // are the file name.
      String filename = path.substring(path.lastIndexOf('/') + 1);
      String pathFromNMROOT = filename;
      int nmrootIndex = path.indexOf(nmroot);
      if (nmrootIndex != -1) {
        pathFromNMROOT = path.substring(nmroot.length());
      }
      // A document without a title is labelled by its path below NMROOT even when showpath is off.
      if (doctitle == null || doctitle.equals("")) {
        doctitle = pathFromNMROOT;
      } else {
        if (showpath) {
          doctitle = doctitle + " (" + pathFromNMROOT + ")";
        } else {
          doctitle = doctitle + " (" + filename + ")";
        }
      }
      // Indices below 10 get one more leading space so one- and two-digit numbers line up: " 0) "
      // becomes "  0) ".
      String index = " " + i + ") ";
      if (i < 10) {
        index = " " + index;
      }
      M.more(index + " " + doctitle);
    }
    M.more(9);
  }

  /**
   * Creates the Searcher on first use and keeps it in the searcher field, so later queries and
   * updateHelpIndex reuse the tables it loaded. At most 100 documents come back; an index that
   * cannot be opened or a malformed query produces a warning and an empty list.
   */
  private List<Document> searchIndex(String queryStr, BuildProps sysBuildProps) {
    List<Document> results = new ArrayList<>(0);
    if (searcher == null) {
      String indexPath = sysBuildProps.getPath("help.index.dir");
      if (indexPath == null || indexPath.length() == 0) {
        M.error("help.index.dir not set in build.props!");
      }
      try {
        searcher = new Searcher(indexPath);
      } catch (IOException ioe) {
        M.warning("Cannot initialize help index search. " + ioe);
      }
    }
    try {
      if (searcher != null) {
        results = searcher.query(queryStr, 100);
      }
    } catch (ParseException pe) {
      String message = "Invalid search string. " + pe.getMessage();
      M.warning(message);
    }
    return results;
  }

  /**
   * Rebuilds the whole help index from build.props: help.index.dir is the output directory,
   * help.index.locations and help.index.useparent feed createIndexLocationTable, and
   * help.index.filter supplies the file filter when the caller passes none. moreDirs is appended
   * to the configured locations with the same '|' separator. The elapsed time is reported in whole
   * seconds, so 1999 ms shows as 1.
   */
  @InternalUseOnly
  public int runHelpIndex(BuildProps sysBuildProps, String filter, String moreDirs, boolean debug) {
    String indexPath = sysBuildProps.getPath("help.index.dir");
    // the value is not used, but a malformed property still fails here
    Integer.parseInt(sysBuildProps.getProperty("help.maxFieldLength", "100000"));
    String locations = sysBuildProps.getProperty("help.index.locations");
    String useParentDirs = sysBuildProps.getProperty("help.index.useparent");
    if (filter == null || filter.isEmpty()) {
      filter = sysBuildProps.getProperty("help.index.filter", filter);
    }
    if (indexPath == null || indexPath.length() == 0) {
      M.error("help.index.dir not set in build.props!");
    }
    if (moreDirs != null) {
      locations = locations + "|" + moreDirs;
    }
    // The location table has to be filled before the Indexer runs, because its table builders look
    // up API, HELP, TRAINING and USERSGUIDE in it.
    createIndexLocationTable(locations, useParentDirs);
    M.info("Creating help index at " + indexPath + " filter=" + filter + "\nThis may take a minute or two...");
    long startTime = System.currentTimeMillis();
    Indexer indexer = new Indexer(indexPath, filter);
    indexer.runIndexer(indexPath);
    long endTime = System.currentTimeMillis();
    int numDocs = indexer.getDocsCount();
    M.info("Help index created. Indexed " + numDocs + " files in " + (endTime - startTime) / 1000L + " seconds.");
    return 9;
  }

  /**
   * Fills the table of index locations, keyed by the upper-case name of the last directory.
   *
   * @param locations     '|' separated list of directories
   * @param useParentDirs directories for which the parent directory is used instead
   */
  private void createIndexLocationTable(String locations, String useParentDirs) {
    if (locations != null && locations.length() > 0) {
      if (debug) {
        M.info("indexing dirs = " + locations + "  -  useParentDirs =" + useParentDirs);
      }
      // Single or doubled backslashes become '/', so "C:\nm\docs\help" turns into
      // "C:/nm/docs/help" and is keyed "HELP".
      locations = locations.replaceAll(ONE_OR_TWO_BACKSLASH, "/");
      String[] dirs = locations.split("[|]");
      for (String dir : dirs) {
        dir = dir.trim();
        if (dir.length() > 0) {
          // useParentDirs is searched as plain text, so a directory counts when it occurs anywhere
          // in that string; such an entry is cut at its last '/', so "/nm/docs/api/html" is stored
          // as "/nm/docs/api" under key "API".
          boolean useParentDir = useParentDirs.indexOf(dir) != -1;
          if (useParentDir) {
            int beforeSub = dir.lastIndexOf('/');
            dir = dir.substring(0, beforeSub);
          }
          String key = dir.substring(dir.lastIndexOf('/') + 1);
          // indexLocations is static, so entries from earlier calls remain and a later directory
          // with the same last name replaces the earlier one.
          indexLocations.put(key.toUpperCase(), dir);
        }
      }
    }
  }

  /**
   * Adds the documents of one option tree to an existing index without a full rebuild. The
   * Searcher's loaded word and title-initial tables seed the merge, so the Searcher must exist
   * before the Indexer update runs, and loadSearchWordsTable is called afterwards so later queries
   * read the rewritten files.
   */
  @InternalUseOnly
  public int updateHelpIndex(String opt, BuildProps sysBuildProps, String filter, String moreDirs) {
    String indexPath = sysBuildProps.getPath("help.index.dir");
    if (indexPath == null || indexPath.length() == 0) {
      M.error("help.index.dir not set in build.props!");
    }
    String locations = sysBuildProps.getProperty("help.index.locations");
    String useParentDirs = sysBuildProps.getProperty("help.index.useparent");
    if (filter == null || filter.isEmpty()) {
      filter = sysBuildProps.getProperty("help.index.filter", filter);
    }
    if (moreDirs != null) {
      locations = locations + "|" + moreDirs;
    }
    createIndexLocationTable(locations, useParentDirs);
    Indexer indexer = new Indexer(indexPath, filter);
    if (searcher == null) {
      try {
        searcher = new Searcher(indexPath);
      } catch (IOException ioe) {
        M.warning("Cannot initialize help index search. " + ioe);
      }
    }
    indexer.updateHelpIndex(opt, searcher.searchWordsTable, searcher.titleCharTable);
    searcher.loadSearchWordsTable();
    return 9;
  }

  private Searcher searcher;

  /**
   * Writes the index files. Each source becomes a location file named by a type digit and a
   * two-hex-digit slot, such as 101.tbl, whose entries map a four-hex-digit key to {PATH, TITLE};
   * the search tables then name a document by location plus key, as in "1010003".
   */
  private static class Indexer {
    /**
     * Sum of the entries written by the full rebuild; the single-option path does not add to it.
     */
    private int docsCount = 0;
    private String indexPath = null;
    private FileUtil.FnFilter fnFilter = null;
    private Midas midas = Shell.getMidasContext();
    private String nmroot = Shell.getNmRoot();

    /**
     * Every character that is not a letter or digit becomes a word break; purely numeric words are
     * filtered by skipInt, which drops any longer than INT_MAX_DIGITS.
     */
    private static final Pattern NON_ALPHA_NUM_REGEX = Pattern.compile("\\P{Alnum}");
    private static final Pattern INT_REGEX = Pattern.compile("\\p{Digit}+");
    private static final int INT_MAX_DIGITS = 4;

    /**
     * First character of each location file name: help tables are 0xx, API 1xx, training 200,
     * users guide 300 and option docs 4xx, where xx is the option's slot.
     */
    private static final String HELP_TYPE_NUM = "0";
    private static final String API_TYPE_NUM = "1";
    private static final String TRAIN_TYPE_NUM = "2";
    private static final String USERS_TYPE_NUM = "3";
    private static final String OPTDOCS_TYPE_NUM = "4";

    /**
     * Per-file word scores, lower ranking higher: a word first seen that is also a title word
     * starts at TITLE_SCORE, any other at STARTING_NON_TITLE_SCORE, and each repeat subtracts
     * BONUS_INCREMENT divided by the file's word count, never going below MIN_NON_TITLE_SCORE. In
     * a 200-word file the step is 1.5, so a non-title word seen four times goes 6, 4.5, 3, 1.5 and
     * is written as 1.
     */
    private static final double STARTING_NON_TITLE_SCORE = 6;
    private static final double MIN_NON_TITLE_SCORE = 1;
    private static final double TITLE_SCORE = 0;
    private static final double BONUS_INCREMENT = 300;
    /**
     * Fixed file names in the index directory, set apart from the numbered location files.
     */
    private static final String SEARCH_WORDS_FILE_NAME = "search_words_to_files.tbl";
    private static final String TITLE_CHAR_FILE_NAME = "title_char_to_files.tbl";
    private static final String OPT_TREE_TABLE = "optTreeIndex.tbl";

    /**
     * Instantiates an Indexer object.
     */
    private Indexer(String indexPath, String filter) {
      // The filter is handed to FileUtil.createFnFilter together with "*.html|*.htm|*.txt"; the
      // result decides which files every table builder collects.
      this.indexPath = indexPath;
      fnFilter = FileUtil.createFnFilter(filter, "*.html|*.htm|*.txt");
    }

    private void runIndexer(String indexPath) {
      // makeSearchWords reads back the location files that makeIndexFiles has just written, so the
      // two must run in this order.
      makeIndexFiles();
      makeSearchWords();
    }

    public int updateHelpIndex(String opt, Table searchWordsTable, Table titleCharTable) {

      // An option that already has a slot in optTreeIndex.tbl is left alone. Otherwise its
      // location files are written first, and updateSearchWords then finds them by the slot suffix
      // in their names.
      Table optIndexTbl = Table.fromTableFile(midas, new FileName(indexPath + File.separator + OPT_TREE_TABLE, FileName.FNCase.KeepCase));
      if (optIndexTbl.containsKey(opt)) {
        midas.info("Not rebuilding help index for OPT:" + opt + " to do so run: make help all");
        return 9;
      }
      makeIndexFiles(opt);
      updateSearchWords(opt, searchWordsTable, titleCharTable);
      return 9;
    }

    private void makeIndexFiles() {
      // Each option from the OPT.PATH result gets a slot, in the order left by Util.reverseArray,
      // numbered from 1 in two hex digits: for options [x, y] X is 01 and Y is 02, so X's help,
      // API and docs lists land in 001.tbl, 101.tbl and 401.tbl. Slot 00 holds the help and API
      // files that belong to no option.
      String[] opts = midas.results.get("OPT.PATH").toString().toLowerCase().split(",");
      opts = Util.reverseArray(opts, 0);
      Table optIndexTbl = new Table();
      int opIdx = 1;
      for (String opt : opts) {
        // Slot keys are upper-cased, while the directory lookups below use the lower-cased names.
        optIndexTbl.put(opt.toUpperCase(), String.format("%02x", opIdx++));
      }
      Table[] apiTbls = createAPITables(opts, true);
      Table[] helpTbls = createHelpTables(opts, true);
      Table trainTbl = createMainDocsTable("training");
      Table usersTbl = createMainDocsTable("usersguide");

      int[] optDocsTblSizes = new int[opts.length];
      Arrays.fill(optDocsTblSizes, 0);
      Table[] optDocsTbls = new Table[opts.length];
      Arrays.setAll(optDocsTbls, i -> new Table());

      for (int optIdx = 0; optIdx < opts.length; optIdx++) {
        String opt = opts[optIdx];
        // Option docs live under NMROOT/nxm/<opt>/docs and are searched recursively; the stored
        // path starts at "nxm/", so "/nm/nxm/x/docs/a.html" is stored as "nxm/x/docs/a.html".
        File optDocsDir = new File(nmroot + "nxm/" + opt + "/docs");
        File[] optDocsFiles = FileUtil.findFiles(optDocsDir, fnFilter);
        for (File optDocsFile : optDocsFiles) {
          String absPath = optDocsFile.getAbsolutePath();
          String absPathSTD = absPath.replaceAll(ONE_OR_TWO_BACKSLASH, "/");
          String relPath = absPathSTD.substring(absPathSTD.indexOf("/nxm/" + opt + "/docs/") + 1);
          String title = readTitle(absPath);
          Table fileTbl = new Table("{PATH=" + relPath + ",TITLE=" + title + "}");
          // Entry keys count up per option in four hex digits: 0000, 0001, ... 0009, 000a.
          optDocsTbls[optIdx].put(String.format("%04x", optDocsTblSizes[optIdx]++), fileTbl);
        }
      }
      //create or update .tbl
      File indexDir = new File(indexPath);
      // The old contents go first, so makeSearchWords, which reads every .tbl file in the
      // directory, only sees the files written below.
      if (indexDir.exists()) {
        FileUtil.recursiveDelete(indexDir, false);//does not delete directory passed as arg to function
      }
      // Nothing is written when the directory neither exists nor can be created.
      if (indexDir.exists() || indexDir.mkdir()) {
        for (int apiTblIdx = 0; apiTblIdx < apiTbls.length; apiTblIdx++) {
          // docsCount adds up the entries of every table written here.
          docsCount += apiTbls[apiTblIdx].size();
          apiTbls[apiTblIdx].toTextFile(new TextFile(midas, new FileName(indexPath + File.separatorChar + API_TYPE_NUM + String.format("%02x", apiTblIdx) + ".tbl", FileName.FNCase.KeepCase)));
        }
        for (int helpTblIdx = 0; helpTblIdx < helpTbls.length; helpTblIdx++) {
          docsCount += helpTbls[helpTblIdx].size();
          helpTbls[helpTblIdx].toTextFile(new TextFile(midas, new FileName(indexPath + File.separatorChar + HELP_TYPE_NUM + String.format("%02x", helpTblIdx) + ".tbl", FileName.FNCase.KeepCase)));
        }
        docsCount += trainTbl.size();
        trainTbl.toTextFile(new TextFile(midas, new FileName(indexPath + File.separator + TRAIN_TYPE_NUM + "00" + ".tbl", FileName.FNCase.KeepCase)));
        docsCount += usersTbl.size();
        usersTbl.toTextFile(new TextFile(midas, new FileName(indexPath + File.separator + USERS_TYPE_NUM + "00" + ".tbl", FileName.FNCase.KeepCase)));
        for (int optDocsTblIdx = 0; optDocsTblIdx < optDocsTbls.length; optDocsTblIdx++) {
          docsCount += optDocsTblSizes[optDocsTblIdx];
          // Option docs tables are numbered from 01 to match the slots in the option table, so
          // there is no 400.tbl.
          optDocsTbls[optDocsTblIdx].toTextFile(new TextFile(midas, new FileName(indexPath + File.separator + OPTDOCS_TYPE_NUM + String.format("%02x", optDocsTblIdx + 1) + ".tbl", FileName.FNCase.KeepCase)));
        }
        optIndexTbl.toTextFile(new TextFile(midas, new FileName(indexPath + File.separator + OPT_TREE_TABLE, FileName.FNCase.KeepCase)));
      }
    }

    /**
     * Returns one table per option plus, when includeMainDir is set, a leading table for the API
     * directory itself; all stay empty when no API location is configured. Stored paths begin at
     * the directory above the one holding "/api": for "/nm/docs/api", the file
     * "/nm/docs/api/x/f.html" is stored as "docs/api/x/f.html".
     */
    private Table[] createAPITables(String[] opts, boolean includeMainDir) {
      String docPath = indexLocations.getS("API");
      int offset = includeMainDir ? 1 : 0;
      Table[] tbls = new Table[opts.length + offset];
      Arrays.setAll(tbls, i -> new Table());
      if (docPath == null) {
        return tbls;
      }
      String docPathSTD = docPath.toLowerCase().replaceAll(ONE_OR_TWO_BACKSLASH, "/");
      int indexRelPath = docPathSTD.substring(0, docPathSTD.lastIndexOf("/api")).lastIndexOf('/') + 1;
      if (includeMainDir) {
        File typeDir = new File(docPath);
        // The main directory is listed without recursion, so files in the option subdirectories
        // below it are not also counted in the main table; each option's subdirectory is then
        // searched recursively.
        addFiles(tbls, 0, typeDir, indexRelPath, false);
      }
      for (int optIdx = 0; optIdx < opts.length; optIdx++) {
        String opt = opts[optIdx];
        File typeDir = new File(docPath + "/" + opt.toLowerCase());
        addFiles(tbls, optIdx + offset, typeDir, indexRelPath, true);
      }
      return tbls;
    }

    /**
     * One recursive search finds all help files, which are then sorted by name: a path containing
     * "help/<opt>_", such as ".../help/foo_plot.html" for option foo, goes to that option's table,
     * and the first matching option wins. Other files go to table 0 when includeMainDir is set and
     * are left out otherwise.
     */
    private Table[] createHelpTables(String[] opts, boolean includeMainDir) {
      String docPath = indexLocations.getS("HELP");
      int offset = includeMainDir ? 1 : 0;
      Table[] tbls = new Table[opts.length + offset];
      Arrays.setAll(tbls, i -> new Table());
      if (docPath == null) {
        return tbls;
      }
      String docPathSTD = docPath.replaceAll(ONE_OR_TWO_BACKSLASH, "/");
      int indexRelPath = docPathSTD.substring(0, docPathSTD.lastIndexOf("/help")).lastIndexOf('/') + 1;
      File helpDir = new File(docPath);
      File[] helpFiles = FileUtil.findFiles(helpDir, fnFilter);
      for (File helpFile : helpFiles) {
        String absPath = helpFile.getAbsolutePath();
        String absPathSTD = absPath.replaceAll(ONE_OR_TWO_BACKSLASH, "/");
        String relPath = absPathSTD.substring(indexRelPath);
        String title = readTitle(absPath);
        Table fileTbl = new Table("{PATH=" + relPath + ",TITLE=" + title + "}");
        boolean fileInOpt = false;
        for (int optIdx = 0; optIdx < opts.length; optIdx++) {
          if (absPathSTD.contains("help/" + opts[optIdx] + "_")) {
            tbls[optIdx + offset].put(String.format("%04x", tbls[optIdx + offset].size()), fileTbl);
            fileInOpt = true;
            break;
          }
        }
        if (!fileInOpt && includeMainDir) {
          tbls[0].put(String.format("%04x", tbls[0].size()), fileTbl);
        }
      }
      return tbls;
    }

    /**
     * Single table for the training or usersguide location, listed without recursion; the type
     * name is both the upper-case indexLocations key and the directory name used to find where
     * stored paths begin.
     */
    private Table createMainDocsTable(String type) {
      String docPath = indexLocations.getS(type.toUpperCase());
      Table tbl = new Table();
      if (docPath == null) {
        return tbl;
      }
      String docPathSTD = docPath.toLowerCase().replaceAll(ONE_OR_TWO_BACKSLASH, "/");
      int indexRelPath = docPathSTD.substring(0, docPathSTD.lastIndexOf("/" + type.toLowerCase())).lastIndexOf('/') + 1;
      File docDir = new File(docPath);
      File[] docFiles = findFilesInDir(docDir);
      for (File finalFile : docFiles) {
        String absPath = finalFile.getAbsolutePath();
        String title = readTitle(absPath);
        String relPath = absPath.substring(indexRelPath).replaceAll(ONE_OR_TWO_BACKSLASH, "/");
        Table fileTbl = new Table("{PATH=" + relPath + ",TITLE=" + title + "}");
        tbl.put(String.format("%04x", tbl.size()), fileTbl);
      }
      return tbl;
    }

    /**
     * Appends each found file to tbls[index] under the next four-hex-digit key, with its path from
     * indexRelPath on and its HTML title.
     */
    private void addFiles(Table[] tbls, int index, File typeDir, int indexRelPath, boolean recursive) {
      File[] typeFiles = recursive ? FileUtil.findFiles(typeDir, fnFilter) : findFilesInDir(typeDir);
      for (File file : typeFiles) {
        String absPath = file.getAbsolutePath().replaceAll(ONE_OR_TWO_BACKSLASH, "/");
        String relPath = absPath.substring(indexRelPath);
        String title = readTitle(absPath);
        Table fileTbl = new Table("{PATH=" + relPath + ",TITLE=" + title + "}");
        tbls[index].put(String.format("%04x", tbls[index].size()), fileTbl);
      }
    }

    private File[] findFilesInDir(File dir) {
      // Only look in specified directory - no recursion
      List<File> dirFiles = new ArrayList<>();
      // A missing path or a plain file gives an empty array; with no filter every entry,
      // subdirectories included, is accepted.
      if (dir.isDirectory() && dir.exists()) {
        File files[] = dir.listFiles();
        for (int i = 0; i < files.length; ++i) {
          if (fnFilter == null || fnFilter.accept(files[i])) {
            dirFiles.add(files[i]);
          }
        }
      }
      return dirFiles.toArray(new File[dirFiles.size()]);
    }

    private void makeIndexFiles(String opt) {
      // Adds one option to an existing index: it takes slot count+1, so with three options
      // recorded it becomes 04 and writes 004.tbl, 104.tbl and 404.tbl. Its builders run without
      // the main-directory table, so index 0 of each returned array is the option's own list.
      Table optIndexTbl = Table.fromTableFile(midas, new FileName(indexPath + File.separator + OPT_TREE_TABLE, FileName.FNCase.KeepCase));
      int numKeys = optIndexTbl.size();
      optIndexTbl.put(opt, String.format("%02x", numKeys + 1));
      opt = opt.toLowerCase();
      String[] opts = {opt};
      Table[] apiTbl = createAPITables(opts, false);
      Table[] helpTbl = createHelpTables(opts, false);
      int optDocsTblSize = 0;
      Table optDocsTbl = new Table();

      File optDocsDir = new File(nmroot + "nxm/" + opt + "/docs");
      File[] optDocsFiles = FileUtil.findFiles(optDocsDir, fnFilter);
      for (File optDocsFile : optDocsFiles) {
        String absPath = optDocsFile.getAbsolutePath();
        String absPathSTD = absPath.replaceAll(ONE_OR_TWO_BACKSLASH, "/");
        String relPath = absPathSTD.substring(absPathSTD.indexOf("/nxm/" + opt + "/docs/") + 1);
        String title = readTitle(absPath);
        Table fileTbl = new Table("{PATH=" + relPath + ",TITLE=" + title + "}");
        optDocsTbl.put(String.format("%04x", optDocsTblSize++), fileTbl);
      }
      //create or update .tbl
      File indexDir = new File(indexPath);
      // The three location files are only written into an existing index directory, while the
      // option table is written in either case.
      if (indexDir.exists()) {
        apiTbl[0].toTextFile(new TextFile(midas, new FileName((indexPath + File.separatorChar + API_TYPE_NUM + String.format("%02x", numKeys + 1) + ".tbl"), FileName.FNCase.KeepCase)));
        helpTbl[0].toTextFile(new TextFile(midas, new FileName((indexPath + File.separatorChar + HELP_TYPE_NUM + String.format("%02x", numKeys + 1) + ".tbl"), FileName.FNCase.KeepCase)));
        optDocsTbl.toTextFile(new TextFile(midas, new FileName((indexPath + File.separator + OPTDOCS_TYPE_NUM + String.format("%02x", numKeys + 1) + ".tbl"), FileName.FNCase.KeepCase)));
      }
      optIndexTbl.toTextFile(new TextFile(midas, new FileName(indexPath + File.separator + OPT_TREE_TABLE, FileName.FNCase.KeepCase)));
    }

    /**
     * Reads back every location file except the two fixed tables and builds two maps: word to
     * entries "score+location+key", and title initial A to Z to entries "0+location+key". Both are
     * TreeMaps, so the output files come out in key order, the sorted order that evalStartsWith's
     * binary search relies on.
     */
    private void makeSearchWords() {
      Map<String, List<String>> masterIndexSearchWords = new TreeMap<String, List<String>>();
      Map<Integer, HashSet<String>> masterTitleCharWords = new TreeMap<>();
      // All 26 letters are pre-filled; title words that begin with a digit are skipped below.
      for (int ch = 'A'; ch <= 'Z'; ch++) {
        masterTitleCharWords.put(ch, new HashSet<String>());
      }
      try (Stream<Path> stream = Files.list(Paths.get(indexPath))) {
        stream.forEach((p) -> {
          File locationFile = p.toFile();
          String locationFileName = locationFile.getName();
          if (!locationFileName.endsWith(".tbl")
              || locationFileName.equals(SEARCH_WORDS_FILE_NAME)
              || locationFileName.equals(OPT_TREE_TABLE)) {
            return;
          }
          // The location is the file name without ".tbl", three characters such as "101", which
          // Searcher.query later cuts out of each entry with substring(1, 4).
          String location = locationFileName.substring(0, locationFileName.indexOf(".tbl"));
          Table locationFileTable = new Table(new TextFile(midas, new FileName(locationFile.getAbsolutePath(), FileName.FNCase.KeepCase)));
          for (String fileIdx : locationFileTable.getKeys()) {
            Table fileTbl = (Table) locationFileTable.get(fileIdx);
            String title = (String) fileTbl.get("TITLE");
            String relPath = (String) fileTbl.get("PATH");
            // Stored paths are relative, so NMROOT goes back in front before the document is read.
            String absPath = nmroot + relPath;
            String[] titleWords = !"".equals(title) ? toWords(title) : null;
            String[] textWords = null;

            TextFile indexFile = new TextFile(midas, new FileName(absPath, FileName.FNCase.KeepCase));
            if (titleWords != null) {
              for (String word : titleWords) {
                int ch = word.toUpperCase().charAt(0);
                if (ch < 'A' || ch > 'Z') {
                  continue;
                }
                HashSet<String> hs = masterTitleCharWords.get(ch);
                if (hs != null) {
                  // Title entries have the same shape as word entries with the best score 0, so
                  // query resolves searchTitles results like any other.
                  hs.add(TITLE_NUM + location + fileIdx);
                  masterTitleCharWords.put(ch, hs);
                }
              }
            }
            if (indexFile.open()) {
              String rawText = indexFile.readAll();
              if (indexFile.getMimeType().equals(HTML)) {
                String textFromHtml = textFromHtml(rawText);
                textWords = toWords(textFromHtml);
              } else {
                textWords = toWords(rawText);
              }
              indexFile.close();
              if (textWords != null) {
                if (textWords.length > 0) {
                  // The step shrinks as files grow: in a 50-word file it is 6, so one repeat takes
                  // a word from 6 straight to the floor of 1, while in a 3000-word file it is 0.1.
                  double bonusScore = BONUS_INCREMENT / textWords.length;
                  Map<String, Double> indexFileWords = new HashMap<String, Double>();
                  for (String word : textWords) {
                    if (skipInt(word)) {
                      continue;
                    }
                    if (wordInFilter(RESERVED_WORDS, word)) {
                      continue;
                    }
                    Double score = indexFileWords.get(word);
                    if (score == null) {
                      double startingScore = wordInFilter(titleWords, word) ? TITLE_SCORE : STARTING_NON_TITLE_SCORE;
                      indexFileWords.put(word, startingScore);
                    } else if (score > MIN_NON_TITLE_SCORE) {
                      double adjustedScore = Math.max(score - bonusScore, MIN_NON_TITLE_SCORE);
                      indexFileWords.put(word, adjustedScore);
                    }
                  }
                  for (String word : indexFileWords.keySet()) {
                    // The cast truncates, so 4.5 is written as 4; every score is one digit from 0
                    // to 6, which keeps it in the first character of the entry.
                    int score = (int) indexFileWords.get(word).doubleValue();
                    String wordEntry = Integer.toString(score) + location + fileIdx;
                    List<String> wordEntriesList = masterIndexSearchWords.get(word);
                    if (wordEntriesList == null) {
                      wordEntriesList = new ArrayList<String>();
                      masterIndexSearchWords.put(word, wordEntriesList);
                    }
                    wordEntriesList.add(wordEntry);
                  }
                }
              }
            }
          }
        });
      } catch (IOException e) {
        e.printStackTrace();
      }
      TextFile searchWordsFile = new TextFile(midas, new FileName(indexPath + File.separator + SEARCH_WORDS_FILE_NAME, FileName.FNCase.KeepCase));
      searchWordsFile.open(2);
      for (String word : masterIndexSearchWords.keySet()) {
        List<String> wordEntriesList = masterIndexSearchWords.get(word);
        // Sorting the strings puts lower scores first because the score leads, and the brackets
        // and spaces of the list text are removed, giving lines such as PLOT="11000003,60000012".
        Collections.sort(wordEntriesList);
        String listStr = wordEntriesList.toString();
        int listStrLen = listStr.length();
        if (listStrLen > 2) {
          listStr = listStr.substring(1, listStrLen - 1);
        }
        searchWordsFile.write(word + "=\"" + listStr.replace(" ", "") + "\"\n");
      }
      TextFile titleCharFile = new TextFile(midas, new FileName(indexPath + File.separator + TITLE_CHAR_FILE_NAME, FileName.FNCase.KeepCase));
      titleCharFile.open(2);
      for (int ch : masterTitleCharWords.keySet()) {
        HashSet<String> titleCharSet = masterTitleCharWords.get(ch);
        List<String> sortedList = new ArrayList<>(titleCharSet);
        Collections.sort(sortedList);
        String listStr = sortedList.toString();
        int listStrLen = listStr.length();
        if (listStrLen > 2) {
          listStr = listStr.substring(1, listStrLen - 1);
        }
        char letter = (char) ch;
        if (listStr != "[]") {
          titleCharFile.write(letter + "=\"" + listStr.replace(" ", "") + "\"\n");
        }
      }
      searchWordsFile.close();
      titleCharFile.close();
    }

    /**
     * Same scan and scoring as makeSearchWords, but seeded with the entries the Searcher already
     * loaded and limited to location files whose names end in the option's slot plus ".tbl", such
     * as 004.tbl, 104.tbl and 404.tbl for slot 04. Both output files are then rewritten whole from
     * the merged maps.
     */
    private void updateSearchWords(String opt, Table searchWordsTable, Table titleCharTable) {
      Map<String, List<String>> starterIndexSearchWords = new TreeMap<>();
      if (searchWordsTable != null) {
        for (String key : searchWordsTable.getKeys()) {
          String entry = searchWordsTable.getS(key);
          if (entry != null) {
            // Each loaded entry string is split back into its comma-separated items so new entries
            // can be appended to the same word's list.
            String[] hashScores = entry.split(",");
            ArrayList<String> mapEntry = new ArrayList<String>(Arrays.asList(hashScores));
            starterIndexSearchWords.put(key, mapEntry);
          }
        }
      }
      Map<String, List<String>> masterIndexSearchWords = new TreeMap<String, List<String>>(starterIndexSearchWords);
      Map<Integer, HashSet<String>> starterTitleCharWords = new TreeMap<>();
      if (titleCharTable != null) {
        for (String key : titleCharTable.getKeys()) {
          String entry = titleCharTable.getS(key);
          if (entry != null) {
            String[] hashScores = entry.split(",");
            HashSet<String> mapEntry = new HashSet<String>(Arrays.asList(hashScores));
            // Title table keys are single letters; the char code becomes the map key, matching
            // makeSearchWords.
            int ch = key.charAt(0);
            starterTitleCharWords.put(ch, mapEntry);
          }
        }
      }
      Map<Integer, HashSet<String>> masterTitleCharWords = new TreeMap<>(starterTitleCharWords);
      Table optIndexTbl = Table.fromTableFile(midas, new FileName(indexPath + File.separator + OPT_TREE_TABLE, FileName.FNCase.KeepCase));
      String opt_index = optIndexTbl.containsKey(opt) ? optIndexTbl.getS(opt) : "";
      try (Stream<Path> stream = Files.list(Paths.get(indexPath))) {
        stream.forEach((p) -> {
          File locationFile = p.toFile();
          String locationFileName = locationFile.getName();
          if (!locationFileName.endsWith(opt_index + ".tbl")
              || locationFileName.equals(SEARCH_WORDS_FILE_NAME)) {
            return;
          }
          String location = locationFileName.substring(0, locationFileName.indexOf(".tbl"));
          Table locationFileTable = new Table(new TextFile(midas, new FileName(locationFile.getAbsolutePath(), FileName.FNCase.KeepCase)));
          for (String fileIdx : locationFileTable.getKeys()) {
            Table fileTbl = (Table) locationFileTable.get(fileIdx);
            String title = (String) fileTbl.get("TITLE");
            String relPath = (String) fileTbl.get("PATH");
            String absPath = nmroot + relPath;
            String[] titleWords = !"".equals(title) ? toWords(title) : null;
            String[] textWords = null;

            TextFile indexFile = new TextFile(midas, new FileName(absPath, FileName.FNCase.KeepCase));
            if (titleWords != null) {
              for (String word : titleWords) {
                int ch = word.toUpperCase().charAt(0);
                if (ch < 'A' || ch > 'Z') {
                  continue;
                }
                HashSet<String> hs = masterTitleCharWords.get(ch);
                if (hs != null) {
                  hs.add(TITLE_NUM + location + fileIdx);
                  masterTitleCharWords.put(ch, hs);
                }
              }
            }
            if (indexFile.open()) {
              String rawText = indexFile.readAll();
              if (indexFile.getMimeType().equals(HTML)) {
                String textFromHtml = textFromHtml(rawText);
                textWords = toWords(textFromHtml);
              } else {
                textWords = toWords(rawText);
              }
              indexFile.close();
              if (textWords != null) {
                if (textWords.length > 0) {
                  double bonusScore = BONUS_INCREMENT / textWords.length;
                  Map<String, Double> indexFileWords = new HashMap<String, Double>();
                  for (String word : textWords) {
                    if (skipInt(word)) {
                      continue;
                    }
                    if (wordInFilter(RESERVED_WORDS, word)) {
                      continue;
                    }
                    Double score = indexFileWords.get(word);
                    if (score == null) {
                      double startingScore = wordInFilter(titleWords, word) ? TITLE_SCORE : STARTING_NON_TITLE_SCORE;
                      indexFileWords.put(word, startingScore);
                    } else if (score > MIN_NON_TITLE_SCORE) {
                      double adjustedScore = Math.max(score - bonusScore, MIN_NON_TITLE_SCORE);
                      indexFileWords.put(word, adjustedScore);
                    }
                  }
                  for (String word : indexFileWords.keySet()) {
                    int score = (int) indexFileWords.get(word).doubleValue();
                    String wordEntry = Integer.toString(score) + location + fileIdx;
                    List<String> wordEntriesList = masterIndexSearchWords.get(word);
                    if (wordEntriesList == null) {
                      wordEntriesList = new ArrayList<String>();
                      masterIndexSearchWords.put(word, wordEntriesList);
                    }
                    wordEntriesList.add(wordEntry);
                  }
                }
              }
            }
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
      TextFile searchWordsFile = new TextFile(midas, new FileName(indexPath + File.separator + SEARCH_WORDS_FILE_NAME, FileName.FNCase.KeepCase));
      searchWordsFile.open(2);
      for (String word : masterIndexSearchWords.keySet()) {
        List<String> wordEntriesList = masterIndexSearchWords.get(word);
        Collections.sort(wordEntriesList);
        String listStr = wordEntriesList.toString();
        int listStrLen = listStr.length();
        if (listStrLen > 2) {
          listStr = listStr.substring(1, listStrLen - 1);
        }
        searchWordsFile.write(word + "=\"" + listStr.replace(" ", "") + "\"\n");
      }
      TextFile titleCharFile = new TextFile(midas, new FileName(indexPath + File.separator + TITLE_CHAR_FILE_NAME, FileName.FNCase.KeepCase));
      titleCharFile.open(2);
      for (int ch : masterTitleCharWords.keySet()) {
        HashSet<String> titleCharSet = masterTitleCharWords.get(ch);
        List<String> sortedList = new ArrayList<>(titleCharSet);
        Collections.sort(sortedList);
        String listStr = sortedList.toString();
        int listStrLen = listStr.length();
        if (listStrLen > 2) {
          listStr = listStr.substring(1, listStrLen - 1);
        }
        char letter = (char) ch;
        if (listStr != "[]") {
          titleCharFile.write(letter + "=\"" + listStr.replace(" ", "") + "\"\n");
        }
      }
      searchWordsFile.close();
      titleCharFile.close();
    }

    /**
     * Removes the title element, then every script and style block, and converts what remains with
     * StringUtil.html2Text.
     */
    private static String textFromHtml(String textFromHtml) {
      Matcher titleOpen = TITLE_OPEN_REGEX.matcher(textFromHtml);
      Matcher titleClose = TITLE_CLOSE_REGEX.matcher(textFromHtml);
      if (titleOpen.find() && titleClose.find()) {
        String rawTitle = textFromHtml.substring(titleOpen.start(), titleClose.end());
        textFromHtml = textFromHtml.replace(rawTitle, "");
      }
      Matcher scriptOpen = SCRIPT_OPEN_REGEX.matcher(textFromHtml);
      Matcher scriptClose = SCRIPT_CLOSE_REGEX.matcher(textFromHtml);
      //allow for multiple script blocks
      int offset = 0;
      // The matchers keep scanning the string as it was before any removal, so each later match is
      // shifted back by the length already removed: after a 30-character block at 10..40 is cut, a
      // block found at 100..130 is cut at 70..100.
      while (scriptOpen.find() && scriptClose.find()) {
        String rawScript = textFromHtml.substring(scriptOpen.start() - offset, scriptClose.end() - offset);
        textFromHtml = textFromHtml.replace(rawScript, "");
        offset += rawScript.length();
      }
      Matcher styleOpen = STYLE_OPEN_REGEX.matcher(textFromHtml);
      Matcher styleClose = STYLE_CLOSE_REGEX.matcher(textFromHtml);
      offset = 0;
      while (styleOpen.find() && styleClose.find()) {
        String rawStyle = textFromHtml.substring(styleOpen.start() - offset, styleClose.end() - offset);
        textFromHtml = textFromHtml.replace(rawStyle, "");
        offset += rawStyle.length();
      }
      textFromHtml = StringUtil.html2Text(textFromHtml);
      return textFromHtml;
    }

    /**
     * Get method for docsCount.
     *
     * @return Returns the docsCount.
     */
    private int getDocsCount() {
      return docsCount;
    }

    /**
     * Returns the raw text between the first <title> and the first </title> of an HTML file, tags
     * and entities untouched; non-HTML and unreadable files give an empty title, which
     * makeSearchWords treats as no title words.
     */
    private String readTitle(String absFilePath) {
      String title = "";
      TextFile tf = new TextFile(midas, new FileName(absFilePath, FileName.FNCase.KeepCase));
      if (tf.open()) {
        if (tf.getMimeType().equals(HTML)) {
          String rawText = tf.readAll();
          Matcher titleOpen = TITLE_OPEN_REGEX.matcher(rawText);
          Matcher titleClose = TITLE_CLOSE_REGEX.matcher(rawText);
          if (titleOpen.find() && titleClose.find()) {
            title = rawText.substring(titleOpen.end(), titleClose.start());
          }
        }
        tf.close();
      }
      return title;
    }

    /**
     * "Fast-Fourier (FFT)" becomes "FAST FOURIER  FFT " before StringUtil.cleanSplit breaks it
     * into words.
     */
    private static String[] toWords(String text) {
      text = text.toUpperCase();
      text = NON_ALPHA_NUM_REGEX.matcher(text).replaceAll(" ");
      String[] words = StringUtil.cleanSplit(text);
      return words;
    }

    /**
     * Exact, case-sensitive match; callers pass upper-cased words, and a null list, as for an
     * untitled file, matches nothing.
     */
    private boolean wordInFilter(String[] wordFilter, String word) {
      if (wordFilter == null) {
        return false;
      }
      for (String stopWord : wordFilter) {
        if (stopWord.equals(word)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Returns true for numbers to leave out of the index. Non-numeric words are kept; numbers over
     * four digits are dropped; numbers in INTS_TO_KEEP are kept; of the rest only powers of two
     * from 2 up survive, so "64" and "2048" stay while "65", "1" and "12345" go. Since no
     * five-digit number is ever indexed, no indexed word can look like a query expression key.
     */
    private boolean skipInt(String word) {
      Matcher matcher = INT_REGEX.matcher(word);
      if (!matcher.matches()) {//not an int
        return false;
      }
      if (word.length() > INT_MAX_DIGITS) {//too big
        return true;
      }
      int wordInt = Integer.parseInt(word);
      for (int num : INTS_TO_KEEP) {//interesting int
        if (num == wordInt) {
          return false;
        }
      }
      return wordInt < 2 || Long.bitCount(wordInt) != 1;
    }

  }

  /**
   * Runs queries against the two tables written by Indexer. Results of phrases, parenthesised
   * groups and AND/ANDNOT steps are stored in expressionsTable under five-digit keys from 10000,
   * and those keys then stand in the query text like ordinary words. Table and counter are reset
   * at the start of each query, so a key only has meaning inside the query that made it.
   */
  @InternalUseOnly("Moved from intr.Help")
  public static class Searcher {
    private Midas midas = Shell.getMidasContext();
    private String nmroot = Shell.getNmRoot();
    private String indexPath = null;
    /**
     * Package-visible so the enclosing class can hand them to Indexer.updateHelpIndex; they stay
     * null until loadSearchWordsTable finds the files.
     */
    Table searchWordsTable = null;
    Table titleCharTable = null;
    /**
     * Sorted key array used by the binary searches in evalStartsWith and by the regex scan.
     */
    private String[] searchWordsTableKeys = null;
    private Table expressionsTable = null;
    private static final int EXPRESSION_KEY_1 = 10000;
    private int expressionNum;
    /**
     * Shortest single-word query searched as a prefix; static, so setStartsWithMin changes it for
     * every Searcher.
     */
    private static int minStartsWith = 5;
    private static final char WILDCARD = '?';
    private static final char MULT_WILDCARD = '*';

    /**
     * A missing index leaves the tables null, and query then returns an empty list.
     */
    public Searcher(String indexPath) throws IOException {
      setIndexPath(indexPath);
      loadSearchWordsTable();
    }

    public static void setStartsWithMin(int min) {
      minStartsWith = min;
    }

    /**
     * Can be called again to pick up rewritten files; the key array is refreshed together with the
     * word table.
     */
    private void loadSearchWordsTable() {
      TextFile searchWordsFile = new TextFile(midas, new FileName(indexPath + File.separator + Indexer.SEARCH_WORDS_FILE_NAME, FileName.FNCase.KeepCase));
      if (searchWordsFile.exists() && searchWordsFile.open()) {
        searchWordsTable = new Table(searchWordsFile);
        searchWordsTableKeys = searchWordsTable.getKeys();
      }
      TextFile titleCharFile = new TextFile(midas, new FileName(indexPath + File.separator + Indexer.TITLE_CHAR_FILE_NAME, FileName.FNCase.KeepCase));
      if (titleCharFile.exists() && titleCharFile.open()) {
        titleCharTable = new Table(titleCharFile);
      }
    }

    /**
     * Picks an evaluation path for the query, collects entry strings ranked best first, then opens
     * each entry's location file to build a Document, stopping after maxResults entries. Zero or
     * less means no limit, and an odd number of double quotes returns nothing.
     */
    public List<Document> query(String queryString, int maxResults) throws ParseException {
      expressionsTable = new Table();
      expressionNum = EXPRESSION_KEY_1;
      List<Document> list = new ArrayList<>();
      ArrayList<String> filesList = new ArrayList<String>();
      if (searchWordsTable == null) {
        return list;
      }
      if (maxResults <= 0) {
        maxResults = Integer.MAX_VALUE;
      }
      if (queryString != null && queryString.length() > 0) {//!empty
        String queryStringUC = queryString.toUpperCase();
        String justTheQuotes = "";
        int iSpace = -1;
        justTheQuotes = queryStringUC.replaceAll("[^\"]", "");
        if (justTheQuotes.length() > 0) {//has a "
          if (justTheQuotes.length() % 2 != 0) {//quotes do not come in pairs
            return list;
          }
          // Quoted phrases are replaced before any other parsing, so the later steps see each
          // phrase as a single word.
          queryStringUC = preprocessPhrases(queryStringUC);
        }
        if (debug) {
          System.out.println("query string after quotes stripped [" + queryStringUC + "]");
        }
        boolean hasWildCard = queryStringUC.contains(""+WILDCARD) || queryStringUC.contains(""+MULT_WILDCARD);
        // Anything with '(' goes to evalComplexSearch; text whose only space is trailing is one
        // finished word; other text with spaces is normalised by preprocessExpression; a single
        // word with ? or * is a pattern; a plain single word is handled by length below.
        if (queryStringUC.indexOf('(') >= 0) {
          filesList = evalComplexSearch(queryStringUC);
        } else if ((iSpace = queryStringUC.indexOf(' ')) >= 0) {
          // A trailing space marks the word as finished, so "PLOT " searches PLOT exactly instead
          // of as a prefix.
          if (iSpace == queryStringUC.length() - 1) {
            if (hasWildCard) {
              filesList = evalWildcard(queryStringUC.trim());
            } else {
              filesList = fullWordSearch(queryStringUC.trim());
            }
          } else {
            String processedExpression = preprocessExpression(queryStringUC);
            // preprocessExpression can leave one word and a trailing space, as when "PLOT AN" ends
            // with a partly typed operator; that word is then searched alone.
            if (processedExpression.indexOf(' ') == processedExpression.length() - 1) {
              if (hasWildCard) {
                filesList = evalWildcard(processedExpression.trim());
              } else {
                filesList = fullWordSearch(processedExpression.trim());
              }
            } else {
              filesList = evalExpression(processedExpression);
            }
          }
        } else if (queryStringUC.contains(""+WILDCARD)||queryStringUC.contains(""+MULT_WILDCARD)) {
          filesList = evalWildcard(queryStringUC);
        } else {//one word to search
          // Length is taken from the query as typed: with the default minimum, five or more
          // characters search as a prefix, so "FILTE" finds FILTER and FILTERS; two to four must
          // match a whole word; one character lists documents with a title word starting with it.
          if (queryString.length() >= minStartsWith) {//if big enough search for startsWith
            filesList = evalWildcard(queryStringUC + MULT_WILDCARD);
          } else if (queryString.length() > 1) {
            filesList = fullWordSearch(queryStringUC.trim());
          } else {
            filesList = searchTitles(queryString);
          }
        }
      }
      if (debug) {
        System.out.println("query filesList:" + filesList);
      }
      // An empty entry string splits into one empty item, which counts as no hits.
      boolean filesListNotEmpty = filesList != null && !filesList.isEmpty() && !(filesList.size() == 1 && filesList.get(0).equals(""));
      if (filesListNotEmpty) {
        String[] wordEntriesList = filesList.toArray(new String[filesList.size()]);
        for (int i = 0; i < wordEntriesList.length && i < maxResults; i++) {
          String wordEntry = wordEntriesList[i];
          if (wordEntry.length() == 0) {
            continue;
          }
          // In "11000003" the first character is the score, "100" the location file and "0003" the
          // file key.
          String location = wordEntry.substring(1, 4);
          TextFile locationFile = new TextFile(midas, new FileName(indexPath + File.separator + location + ".tbl", FileName.FNCase.KeepCase));
          if (locationFile.exists() && locationFile.open()) {
            String fileIdx = wordEntry.substring(4);
            Table locationFileTbl = new Table(locationFile);
            Table indexFileTbl = (Table) locationFileTbl.get(fileIdx);
            String path = (String) indexFileTbl.get("PATH");
            String title = (String) indexFileTbl.get("TITLE");
            // PATH is stored relative, so NMROOT is put back in front.
            Document doc = new Document(nmroot + path, title);
            list.add(doc);
            locationFile.close();
          }
        }
      }
      return list;
    }

    /**
     * Normalises operator spellings and inserts implicit ANDs, so "FFT PLOT" becomes "FFT AND
     * PLOT*". OR and AND must follow a word, otherwise the whole query is rejected with an empty
     * string; AND followed by NOT or ! becomes ANDNOT; - and ANDNOT are accepted in any position.
     */
    private String preprocessExpression(String queryStringUC) {
      if (debug) {
        System.out.println("preprocessExpression queryStringUC[" + queryStringUC + "]");
      }
      String[] expressionParts = queryStringUC.split("\\s+");
      String cleanExpression = "";
      boolean opAllowed = false;
      for (int i = 0; i < expressionParts.length; i++) {
        String curPart = expressionParts[i];
        if ("|".equals(curPart) || "||".equals(curPart) || "OR".equals(curPart)) {
          if (opAllowed) {
            cleanExpression += " OR";
            opAllowed = false;
          } else {
            return invalidExpression(queryStringUC);
          }
        } else if ("+".equals(curPart) || "&&".equals(curPart) || "AND".equals(curPart)) {
          if (opAllowed) {
            if (i + 1 < expressionParts.length && ("NOT".equals(expressionParts[i + 1]) || "!".equals(expressionParts[i + 1]))) {
              i++;
              cleanExpression += " ANDNOT";
            } else {
              cleanExpression += " AND";
            }
            opAllowed = false;
          } else {
            return invalidExpression(queryStringUC);
          }
        } else if ("-".equals(curPart) || "ANDNOT".equals(curPart)) {
          cleanExpression += " ANDNOT";
          opAllowed = false;
        } else if (i == expressionParts.length - 1 && (curPart.equals("|") || curPart.equals("O")
            || curPart.equals("&") || curPart.equals("A") || curPart.equals("AN")
            || curPart.equals("ANDN") || curPart.equals("ANDNO"))) {
          // A last token that is only the start of an operator, such as "AN" or "ANDNO", is taken
          // as still being typed: it becomes a space and blocks the trailing wildcard, so "PLOT
          // AN" gives "PLOT ".
          cleanExpression += " ";
          opAllowed = false;
        } else {
          if (opAllowed) {
            cleanExpression += " AND " + curPart;
          } else {
            if (i == 0) {
              cleanExpression += curPart;
            } else {
              cleanExpression += " " + curPart;
            }
          }
          opAllowed = true;
        }
      }
      // The last word gets a trailing * unless the text ended with a space, so results follow a
      // word while it is being typed.
      if (queryStringUC.charAt(queryStringUC.length() - 1) != ' ' && opAllowed
          && cleanExpression.charAt(cleanExpression.length() - 1) != ' ') {
        cleanExpression += "" + MULT_WILDCARD;//wildcard to end of the last word
      }
      if (debug) {
        System.out.println("cleanExpression[" + cleanExpression + "]");
      }
      return cleanExpression;
    }

    /**
     * The empty string tells query the expression was rejected.
     */
    private static String invalidExpression(String queryStringUC) {
      return "";
    }

    /**
     * Exact lookup: five-digit keys come from this query's expressionsTable, other words from the
     * index. An unknown word gives an empty list; found entries keep their stored order, best
     * score first.
     */
    private ArrayList<String> fullWordSearch(String word) {
      if (debug) {
        System.out.println("fullWordSearch :" + word);
      }
      ArrayList<String> filesList = new ArrayList<String>();
      String wordFileNums;
      if (isExpressionWord(word)) {
        wordFileNums = expressionsTable.getS(word);
      } else {
        wordFileNums = searchWordsTable.getS(word);
      }
      if (wordFileNums != null) {
        String[] fileNums = wordFileNums.split(",");
        filesList = new ArrayList<String>(Arrays.asList(fileNums));
      }
      return filesList;
    }

    /**
     * Single-letter queries: returns the entries of documents with a title word starting with that
     * letter, all scored 0, or an empty list when the table or the letter is missing.
     */
    private ArrayList<String> searchTitles(String letter) {
      if (titleCharTable == null) {
        return new ArrayList<String>();
      }
      String entry = titleCharTable.getS(letter.toUpperCase());
      if (entry == null) {
        return new ArrayList<String>();
      }
      String[] titleCharHash = entry.split(",");
      if (titleCharHash == null || titleCharHash.length == 0) {
        return new ArrayList<String>();
      }
      if (debug) {
        System.out.println("searchTitles returning ArrayList from " + Arrays.asList(titleCharHash));
      }
      return new ArrayList<String>(Arrays.asList(titleCharHash));
    }

    private ArrayList<String> evalWildcard(String luceneRegex) {
      if (debug) {
        System.out.println("evalWildcard " + luceneRegex);
      }
      // A lone trailing "*" after a prefix, with no "?", uses the sorted-key prefix search.
      // Anything else becomes a regular expression where "?" is one character and "*" any run,
      // so "H?LP*" becomes "H.LP.*". String.matches needs the whole key to match.
      if (luceneRegex.length() > 1 && !luceneRegex.contains(""+WILDCARD) && luceneRegex.indexOf(""+MULT_WILDCARD) == luceneRegex.length() - 1) {
        return evalStartsWith(luceneRegex.substring(0, luceneRegex.length() - 1));
      } else {
        String javaRegex = luceneRegex.replaceAll("\\"+WILDCARD, "\\.");
        javaRegex = javaRegex.replaceAll("\\"+MULT_WILDCARD, "\\.*");
        return evalRegexMatch(javaRegex);
      }
    }

    /**
     * Two binary searches over the sorted keys bound the block starting with prefix: the first key
     * not below prefix, and the first key not below prefix with its last character raised by one,
     * so "PLO" searches up to "PLP". Keys in that range start with prefix, which the loop test
     * confirms.
     */
    private ArrayList<String> evalStartsWith(String prefix) {
      if (debug) {
        System.out.println("evalStartsWith prefix[" + prefix + "]");
      }
      int idx = Arrays.binarySearch(searchWordsTableKeys, prefix);
      if (idx < 0) {
        idx = -(idx + 1);
      }
      char nextChar = (char) (prefix.charAt(prefix.length() - 1) + 1);
      String beyond = prefix.length() > 1 ? prefix.substring(0, prefix.length() - 1) + nextChar : "" + nextChar;
      int idxBeyond = Arrays.binarySearch(searchWordsTableKeys, idx, searchWordsTableKeys.length, beyond);
      if (idxBeyond < 0) {
        idxBeyond = -(idxBeyond + 1);
      }
      // filesMatch holds each document once, with its best score over all matching words.
      HashMap<String, Integer> filesMatch = new HashMap<String, Integer>();
      for (int i = idx; i < idxBeyond; i++) {
        if (searchWordsTableKeys[i].startsWith(prefix)) {
          populateFilesMatch(i, filesMatch);
        } else {
          System.out.println("looking for prefix:" + prefix + " on word " + searchWordsTableKeys[i]);
        }
      }
      return bestMatches(filesMatch);
    }

    /**
     * Tests every key, unlike the range search of evalStartsWith.
     */
    private ArrayList<String> evalRegexMatch(String javaRegex) {
      if (debug) {
        System.out.println("evalRegexMatch javaRegex:" + javaRegex);
      }
      HashMap<String, Integer> filesMatch = new HashMap<String, Integer>();
      for (int i = 0; i < searchWordsTableKeys.length; i++) {
        if (searchWordsTableKeys[i].matches(javaRegex)) {
          populateFilesMatch(i, filesMatch);
        }
      }
      return bestMatches(filesMatch);
    }

    /**
     * Expands the stored entry list of the i-th key into filesMatch.
     */
    private void populateFilesMatch(int i, HashMap<String, Integer> filesMatch) {
      if (debug) {
        System.out.println("populateFilesMatch i:" + i);
      }
      String entry = searchWordsTable.getS(searchWordsTableKeys[i]);
      if (entry == null) {
        return;
      }
      String[] wordEntriesList = entry.split(",");
      populateFilesMatch(wordEntriesList, filesMatch);
    }

    /**
     * The first character of each item is the score and the rest, location plus file key, names
     * the document; when several words hit one document the lowest score is kept. For
     * PLOT="31000003" and PLOTS="11000003", document "1000003" ends up with score 1.
     */
    private void populateFilesMatch(String[] wordEntriesList, HashMap<String, Integer> filesMatch) {
      if (debug) {
        System.out.println("begin populateFilesMatch");
      }
      for (int file = 0; file < wordEntriesList.length; file++) {
        if (wordEntriesList[file].length() == 0) {
          continue;
        }
        String fileHash = wordEntriesList[file].substring(1);
        Integer prevScore = filesMatch.getOrDefault(fileHash, Integer.MAX_VALUE);
        int currScore = Integer.valueOf(wordEntriesList[file].substring(0, 1));
        if (currScore < prevScore) {
          filesMatch.put(fileHash, currScore);
        }
      }
      if (debug) {
        System.out.println("end populateFilesMatch");
      }
    }

    /**
     * Turns the map back into "score+document" strings and sorts them; with one-digit scores
     * string order ranks by score first, then by location and file key.
     */
    private ArrayList<String> bestMatches(HashMap<String, Integer> filesMatch) {
      ArrayList<String> scoreHash = new ArrayList<String>();
      for (String key : filesMatch.keySet()) {
        scoreHash.add(String.valueOf(filesMatch.get(key)) + key);
      }
      Collections.sort(scoreHash);
      return scoreHash;
    }

    /**
     * Evaluates a flat expression left to right. AND and ANDNOT are applied at once to their
     * neighbours and the result key replaces the right operand, while OR operands are only
     * collected and combined at the end. That gives AND precedence over OR: "A OR B AND C"
     * computes B AND C as key 10000, then A OR 10000.
     */
    private ArrayList<String> evalExpression(String expression) {
      if (debug) {
        System.out.println("evalExpression:" + expression);
      }
      String[] expParts = expression.split("\\s+");
      String orOnlyExpression = "";
      for (int i = 1; i < expParts.length - 1; i += 2) {
        ArrayList<String> scoreHash = null;
        String expressionKey = null;
        boolean newKey = false;
        switch (expParts[i]) {
          case "AND":
            scoreHash = andOp(expParts[i - 1], expParts[i + 1]);
            // The left operand (a word, or the key of the previous step) is cut off the end of
            // orOnlyExpression ("10000 " removed), so only the newest key remains.
            if (orOnlyExpression.endsWith(expParts[i - 1] + " ")) {
              int newLength = orOnlyExpression.length() - expParts[i - 1].length() - 1;
              newLength = Math.max(0, newLength);
              orOnlyExpression = orOnlyExpression.substring(0, newLength);
              if (debug) {
                System.out.println(expParts[i - 1] + " AND " + expParts[i + 1] + " orOnlyExpression:" + orOnlyExpression);
              }
            }
            newKey = true;
            break;
          case "ANDNOT":
            scoreHash = andNotOp(expParts[i - 1], expParts[i + 1]);
            if (orOnlyExpression.endsWith(expParts[i - 1] + " ")) {
              int newLength = orOnlyExpression.length() - expParts[i - 1].length() - 1;
              newLength = Math.max(0, newLength);
              orOnlyExpression = orOnlyExpression.substring(0, newLength);
              if (debug) {
                System.out.println(expParts[i - 1] + " ANDNOT " + expParts[i + 1] + " orOnlyExpression:" + orOnlyExpression);
              }
            }
            newKey = true;
            break;
          // The left operand is written only by the first OR; later ones extend the list, so "A OR
          // B OR C" collects "A OR B OR C ".
          case "OR":
            if (!orOnlyExpression.isEmpty()) {
              orOnlyExpression += "OR " + expParts[i + 1] + " ";
            } else {
              orOnlyExpression += expParts[i - 1] + " OR " + expParts[i + 1] + " ";
            }
            if (debug) {
              System.out.println(expParts[i - 1] + " OR " + expParts[i + 1] + " orOnlyExpression:" + orOnlyExpression);
            }
            break;
        }
        if (newKey) {
          expressionKey = toExpressionsTableEntry(scoreHash);
          orOnlyExpression += expressionKey + " ";
          if (debug) {
            System.out.println("newKey orOnlyExpression:" + orOnlyExpression);
          }
          expParts[i + 1] = expressionKey;
        }
      }
      if (debug) {
        System.out.println("orOnlyExpression:" + orOnlyExpression);
      }
      String[] orExpParts = orOnlyExpression.split("\\s+");
      if (orExpParts.length == 1) {//means expression was broken down and OR together into the EXP.#
        String word = orExpParts[0];
        String[] wordScoreHash = null;
        if (debug) {
          System.out.println("orExpParts.length==1 word:" + word + " expressionWord:" + isExpressionWord(word));
        }
        String entry = expressionsTable.getS(word);
        if (entry == null) {
          return new ArrayList<String>();
        }
        if (isExpressionWord(word)) {
          wordScoreHash = entry.split(",");
        } else {
          wordScoreHash = entry.split(",");
        }
        if (debug) {
          System.out.println("evalExpression returning ArrayList from " + Arrays.asList(wordScoreHash));
        }
        return new ArrayList<String>(Arrays.asList(wordScoreHash));
      } else {
        // The collected list alternates operand and "OR", so operands sit at even positions.
        HashMap<String, Integer> filesMatch = getFilesMatchWord(orExpParts[0]);//has at least 2 elements
        for (int i = 2; i < orExpParts.length; i += 2) {
          filesMatch = orOp(filesMatch, orExpParts[i]);
        }
        if (debug) {
          System.out.println("evalExpression returning bestMatches");
        }
        return bestMatches(filesMatch);
      }
    }

    // expression keys are 5-digit numbers starting at 10000
    private boolean isExpressionWord(String word) {
      return word.length() == 5 && word.matches("[0-9]+");
    }

    /**
     * Stores a result list under the next key in the same comma-joined form as the word table, so
     * looking the key up later splits it the same way; the first key of a query is 10000.
     */
    private String toExpressionsTableEntry(ArrayList<String> scoreHash) {
      String expressionKey = Integer.toString(expressionNum++);
      String value = scoreHash.toString().replaceAll(" ", "");
      value = value.substring(1, value.length() - 1);
      expressionsTable.put(expressionKey, value);
      if (debug) {
        System.out.println("expressionsTable:" + expressionsTable);
      }
      return expressionKey;
    }

    /**
     * Keeps documents hit by both words, scored by the integer mean of their two scores: 6 and 1
     * give 3.
     */
    private ArrayList<String> andOp(String word1, String word2) {
      if (debug) {
        System.out.println("andOp word1[" + word1 + "] word2[" + word2 + "]");
      }
      HashMap<String, Integer> filesMatchW1 = getFilesMatchWord(word1);
      HashMap<String, Integer> filesMatchW2 = getFilesMatchWord(word2);
      HashMap<String, Integer> filesMatchBoth = new HashMap<String, Integer>();
      Set<String> keysW1 = filesMatchW1.keySet();
      if (debug) {
        System.out.println("andOp keysW1" + keysW1);
      }
      for (String key : keysW1) {
        if (filesMatchW2.containsKey(key)) {
          int scoreW1 = filesMatchW1.get(key);
          int scoreW2 = filesMatchW2.get(key);
          int avgScore = (scoreW1 + scoreW2) / 2;
          filesMatchBoth.put(key, avgScore);
        }
      }
      if (debug) {
        System.out.println("andOp filesMatchBoth:" + filesMatchBoth);
      }
      return bestMatches(filesMatchBoth);
    }

    /**
     * Keeps the documents of word1 that word2 does not hit, with word1's score.
     */
    private ArrayList<String> andNotOp(String word1, String word2) {
      HashMap<String, Integer> filesMatchW1 = getFilesMatchWord(word1);
      HashMap<String, Integer> filesMatchW2 = getFilesMatchWord(word2);
      HashMap<String, Integer> filesMatchW1NW2 = new HashMap<String, Integer>();
      Set<String> keysW1 = filesMatchW1.keySet();
      for (String key : keysW1) {
        if (!filesMatchW2.containsKey(key)) {
          int scoreW1 = filesMatchW1.get(key);
          filesMatchW1NW2.put(key, scoreW1);
        }
      }
      return bestMatches(filesMatchW1NW2);
    }

    /**
     * Starts from a copy of the left map, adds documents only word2 hits, and for documents hit by
     * both keeps the larger of the two scores.
     */
    private HashMap<String, Integer> orOp(HashMap<String, Integer> filesMatchW1, String word2) {
      if (debug) {
        System.out.println("begin orOp word2:" + word2);
      }
      HashMap<String, Integer> filesMatchW2 = getFilesMatchWord(word2);
      HashMap<String, Integer> filesMatchEither = new HashMap<String, Integer>(filesMatchW1);
      Set<String> keysW2 = filesMatchW2.keySet();
      for (String key : keysW2) {
        if (!filesMatchW1.containsKey(key)) {
          filesMatchEither.put(key, filesMatchW2.get(key));
        } else {
          int scoreW1 = filesMatchW1.get(key);
          int scoreW2 = filesMatchW2.get(key);
          filesMatchEither.put(key, Math.max(scoreW1, scoreW2));
        }
      }
      if (debug) {
        System.out.println("end orOp word2:" + word2);
      }
      return filesMatchEither;
    }

    /**
     * Resolves one operand to a document-to-score map: wildcard words through evalWildcard,
     * five-digit keys through expressionsTable, other words through the index. An unknown word
     * gives an empty map, which makes any AND with it empty.
     */
    private HashMap<String, Integer> getFilesMatchWord(String word) {
      if (debug) {
        System.out.println("getFilesMatchWord [" + word + "]");
      }
      boolean wordWC = word.contains(""+WILDCARD) || word.contains(""+MULT_WILDCARD);
      String[] wordScoreHash = null;
      HashMap<String, Integer> filesMatchW = new HashMap<String, Integer>();
      if (!wordWC) {
        boolean expressionWord = word.length() == 5 && word.matches("[0-9]+");
        String wordFileNums;
        if (expressionWord) {
          wordFileNums = expressionsTable.getS(word);
        } else {
          wordFileNums = searchWordsTable.getS(word);
        }
        if (wordFileNums != null) {
          wordScoreHash = wordFileNums.split(",");
          populateFilesMatch(wordScoreHash, filesMatchW);
        } else {//no match to word return empty hashMap
          return filesMatchW;
        }
      } else {
        ArrayList<String> wordFiles = evalWildcard(word);
        if (wordFiles != null) {
          wordScoreHash = wordFiles.toArray(new String[0]);
          populateFilesMatch(wordScoreHash, filesMatchW);
        } else {//no match to word return empty hashMap
          return filesMatchW;
        }
      }
      return filesMatchW;
    }

    /**
     * Resolves parentheses innermost first: the first ')' and the last '(' before it enclose a
     * group with no nested parentheses, whose result is stored under a new key that replaces the
     * group, so "(A OR B) AND C" becomes "10000 AND C". An unmatched parenthesis ends the loop
     * with a warning, and the remaining text is evaluated as it stands.
     */
    private ArrayList<String> evalComplexSearch(String complexExpression) {
      String fullExpression = complexExpression;
      boolean noError = true;
      while (complexExpression.contains("(") && noError) {
        int iRight = complexExpression.indexOf(')');
        if (iRight > 0) {
          int iLeft = complexExpression.substring(0, iRight).lastIndexOf('(');
          if (iLeft >= 0) {
            ArrayList<String> sectionList = evalExpression(complexExpression.substring(iLeft + 1, iRight));
            String expressionKey = Integer.toString(expressionNum++);
            String value = sectionList.toString().replaceAll(" ", "");
            value = value.substring(1, value.length() - 1);
            expressionsTable.put(expressionKey, value);
            complexExpression = complexExpression.substring(0, iLeft) + expressionKey + complexExpression.substring(iRight + 1);
          } else {
            noError = false;
            Shell.warning("Invalid Lucene expression:" + fullExpression);
          }
        } else {
          noError = false;
          Shell.warning("Invalid Lucene expression:" + fullExpression);
        }
      }
      return evalExpression(complexExpression);
    }

    /**
     * Relies on query having checked that quotes come in pairs. A multi-word phrase becomes the
     * key of its evalPhrase result, a one-word phrase becomes that word plus a space, and a phrase
     * containing a stop word is dropped with a warning; text outside quotes is copied. "\"FAST
     * FOURIER\" PLOT" becomes "10000 PLOT", and a query ending in a phrase gets a trailing space,
     * which query takes as an exact lookup of the key.
     */
    private String preprocessPhrases(String queryStringUC) {
      String processedString = "";
      String nextSection = queryStringUC;
      int idxQuoteOpen = queryStringUC.indexOf('"');
      if (idxQuoteOpen > 0) {
        processedString = queryStringUC.substring(0, idxQuoteOpen);
      }
      while (idxQuoteOpen >= 0) {
        String after1st = nextSection.substring(idxQuoteOpen + 1);
        int idxQuoteClose = after1st.indexOf('"');
        String thisPhrase = after1st.substring(0, idxQuoteClose);
        // Matches any stop word from RESERVED_WORDS as a whole word anywhere in the phrase.
        if (thisPhrase.matches(".*\\b(A|AN|AND|ARE|AS|AT|BE|BUT|BY|FOR|IF|IN|INTO|IS|IT|NO|NOT|OF|ON|OR|SUCH|THAT|THE|THEIR|THEN|THERE|THESE|THEY|THIS|TO|WAS|WILL|WITH)\\b.*")) {
          Shell.warning("phrase [" + thisPhrase + "] contains a reserved Word. Reserved words are:" + Arrays.toString(RESERVED_WORDS));
        } else if (thisPhrase.indexOf(' ') > 0) {
          ArrayList<String> scoreHash = evalPhrase(after1st.substring(0, idxQuoteClose));
          processedString += toExpressionsTableEntry(scoreHash);
        } else {
          processedString += thisPhrase + " ";
        }
        nextSection = after1st.substring(idxQuoteClose + 1);
        idxQuoteOpen = nextSection.indexOf("\"");
        if (0 < nextSection.length() && idxQuoteOpen >= 0) {
          processedString += nextSection.substring(0, idxQuoteOpen);
        }
      }
      processedString = processedString.trim();
      processedString += 0 < nextSection.length() ? nextSection : " ";
      return processedString;
    }

    /**
     * Narrows the candidates to documents containing every word of the phrase, then reads each one
     * and keeps it only if its HTML-stripped, upper-cased text contains the phrase; documents that
     * are not HTML are never kept. Kept entries carry their scores from the AND step.
     */
    private ArrayList<String> evalPhrase(String phrase) {
      Integer maxResults = Integer.MAX_VALUE;
      String fullExpression = phrase.replaceAll(" ", " AND ");
      ArrayList<String> filesList = evalExpression(fullExpression);
      ArrayList<String> results = new ArrayList<String>();

      if (filesList != null) {
        String[] wordEntriesList = filesList.toArray(new String[filesList.size()]);
        for (int i = 0; i < wordEntriesList.length && i < maxResults; i++) {
          String wordEntry = wordEntriesList[i];
          if (wordEntry.length() == 0) {
            continue;
          }
          String location = wordEntry.substring(1, 4);
          TextFile locationFile = new TextFile(midas, new FileName(indexPath + File.separator + location + ".tbl", FileName.FNCase.KeepCase));
          if (locationFile.exists() && locationFile.open()) {
            String fileIdx = wordEntry.substring(4);
            Table locationFileTbl = new Table(locationFile);
            Table indexFileTbl = (Table) locationFileTbl.get(fileIdx);
            String path = (String) indexFileTbl.get("PATH");
            String absPath = nmroot + path;
            TextFile indexFile = new TextFile(midas, new FileName(absPath, FileName.FNCase.KeepCase));
            if (indexFile.open()) {
              String rawText = indexFile.readAll();
              if (indexFile.getMimeType().equals(HTML)) {
                String textFromHtml = Indexer.textFromHtml(rawText);
                if (textFromHtml.toUpperCase().contains(phrase)) {
                  results.add(wordEntriesList[i]);
                }
              }
              indexFile.close();
            }
          }
        }
      }
      if (debug) {
        System.out.println("evalPhrase returning:" + results);
      }
      return results;
    }

    /**
     * Goes through the Shell when an NMROOT is known; otherwise prints to standard output,
     * prefixed WARN when an exception came with the message and INFO when not.
     */
    private void displayMessage(String msg, Exception ex) {
      if (Shell.getNmRoot() != null) {
        if (ex != null) {
          Shell.printStackTrace(msg, ex);
        } else {
          Shell.info(msg);
        }
      } else {
        String prepend = ex != null ? "WARN: " : "INFO: ";
        System.out.println(prepend + msg);
        if (ex != null) {
          ex.printStackTrace();
        }
      }
    }

    private void setIndexPath(String indexPath) {
      displayMessage("HELP: setting indexPath to " + indexPath, null);
      this.indexPath = indexPath;
    }

  }

  /**
   * Uses the default label, which for a Document is its toString: the title, or the file name when
   * the title is null.
   */
  @InternalUseOnly
  public class ResultsRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
      Component comp = super.getListCellRendererComponent(list,
          value, index, isSelected, cellHasFocus);
      return comp;
    }
  }

  /**
   * Search hit holding the document's absolute path and its title from the index.
   */
  @InternalUseOnly
  public static class Document {
    private String path = null;
    private String title = null;
    private String fileName = null;

    private Document(String path,
                     String title) {
      this.path = path;
      this.title = title;
      // fileName is the text after the last platform separator; toString falls back to it when
      // there is no title.
      fileName = path.substring(path.lastIndexOf(File.separator)+1);
    }

    private String getPath() {
      return path;
    }

    private String getTitle() {
      return title;
    }

    @Override
    public String toString() {
      return title != null ? title : fileName;
    }
  }

  /**
   * Thrown type declared by the query methods; as an inner class it can only be created with an
   * instance of the enclosing panel.
   */
  @InternalUseOnly
  public class ParseException extends MidasException {

    ParseException() {
      super();
    }
  }

  /**
   * MIME type compared with TextFile.getMimeType to decide whether markup has to be stripped.
   */
  private static final String HTML = "text/html";
  /**
   * Score digit written in front of title-initial entries, the best score an entry can have.
   */
  private static final String TITLE_NUM = "0";
  /**
   * Numbers indexed even though they are not powers of two; see skipInt.
   */
  private static final int INTS_TO_KEEP[] = {1000, 1999, 2000, 3000, 4000, 5000, 5010, 6000};

  // Stop words that are not indexed and not allowed in phrases.
  private static final String[] RESERVED_WORDS = {
      "A",
      "AN",
      "AND",
      "ARE",
      "AS",
      "AT",
      "BE",
      "BUT",
      "BY",
      "FOR",
      "IF",
      "IN",
      "INTO",
      "IS",
      "IT",
      "NO",
      "NOT",
      "OF",
      "ON",
      "OR",
      "SUCH",
      "THAT",
      "THE",
      "THEIR",
      "THEN",
      "THERE",
      "THESE",
      "THEY",
      "THIS",
      "TO",
      "WAS",
      "WILL",
      "WITH"
  };
  private static final String RESERVED_WORDS_REGEX = ".*\\b(A|AN|AND|ARE|AS|AT|BE|BUT|BY|FOR|IF|IN|INTO|IS|IT|NO|NOT|OF|ON|OR|SUCH|THAT|THE|THEIR|THEN|THERE|THESE|THEY|THIS|TO|WAS|WILL|WITH)\\b.*";
  /**
   * Matches one backslash or two in a row, so both "a\b" and an escaped "a\\b" become "a/b".
   */
  private static final String ONE_OR_TWO_BACKSLASH = "\\\\{1,2}";

  public static final boolean NO_LUCENE_DEPENDENCY = true;
  /**
   * Location directories keyed API, HELP, TRAINING and USERSGUIDE, filled by
   * createIndexLocationTable and read by the Indexer table builders.
   */
  private static Table indexLocations = new Table();
  /**
   * When set, the search methods print their intermediate steps to standard output and
   * createIndexLocationTable reports its input.
   */
  private static boolean debug = false;
}
