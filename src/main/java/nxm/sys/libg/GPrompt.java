/*
 * Asks for one line of text: on its own it shows a field with an OK button, and Enter in the field
 * or OK replies with the text; in a GDialog it adds only the field as a row, and the dialog reads
 * the text through getValue.
 */
package nxm.sys.libg;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nxm.sys.inc.MessageHandler;

/**
 * A prompt for a line of text; the reply's data is the text.
 */
public class GPrompt extends GWidget {
  private final JTextField field;

  /**
   * @param parent the owner, an MWindow, a GDialog or null
   * @param name the name of the prompt, and of its reply
   * @param value the text at first
   * @param flags in a dialog, 0x40000000 starts a new row; other bits are not used
   * @param mh the handler of the reply
   */
  public GPrompt(Object parent, String name, String value, int flags, MessageHandler mh) {
    super(parent, name, flags, mh);
    field = new JTextField(value, 24);
    // In a dialog no listener is added, so this control never replies by itself.
    if (group != null) {
      show(field);
      return;
    }
    JButton ok = new JButton("OK");
    field.addActionListener(e -> reply(field.getText(), 0));
    ok.addActionListener(e -> reply(field.getText(), 0));
    JPanel p = new JPanel(new BorderLayout());
    p.add(field, BorderLayout.CENTER);
    p.add(ok, BorderLayout.EAST);
    show(p);
  }

  /** @return the text in the prompt now */
  @Override
  public Object getValue() {
    return field.getText();
  }
}
