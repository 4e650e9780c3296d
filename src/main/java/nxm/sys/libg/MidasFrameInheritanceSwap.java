package nxm.sys.libg;

import java.awt.Dimension;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;

/**
 * A frame that hosts one MWindow and passes it the frame's window and component events.
 */
public interface MidasFrameInheritanceSwap extends WindowListener, ComponentListener {
  /** @param pos the content box of the frame, in screen pixels */
  void setBounds(MBox pos);

  /** Sizes the window's panel to the frame. */
  void resizePanel();

  /** @return the size of the frame */
  Dimension getSize();

  /** @param mode 1 show in front, 0 send back, -1 iconify, 2 maximize, -3 hide */
  void display(int mode);

  /** @param mw the window the frame hosts */
  void setMWindow(MWindow mw);

  /** @return the window the frame hosts */
  MWindow getMWindow();
}
