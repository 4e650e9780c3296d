package nxm.sys.libg;
import java.awt.MouseInfo;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.Message;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.libm.Tolerance;

/** Internal class for interactive 2D plot Objects.
 * This class is used to display two dimensional (X,Y) plots.
 */
public class MPlot extends MWindow implements MessageHandler, DataTypes,
  Constants, Chainable, ImageObserver, MouseWheelListener
{
  @InternalUseOnly ("since 3.3.1") public int view = 0;
  /** Set or Get graph options. */
  @Deprecated
  public int options = 0;

  /// Real X1 view limit.
  public double rx1,
  /// Real X2 view limit.
  rx2,
  /// Real Y1 view limit.
  ry1,
  /// Real Y2 view limit.
  ry2,
  /// Real Z1 view limit.
  rz1,
  /// Real Z2 view limit.
  rz2,
  /// Outer X1 limit.
  orx1,
  /// Outer X2 limit.
  orx2,
  /// Outer Y1 limit.
  ory1,
  /// Outer Y2 limit.
  ory2;

  /* for setZoomAdjust() */
  private float zoomAdjust = 0.1f;
  /* for setZoomMult() */
  private float zoomMult = 5f;
  /* for setDblClickZoom() */
  private boolean dblClickZoom = false;

  private boolean mouseWheelZoom = false;

  /* for setZoomPercentage() */
  private float zoomPercent = 0.5f;

  /* for setZoomKeep() */
  private boolean zoomKeep = false;

  /// True if zoomed.
  private boolean zoomed = false;
  /// Current view limits.
  @InternalUseOnly
  public Table viewLimits;

  /** Stack used for zooming (7 values per level: X1, X2, Y1, Y2, Z1, Z2, view). */
  private double rstk[] = new double [105];
  /**
   * level counts the saved rstk entries. 0 means unzoomed, and zoom() refuses at 15.
   */
  private int level, lastLevel;
  private boolean useMousePosition = false;

  // Continuous longitude range
  static int  LONGITUDE_CONTINUOUS_MIN =- 180;
  /**
   * Along with the minimum this spans two LONGITUDE_RANGE widths. View 14 keeps orx1 at or above
   * the minimum and orx2 at or below this value.
   */
  static int  LONGITUDE_CONTINUOUS_MAX = 540;

  public static int LONGITUDE_RANGE = 360;
  
  /**
   * Overwritten with orx1/orx2 on the first view 14 zoom, and put back when unzooming to level 0.
   */
  private double llc_orx1 = LONGITUDE_DEFAULT_MAX;
  private double llc_orx2 = LONGITUDE_DEFAULT_MIN;
  
  /**
   * Flag to keep track of when a zoom occurs via right click and drag.
   */
  private boolean dragboxAdjustment = false;
  /**
   * This boolean tracks whether or not the user is currently panning.
   */
  private boolean panning = false;

  /**
   * Zooms out at the given point and using the given percent value and then returns a boolean to tell if zoom was successful
   * @param x Cartesian X coord of the point to zoom around
   * @param y Cartesian Y coord of the point to zoom around
   * @param percent Percent at which to zoom out. Valid values are in the range (0, 1)
   * @return True indicating success.
   */
  public boolean zoomOutAtPoint(double x, double y, float percent){
    percent = checkZoomPercent(percent);
    // zoomInOutAtPoint takes a scale factor, so the percent is inverted. For example 0.5 gives 2,
    // which doubles both extents about (x, y).
    return zoomInOutAtPoint(x, y, 1.0f / percent);
  }

  /**
   * Helper function
   * Centers the view on the given point and scales the current view extents by the given factor.
   * @param x Cartesian X coordinate of the point that represents the center for the new zoomed area
   * @param y Cartesian Y coordinate of the point that represents the center for the new zoomed area
   * @param percent Factor by which the view extents are scaled.
   * @return True indicating success.
   */
  private boolean zoomInOutAtPoint(double x, double y, float percent){
    // Unlike zoomInOut, this pushes nothing onto rstk and leaves level and zoomed untouched.
    double oldXDelta = rx2 - rx1;
    double oldYDelta = ry2 - ry1;

    double newXDelta, newYDelta;

    newXDelta = oldXDelta*percent;
    newYDelta = oldYDelta*percent;

    rx1 = x - newXDelta / 2.0;
    rx2 = x + newXDelta / 2.0;

    ry1 = y - newYDelta / 2.0;
    ry2 = y + newYDelta / 2.0;

    /* Verify values are in bounds */
    if(rx1 < this.orx1) {
      rx1 = orx1;
    }
    if(rx2 > this.orx2) {
      rx2 = orx2;
    }
    if(ry1 < this.ory1) {
      ry1 = ory1;
    }
    if(ry2 > this.ory2) {
      ry2 = ory2;
    }
    setup();
    refresh();
    return true;
  }

  /**
   * Allows the zoom functionality to be triggered by mouse wheel motions.
   * @param val Boolean; true is on, false is off.
   */
  public void setMouseWheelZoom(boolean val){
    mouseWheelZoom = val;
  }

  /**
   * @return A boolean that tells whether mouse wheel zoom is on or off.
   */
  public boolean getMouseWheelZoom(){
    return mouseWheelZoom;
  }

  /**
   * Allows the zoom functionality to be triggered by a double click.
   * @param val Boolean; true is zoom on, false is zoom off.
   */
  public void setDblClickZoom(boolean val){
    dblClickZoom = val;
  }

  /**
   * @return A boolean that tells whether double click zoom is on or off.
   */
  public boolean getDblClickZoom(){
    return dblClickZoom;
  }


  /**
   * Sets the percentage that arrow keys will adjust the view
   * @param value Between the values 0-1, signifies the percent of view that the arrows will
   *              adjust.
   */
  public void setZoomAdjust(float value){
      zoomAdjust = value;
  }

  /**
   * Returns the percentage that controls how movement with the arrow keys is done
   * @return The float value. By default, the return value will be 0.1
   */
  public float getZoomAdjust(){
      return zoomAdjust;
  }

  /**
   * Returns the percentage used by zoomIn() and zoomOut().
   * @return The value. Valid values are in the range (0, 1].
   */
  public float getZoomPercentage(){
    return zoomPercent;
  }

  /**
   * Sets the percentage used by zoomIn() and zoomOut().
   * Valid values are in the range (0, 1].
   * @param percent The new percentage
   */
  public void setZoomPercentage(float percent){
      if(percent>0 && percent<=1){
          this.zoomPercent = percent;
      }
  }

  /**
   * Sets the value used to multiply the FOOTPRINT to adjust how high the z axis is.
   * @param mult The new multiplier.
   */
  public void setZoomMult(float mult){
      zoomMult = mult;
  }

  /**
   * Returns the multiplier used to control how high the z axis becomes
   * @return The float value
   */
  public float getZoomMult(){
      return zoomMult;
  }

  /**
   * Sets the zoom keep setting.
   * @param keep Set to true to enable, false to disable.
   */
  @InternalUseOnly
  public void setZoomKeep(boolean keep){
    this.zoomKeep = keep;
  }

  /**
   * @return The zoom keep setting.
   */
  @InternalUseOnly
  public boolean getZoomKeep(){
    return this.zoomKeep;
  }

  /**
   * Adjusts the view incrementally by the amount specified by the zoomAdjust default value.
   * The direction of the shift depends on the dir parameter. "UP" and "DOWN" will move the
   * view up and down along the y-axis respectively, while "LEFT" and "RIGHT" will shift it
   * along the x-axis.
   * @param dir String that determines the direction of the pan. Valid inputs are "UP", "DOWN", "LEFT", and "RIGHT".
   * @return A boolean that tells whether the adjustment was successful or not.
   */
  public boolean adjustZoom(String dir){
      float percent = zoomAdjust;
      return adjustZoom(dir, percent);
  }


	/**
   * Adjusts the view incrementally in one of the four main directions (up, down, left, and right)
   * The direction of the shift depends on the dir parameter.
   * "UP" and "DOWN" will move the view up and down along the y-axis respectively, while "LEFT"
   * and "RIGHT" will shift it along the x-axis. Nothing is done when the view is at its outer limits.
   * @param dir String that determines the direction of the pan. Valid inputs are "UP", "DOWN", "LEFT", and "RIGHT".
   * @param percent Float value that determines the amount that the view will be adjusted,
   *                as a fraction of the current view. Valid values are (0, 1).
   * @return A boolean that tells whether the adjustment was successful or not.
   */
  public boolean adjustZoom(String dir, float percent){

      // At full extents the arrow keys do nothing and no PANXY message is sent.
      if(Tolerance.equals(rx1,orx1) && Tolerance.equals(rx2,orx2) &&
              Tolerance.equals(ry1, ory1)&&Tolerance.equals(ry2,ory2)) {
          return false;
      }

      /* Check to make sure percentage is valid */
      percent = checkZoomPercent(percent);

      // The view limits are only copied here. They change only if the PANXY handler applies them.
      double rx1Temp = rx1;
      double rx2Temp = rx2;
      double ry1Temp = ry1;
      double ry2Temp = ry2;

      double rxDelta = rx2-rx1;
      double ryDelta = ry2-ry1;

      double amtX, amtY;
      amtX = rxDelta * percent;
      amtY = ryDelta * percent;

      //UP and DOWN shift the Y limits, LEFT and RIGHT shift the X limits.
      double[] obj = new double[4];
      // The match is case-sensitive. Any other string sends the unchanged limits and still returns
      // true. A null dir throws NullPointerException.
      if(dir.equals("UP")) {
          ry1Temp += amtY;
          ry2Temp += amtY;
      } else if(dir.equals("DOWN")){
          ry1Temp -= amtY;
          ry2Temp -= amtY;
      } else if(dir.equals("LEFT")) {
          rx1Temp -= amtX;
          rx2Temp -= amtX;
      } else if(dir.equals("RIGHT")){
          rx1Temp += amtX;
          rx2Temp += amtX;
      }

      obj[0] = rx1Temp;
      obj[1] = rx2Temp;
      obj[2] = ry1Temp;
      obj[3] = ry2Temp;

      /* Send the new limits as a pan message */
      Message msg = new Message("PANXY", 2, obj);
      // The new limits go through mh.processMessage rather than being written to rx1..ry2 here.
      mh.processMessage(msg);


      return true;
  }

    /**
     * This method assures that LatLon view borders do not cross the actual
     * edges of the map contents. In the continuous longitude view the
     * longitude limits are wrapped instead, keeping the margin between the
     * outer and view X1 limits.
     */
    private double[] adjustBorders(double rx1Temp, double rx2Temp, double ry1Temp, double ry2Temp){
        // Views for which isLatLonView() is false get the requested limits back untouched.
        if(!this.isLatLonView()){
            return new double[]{rx1Temp, rx2Temp, ry1Temp, ry2Temp};
        }
        //Keep variables for the deltas of the current values of the coordinates for the sake of clarity
        //The Temp variables should be treated as variables to be modified and returned as out args
        double rxDelta = this.rx2 - this.rx1;
        double ryDelta = this.ry2 - this.ry1;
        double orxDelta = this.orx2 - this.orx1;
        double oryDelta = this.ory2 - this.ory1;
        // Positive when the view reaches left past orx1. Note that orx1 - margin always equals the
        // current rx1.
        double margin = this.orx1 - this.rx1;
        
        // Outside view 14, each edge is pushed back inside the outer limits while keeping the
        // width. The width is capped at the outer width. Example: outer -180..180, width 60,
        // rx1Temp -200 gives -180..-120.
        if(this.view!=14){
          if (rx1Temp < this.orx1) {
              rx1Temp = this.orx1;
              rx2Temp = rx1Temp + Math.min(orxDelta, rxDelta);
          }
          if (rx2Temp > this.orx2) {
              rx2Temp = this.orx2;
              rx1Temp = rx2Temp - Math.min(orxDelta, rxDelta);
          }
          if (ry1Temp < this.ory1) {
              ry1Temp = this.ory1;
              ry2Temp = ry1Temp + Math.min(oryDelta, ryDelta);
          }

          if (ry2Temp > this.ory2) {
              ry2Temp = this.ory2;
              ry1Temp = ry2Temp - Math.min(oryDelta, ryDelta);
          }
        }
        else{
          // In view 14, a requested width larger than the current one by more than 1e-4 counts as
          // a zoom out. A pan keeps the width and falls through to the branches below.
          if (rx2Temp - rx1Temp > rxDelta + 1e-4) {
            if (rx2Temp > LONGITUDE_CONTINUOUS_MAX ) {
              rx2Temp = rx2Temp -(double) LONGITUDE_RANGE ;
              rx1Temp = rx1Temp  - (double) LONGITUDE_RANGE ;
            } else if (rx1Temp < LONGITUDE_CONTINUOUS_MIN ) {
              rx1Temp = rx1Temp  +(double) LONGITUDE_RANGE ;
              rx2Temp = rx2Temp  +(double) LONGITUDE_RANGE ;
            }
            else{
              // Caps the width at one LONGITUDE_RANGE. Example: -100..400 becomes -100..260.
              rx2Temp = rx1Temp + LONGITUDE_RANGE;
            }
            
            // The outer limits follow the new X1. Slots 0 and 1 of rstk, the full-view X entry,
            // take the view as it was before this change.
            orx1 = rx1Temp ;
            orx2 = rx1Temp+ LONGITUDE_RANGE; 
            rstk[0]=rx1;
            rstk[1]=rx2;
          }
          else if (rx1Temp < this.orx1 - margin) {
            // Since orx1 - margin is the current rx1, this runs on any leftward move. orx1 is
            // wrapped up to at least LONGITUDE_CONTINUOUS_MIN. Example: margin 0, width 60,
            // rx1Temp -200 gives orx1 160, view 160..220, orx2 520.
            orx1 = rx1Temp  + margin;
            while (orx1 < LONGITUDE_CONTINUOUS_MIN  ) {
              orx1 += (double) LONGITUDE_RANGE ;
            }
            rx1Temp = orx1 - margin;
            rx2Temp = (rx1Temp + rxDelta);
            orx2 = orx1+LONGITUDE_RANGE ;
            rstk[0]=rx1Temp;
            rstk[1]=rx2Temp;
          }
          else if (rx2Temp > this.orx2 + margin) {
            // Same as the left case, but wrapping orx2 down to at most LONGITUDE_CONTINUOUS_MAX.
            // Example: margin 0, rx2Temp 560 gives orx2 200 and orx1 -160.
            orx2 = rx2Temp - margin;
            while (orx2 > LONGITUDE_CONTINUOUS_MAX ) {
              orx2 -= (double) LONGITUDE_RANGE ;
            }
            rx2Temp = orx2  + margin;
            rx1Temp = rx2Temp  - rxDelta ;
            orx1 = orx2-LONGITUDE_RANGE ;
            rx2Temp = orx2 + margin;
            rx1Temp = rx2Temp  - rxDelta ;
            rstk[0]=rx1Temp;
            rstk[1]=rx2Temp;
          }
          // Y is not clamped while panning in view 14.
          if (!panning) {
            if (ry1Temp < this.ory1) {
              ry1Temp = this.ory1;
              ry2Temp = ry1Temp + Math.min(oryDelta, ryDelta);
            }
            if (ry2Temp > this.ory2) {
              ry2Temp = this.ory2;
              ry1Temp = ry2Temp - Math.min(oryDelta, ryDelta);
            }
          }
          // Runs after orx1, orx2 and rstk may have changed above.
          setOuterLimits(getOuterBounds());
          setViewLimits(getViewLimits());
        }

        return new double[]{rx1Temp, rx2Temp, ry1Temp, ry2Temp};
    }

    /**
     * Zooms in using the current zoom percentage.
     * @return True if zoom succeeded.
     */
    public boolean zoomIn(){
      return zoomIn(getZoomPercentage());
    }

    /**
     * Zooming in.
     * @param percent Percent at which to zoom at. For example, 0.5 would be 50%.
     *                Valid values are in the range (0, 1).
     * @return True if succeeded.
     */
    public boolean zoomIn(float percent){

      percent = checkZoomPercent(percent);

      // Zoom in!
      percent = 1 - percent;
      return zoomInOut(percent);
    }

    /**
     * Zooms out using the current zoom percentage.
     * @return True if succeeded.
     */
    public boolean zoomOut(){
      return zoomOut(getZoomPercentage());
    }

    /**
     * Helper method for zooming out. A percent of -1 returns to the full view.
     * @param percent Percent at which to zoom out. Valid values are in the range (0, 1).
     * @return True if succeeded, false if already at full view.
     */
    public boolean zoomOut(float percent){

      /* If we are already at full zoom, there is nothing to zoom out to */
      double p = 1e-5;
      // An absolute tolerance of 1e-5 on each of the four limits.
      if(rx1<orx1+p && rx1>orx1-p &&
         rx2<orx2+p && rx2>orx2-p &&
         ry1<ory1+p && ry1>ory1-p &&
         ry2<ory2+p && ry2>ory2-p){
        return false;
      }

      // Checked before checkZoomPercent, which would replace -1 with 0.5.
      if (percent == -1.0F){ // Zoom out full!
        return zoomInOut(percent);
      }

      /* Verify percentage is valid */
      percent = checkZoomPercent(percent);

      // This inverts zoomIn. Example: percent 0.2 gives 1.25 here and 0.8 in zoomIn, and 0.8 *
      // 1.25 = 1.
      percent = 1/(1-percent);
      return zoomInOut(percent);
    }

    /**
     * Instructs the plot to change the view<br>
     * Scales the current view extents by the given factor, centered on the mouse
     * position when enabled and the mouse is inside the view, otherwise on the view center.
     * A factor of -1 returns to the full view.
     * @param percent Factor by which the view extents are scaled.
     * @return True if succeeded.
     */
    private boolean zoomInOut(float percent){

        boolean ok = true;
        double rx1New, rx2New, ry1New, ry2New;

        //If percent is -1, then return to full view.
        if(percent == -1){
            // Restores the level-0 entry and drops all zoom history.
            rx1 = rstk[0];
            rx2 = rstk[1];
            ry1 = rstk[2];
            ry2 = rstk[3];
            rz1 = rstk[4];
            rz2 = rstk[5];

            setViewLimits ("X1",  rx1	);
            setViewLimits ("X2",  rx2	);
            setViewLimits ("Y1",  ry1	);
            setViewLimits ("Y2",  ry2	);
            setViewLimits ("Z1",  rz1	);
            setViewLimits ("Z2",  rz2	);

            zoomed = false;
            setup();

            refresh();

            reset(-1);
            lastLevel = level = 0;
            return true;
        }

        double oldXDelta = Math.abs(rx2 - rx1);
        double oldYDelta = Math.abs(ry2 - ry1);

        double centerX = rx1 + oldXDelta / 2.0;
        double centerY = ry1 + oldYDelta / 2.0;

        //Calculate deltas
        double newXDelta, newYDelta;
        newXDelta = oldXDelta*percent;
        newYDelta = oldYDelta*percent;

        boolean centeringOnMouse = false;
        rx1New = rx1;
        rx2New = rx2;
        ry1New = ry1;
        ry2New = ry2;

        /* Check to see if we should be centering on the mouse position. */
        if(useMousePosition){
          // Pointer screen coordinates minus the panel's screen origin give panel pixels.
          int mousePixelX = (int)MouseInfo.getPointerInfo().getLocation().getX()
                            - panel.getLocationOnScreen().x;
          int mousePixelY = (int)MouseInfo.getPointerInfo().getLocation().getY()
                            - panel.getLocationOnScreen().y;
          Position mousePos = this.getPosition(mousePixelX, mousePixelY);
          // The pointer must lie strictly inside both the view and the outer limits, else the zoom
          // centers on the view.
          centeringOnMouse = mousePos.x > Math.max(orx1, rx1)
                          && mousePos.x < Math.min(orx2, rx2)
                          && mousePos.y > Math.max(ory1, ry1)
                          && mousePos.y < Math.min(ory2, ry2);

          if(centeringOnMouse){
            boolean onLeft, onTop;
            onLeft  = mousePos.x-rx1 < rx2-mousePos.x;
            onTop   = mousePos.y-ry1 < ry2-mousePos.y;

            if(onLeft){ //Close to LEFT
              // Keeps the pointer at the same fraction of the view. Example: view 0..100, pointer
              // 20, factor 0.5 gives 10..60, where 20 is still 20% across.
              rx1New = mousePos.x-percent*(mousePos.x-rx1);
              rx2New = rx1New + newXDelta;
            } else{ //Close to RIGHT
              rx2New = mousePos.x+percent*(rx2-mousePos.x);
              rx1New = rx2New - newXDelta;
            }

            if(onTop){//Close to TOP
              ry1New = mousePos.y-percent*(mousePos.y-ry1);
              ry2New = ry1New + newYDelta;
            } else{//Close to BOTTOM
              ry2New = mousePos.y+percent*(ry2-mousePos.y);
              ry1New = ry2New - newYDelta;
            }
          }
        }
        if(!centeringOnMouse){
          //Center on the view center
          rx1New = centerX - newXDelta / 2.0;
          rx2New = centerX + newXDelta / 2.0;
          ry1New = centerY - newYDelta / 2.0;
          ry2New = centerY + newYDelta / 2.0;
        }

        /* Make sure we don't divide by zero */
        if(ry1New-ry2New!=0 && rx1New-rx2New!=0){
          rx1 = rx1New;
          rx2 = rx2New;
          ry1 = ry1New;
          ry2 = ry2New;

          // Clamps to the level-0 limits, handling both ascending and descending stored order.
          if(rstk[0]<rstk[1]){
            if (rx1 < rstk[0]) { rx1 = rstk[0]; ok = false; }
            if (rx2 > rstk[1]) { rx2 = rstk[1]; ok = false; }
          }
          else{
            if (rx1 > rstk[0]) { rx1 = rstk[0]; ok = false; }
            if (rx2 < rstk[1]) { rx2 = rstk[1]; ok = false; }
          }
          if(rstk[2]<rstk[3]){
            if (ry1 < rstk[2]) ry1 = rstk[2];
            if (ry2 > rstk[3]) ry2 = rstk[3];
          }
          else{
            if (ry1 > rstk[2]) ry1 = rstk[2];
            if (ry2 < rstk[3]) ry2 = rstk[3];
          }

          setViewLimits ("X1",  rx1	);
          setViewLimits ("X2",  rx2	);
          setViewLimits ("Y1",  ry1	);
          setViewLimits ("Y2",  ry2	);

          // Only X clamping clears ok, so a zoom stopped at the X limits returns false and leaves
          // zoomed false.
          zoomed = ok;

          setup();

          refresh();

          return ok;
        }
        // Reached only when a new extent is zero. The view stays as it was.
        return true;
    }

    /**
     * Checks whether the zoom percent is between 1 and 0
     * @param percent The value to check
     * @return The value if it is valid, or a default value of 0.5 if it is not
     */
    private float checkZoomPercent(float percent){
      // The range is exclusive, so a zoomPercent of exactly 1 accepted by setZoomPercentage is
      // replaced by 0.5 here.
      if(percent<=0 || percent>=1){
        Shell.warning("Invalid percentage: " + percent + ". " +
                "ZOOM IN/OUT percentages must be greater than 0 and less than 1. " +
                "Setting to default: " + 0.5);
        percent = 0.5f;
      }
      return percent;
    }

  /** Zooms the plot. </P>
      @param rxy If "rxy" is a DragBox, Data Object or double array, use it as
   * boundary coordinates to zoom on. Otherwise, rxy is coerced to
   * a Table and the table keys XMIN/X1, XMAX/X2, YMIN/Y1, YMAX/Y2 used as coordinates. Keys must
   * be uppercase. Missing keys are replaced by current view limits.
   * </P> @param mode If mode is 1, then only allow the X axis to be
   * zoomed. If mode is 2, then only allow the Y axis to be zoomed.
   * If mode is 0, then all the axes can be zoomed.
   */
  public boolean zoom (Object rxy, int mode) { return zoom (rxy, mode, true); }

  public boolean zoom (Object rxy, int mode, boolean history) {
    double x1 = rx1, x2 = rx2, y1 = ry1, y2 = ry2;
    double lon1 = -180, lon2 = 180;
    double lat1 = -90, lat2 = 90;
    int i, oldView;
    Table tab;

    // rstk has 105 slots, 7 for each of 15 levels. Level 14 uses slots 98 to 104.
    if (level >= 15) return (false);
    // Bit 1 allows X and bit 2 allows Y, so 0 means both.
    if (mode == 0) mode = 3;
    boolean xZoom = (mode & 1) != 0 && true, yZoom = (mode & 2) != 0 && true;
    boolean cutOffZoomToVisibleArea = false;
    
    if (rxy instanceof DragBox) {
      this.dragboxAdjustment = true;
      DragBox dragbox = (DragBox) rxy;
      cutOffZoomToVisibleArea = true;
      if (this.view == 13) {

        x1 = dragbox.getGeoXMin();
        x2 = dragbox.getGeoXMax();
        y1 = dragbox.getGeoYMin();
        y2 = dragbox.getGeoYMax();

        lon1 = dragbox.getXMin();
        lon2 = dragbox.getXMax();
        lat1 = dragbox.getYMin();
        lat2 = dragbox.getYMax();
      } else {
        x1 = dragbox.getXMin();
        x2 = dragbox.getXMax();
        y1 = dragbox.getYMin();
        y2 = dragbox.getYMax();
      }
    }
    else if ((rxy instanceof Data) || (rxy instanceof double[])) {
      // Slots 0 to 3 are X1, X2, Y1, Y2. Missing slots default to the current view.
      x1 = Convert.o2d (rxy, 0, rx1);
      x2 = Convert.o2d (rxy, 1, rx2);
      y1 = Convert.o2d (rxy, 2, ry1);
      y2 = Convert.o2d (rxy, 3, ry2);
      if (this.view == 13) {
        lon1 = Convert.o2d (rxy, 4, -180);
        lon2 = Convert.o2d (rxy, 5, 180);
        // Slot 7 is the lower latitude and slot 6 the upper.
        lat1 = Convert.o2d (rxy, 7, -90);
        lat2 = Convert.o2d (rxy, 6, 90);
      }
    }
    else if ((tab=Convert.o2t(rxy)) != null) {
      // XMIN takes precedence over X1, and likewise for the other keys.
      x1 = tab.getD ("XMIN", tab.getD ("X1", rx1));
      x2 = tab.getD ("XMAX", tab.getD ("X2", rx2));
      y1 = tab.getD ("YMIN", tab.getD ("Y1", ry1));
      y2 = tab.getD ("YMAX", tab.getD ("Y2", ry2));
    }
    
    // Switch views when the requested lon/lat area is small enough
    // and stays away from the map edges
    oldView = this.view;
    // lon1..lat2 only differ from their full-globe defaults when a DragBox or array was given, so
    // a Table never switches views.
    if ( this.view == 13
    				&& (options & 0x1000) != 0 ) {
    	double LIMIT = 15.0,
    			LON_LIMIT = 180 - LIMIT - 2.5,
    			LAT_LIMIT = 90 - LIMIT - 2.5;
    	// Example: LON_LIMIT is 162.5 and LAT_LIMIT is 72.5, so a 10 by 10 box at longitude 170
    	// stays in view 13.
    	if ((Math.abs(lon1-lon2) <= LIMIT)
    					&& (Math.abs(lat1-lat2) <= LIMIT) 
    					&& (!(Math.abs(lon1) > LON_LIMIT))
    					&& (!(Math.abs(lon2) > LON_LIMIT))
    					&& (!(Math.abs(lat1) > LAT_LIMIT))
    					&& (!(Math.abs(lat2) > LAT_LIMIT))) {
    	 // The lon/lat values replace the geo coordinates as the new limits.
    	 setView(12, false);
    	 x1 = lon1; x2 = lon2; y1 = lat1; y2 = lat2;
    	}
    }
    
    // Keep drag box zooms on a lat/lon map within the visible map area
    if (isLatLonView() && cutOffZoomToVisibleArea) {
      // The zoom bounds are the overlap of the view and the outer limits.
      double zoomBoundXMin = Math.max(Math.min(rx1, rx2), Math.min(orx1, orx2));
      double zoomBoundXMax = Math.min(Math.max(rx1, rx2), Math.max(orx1, orx2));
      double zoomBoundYMin = Math.max(Math.min(ry1, ry2), Math.min(ory1, ory2));
      double zoomBoundYMax = Math.min(Math.max(ry1, ry2), Math.max(ory1, ory2));
      // A box wholly outside that overlap is rejected before anything is pushed onto rstk.
      if (xZoom && (x2 < zoomBoundXMin || x1 > zoomBoundXMax) ||
              yZoom && (y2 < zoomBoundYMin || y1 > zoomBoundYMax)) return false;
      else {
          if (level == 0 && view == 14) {
              this.llc_orx1 = this.orx1;
              this.llc_orx2 = this.orx2;
          }
        // Clips the box to the current view as well as to the outer limits.
        x1 = Math.max(x1, Math.max(rx1, orx1));
        x2 = Math.min(x2, Math.min(rx2, orx2));
        y1 = Math.max(y1, Math.max(ry1, ory1));
        y2 = Math.min(y2, Math.min(ry2, ory2));
      }
    }
    
    if (history) {
      lastLevel = level;
      i = level * 7;
      // Slot 0 keeps its stored limits when an unsaved zoom is already in effect at level 0. The
      // view number is always saved.
      if (level > 0 || !zoomed) {
        rstk [i + 0] = rx1; rstk [i + 1] = rx2;
        rstk [i + 2] = ry1; rstk [i + 3] = ry2;
        rstk [i + 4] = rz1; rstk [i + 5] = rz2;
      }
      // oldView is taken before any switch to view 12, so unzoom can restore it.
      rstk [i + 6] = oldView;
      level++;
      lastLevel = level;
    }

    if (xZoom) {
      // min and max make reversed corners give ascending limits.
      rx1 = Math.min (x1, x2);
      rx2 = Math.max (x1, x2);
      setUserLimits ("X1", rx1, false);
      setUserLimits ("X2", rx2, false);
    }

    if (yZoom) {
      ry1 = Math.min (y1, y2);
      ry2 = Math.max (y1, y2);
      setUserLimits ("Y1", ry1, false);
      setUserLimits ("Y2", ry2, false);
    }
    setup();
    
    return (true);
  }
  
  /**
   * Pulls the view back inside the outer limits without changing its width.
   */
  private void shiftMoreLatLonMap() {
    // Deltas for content, minus screen space
    double xRange = rx2 - rx1;
    double yRange = ry2 - ry1;
    double xOuterRange = orx2 - orx1;
    double yOuterRange = ory2 - ory1;
    boolean xRangeNotFull = xRange < xOuterRange,
    				yRangeNotFull = yRange < yOuterRange;

    if (this.view == 11) {
      // Only one side is corrected, and the upper edge is checked first.
      if (xRangeNotFull) {
        if (rx2 > orx2) {
          rx1 = orx2 - xRange;
          rx2 = orx2;
        } else if (rx1 < orx1) {
          rx1 = orx1;
          rx2 = orx1 + xRange;
        }
      } else {
        // A view wider than the outer range is centered on it. Example: outer width 360, view
        // width 400 gives 20 of margin on each side.
        double margin = (xRange - xOuterRange) / 2;
        rx1 = orx1 - margin;
        rx2 = orx2 + margin;
      }
    }

    // Y is adjusted in views 11 and 14. X is adjusted only in view 11.
    if (this.view == 11 || this.view == 14) {
      if (yRangeNotFull) {
        if (ry2 > ory2) {
          ry1 = ory2 - yRange;
          ry2 = ory2;
        } else if (ry1 < ory1) {
          ry1 = ory1;
          ry2 = ory1 + yRange;
        }
      } else {
        double margin = (yRange - yOuterRange) / 2;
        ry1 = ory1 - margin;
        ry2 = ory2 + margin;
      }
    }
  }
  
  /**
   * Restores the view of the previous zoom level.
   * @return True if successful.
   */
  public boolean unzoom(){
    // At level 0 this asks for level -1, which the level check rejects, so it returns false.
    return unzoom(this.level-1);
  }

  /**
   * newlevel must lie between 0 and level-1. A negative value with level above 0 indexes rstk
   * below zero and throws.
   */
  public boolean unzoom(int newlevel){
    return unzoom(newlevel, false);
  }

    private boolean unzoom(int newlevel, boolean doReset){
        //If there are any levels to zoom out to, zoom out, otherwise, exit
        if (level > 0 && level > newlevel) {
          lastLevel = level;
          level = newlevel;
          int i = level*7;
          rx1 = rstk[i + 0]; rx2 = rstk[i + 1];
          ry1 = rstk[i + 2]; ry2 = rstk[i + 3];
          rz1 = rstk[i + 4]; rz2 = rstk[i + 5];
          // View 14 also resets the wrapped outer X limits saved by zoom() when returning to level
          // 0.
          if (this.view == 14) {
              if (level <= 0) {
                  this.rx1 = this.orx1 = llc_orx1;
                  this.rx2 = this.orx2 = llc_orx2;

                  this.ry1 = this.ory1;
                  this.ry2 = this.ory2;
              }
              reset(-1);
          }
          // Cleared before setup() so the restored limits are used.
          viewLimits.clear();

          setup();
          //Restores the saved view if possible, else it just refreshes
          if(!doReset && !setView((int)rstk[i + 6], false)){
            refresh();
          }
          lastLevel = level;
          return true;
        }
        return false;
    }
}
