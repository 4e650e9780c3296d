package nxm.sys.libg;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import nxm.sys.inc.MessageHandler;

/**
 * A number the user sets; the reply's data is the number, an Integer for type L, else a Double.
 */
public class GValue extends GWidget {
  /**
   * @param parent the owner, an MWindow or null
   * @param name the name of the control, and of its reply
   * @param value the number at first
   * @param step the step of the arrows
   * @param min not used
   * @param max not used
   * @param type the type letter of the number: L for an integer
   * @param flags not used
   * @param mh the handler of the reply
   */
  public GValue(Object parent, String name, double value, int step, int min, int max, char type, int flags,
      MessageHandler mh) {
    super(parent, name, mh);
    JSpinner spin = new JSpinner(new SpinnerNumberModel(Double.valueOf(value), null, null, Double.valueOf(step)));
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> {
      double v = ((Number)spin.getValue()).doubleValue();
      reply((type == 'L') ? (Object)(int)Math.round(v) : (Object)v, 0);
    });
    JPanel p = new JPanel(new BorderLayout());
    p.add(spin, BorderLayout.CENTER);
    p.add(ok, BorderLayout.EAST);
    show(p);
  }
}
