package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JDialog;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;

/**
 * A control that asks the user for something in a small window beside its owner's, then replies
 * with a message named after the control (in upper case) to its handler and closes.
 */
public class GWidget {
  /** The name of the control, and of its reply. */
  protected final String name;
  /** The handler of the reply. */
  protected final MessageHandler mh;
  /** The window of the control. */
  protected final JDialog dialog;

  /**
   * @param parent the owner, an MWindow or null
   * @param name the name of the control
   * @param mh the handler of the reply
   */
  protected GWidget(Object parent, String name, MessageHandler mh) {
    this.name = name;
    this.mh = mh;
    Object frame = (parent instanceof MWindow) ? ((MWindow)parent).parent : null;
    dialog = new JDialog((frame instanceof Frame) ? (Frame)frame : null, name, false);
    dialog.getContentPane().setLayout(new BorderLayout());
  }

  /**
   * Shows the control's content.
   * @param content the content
   */
  protected void show(JComponent content) {
    dialog.getContentPane().add(content, BorderLayout.CENTER);
    dialog.pack();
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.setVisible(true);
  }

  /**
   * Sends the reply and closes the control.
   * @param data the answer
   * @param info the number of the answer
   */
  protected void reply(Object data, int info) {
    dialog.dispose();
    mh.processMessage(new Message(name.toUpperCase(), info, data, mh, this));
  }
}
