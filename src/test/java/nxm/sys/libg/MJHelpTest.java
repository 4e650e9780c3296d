/*
 * Opens the help window through HELP and drives it the way a user would, on a real display. Swing
 * builds the window on its own thread, so each step polls with waitFor. The test finds the JFrame,
 * its result list and its browser, then changes the selection on the event thread and checks each
 * page load. Last it steps the browser's back and forward history and checks which buttons are
 * enabled.
 */
package nxm.sys.libg;

import static nxm.sys.lib.ShellRun.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.ShellRun;

/** The help window that HELP opens when there is a display (such as Xvfb). */
class MJHelpTest {
  @TempDir
  Path root;

  @BeforeEach
  void needsADisplay() {
    // Without a display the test is skipped before the property is set, and the property is then
    // cleared after it.
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    System.setProperty("NMROOT", root + "/");
  }

  @AfterEach
  void clearRoot() {
    System.clearProperty("NMROOT");
  }


  /**
   * Depth-first search of the component tree; returns the first component of the given type, or
   * null.
   */
  private static <T extends Component> T find(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container)k, type);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** @return the name of the page the browser shows, once it has it */
  private static String shown(MJBrowser b) throws Exception {
    // Waits until the editor's page equals the URL field, so the name returned is of a page
    // actually loaded, not only typed.
    waitFor(() -> b.jEditorPane.getPage() != null && b.jEditorPane.getPage().toString().equals(b.jURL.getText()));
    String url = b.jURL.getText();
    return url.substring(url.lastIndexOf('/') + 1);
  }

  @Test
  void listsTheResultsAndShowsTheChosenPage() throws Exception {
    new ShellRun().run("HELP fourier");
    JFrame[] f = new JFrame[1];
    // Polls all windows for a showing JFrame titled Help; the one-slot array hands the frame out
    // of the lambda.
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JFrame && w.isShowing() && "Help".equals(((JFrame)w).getTitle())) f[0] = (JFrame)w;
      }
      return f[0] != null;
    });
    JList<?> list = find(f[0].getContentPane(), JList.class);
    MJBrowser browser = find(f[0].getContentPane(), MJBrowser.class);
    // The results fill in later, so the test waits for the two expected matches.
    waitFor(() -> list.getModel().getSize() == 2);
    assertEquals("FFT - fast Fourier transform of data files", list.getModel().getElementAt(0).toString());
    assertEquals("HELP - search the help pages", list.getModel().getElementAt(1).toString());

    // invokeAndWait makes the selection on the event thread and returns once it is done.
    SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
    assertEquals("fft.html", shown(browser));
    SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
    assertEquals("help.html", shown(browser));
    waitFor(() -> browser.jEditorPane.getText().contains("search the help pages"));

    SwingUtilities.invokeAndWait(() -> browser.back.doClick());
    assertEquals("fft.html", shown(browser));
    // After one step back from help to fft, only forward is enabled.
    assertTrue(browser.forward.isEnabled() && !browser.back.isEnabled());
    SwingUtilities.invokeAndWait(() -> browser.forward.doClick());
    assertEquals("help.html", shown(browser));
    assertTrue(browser.back.isEnabled() && !browser.forward.isEnabled());
    // Disposes the frame on the event thread so that it does not outlive the test.
    SwingUtilities.invokeAndWait(() -> f[0].dispose());
  }
}
