package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import nxm.sys.lib.HelpSearchEngine;
import nxm.sys.lib.Shell;

/**
 * The help window: a search field, the list of the pages the help search finds and, beside it,
 * the chosen page in a document viewer ({@link MJBrowser}). Typing a search string and Enter
 * lists its pages; choosing one in the list shows it.
 */
public class MJHelp extends HelpSearchEngine {
  private static final long serialVersionUID = 1L;
  /** The most pages a search lists. */
  private static final int MAX_HITS = 100;

  /** A viewer of the pages the search finds. */
  public interface DocViewerIF {
    /**
     * Shows a page.
     * @param url the page
     * @return true if it is shown
     */
    boolean showDocument(URL url);
  }

  private final transient Searcher searcher;
  private final MJBrowser viewer = new MJBrowser();
  private final JTextField search = new JTextField();
  private final JLabel status = new JLabel(" ");

  /**
   * Makes the panel of the help window.
   * @param indexPath the folder of the help index
   * @throws IOException when the index can't be read
   */
  public MJHelp(String indexPath) throws IOException {
    searcher = new Searcher(indexPath);
    resultsModel = new DefaultListModel<>();
    results = new JList<>(resultsModel);
    results.setCellRenderer(new ResultsRenderer());
    results.addListSelectionListener(e -> {
      String path = findResultHitPath();
      if (!e.getValueIsAdjusting() && !path.isEmpty()) show(path);
    });
    search.addActionListener(e -> search(search.getText()));
    JPanel top = new JPanel(new BorderLayout());
    top.add(new JLabel(" Search: "), BorderLayout.WEST);
    top.add(search, BorderLayout.CENTER);
    top.add(status, BorderLayout.SOUTH);
    JScrollPane list = new JScrollPane(results);
    list.setPreferredSize(new Dimension(260, 480));
    setLayout(new BorderLayout());
    add(top, BorderLayout.NORTH);
    add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, list, viewer), BorderLayout.CENTER);
  }

  /**
   * Shows the window on the screen and lists the pages a search string finds.
   * @param query the search string; "" to list none
   */
  public void open(String query) {
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame("Help");
      frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      frame.setContentPane(this);
      frame.pack();
      frame.setVisible(true);
      search.setText(query);
      search(query);
    });
  }

  private void search(String query) {
    resultsModel.clear();
    status.setText(query.trim().isEmpty() ? " " : findHits(searcher, query, MAX_HITS));
  }

  private void show(String path) {
    try {
      viewer.showDocument(new File(path).toURI().toURL());
    } catch (MalformedURLException e) {
      Shell.printStackTrace(e);
    }
  }
}
