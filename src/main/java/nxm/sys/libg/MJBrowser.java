/*
 * A Swing panel that shows HTML pages in a JEditorPane, with Back, Forward, Refresh and Browser
 * buttons and an editable URL field. Toolbar, field and hyperlink events all reach one
 * FormListener, which routes them to private handlers. showDocument renders a page through
 * displayURL and, only on success, records it in a history list; back and forward move through
 * that list with three shared indices and re-render through displayURL without touching the list.
 * The Browser button and the static browse method hand the current URL to the desktop's default
 * browser.
 */
package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import nxm.sys.lib.Shell;

/**
 * The MJBrowser class is a {@link JPanel} to provide a vanilla (no plugins) web
 * browser with more limited functionality than a full browser. It is used as a
 * {@link MJHelp} document viewer.
 * <p>
 * The MJBrowser class provides a {@link #showDocument(URL)} method for displaying
 * a URL in the panel.
 */
public class MJBrowser extends JPanel implements MJHelp.DocViewerIF {

  private static final long serialVersionUID = 2012102410330L;
  /**
   * Static, so the Javadoc link warning is printed at most once for all browser panels, not once
   * per panel.
   */
  private static boolean javadocLinkWarnIssued = false;
  private static final String JAVADOC_LINK_WARN = "non-HTML 3.2 JavaDocs Links may not work";
  // links may fail when newer than Java 8, unless JAVADOCHOME points at Java 8 JavaDocs
  private static boolean jdkVerLinkIssue = Shell.getJavaMajorVersion() > 8 && (System.getenv("JAVADOCHOME") == null ||
    !(System.getenv("JAVADOCHOME").contains("1.8")));
  /**
   * Matches "htdocs" and "api" separated by one or more slashes or backslashes, so Windows paths
   * such as "htdocs\api\" also match.
   */
  private static final Pattern JAVADOC_PATTERN = Pattern.compile("htdocs[/\\\\]+api[/\\\\]+");
  private static final boolean JAVA_GT17 = Shell.getJavaMajorVersion() > 17;

  /**
   * Visited URLs in order; currentPos indexes the shown page, and backPos and forwardPos are the
   * entries Back and Forward load next, or -1 when there is none.
   */
  private ArrayList<URL> history = new ArrayList<>();
  private int currentPos = -1;
  private int backPos = -1;
  private int forwardPos = -1;
  private boolean debug = true;
  private static Desktop desktop;

  static {
    // Left null when getDesktop throws, for example in a headless environment; browse and the
    // Browser button both check for null.
    desktop = null;
    try {
      desktop = Desktop.getDesktop();
    } catch (Exception e) {
      Shell.warning("Unable to get java.awt.Desktop instance for using browse(URI) method: " + e);
    }
  }

  /** Creates a new MJBrowser */

  public MJBrowser() {
    initComponents();
    inBrowser.setEnabled(desktop != null);
  }

  private boolean displayURL(URL url) {
    boolean result = false;
    try {
      String urlString = url.toString();
      // Backslashes are turned into "/" first, so a Windows URL like
      // "file:/C:\x\htdocs\api\A.html#m" still counts as Javadoc.
      boolean isJavadoc = urlString.replaceAll("\\\\", "/").contains("htdocs/api/");
      if (isJavadoc && jdkVerLinkIssue && !javadocLinkWarnIssued && urlString.contains("#")) {
        Shell.warning(JAVADOC_LINK_WARN);
        javadocLinkWarnIssued = true;
      }
      jURL.setText(url.toString());
      // setPage throws when the URL cannot be loaded, so result stays false and the catch blocks
      // write an error message into the pane.
      jEditorPane.setPage(url);
      if (JAVA_GT17 && JAVADOC_PATTERN.matcher(url.toString()).find()) {
        jEditorPane.setBackground(Theme.WHITE);
      }
      result = true;
    } catch (FileNotFoundException fne) {
      jEditorPane.setText("Specified file to display not found:\n" + url);
    } catch (Exception ex) {
      String msg = "Cannot render this document. Open this URL in your web browser to display the contents:\n" + url;
      jEditorPane.setText(msg);
    }
    return result;
  }

