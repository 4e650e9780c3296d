/*
 * Base of the small controls: the constructor either joins a GDialog or makes a non-modal JDialog
 * owned by the owner MWindow's frame, show puts the content in that window or in the dialog's row,
 * and reply stores the answer, closes and sends a message to the handler. Subclasses call show at
 * the end of their constructors and reply from their listeners.
 */
package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JDialog;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;

/**
 * A control that asks the user for something in a small window beside its owner's, then replies
 * with a message named after the control (in upper case) to its handler and closes. A control
 * made with a {@link GDialog} as its owner is a row of that dialog instead, and the dialog
 * replies for it.
 */
public class GWidget extends MWindow {
  /** The name of the control, and of its reply. */
  protected final String name;
  /** The window of the control, or null when the control is in a dialog. */
  protected final JDialog dialog;
  /** The dialog the control is in, or null. */
  protected final GDialog group;
  /** The flags the control was made with; in a dialog, 0x40000000 starts a new row. */
  protected final int flags;
  /** The last answer. */
  protected Object value;

  /**
   * @param parent the owner: an MWindow, a GDialog to be a part of, or null
   * @param name the name of the control
   * @param flags the control's flags
   * @param mh the handler of the reply
   */
  protected GWidget(Object parent, String name, int flags, MessageHandler mh) {
    super(name, mh);
    this.name = name;
    this.flags = flags;
    group = (parent instanceof GDialog) ? (GDialog)parent : null;
    if (group != null) {
      dialog = null;
      return;
    }
    // The new window's owner is the owner MWindow's parent when that is a Frame; otherwise the
    // window has no owner.
    Object frame = (parent instanceof MWindow) ? ((MWindow)parent).parent : null;
    dialog = new JDialog((frame instanceof Frame) ? (Frame)frame : null, name, false);
    dialog.getContentPane().setLayout(new BorderLayout());
    // From here the MWindow's parent is the control's own window.
    this.parent = dialog;
  }

  /**
   * Shows the control's content: in its own window, or as a row of its dialog.
   * @param content the content
   */
  protected void show(JComponent content) {
    if (group != null) {
      group.add(this, content);
      return;
    }
    MJPanel p = new MJPanel(this);
    p.setLayout(new BorderLayout());
    p.add(content, BorderLayout.CENTER);
    panel = p;
    dialog.setContentPane(p);
    // Packing first gives the panel its preferred size, so the bounds recorded next are real.
    dialog.pack();
    pos.setBounds(0, 0, p.getWidth(), p.getHeight());
    // Centres on the owner, or on the screen when there is no owner.
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.setVisible(true);
    status = 1;
  }

  /**
   * Sends the reply and closes the control.
   * @param data the answer
   * @param info the number of the answer
   */
  protected void reply(Object data, int info) {
    // The answer is stored and the window closed before the handler runs, so the handler finds the
    // control closed and getValue returning the answer.
    value = data;
    close();
    mh.processMessage(new Message(name.toUpperCase(), info, data, mh, this));
  }

  /** @return the control's answer: the last one replied, or its value now in a dialog */
  public Object getValue() {
    return value;
  }

  /** Closes the control's window. */
  @Override
  public void close() {
    status = -2;
    if (dialog != null) dialog.dispose();
  }

  /** Paints the control's surface in the colour of its Swing panel, under its parts. */
  @Override
  public void paintComponent(Graphics g) {
    g.setColor(panel.getBackground());
    g.fillRect(0, 0, panel.getWidth(), panel.getHeight());
  }
}
