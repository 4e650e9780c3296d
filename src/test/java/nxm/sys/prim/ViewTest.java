/*
 * Drives VIEW from a background shell command. start waits for its window and paints it once, send
 * injects messages as another thread would, and finish ends the view and checks that its window is
 * gone. The tests cover opening data, table and results files, selection and scrolling messages,
 * editing a cell through its dialog, the menus and exit modes, and what is drawn after a scroll.
 * Swing dialogs are found by polling the open windows and searching their component trees, and
 * every test is skipped without a display.
 */
package nxm.sys.prim;

import static nxm.sys.lib.ShellRun.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DebugGraphics;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.inc.Keyable;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Shell;
import nxm.sys.lib.ShellRun;

/** VIEW: a data file, a table file or a results table in a grid window (needs a display, such as Xvfb). */
class ViewTest {
  @TempDir
  Path dir;

  private ShellRun sh;

  @BeforeEach
  void needsADisplay() {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    sh = new ShellRun();
  }


  /** Starts VIEW as the shell runs a command in the background, and waits for its window. */
  private view start(String line) throws Exception {
    view v = (view)Shell.execBackgroundCommand(sh.shell.M, line);
    waitFor(() -> v.state == 2 && v.MW.status == 1);
    // The columns take their formats when first painted, as they do on the screen.
    SwingUtilities.invokeAndWait(() -> ((JComponent)v.MW.panel).paintImmediately(0, 0, 800, 500));
    return v;
  }

  /** Sends a message to the view, as another thread does, and gives it time to take it. */
  private void send(view v, String name, int info, Object data) throws Exception {
    v.processMessage(new Message(name, info, data));
    Thread.sleep(300);
  }

  private void finish(view v) throws Exception {
    send(v, "FINISH", 0, null);
    waitFor(() -> v.state == 0);
    // The window is the parent of MW; after FINISH it must be disposed, not just hidden, for
    // isDisplayable to turn false.
    assertFalse(((Window)v.MW.parent).isDisplayable(), "the window is closed");
  }