  /**
   * This method displays a document.
   * @param url the URL of the document to display
   * @return true only if the document was displayed
   */
  @Override
  public boolean showDocument(URL url) {
    // A page that fails to render is not added to history, though the pane and URL field already
    // show the failure.
    boolean result = displayURL(url);
    if (result) {
      synchronized (history) {
        currentPos++;
        // The URL goes in just after the current page, and the loop below removes every later
        // entry. Example: history [A,B,C], after going back to A (currentPos 0), showing D gives
        // [A,D], currentPos 1, backPos 0.
        history.add(currentPos, url);
        // The first page (currentPos 0) has nothing behind it, so backPos stays -1 and Back stays
        // disabled.
        if (currentPos > 0) backPos++;
        back.setEnabled(backPos >= 0);
        int size = history.size();
        for (int i = size - 1; i > currentPos; i--) {
          history.remove(i);
        }
        forwardPos = -1;
        forward.setEnabled(false);
      }
    }
    return result;
  }

/**
 *
 * @param url url to browse
 * @return true if browse successful else false
 */
  public static boolean browse(URL url) {
    boolean result = false;
    if (desktop != null && url != null) {
      try {
        // The URL is re-parsed as a URI; a URL with characters illegal in a URI throws here and is
        // reported as a warning.
        desktop.browse(new URI(url.toString()));
        result = true;
      } catch (Exception e) {
        Shell.warning("MJBrowser browse exception for " + url);
        Shell.printStackTrace(e);
      }
    }
    return result;
  }

  /**
   * Instantiate/initialize the components building this class.
   */

  private void initComponents() {
    JPanel jPanel1 = new JPanel();
    JToolBar jToolBar = new JToolBar();
    back = new JButton();
    forward = new JButton();
    refresh = new JButton();
    inBrowser = new JButton();
    jURL = new JTextField();
    JScrollPane jScrollPane = new JScrollPane();
    jEditorPane = new JEditorPane();
    FormListener formListener = new FormListener();
    setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    setPreferredSize(new Dimension(640, 480));
    setLayout(new BorderLayout());
    jPanel1.setLayout(new BorderLayout());
    jToolBar.setFloatable(false);
    jToolBar.setRollover(true);
    back.setFont(new Font("Dialog", 1, 10));
    back.setText("Back");
    back.setToolTipText("Go back one page");
    back.setEnabled(false);
    back.addActionListener(formListener);
    jToolBar.add(back);
    forward.setFont(new Font("Dialog", 1, 10));
    forward.setText("Forward");
    forward.setToolTipText("Go forward one page");
    forward.setEnabled(false);
    forward.addActionListener(formListener);
    jToolBar.add(forward);
    refresh.setFont(new Font("Dialog", 1, 10));
    refresh.setText("Refresh");
    refresh.setToolTipText("Reload current page");
    refresh.addActionListener(formListener);
    jToolBar.add(refresh);
    inBrowser.setFont(new Font("Dialog", 1, 10));
    inBrowser.setText("Browser");
    inBrowser.setToolTipText("Display page in browser (Java6 only)");
    inBrowser.setDefaultCapable(false);
    inBrowser.setEnabled(false);
    inBrowser.setFocusable(false);
    // 0 and 3 are SwingConstants.CENTER and BOTTOM.
    inBrowser.setHorizontalTextPosition(0);
    inBrowser.setVerticalTextPosition(3);
    inBrowser.addActionListener(formListener);
    jToolBar.add(inBrowser);
    // "Before", "Center" and "North" are the BorderLayout constraint strings for the start, middle
    // and top areas.
    jPanel1.add(jToolBar, "Before");
    jURL.setFont(new Font("Dialog", 0, 10));
    jURL.setText("URL");
    jURL.setToolTipText("URL of content. Open this URL in a web browser for better formatting.");
    jURL.setDragEnabled(true);
    jURL.addActionListener(formListener);
    jPanel1.add(jURL, "Center");
    add(jPanel1, "North");
    jEditorPane.setBorder(null);
    jEditorPane.setContentType("text/html");
    jEditorPane.setEditable(false);
    jEditorPane.setAlignmentX(0.0F);
    jEditorPane.setAlignmentY(0.0F);
    jEditorPane.setMargin(new Insets(0, 0, 0, 0));
    jEditorPane.addHyperlinkListener(formListener);
    jScrollPane.setViewportView(jEditorPane);
    add(jScrollPane, "Center");
  }

