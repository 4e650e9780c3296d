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
  /**
   * @param parent the owner, an MWindow or null
   * @param name the name of the prompt, and of its reply
   * @param value the text at first
   * @param flags not used
   * @param mh the handler of the reply
   */
  public GPrompt(Object parent, String name, String value, int flags, MessageHandler mh) {
    super(parent, name, mh);
    JTextField field = new JTextField(value, 24);
    JButton ok = new JButton("OK");
    field.addActionListener(e -> reply(field.getText(), 0));
    ok.addActionListener(e -> reply(field.getText(), 0));
    JPanel p = new JPanel(new BorderLayout());
    p.add(field, BorderLayout.CENTER);
    p.add(ok, BorderLayout.EAST);
    show(p);
  }
}