  private static <T extends Component> T find(Container c, Class<T> type, String text) {
    for (Component k : c.getComponents()) {
      // The cast to AbstractButton runs only when text is given, so a null text matches any
      // component of the type, such as a JSpinner.
      if (type.isInstance(k) && (text == null || text.equals(((AbstractButton)k).getText()))) return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container)k, type, text);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** @return the open control window whose name starts so */
  private static JDialog dialog(String name) throws Exception {
    JDialog[] d = new JDialog[1];
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        // The last showing match in Window.getWindows order wins, and waitFor polls until one
        // appears.
        if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getTitle().startsWith(name)) d[0] = (JDialog)w;
      }
      return d[0] != null;
    });
    return d[0];
  }

  private static void click(JDialog d, String button) throws Exception {
    SwingUtilities.invokeAndWait(() -> find(d.getContentPane(), AbstractButton.class, button).doClick());
  }

  private String records() throws Exception {
    String in = dir.resolve("r").toString();
    Files.writeString(dir.resolve("r.txt"), "1 2.5\n2 3.5\n3 4.5\n");
    // The three text lines become three binary records with two fields, of formats L and D, which
    // VIEW shows as two columns.
    sh.run("CONVERT T2B IN=" + dir.resolve("r.txt") + " OUT=" + in + " FORM=L|D /PARSE");
    return in;
  }

  @Test
  void showsFilesTablesAndResults() throws Exception {
    view v = start("VIEW FILE=" + records() + " TEMPLATE=auto");
    assertEquals(2, ((Keyable)v).getKey("NUMCOLS"));
    assertTrue((Integer)((Keyable)v).getKey("NUMROWS") > 3);
    v.setKey("CURROW", 2);
    v.setKey("CURCOL", 2);
    // Rows and columns count from 1: row 2, column 2 is the second field of the second record,
    // 3.5.
    assertEquals(3.5, v.getKey("CELL"));
    finish(v);

    String plain = dir.resolve("p").toString();
    sh.run("POLYEVAL OUT=" + plain + " COEF=(1,2) NDATA=5");
    v = start("VIEW FILE=" + plain);
    // A plain file of five values shows as a single column.
    assertEquals(1, v.getKey("NUMCOLS"));
    finish(v);

    Files.writeString(dir.resolve("t.tbl"), "A=1\nB=two\n");
    v = start("VIEW FILE=" + dir.resolve("t.tbl"));
    v.setKey("CURROW", 2);
    // A table file shows one KEY:value entry per row, so row 2 is B:two.
    assertEquals("B:two", v.getKey("CELL"));
    finish(v);

    sh.run("RESULTS R {X=1,Y={Z=2}}");
    v = start("VIEW FILE=R");
    v.setKey("CURROW", 1);
    // A results table shows the same way, with X:1 as its first row.
    assertEquals("X:1", v.getKey("CELL"));
    finish(v);
  }

  @Test
  void closesItsWindowWhenItsOpenFails() throws Exception {
    String out = sh.run("VIEW FILE=" + records() + " TEMPLATE=" + dir.resolve("nosuch.tbl"));
    // The template file does not exist, so the open fails and the window built for it must not
    // stay on screen.
    assertTrue(out.contains("Unable to open file"), out);
    for (Window w : Window.getWindows()) {
      assertFalse(w.isShowing() && w instanceof Frame && ((Frame)w).getTitle().startsWith("View"), "the window is closed");
    }
  }

  @Test
  void selectsScrollsRefreshesAndEnds() throws Exception {
    view v = start("VIEW FILE=" + records() + " TEMPLATE=auto /POLL=1");
    send(v, "SELECTROW", 0, 2);
    // SELECTROW takes the row as its data and selects the whole row, so SELCOL reads 0.
    assertEquals(2, v.getKey("SELROW"));
    assertEquals(0, v.getKey("SELCOL"));
    // SELECTCELL takes a table string with ROW and COL.
    send(v, "SELECTCELL", 0, "{ROW=3,COL=1}");
    assertEquals(3, v.getKey("SELROW"));
    assertEquals(1, v.getKey("SELCOL"));
    send(v, "DESELECT", 0, null);
    assertEquals(0, v.getKey("SELROW"));
    send(v, "SCROLL", 1, null);
    send(v, "REFRESH", 0, null);
    // Sleeping for over a second with /POLL=1 checks that polling leaves the view running.
    Thread.sleep(1100);
    assertEquals(2, v.state, "polling keeps it running");
    // Closing the window ends VIEW, as EXIT does.
    send(v, "EXIT", 0, null);
    waitFor(() -> v.state == 0);
  }

  @Test
  void editsACellThroughItsValueControl() throws Exception {
    String in = records();
    view v = start("VIEW FILE=" + in + " TEMPLATE=auto /EDIT");
    // A first hit selects a cell of row 2; a second hit on it opens its editor.
    int x = 8 * v.MW.fm.charWidth('0');
    int y = 2 * v.MW.fm.getHeight() + 5;
    v.MW.px = x;
    v.MW.py = y;
    send(v, "BUTTON", 1, null);
    assertEquals(2, v.getKey("SELROW"));
    send(v, "BUTTON", 1, null);
    JDialog d = dialog("Edit-2-");
    // The dialog title ends with the subrecord name after its last dash, and that name is used to
    // read the edited field back.
    String subrecord = d.getTitle().substring(d.getTitle().lastIndexOf('-') + 1);
    SwingUtilities.invokeAndWait(() -> find(d.getContentPane(), JSpinner.class, null).setValue(9.0));
    click(d, "OK");
    Thread.sleep(300);
    finish(v);
    DataFile df = new DataFile(sh.shell.M, in);
    df.open();
    // Row 2 of the view is record index 1 of the file, which now holds the spinner's 9.0.
    assertEquals(9.0, ((Data)df.getData(1, subrecord)).toD());
    df.close();
  }

  @Test
  void offersItsMenus() throws Exception {
    view v = start("VIEW FILE=" + records() + " TEMPLATE=auto");
    send(v, "MENU", 0, null);
    click(dialog("List"), "Settings...");
    JDialog settings = dialog("Settings");
    click(settings, "OK");
    Thread.sleep(200);
    send(v, "MENU", 0, null);
    click(dialog("List"), "Files...");
    click(dialog("Files"), "Close");
    Thread.sleep(200);
    // Closing the file through the Files dialog leaves no current cell, so CELL is null.
    assertEquals(null, v.getKey("CELL"), "the file is closed");
    send(v, "MENU", 0, null);
    click(dialog("List"), "Exit");
    waitFor(() -> v.state == 0);
  }

  @Test
  void endsByTheExitsItIsGiven() throws Exception {
    view v = start("VIEW FILE=" + records() + " /EXIT=RETURN");
    // With /EXIT=RETURN an Enter keypress ends the view; with /EXIT=MENU the Exit item of the menu
    // does.
    send(v, "KEYPRESS", 0, "Enter");
    waitFor(() -> v.state == 0);
    view m = start("VIEW FILE=" + records() + " /EXIT=MENU");
    send(m, "MENU", 0, null);
    click(dialog("List"), "Exit");
    waitFor(() -> m.state == 0);
  }

  @Test
  void scrollsAFileDownALineOfElements() throws Exception {
    String in = dir.resolve("big").toString();
    sh.run("POLYEVAL OUT=" + in + " COEF=(0,1) NDATA=1000");
    // COEF=(0,1) makes each value equal its index, 0 to 999, and /NC=7 puts seven elements on a
    // line.
    view v = start("VIEW FILE=" + in + " /NC=7");
    send(v, "SCROLL", 1, null);
    List<String> drawn = new ArrayList<>();
    // DebugGraphics wraps an off-screen image, and the override collects each string instead of
    // drawing it, so the painted text can be inspected.
    Graphics g = new DebugGraphics(new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB).getGraphics()) {
      @Override
      public void drawString(String s, int x, int y) {
        drawn.add(s);
      }
    };
    SwingUtilities.invokeAndWait(() -> v.MW.paintComponent(g));
    finish(v);
    // One notch down shows elements 7 to 13 on the first line.
    assertEquals("7.0", drawn.stream().filter(s -> s.matches("\\d.*")).findFirst().get().split(" ")[0]);
  }
}
