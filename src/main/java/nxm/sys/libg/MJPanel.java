package nxm.sys.libg;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * The Swing panel of an MWindow: the window paints it.
 */
public class MJPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  /** The window that paints this panel, or null. */
  public transient MWindow MW;

  /** Makes a panel that no window paints. */
  public MJPanel() {
    this(null);
  }

  /** @param mw the window that paints this panel */
  MJPanel(MWindow mw) {
    this.MW = mw;
    setFocusable(true);
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (MW != null) MW.paintComponent(g);
  }
}
