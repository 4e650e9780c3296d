package nxm.sys.libg;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {

  @InternalUseOnly("since 3.3.1")
  public int view = 0; // active mode variables

  @InternalUseOnly("since 3.3.1")
  public int scale = 0; // scaling flags

  private int READOUT_OPTION_MAIN = 1;

  private int READOUT_OPTION_EXT = 2;

  @Deprecated
  public int options = 0;

  public int ix1, ix2, ix21;
  public int iy1, iy2, iy21;
  public double rx1, rx2;
  public double ry1, ry2;
  public double rz1, rz2;
  private double brx, bry;
  private double brxd, bryd; // backup scroller position
  public double orx1, orx2;
  public double ory1, ory2;
  public double orz1, orz2;
  private double minRange = 50, maxRange = 100;
  private boolean dblClickZoom = false;
  private double[] bvp = new double[3]; // backup observer position
  private double[] nvp = new double[3]; // new observer position
  private Position mm;
  private int scroll;
  private int isx, isxd, isxy, isy, isyd, isyx; // initial scrollbar position
  private boolean isLowHScroll = false, isHighHScroll = false; // initial hscroll state
  private boolean isLowVScroll = false, isHighVScroll = false; // initial vscroll state
  private boolean showDeltas;

  int scaleAvg = 8;

  @InternalUseOnly("since 3.5.1")
  public KeyVector layers;
  @InternalUseOnly("since 3.5.1")
  public KeyVector features;
  @InternalUseOnly("since 3.5.1")
  public View viewer;
  @InternalUseOnly("since 3.5.1")
  public View3D view3D;
  @InternalUseOnly("since 3.5.1")
  public ViewGeo viewGeo;
  @InternalUseOnly("since 3.5.1")
  public boolean xvy;
  @InternalUseOnly("since 3.5.1")
  public boolean cancel;
  private boolean needRefresh;
  int holdRefresh = 0;

  private int zmode = 0; // current drag mode

  @Deprecated
  public int dRangeUnits = 1; // range units

  private int lmbButton = 3;
  private int mmbButton = 2;
  private int rmbButton = 4;

  Feature elasticFeature = null;
  private boolean elasticFeatureSelected = false;
  private ResizeBox.Handle elasticHandle = ResizeBox.Handle.NONE;

  private boolean sendSelectMessages = false;

  ArrayList<Feature> selectedFeatures = new ArrayList<>();
  ArrayList<PopUpHTML> featurePopups = new ArrayList<>();

  /**
   * Turns raw mouse input into a plot message and forwards it to mh unless the name ends up as
   * "NOOP". It always returns 1, so the input counts as handled even when nothing is sent.
   */
  public int preprocess(String name, int info, Object data, java.awt.event.MouseEvent e) {
    Object origData = data;
    switch (name) {
    case "BUTTON":
      zmode = 0; // reset zoom mode
      switch (info) {
      case 1: // LMB
        // The button fields are indexes into this list. findButtonAction uses the same list with
        // Parser.find, so both list strings must stay identical.
        name = Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", lmbButton);
        MouseEvent meData = (data instanceof MouseEvent ? (MouseEvent) data : null);
        // The previous selection is cleared first, so DESELECT messages go out for the old
        // features before any SELECT for the new ones.
        if (name.equals("MARK_MESSAGE")) {
          // close popups and deselect the features of the previous mark
          closeFeaturePopups();
          sendAllDeselectMessages();
          this.selectedFeatures.clear();
        }
        // Alt+click selects every feature under the pointer, and Ctrl also opens a popup per hit.
        // The break skips pan, reference-point handling and the NONE check, so MARK_MESSAGE is
        // still sent.
        if (name.equals("MARK_MESSAGE") && data instanceof MouseEvent && ((MouseEvent) data).isAltDown()) {
          Point clickPt = meData.getPoint();
          MPoint clickMPt = new MPoint(clickPt.x, clickPt.y);
          for (int i = 0; i < features.size(); i++) {
            Feature thisFeature = (Feature) features.get(i);
            if (thisFeature.isAtPix(clickMPt, -1, -1)) {
              selectedFeatures.add(thisFeature);
              if (((MouseEvent) data).isControlDown()) {
                Image featImage = thisFeature.getPopupImage();
                ImageIcon featIcon = (featImage != null ? new ImageIcon(featImage) : null);
                PopUpHTML featPopup = new PopUpHTML(thisFeature.toTable(), featIcon, this);
                featurePopups.add(featPopup);
              }
            }
          }
          sendAllSelectMessages();
          break;
        }
        if (elasticFeature != null) {
          if (name.equals("MARK_MESSAGE")) {
            this.elasticFeatureSelected = elasticFeature.isAtPosition(this.getPosition(), 0, 0);
            this.needRefresh = true;
          }
        }
        // A click above or below the plot area while a horizontal scrollbar is on becomes a pan.
        // The amount is the distance from the area centre to the click, and xvy swaps which axis
        // it pans.
        if ((scroll & 1) != 0) {
          if ((py > iy2 || py < iy1)) {
            name = (xvy ? "PANY" : "PANX");
            data = pan2rwc((ix2 + ix1) / 2 - px, 0);
          }
        }
        if ((scroll & 2) != 0) {
          if (px < ix1 || px > ix2) {
            name = (xvy ? "PANX" : "PANY");
            data = pan2rwc(0, (iy2 + iy1) / 2 - py);
          }
        }
        // The bounds are strict, so a click exactly on the plot border leaves the reference point
        // alone. With showDeltas on, every click sets a new reference instead of toggling it off.
        if (px > ix1 && px < ix2 && py > iy1 && py < iy2) {
          if (mm != null && !showDeltas) // toggle the marked reference point
            mm = null;
          else
            mm = this.getPosition().cloneOf();
          formatReadout(0);
        }
        break;
      case 2: // MMB
        name = Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", mmbButton);
        if (data instanceof MouseEvent)
          this.setCurrentMMBClickedLocation(((MouseEvent) data).getPoint());
        break;
      case 3: // RMB
        // With double-click zoom on, the right button keeps the name "BUTTON" and is forwarded
        // unmapped.
        if (!dblClickZoom)// if not double click zoom then execute rmb command
          name = Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", rmbButton);
        break;
      }

      // The NONE action consumes the click without sending any message.
      if (name.equals("NONE")) return 1; // do nothing
      break;
    case "POINTER":
      if (this.elasticFeatureSelected) {
        this.elasticHandle = ResizeBox.getHandle(elasticFeature, px, py);
        String cursor = ResizeBox.cursorFromHandle(elasticHandle);
        setCursor(cursor);
      }
      break;
    case "DRAGBOX":
      // dragging is -zmode, so -3 means a middle-button pan drag. The drag state below is still
      // reset even though no message is sent.
      if (dragging == -3 && this.view == 14) { // no message for a middle-button drag box in view 14
        name = "NOOP";
      }
      box.reform();
      data = box2rwc(box);
      dragging = 0;
      zmode = 0;
      // A drag on a resize handle is reported as RESIZEBOX. The feature's last pixel box replaces
      // the original data, and info becomes 0 so it is never renamed to ZOOM.
      if (this.elasticHandle != ResizeBox.Handle.NONE) {
        this.elasticHandle = ResizeBox.Handle.NONE;
        data = elasticFeature.toTable();
        if (origData instanceof MBox) {
          origData = new MBox(elasticFeature.ix1Last, elasticFeature.iy1Last,
              elasticFeature.ix2Last - elasticFeature.ix1Last, elasticFeature.iy2Last - elasticFeature.iy1Last);
        }
        name = "RESIZEBOX";
        info = 0;
      }

      else if (view == 13) {
        double[] rwc1 = new double[3];
        double[] rwc2 = new double[3];
        MPoint pix1 = new MPoint(box.x, box.y);
        MPoint pix2 = new MPoint(box.x + box.w, box.y + box.h);
        viewGeo.pix2rwc(pix1, rwc1);
        viewGeo.pix2rwc(pix2, rwc2);
        // The corners are turned into lon/lat through viewGeo. Note the y arguments come in the
        // order rwc2 then rwc1.
        DragBox boxObj = new DragBox(rwc1[0], rwc2[0], rwc2[1], rwc1[1], (double[]) data);
        data = boxObj;// wrapped into a DragBox object for lon lat values
      }

      else {
        DragBox boxObj = new DragBox((double[]) data);
        double top = getPosition(box.x, box.y).t;
        double bot = getPosition(box.x + box.w, box.y + box.h).t;
        boxObj.setT1(top);
        boxObj.setT2(bot);
        // top and bottom depend on the drag direction, so tMin and tMax are sorted here.
        boxObj.setTMin(bot < top ? bot : top);
        boxObj.setTMax(top > bot ? top : bot);
        data = boxObj;
      }
      if (info == 1) name = "ZOOM";
      break;
    case "DRAG":
      // info carries the button in its last two digits. For example, 103 gives button 3.
      int buttNum = (info % 100); // mouse button number
      if (this.elasticFeatureSelected && (buttNum == 1)) {
        if (this.elasticHandle != ResizeBox.Handle.NONE) {
          int isConsumed = ResizeBox.processDrag(elasticFeature, elasticHandle);
          if (isConsumed == 1) return 1;
        }
      }
      // The drag mode is chosen once, on the first drag event, and is kept until DRAGBOX or
      // stopScroll resets zmode.
      if (zmode == 0 && info > 0) {
        boolean dragWhenUnzoomed = (buttNum == 2 && view == 14);
        if (buttNum == 2) // mmb
          zmode = 3;
        else if (buttNum != 2 && (scroll & 1) != 0 && Math.abs(box.y - isxy) < 8 && (isHighHScroll || box.x > isx - isxd) && (isLowHScroll || box.x < isx + isxd))
          zmode = 4; // horiz scroller
        else if (buttNum != 2 && (scroll & 2) != 0 && Math.abs(box.x - isyx) < 8 && (isHighVScroll || box.y > isy - isyd) && (isLowVScroll || box.y < isy + isyd))
          zmode = 5; // vert scroller
        else if (buttNum == 3 && (options & 0x8000) != 0 && (double) box.x / pos.w > 0.8)
          zmode = 9; // zoom nxb
        else if (buttNum == 3 && view == 13)
          zmode = 7; // shift view using gdd
        else if (buttNum == 3 && is3DView())
          zmode = 6; // rotator
        // With no scrollbars in a plain 2D view, only the middle-button drag in view 14 survives.
        // Everything else falls back to a zoom drag.
        if (scroll == 0 && view != 13 && !is3DView() && !dragWhenUnzoomed) zmode = 0;
        // A negative zmode matches no case below, so the message keeps the name DRAG.
        if (zmode == 0) zmode = -info; // zoom mode
        if (zmode != 0) {
          dragging = -zmode;
          // These save the range centre and half-widths and the observer position at drag start,
          // so later steps can work relative to them.
          brx = (rx1 + rx2) / 2; // initialize to default values
          bry = (ry1 + ry2) / 2;
          brxd = (rx2 - rx1) / 2;
          bryd = (ry2 - ry1) / 2;
          viewer.getObserver(bvp); // remember original observer position
        }
      }
      switch (zmode) {
      case 3: // normal
        name = "PANXY";
        data = panb2rwc(box.w, box.h);
        break;
      case 4: // hscroller
        isScrolling = true;
        name = "PANXY";
        data = scroll2rwc(box.w, 0);
        break;
      case 5: // vscroller
        isScrolling = true;
        name = "PANXY";
        data = scroll2rwc(0, box.h);
        break;
      case 6: // rotate observer
        name = "PANOBS";
        data = null;
        // x and y scale the pointer to -1..1 across the plot. z is 1 at the centre and 0 at or
        // beyond the unit circle, so centre drags yaw and pitch while edge drags roll. For
        // example, a 10-pixel move at the centre with a 200-pixel short side gives 180*10/200 = 9
        // degrees of yaw.
        double factor = 1.0 / Math.min(ix21, iy21);
        double x = 2.0 * (px - ix1) / ix21 - 1.0;
        double y = 2.0 * (py - iy1) / iy21 - 1.0;
        double z = Math.max(0.0, 1.0 - Math.sqrt(x * x + y * y));
        nvp[1] = z * 180.0 * (box.x - px) * factor; // yaw
        nvp[2] = z * 180.0 * (py - box.y) * factor; // pitch
        nvp[0] = (z - 1.0) * 180.0 * ((box.x - px) * y + (py - box.y) * x) * factor; // roll
        // The box origin moves to the pointer, so each event rotates only by the motion since the
        // last one.
        box.x = px;
        box.y = py;
        view3D.rotate(nvp);
        break;
      case 7: // shift view using gdd
        name = "PANOBS";
        data = nvp;
        // Dragging the full plot height shifts the view 180 degrees. For example, pos.h 360 gives
        // 0.5 degrees per pixel, measured from the observer position saved at drag start.
        factor = 180.0 / pos.h;
        nvp[0] = bvp[0] - box.w * factor; // lon
        nvp[1] = bvp[1] + box.h * factor; // lat
        nvp[2] = bvp[2];
        break;
      case 9: // zoom
        name = "PANXY";
        // Drag height as a fraction of plot height. For example, a 50-pixel drag on a 200-pixel
        // plot gives 0.25, which is passed as -1.0.
        factor = (double) box.h / Math.abs(iy2 - iy1);
        data = panz2rwc(-4 * factor);
        break;
      }
      break;
    }

    if (mh != null && !name.equals("NOOP")) {
      Table quals = new Table();
      quals.put("ORIG_MSG_DATA", origData); // keep original data
      // Key modifiers are attached only when the original data was a pixel box.
      if (e != null && origData != null && origData instanceof MBox)
        quals.put("MODIFIERS", e.getModifiersEx());
      mh.processMessage(new Message(name, info, data, mh, this, quals));
    }
    return 1;
  }

  private void sendAllDeselectMessages() {
    if (sendSelectMessages && !selectedFeatures.isEmpty()) {
      if (this.mh != null) {
        // Select and deselect messages go to the handler that mh, cast to plot, exposes, not to mh
        // itself.
        MessageHandler mwMsgHandler = ((plot) (this.mh)).getMessageHandler();
        for (Feature selection : selectedFeatures)
          mwMsgHandler.processMessage(new Message("DESELECT", 0, selection.toTable(), mwMsgHandler, this.mh));
      }
    }
  }

  private void sendAllSelectMessages() {
    if (sendSelectMessages && !selectedFeatures.isEmpty()) {
      if (this.mh != null) {
        MessageHandler mwMsgHandler = ((plot) (this.mh)).getMessageHandler();
        for (Feature selection : selectedFeatures)
          mwMsgHandler.processMessage(new Message("SELECT", 0, selection.toTable(), mwMsgHandler, this.mh));
      }
    }
  }

  public void setSelectMessages(String sendSelectMessages) {
    // Any value starting with "t" or "T" enables select messages; anything else disables them.
    setSelectMessages(sendSelectMessages.toLowerCase().startsWith("t"));
  }


  public void setSelectMessages(boolean sendSelectMessages) {
    this.sendSelectMessages = sendSelectMessages;
  }

  protected void stopScroll() {
    isScrolling = false;
    dragging = 0;
    zmode = 0;
  }

  public int processMessage(Message msg) {
    return processMessage(msg, null, null);
  }

  public int processMessage(Message msg, Object msgid, Object parent) {
    switch (msg.name) {
    case "MPLOT.CFG":
      configure(Convert.o2s(msg.data));
      return 1;
    case "VIEW":
      setView(Convert.o2s(msg.data));
      return 1;
    case "AXIS":
      setAxis(Convert.o2s(msg.data));
      return 1;
    case "AXIS.CFG":
      setAxis(msg.info);
      return 1;
    case "MODE":
      setMode(Convert.o2s(msg.data));
      return 1;
    case "SCALE":
      setScale(Convert.o2s(msg.data));
      return 1;
    case "SCALEDIALOG":
      applyScaleValues(Convert.o2t(msg.data));
      return 1;
    case "DRANGEUNITS":
      setDRangeUnits((String) msg.data);
      return 1;
    case "OPTIONS":
      if (setOptions(msg.info))
        refresh();
      return 1;
    case "READOUTEXT":
      if (setReadout(msg.info, READOUT_OPTION_EXT))
        refresh();
      return 1;
    case "READOUT":
      if ("DRANGEUNITS>".equals(msg.data)) {
        new GMenu(this, "dRangeUnits", "M,KM,NMI", dRangeUnits, 0, this);
      }
      else if (setReadout(msg.info, READOUT_OPTION_MAIN))
        refresh();
      return 1;
    case "LEGEND.ALT":
      Layer lay = (Layer) layers.get(Convert.o2s(msg.data));
      if (lay != null)
        lay.configure();
      return 1;
    case "LEGEND":
      lay = (Layer) layers.get(Convert.o2s(msg.data));
      if (lay != null) {
        // A layer with enable bit 4 triggers reset(-1) before bit 1 (shown) is toggled.
        if ((lay.enable & 4) != 0) reset(-1);
        lay.enable ^= 1;
        refresh();
      }
      return 1;
    default:
      return super.processMessage(msg);
    }
  }

  /**
   * The order matters here. A scale change asks for both findRange and useRange. Any changed outer
   * limit then cancels findRange but keeps useRange. Any changed view limit cancels useRange.
   * FORCE RESCALE overrides all of these.
   */
  private void applyScaleValues(Table t) {
    boolean doFindRange = false;
    boolean doUseRange = false;

    int tmpScale = ((GMenu) (t.get("FLAGS"))).getItemIndex();
    if (tmpScale != this.scale) {
      this.scale = tmpScale;
      doFindRange = true;
      doUseRange = true;
    }

    double tmporx1 = Convert.o2d((((GValue) (t.get("XMIN"))).getValue()));
    double tmporx2 = Convert.o2d((((GValue) (t.get("XMAX"))).getValue()));
    double tmpory1 = Convert.o2d((((GValue) (t.get("YMIN"))).getValue()));
    double tmpory2 = Convert.o2d((((GValue) (t.get("YMAX"))).getValue()));
    double tmporz1 = Convert.o2d((((GValue) (t.get("ZMIN"))).getValue()));
    double tmporz2 = Convert.o2d((((GValue) (t.get("ZMAX"))).getValue()));
    double tmprx1 = Convert.o2d((((GValue) (t.get("VIEWXMIN"))).getValue()));
    double tmprx2 = Convert.o2d((((GValue) (t.get("VIEWXMAX"))).getValue()));
    double tmpry1 = Convert.o2d((((GValue) (t.get("VIEWYMIN"))).getValue()));
    double tmpry2 = Convert.o2d((((GValue) (t.get("VIEWYMAX"))).getValue()));
    double tmprz1 = Convert.o2d((((GValue) (t.get("VIEWZMIN"))).getValue()));
    double tmprz2 = Convert.o2d((((GValue) (t.get("VIEWZMAX"))).getValue()));

    if (tmporx1 != this.orx1) {
      this.orx1 = tmporx1;
      setUserLimits("X1", orx1, true);
      doFindRange = false;
      doUseRange = true;
    }
    if (tmporx2 != this.orx2) {
      this.orx2 = tmporx2;
      setUserLimits("X2", orx2, true);
      doFindRange = false;
      doUseRange = true;
    }
    if (tmpory1 != this.ory1) {
      this.ory1 = tmpory1;
      setUserLimits("Y1", ory1, true);
      doFindRange = false;
      doUseRange = true;

    }
    if (tmpory2 != this.ory2) {
      this.ory2 = tmpory2;
      setUserLimits("Y2", ory2, true);
      doFindRange = false;
      doUseRange = true;
    }
    if (tmporz1 != this.orz1) {
      this.orz1 = tmporz1;
      setUserLimits("Z1", orz1, true);
      doFindRange = false;
      doUseRange = true;
    }
    if (tmporz2 != this.orz2) {
      this.orz2 = tmporz2;
      setUserLimits("Z2", orz2, true);
      doFindRange = false;
      doUseRange = true;
    }

    if (tmprx1 != this.rx1) {
      this.rx1 = tmprx1;
      setUserLimits("X1", rx1, false);
      doUseRange = false;
    }
    if (tmprx2 != this.rx2) {
      this.rx2 = tmprx2;
      setUserLimits("X2", rx2, false);
      doUseRange = false;
    }
    if (tmpry1 != this.ry1) {
      this.ry1 = tmpry1;
      setUserLimits("Y1", ry1, false);
      doUseRange = false;
    }
    if (tmpry2 != this.ry2) {
      this.ry2 = tmpry2;
      setUserLimits("Y2", ry2, false);
      doUseRange = false;
    }
    if (tmprz1 != this.rz1) {
      this.rz1 = tmprz1;
      setUserLimits("Z1", rz1, false);
      doUseRange = false;
    }
    if (tmprz2 != this.rz2) {
      this.rz2 = tmprz2;
      setUserLimits("Z2", rz2, false);
      doUseRange = false;
    }

    minRange = Convert.o2d(((GValue) t.get("MINRANGE")).getValue());
    maxRange = Convert.o2d(((GValue) t.get("MAXRANGE")).getValue());
    scaleAvg = Convert.o2l(((GValue) t.get("SCALEAVG")).getValue());

    boolean forceRescale = Convert.o2s(((GMenu) t.get("FORCE RESCALE")).getValue()).equals("TRUE");
    if (forceRescale || doFindRange) findRange();
    if (forceRescale || doUseRange) useRange();
    setup();
    refresh();
  }

  public void refresh() {
    // cancel is raised with needRefresh so a redraw in progress can stop early.
    cancel = true;
    needRefresh = true;
  }

  public boolean setHoldRefresh(String arg) {
    return setHoldRefresh(Parser.mask("Features,Layers,Canvas", arg, holdRefresh));
  }

  public boolean setHoldRefresh(int arg) {
    if (arg != this.holdRefresh) {
      this.holdRefresh = arg;
      return true;
    }
    return false;
  }

  public String getHoldRefresh() {
    String res = Parser.mask2s("Features,Layers,Canvas", this.holdRefresh);
    // mask2s returns "|" when no bit is set.
    if (res.equals("|")) res = "NONE";
    return res;
  }

  public Table getButtonAction() {
    Table tbl = new Table();
    tbl.put("LMB", Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", this.lmbButton));
    tbl.put("MMB", Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", this.mmbButton));
    tbl.put("RMB", Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", this.rmbButton));
    return tbl;
  }

  public void setButtonAction(Table tbl) {
    if (tbl != null) {
      lmbButton = findButtonAction(tbl.getS("LMB"), this.lmbButton, 3);
      mmbButton = findButtonAction(tbl.getS("MMB"), this.mmbButton, 2);
      rmbButton = findButtonAction(tbl.getS("RMB"), this.rmbButton, 4);
    }
  }

  /**
   * A null value keeps the current action and "DEFAULT" restores def. An unknown name throws
   * instead of being ignored.
   */
  private int findButtonAction(String val, int current, int def) {
    int action = current;
    if (val != null) {
      if (val.equalsIgnoreCase("DEFAULT")) {
        action = def;
      } else {
        action = Parser.find("NONE,MENU,MARK_MESSAGE,UNZOOM", val, def);
        if (action < 0)
          throw new MidasException("MPlot: Invalid buttonAction '" + val + "', valid options are 'NONE,MENU,MARK_MESSAGE,UNZOOM'.");
      }
    }
    return action;
  }

  public boolean pantw(Object rtw, int mode) {
    return panTimeWindow(rtw, mode);
  }
}
