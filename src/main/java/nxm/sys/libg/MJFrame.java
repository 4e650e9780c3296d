package nxm.sys.libg;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JFrame;
import javax.swing.RepaintManager;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;

/**
 * The MJFrame class extends the Swing {@link JFrame} class allowing a single
 * instance of an {@link MWindow} to be attached and managed using standard
 * java event handling.
 * <p>
 * MJFrame listens for component and window events on itself and passes them
 * to the {@link MWindow} event handler, if available, by invoking MW.process().
 */
public class MJFrame extends JFrame implements MidasFrameInheritanceSwap {

  /**
   * Every attempt to serialize or deserialize is rejected by writeObject() and readObject().
   */
  private static final long serialVersionUID = 2012021010311L;
  @InternalUseOnly
  public static final String UNSERIALIZABLE_MJFRAME_OBJECT_MESSAGE =
      "nxm.sys.libg.MJFrame does NOT currently support Java Serialization";

  /** The resizable MWindow. */
  transient MWindow MW;
  /**
   * Describes the content area. Frame bounds are this box grown by the insets.
   */
  private transient MBox pos;
  /**
   * Static and shared by all frames. It stays null until a frame opens, so earlier bounds are set
   * without decoration adjustment.
   */
  private static Insets insets;
  private boolean insetAdjust = false;

/**
 * Instantiates an MJFrame from a MWindow making it easier to manage plots.
 * @param name the title of the frame
 * @param pos the window position and size
 */
  public MJFrame(String name, MBox pos) {
    this(name, pos, (String)null);
  }

/**
 * Instantiates an MJFrame from a MWindow making it easier to manage plots.
 * The frame may be displayed on the specified screen device (as determined by the graphics environment).
 * The display parameter string is the integer index of the screen device, for example "0" or "1".
 * A warning will be issued and the default display used if the display format is invalid
 * or does not point to a valid display device.
 * @param name the title of the frame
 * @param pos the window position and size
 * @param display the display option
 */
  public MJFrame(String name, MBox pos, String display) {
    this(name, pos, getDisplay(display));
  }

  /**
   * Instantiates an MJFrame from a MWindow making it easier to manage plots.
   * The frame may be displayed on the specified GUI Display (as determined by the graphics environment).
   * Note the display parameter may be null to use the default display.
   * @param name the title of the frame
   * @param pos the window position and size
   * @param display the display option
   */
  public MJFrame(String name, MBox pos, GraphicsConfiguration display) {
    super(name, display);
    setupFrame(pos, name);
  }

