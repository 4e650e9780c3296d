/*
 * Lets the user set a number with a spinner. The first constructor makes a window with OK that
 * replies with getValue; the second makes a row of a GDialog with bounds and a decimal editor, and
 * the dialog reads it. The spinner model has no bounds of its own, so getValue clamps what it
 * reads to min and max.
 */
package nxm.sys.libg;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import nxm.sys.inc.MessageHandler;

/**
 * A number the user sets; the reply's data is the number, an Integer for type L, else a Double.
 * In a {@link GDialog} it is a row of the dialog, which reads its value.
 */
public class GValue extends GWidget {
  private final JSpinner spin;
  private final double min, max;
  private final char type;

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
    super(parent, name, flags, mh);
    // With infinite bounds the clamp in getValue never changes the number, so only the rounding
    // for type L applies.
    this.min = Double.NEGATIVE_INFINITY;
    this.max = Double.POSITIVE_INFINITY;
    this.type = type;
    spin = new JSpinner(new SpinnerNumberModel(Double.valueOf(value), null, null, Double.valueOf(step)));
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> reply(getValue(), 0));
    JPanel p = new JPanel(new BorderLayout());
    p.add(spin, BorderLayout.CENTER);
    p.add(ok, BorderLayout.EAST);
    show(p);
  }

  /**
   * Makes a number of a dialog.
   * @param parent the dialog
   * @param name the name of the number, its label and its key in the dialog's reply
   * @param value the number at first
   * @param min the least value it takes
   * @param max the greatest value it takes
   * @param step the step of the arrows
   * @param flags 0x40000000 starts a new row of the dialog; other bits are not used
   * @param mh the handler of the dialog's reply
   */
  public GValue(GDialog parent, String name, double value, double min, double max, double step, int flags,
      MessageHandler mh) {
    super(parent, name, flags, mh);
    // The bounds are put in order, so min 10 and max 0 give the range 0 to 10.
    this.min = Math.min(min, max);
    this.max = Math.max(min, max);
    this.type = 'D';
    spin = new JSpinner(new SpinnerNumberModel(Double.valueOf(value), null, null, Double.valueOf(step)));
    // Shows up to ten decimals and drops trailing zeros, so 2.5 shows as 2.5 and 3.0 as 3.
    spin.setEditor(new JSpinner.NumberEditor(spin, "0.##########"));
    show(spin);
  }

  /** @return the number set now, kept within its least and greatest values */
  @Override
  public Object getValue() {
    // Clamps the spinner's value, which the user may type past the bounds: with bounds 0 to 10,
    // 12.5 gives 10.0.
    double v = Math.max(min, Math.min(max, ((Number)spin.getValue()).doubleValue()));
    // For L the number is rounded half up to an Integer, so 2.5 gives 3 and -2.5 gives -2.
    return (type == 'L') ? (Object)(int)Math.round(v) : (Object)v;
  }

  /** @param title the label shown for the number; its key stays its name */
  public void setTitle(String title) {
    // In a dialog the row's label changes; on its own, the window's title does.
    if (group != null) group.setLabel(this, title);
    else dialog.setTitle(title);
  }
}
