/*
 * Builds a Swing dialog from controls that register through add, laid out as left-aligned rows
 * stacked down the panel, with the buttons in a right-aligned row below them. A press of a button
 * gathers every control's current value into one Table and hands it to the handler as a single
 * message. The content pane is only put together in open, from the rows and button row already
 * filled. Status 1 marks the dialog as shown, and open and resize both check it.
 */
package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Table;

/**
 * A dialog of controls (GValue, GMenu, GPrompt made with the dialog as their owner) and a row of
 * buttons. A button other than Cancel sends a message named after the dialog (in upper case)
 * whose data is a Table: for each control, its name (trimmed, in upper case) gives the control
 * and the name plus ".VALUE" its value; DIALOG.VALUE gives the button in upper case. The sticky
 * buttons (such as Apply) keep the dialog open, the other buttons close it.
 */
public class GDialog extends GWidget {
  /** True to fit the dialog to its controls when it is shown, false to keep its given size. */
  public boolean needsResize = true;
  /**
   * Used only when needsResize is false, and then as a minimum size.
   */
  private final int width, height;
  private final Object owner;
  /**
   * Kept in the order added, which is the order press walks when it fills the reply.
   */
  private final List<GWidget> widgets = new ArrayList<>();
  /**
   * Keyed by identity, so setLabel finds a control's label whatever equals the control class
   * defines.
   */
  private final Map<GWidget,JLabel> labels = new IdentityHashMap<>();
  private final JPanel rows = new JPanel();
  private final JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
  /**
   * Wrapped in commas so that a contains test matches whole names only: ",APPLY,OK," contains
   * ",OK," but not ",O,".
   */
  private final String sticky;
  /**
   * The row that add fills; it is null until the first control arrives.
   */
  private JPanel row;

  /**
   * @param parent the owner window, or null
   * @param name the name of the dialog, and of its reply
   * @param w the width
   * @param h the height
   * @param buttons the buttons, joined by ','
   * @param defButton the sticky buttons, joined by ','; the first is the one that Enter presses
   * @param flags not used
   * @param mh the handler of the reply
   */
  public GDialog(Object parent, String name, int w, int h, String buttons, String defButton, int flags,
      MessageHandler mh) {
    super(parent, name, flags, mh);
    owner = parent;
    // defButton must not be null, since it is upper-cased here and split again for each button.
    sticky = "," + defButton.toUpperCase() + ",";
    width = w;
    height = h;
    rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
    for (String b : buttons.split(",")) {
      String text = b.trim();
      // Empty pieces are skipped, so "OK,,Cancel" or a trailing comma makes no blank button.
      if (text.isEmpty()) continue;
      JButton button = new JButton(text);
      // The listener passes the trimmed text, which is also the button's text, so findButton can
      // find the button again by exact match.
      button.addActionListener(e -> press(text));
      buttonRow.add(button);
      // Only the first sticky name becomes the root pane's default button, which Enter presses;
      // the comparison ignores case.
      if (text.equalsIgnoreCase(defButton.split(",")[0])) dialog.getRootPane().setDefaultButton(button);
    }
  }

  /**
   * Adds a control to the dialog, on a new row when its flags have 0x40000000 or it is the first.
   * @param w the control
   * @param content its parts
   */
  void add(GWidget w, JComponent content) {
    // The first control always opens a row; later controls share the current row unless their
    // flags carry 0x40000000.
    if (row == null || (w.flags & 0x40000000) != 0) {
      row = new JPanel(new FlowLayout(FlowLayout.LEFT));
      rows.add(row);
    }
    JLabel label = new JLabel(w.name.trim());
    labels.put(w, label);
    row.add(label);
    row.add(content);
    widgets.add(w);
  }

  /**
   * @param w a control of the dialog
   * @param title the label to show for it
   */
  void setLabel(GWidget w, String title) {
    JLabel label = labels.get(w);
    if (label != null) label.setText(title);
  }

  private void press(String button) {
    Table t = new Table("LHM", "AllowDotsInKeys");
    for (GWidget w : widgets) {
      String key = w.name.trim().toUpperCase();
      t.put(key, w);
      t.put(key + ".VALUE", w.getValue());
    }
    t.put("DIALOG.VALUE", button.toUpperCase());
    // Cancel in any case closes the dialog and sends no message.
    if (button.equalsIgnoreCase("Cancel")) {
      close();
      return;
    }
    // A button that is not sticky closes the dialog before the message goes out; with defButton
    // "Apply", Apply leaves the dialog open and OK closes it.
    if (!sticky.contains("," + button.toUpperCase() + ",")) close();
    // The info is the button's place in the row, from 1: with buttons "OK,Apply,Cancel", Apply
    // gives 2, and a button not found gives -1 + 1 = 0.
    int info = 1 + java.util.Arrays.asList(buttonRow.getComponents()).indexOf(findButton(button));
    value = t;
    mh.processMessage(new nxm.sys.lib.Message(name.toUpperCase(), info, t, mh, this));
  }

  private java.awt.Component findButton(String text) {
    for (java.awt.Component c : buttonRow.getComponents()) {
      if (c instanceof JButton && ((JButton)c).getText().equals(text)) return c;
    }
    return null;
  }

  /**
   * Shows the dialog beside a window.
   * @param mw the window, or null to show it beside the owner given when it was made
   */
  public void addTo(MWindow mw) {
    // Only an MWindow whose parent is a Frame sets the location; otherwise the dialog opens where
    // Swing puts it.
    Object o = (mw != null) ? mw : owner;
    if (o instanceof MWindow && ((MWindow)o).parent instanceof Frame) {
      dialog.setLocationRelativeTo((Frame)((MWindow)o).parent);
    }
    open();
  }

  /**
   * Shows the dialog when it is not shown yet, else fits it again to its controls.
   * @param mode not used
   */
  @Override
  public void resize(int mode) {
    if (status != 1) {
      open();
      return;
    }
    if (needsResize) dialog.pack();
  }

  /** Shows the dialog with its controls and buttons. */
  @Override
  public void open() {
    // A second open while shown does nothing, so the content pane is not rebuilt over a visible
    // dialog.
    if (status == 1) return;
    MJPanel p = new MJPanel(this);
    p.setLayout(new BorderLayout());
    p.add(rows, BorderLayout.CENTER);
    p.add(buttonRow, BorderLayout.SOUTH);
    panel = p;
    dialog.setContentPane(p);
    if (needsResize) dialog.pack();
    else dialog.setSize(Math.max(width, p.getPreferredSize().width), Math.max(height, p.getPreferredSize().height));
    dialog.setVisible(true);
    status = 1;
  }
}