  private void setupFrame(MBox pos, String name) {
    this.pos = pos;

    // RepaintManager.currentManager() is shared, so this setting affects every Swing component,
    // not only this frame.
    if (!Theme.getOption(32))
      RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
    if (Theme.graphicsDelay > 0.) Time.pause(Theme.graphicsDelay);
    setBackground(Color.black);
    setForeground(Color.white);

    // The frame listens to its own events and forwards them to MW through process().
    addWindowListener(this);
    addComponentListener(this);

    setBounds(pos);

    // Closing never disposes the frame itself. It only sends a CLOSING event to MWindow.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  }

  /**
   * Sets the bounds (position) of the Frame.
   * @param pos the position of the window
   */
  @Override
  public void setBounds(MBox pos) {
    // Example: with insets left 4, top 30, right 4 and bottom 4, pos (100,100,640,480) gives frame
    // bounds (96,70,648,514).
    if (insets == null)
      super.setBounds(pos.x, pos.y, pos.w, pos.h);
    else
      super.setBounds(pos.x - insets.left, pos.y - insets.top, pos.w + insets.left + insets.right, pos.h + insets.top + insets.bottom);
  }

  /**
   * Resizes the Panel which is placed in the Frame.
   */
  @Override
  public void resizePanel() {
    // Runs later on the event thread, so MW and its panel are checked again at that point.
    GraphicsUtil.invokeLater(() -> {
      if (MW == null || MW.panel == null) return;
      if (insets == null)
        MW.panel.setBounds(0, 0, pos.w, pos.h);
      else
        MW.panel.setBounds(insets.left,insets.top,pos.w,pos.h);
    });
  }

  /**
   * Gets the size of the MJFrame window, less the insets when adjusted or popped.
   * @return the window size
   */
  @Override
  public Dimension getSize() {
    Dimension r = super.getSize();
    if (insets == null)
      return r;
    // When neither condition holds, the returned size includes the window decorations.
    if (insetAdjust || (MW != null && MW.isPopped())) {
      r.width -= insets.left + insets.right;
      r.height -= insets.top + insets.bottom;
    }
    return r;
  }

  /**
   * Displays the MJFrame based on the preference.
   * @param mode the requested display mode of the window
   */
  @Override
  public void display(int mode) {
    // Non-negative modes show the frame. Negative modes leave visibility alone, except -3, which
    // hides it.
    if (mode >= 0) setVisible(true);
    if (mode == -3) setVisible(false);  // hide without calling into MWindow

    if (mode == 1) {
      setExtendedState(JFrame.NORMAL);
      setState(JFrame.NORMAL);
      toFront();
    }
    if (mode == 0) toBack();
    if (mode == -1) setState(JFrame.ICONIFIED);  // iconify; must be reopened
    if (mode == 2) {
      setExtendedState(JFrame.MAXIMIZED_BOTH);
      setState(JFrame.NORMAL);
      toFront();
    }
  }

  private void process(String name, int info, Object data) {
    if (MW != null) MW.process(name, info, data);
  }

  // for MidasFrameInheritanceSwap compatibility

  /**
   * Sets the MWindow for the MJFrame.
   * @param mw the MWindow to set.
   */
  @Override
  public void setMWindow(MWindow mw) {
    MW = mw;
  }

  /**
   * Gets the MWindow for the MJFrame.
   * @return the MWindow.
   */
  @Override
  public MWindow getMWindow() {
    return MW;
  }

  // event listener interface

  /**
   * Notifies the listeners that the MJFrame has moved.
   * @param e the ComponentEvent that needs to be watched
   */
  @Override
  public void componentMoved(ComponentEvent e) {
    // Converts the frame origin back into the content origin. This is skipped until the insets are
    // known.
    if (MW == null || insets == null) return;
    Point p = getLocation();
    MW.pos.x = p.x + insets.left;
    MW.pos.y = p.y + insets.top;
  }

  /**
   * Notifies the listeners that the MJFrame has resized.
   * @param e the ComponentEvent that needs to be watched
   */
  @Override
  public void componentResized(ComponentEvent e) {
    if (MW == null) return;
    // The panel is sized to getSize(), which drops the insets only when adjusted or popped.
    GraphicsUtil.invokeLater(() -> {
      if (MW.panel != null)
        MW.panel.setSize(MJFrame.this.getSize());
    });
  }

  @Override
  public void componentShown(ComponentEvent e) {}
  @Override
  public void componentHidden(ComponentEvent e) {}

  @Override
  public void windowOpened(WindowEvent e) {
    // Insets are reliable only once the window is open. Bounds are reapplied so the content area
    // matches pos.
    insets = getInsets();
    setBounds(pos);
    process("WINDOW", 1, "OPENED");
  }
  @Override
  public void windowActivated(WindowEvent e) {}
  @Override
  public void windowDeactivated(WindowEvent e) {}
  /**
   * Notifies the listeners that the MJFrame has been iconified.
   * @param e the WindowEvent that needs to be watched
   */
  @Override
  public void windowIconified(WindowEvent e) {
    process("WINDOW", -1, "ICONIFIED");
  }
  /**
   * Notifies the listeners that the MJFrame has been de-iconified.
   * @param e the WindowEvent that needs to be watched
   */
  @Override
  public void windowDeiconified(WindowEvent e) {
    process("WINDOW", 1, "DEICONIFIED");
  }
  /**
   * Notifies the listeners that the MJFrame is closing.
   * @param e the WindowEvent that needs to be watched
   */
  @Override
  public void windowClosing(WindowEvent e) {
    process("WINDOW", 0, "CLOSING"); // do not call windows close()
  }
  @Override
  public void windowClosed(WindowEvent e) {}

/**
 * Checks for an inset adjustment.  Internal use only.
 * Flags the parent MJFrame for inset adjustment when the MWindow's MJPanel is placed at x == 0.
 * @param mw the MWindow to process
 */
  @InternalUseOnly
  public static void insetAdjustSizeIfNeeded(MWindow mw) {
    // Sets a one-way flag, which nothing here ever clears.
    Container panel = mw.getPanel();
    if (panel != null && panel instanceof MJPanel &&
        ((MJPanel)panel).getX() == 0 && mw.parent != null && mw.parent instanceof MJFrame) {
      ((MJFrame)mw.parent).insetAdjust = true;
    }
  }

  /**
   * Takes only the first configuration of the indexed screen. For example, "1" selects the second
   * screen device. Null, non-numeric or out-of-range input gives null, which the JFrame
   * constructor treats as the default screen.
   */
  public static final GraphicsConfiguration getDisplay(String display) {
    GraphicsConfiguration gconf = null;
    if (display != null) {
      try {
        int device = Integer.parseInt(display);  // limited to screenID for now
        int config = 0;
        gconf = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[device].getConfigurations()[config];
      } catch (HeadlessException | NumberFormatException | ArrayIndexOutOfBoundsException exception) {
        Shell.warning("Unable to connect to display '" + display + "':" + exception);
      }
    }
    return gconf;
  }

  private void writeObject(ObjectOutputStream oos) throws IOException {
    throw new UnsupportedOperationException(UNSERIALIZABLE_MJFRAME_OBJECT_MESSAGE);
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    throw new UnsupportedOperationException(UNSERIALIZABLE_MJFRAME_OBJECT_MESSAGE);
  }
}