  /**
   * Inner class to bridge action events from app controls
   */
  private class FormListener implements ActionListener, HyperlinkListener {
    FormListener() {
    }
    @Override
    public void actionPerformed(ActionEvent evt) {
      // Sources are compared by identity against the button and field fields, so those fields must
      // be assigned before any event arrives.
      if (evt.getSource() == back) {
        back(evt);
      }
      else if (evt.getSource() == forward) {
        forward(evt);
      }
      else if (evt.getSource() == refresh) {
        refresh(evt);
      }
      else if (evt.getSource() == inBrowser) {
        browser(evt);
      }
      else if (evt.getSource() == jURL) {
        jURLActionPerformed(evt);
      }
    }
    @Override
    public void hyperlinkUpdate(HyperlinkEvent evt) {
      if (evt.getSource() == jEditorPane) {
        jEditorPaneHyperlinkUpdate(evt);
      }
    }
  }

  private void browser(ActionEvent evt) {
    if (currentPos < 0) return;
    try {
      URL url = history.get(currentPos);
      browse(url);
    } catch (Exception ex) {
      if (debug) ex.printStackTrace();
    }
  }

  private void jEditorPaneHyperlinkUpdate(HyperlinkEvent evt) {
    if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      // Frame link events are handed to the HTMLDocument so the target frame loads in place,
      // without adding a history entry.
      if (evt instanceof HTMLFrameHyperlinkEvent) {
        ((HTMLDocument)jEditorPane.getDocument()).processHTMLFrameHyperlinkEvent(
            (HTMLFrameHyperlinkEvent)evt);
      } else {
        showDocument(evt.getURL());
      }
    }
  }

    private void jURLActionPerformed(ActionEvent evt) {
        try {
            // Runs when Enter is pressed in the URL field; text that is not an absolute URI throws
            // and is only printed while debug is set.
            URL url = new URI(jURL.getText()).toURL();
            showDocument(url);
        } catch (Exception ex) {
            if (debug) ex.printStackTrace();
        }
    }

    private void refresh(ActionEvent evt) {
        if (currentPos < 0) return;
        URL url = history.get(currentPos);
        try {
            // Reloads the stream straight into the pane and leaves history and the indices
            // unchanged.
            jEditorPane.read(url.openStream(), url);
        } catch (Exception e) {
          if (Shell.getJavaMajorVersion() > 21) {
            Shell.warning("Recommend using Web Browser as MJBrowser does not handle later JDK JavaDocs well "
              + e);
          try {
            // On Java newer than 21 the failed reload is retried through showDocument, which also
            // pushes the same URL as a new history entry.
            showDocument(url);
          } catch (Exception ex) {
            if (debug) ex.printStackTrace();
          }
          }
          else
            jEditorPane.setText("Unable to refresh contents of URL: " + url + "\n" + e);
        }
    }

    private void forward(ActionEvent evt) {
        synchronized (history) {
            int size = history.size();
            // Example: history [A,B,C] after two Backs has currentPos 0, forwardPos 1; Forward
            // shows B, sets backPos 0, currentPos 1, forwardPos 2; a second Forward shows C and
            // disables Forward once forwardPos reaches 3.
            if (forwardPos < size) {
                URL url = history.get(forwardPos);
                backPos = currentPos;
                currentPos = forwardPos;
                forwardPos++;
                back.setEnabled(true);
                displayURL(url);
            } else {
                forwardPos = -1;
            }
            if (forwardPos < 0 || forwardPos >= size) {
                forward.setEnabled(false);
            }
        }
    }

    private void back(ActionEvent evt) {
        synchronized (history) {
            if (backPos >= 0) {
                URL url = history.get(backPos);
                // Going back makes the page being left the Forward target; backPos then steps one
                // entry further back.
                forwardPos = currentPos;
                currentPos = backPos;
                backPos--;
                forward.setEnabled(true);
                displayURL(url);
            }
            if (backPos < 0) {
                back.setEnabled(false);
            }
        }
    }

    /**
     * Package-visible components created in initComponents and compared by identity in
     * FormListener.
     */
    JButton back;
    JButton forward;
    JButton inBrowser;
    JEditorPane jEditorPane;
    JTextField jURL;
    JButton refresh;
}
