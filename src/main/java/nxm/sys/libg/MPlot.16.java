package nxm.sys.libg;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.MessageQueue;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.XmlFile;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {

 /** View */
 @InternalUseOnly("since 3.3.1")
 public int view = 0;
 private int readout = 0;
 
 public double rx1, rx2, ry1, ry2;
 public double mxx, myy, mxb, myb;
 public double orx1, orx2;
 @InternalUseOnly
 public Graphics gc;

 
 private boolean allowDragAndDrop = false;
 private StringDropTarget stringDropTarget = null;
 
 private Layer baseLayer;
 private boolean cutsOnPipedLayer2D = false;
 
 float [][] archivedFrames = null;
 
/**
   * Sets up the scaling and the graphics object so that this MPlot draws on the given image.
   * @param img the BufferedImage you are drawing on.
   */
  public void setDrawingSurface(BufferedImage img) {
    // Scale so that a data value x maps to the pixel mxx*x + mxb, putting rx1 at 0 and rx2 at the
    // image width. With a width of 400 and rx1=-5, rx2=5, mxx is 40 and mxb is 200. rx2 must
    // differ from rx1, and ry2 from ry1.
    mxx = img.getWidth() / (rx2 - rx1);
    myy = img.getHeight() / (ry2 - ry1);
    mxb = -(rx1 * mxx);
    myb = -(ry1 * myy);

    // The tolerance keeps a right edge that only rounds past the default longitude maximum from
    // turning on the extended range. Only map view 14 can set it.
    double p = 0.00001;
    if (rx2 > LONGITUDE_DEFAULT_MAX + p  && view == 14) { // map view
      extendedRange = true;
    }

    gc = img.createGraphics();
  }
  
  private boolean useDBImageBackup = true;
  
  /**
   * This flag is shared by every MPlot instance.
   */
  private static boolean neverUseDBImageBackup = false;
  
  /**
   * Accessor for setting useDBImageBackup flag
   * @param useBackupIfNull
   */
  public void setUseDBImageBackup(boolean useBackupIfNull) {
    useDBImageBackup = useBackupIfNull;
  }
  
  /**
   * Accessor for setting neverUseDBImageBackup flag for all MPlot instances 
   * of class nxm.sys.libg.MPlot See also 
   * <code>setUseDBImageBackup(boolean)</code>
   * @param neverUseBackupIfNull
   */
  public static void setNeverUseDBImageBackup(boolean neverUseBackupIfNull) {
    neverUseDBImageBackup = neverUseBackupIfNull;
  }
  
  private boolean useDateString(int units, double t)
  {
     // Date strings need readout bit 0x4000000, a view that is not map, 3D or 10, units 1 or 4,
     // and a magnitude above 100.
     boolean uds = (
        (readout & 0x4000000) > 0 &&
        ! ( isMapView() )           &&
        view != 10                  &&
        ! ( is3DView() )            &&
        ( units == 1 || units == 4 ) &&
        Math.abs( t ) > 100.0 );
     return uds;
  }

  /**
   * Perform a 'Hard Refresh' on the MPlot. This clears  the componenet and draws from scratch too.
   * 
   */
  public void hardRefresh() {
    // State is reset before resizing so the redraw starts from scratch.
    resetForRefresh();
    resize();
    refresh(0);      
  }

  public void setDragAndDrop(boolean allow, MessageQueue mq) {
    allowDragAndDrop = allow;
    // The drop target is created at most once. Later calls only change the flag.
    if (allow && stringDropTarget == null) {
      stringDropTarget = new StringDropTarget(MW.panel, mq);
    }
  }
  
  public boolean isDragAndDropEnabled() {
    return allowDragAndDrop;
  }

  //-------------------------------------------------------------------
  /** Drop target that turns dropped strings into Tables and queues them
   * as DROPDATA messages.**/
  //-------------------------------------------------------------------
  private class StringDropTarget implements DropTargetListener {

    private DropTarget dt = null;
    private String str = null;
    private MessageQueue mq = null;

    public StringDropTarget(Component comp, MessageQueue mq) {
      this.mq = mq;
      dt = new DropTarget(comp, DnDConstants.ACTION_COPY_OR_MOVE, this);
    }

    //---------------------------------------------------------------
    // DropTargetListener
    //---------------------------------------------------------------

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
      dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    /**
     * The actual work is done here. A Table is built from the
     * dropped string (read as XML when it starts with an XML tag)
     * and, if one was built, it is queued as a DROPDATA message.
     **/
    @Override
    public void drop(DropTargetDropEvent dtde) {
      try {
        Transferable tr = dtde.getTransferable();
        if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) {
          dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

          str = (String) tr.getTransferData(DataFlavor.stringFlavor);

          try {
            Table t;
            // The text is read as XML only when the tag starts within its first 10 characters. Any
            // other text is parsed directly as a Table.
            if (str.indexOf( "<XML>" ) != -1  && str.indexOf( "<XML>" ) < 10) {
              Table xmlT = new Table();
              XmlFile.fromXML(str, xmlT);
              t = xmlT.getTable("XML");
            } else {
              t = new Table(str);
            }
            // Nothing is queued when the XML holds no "XML" table.
            if (t != null) {
              mq.put("DROPDATA", 0, t, "MAIN");
            }
          } catch (Exception e) {
           Shell.printStackTrace("MPlot Exception in dropData", e);
          }
          // The drop is reported complete even when building the Table threw, because the inner
          // catch handles that error.
          dtde.getDropTargetContext().dropComplete(true);
        }
      } catch (Exception e) {
        Shell.printStackTrace(e);
      }
    }
  } // end of class StringDropTarget


  
  /**
   * @return double value of XStart
   */
  @Deprecated public double getXS() {
    return getXStart();
  }
  private void setXS(double value) {
    setXStart(value);
  }
  private double getXS(int layer) {
    return getXStart(layer);
  }
  
  private void setXD(double size) {
    setXDelta(size);
  }
  
  private double getXD() {
    return getXDelta();
  }
  private double getXD (int layer) {
    return getXDelta(layer);
  }

  private boolean useMousePosition = false;
  
  public void setUseMousePosition(boolean useMousePosition) {
    this.useMousePosition = useMousePosition;
  }
  
  private boolean extendedRange = false;
  
  static int LONGITUDE_DEFAULT_MAX = 180;

  public boolean hasExtendedRange() {
    // The extended range counts only when there is no base layer or the base layer's default view
    // is 11.
    boolean allowed = baseLayer==null || baseLayer.getDefaultView() == 11;
    return extendedRange && allowed;
  }

  private Point currentMMBClickedLocation;

  public void setCurrentMMBClickedLocation(Point currentMMBClickedLocation) {
    this.currentMMBClickedLocation = currentMMBClickedLocation;
  }

  public boolean is3DView() {
    return ( view == 15) ||
             view == 9;
  }

  double getZoomLevelAsDecimal() {
    double x1ToUse = rx1;
    double x2ToUse = rx2;
    // Only one side is clamped to the outer range, and the left side is checked first.
    if(rx1 < orx1) {
      x1ToUse = orx1;
    }else if(rx2 > orx2) {
      x2ToUse = orx2;
    }

    double zoomedRange = Math.abs(x1ToUse - x2ToUse);
    double outerBounds = Math.abs(orx1 - orx2);
    // This gives 1.0 when the whole outer range is shown. For example, with orx 0..100 and rx
    // 25..75 it gives 0.5.
    return zoomedRange / outerBounds;
  }
  
   
  @InternalUseOnly
  public void setCutsSwitchOnForPipedLayer2D(boolean cutsOnPipedLayer2D) {
    this.cutsOnPipedLayer2D = cutsOnPipedLayer2D;
  }
  
  boolean getCutsSwitchOnForPipedLayer2D() {
    return this.cutsOnPipedLayer2D;
  }
 
  
  private void nullArchivedFrames() {
    archivedFrames = null;
  }
  
  static boolean mapRefreshShouldClear = true;
  public static void setMapRefreshShouldClear(boolean mapRefreshShouldClear) {
    MPlot.mapRefreshShouldClear = mapRefreshShouldClear;
  }
}
