/*
 * Runs as a primitive: open builds the plot window and either makes the layers at once or starts
 * the prescaler, process polls the layers for data on each call and fits the plot to the first
 * data, and processMessage routes window and mouse messages. While prescaling is true, process
 * waits for the scale table and only then makes the layers, the first from the prescaler's file.
 * Messages that arrive before the plot exists, or when thisIsMe() is false, are queued instead of
 * handled.
 */
package nxm.sys.prim;

import java.awt.event.MouseEvent;

import nxm.sys.inc.IDable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.CsvFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DbfFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.GPrimitive;
import nxm.sys.lib.Message;
import nxm.sys.lib.ShapeFile;
import nxm.sys.lib.Table;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerShape;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.MPlot;
import nxm.sys.libg.PrescaleSupport;

/**
 * PLOT: opens a plot window with a layer for each input file (a shape file for names ending in
 * .shp, the points of a list file for .csv and .dbf, else a data file of tracks or a 1-D line) in
 * the base layer's own view, redraws it when it asks, and ends when its window is closed.
 */
public class plot extends GPrimitive implements IDable {
  /** The plot. */
  private MPlot MP;
  /**
   * Shared by all instances, so ids run PLOT1, PLOT2 in order of creation.
   */
  private static int count;
  private final String id = "PLOT" + (++count);
  /** True once the plot has been fitted to the first data read. */
  private boolean scaled;
  /** The prescaling of the first input file. */
  private final PrescaleSupport ps = new PrescaleSupport();
  /** True while the files wait for the prescaler's scale table. */
  private boolean prescaling;

  @Override
  public int open() {
    MP = new MPlot("Plot", this);
    MP.open();
    MP.setSize(800, 600);
    MP.addTo(this);
    MP.setDragAndDrop(true, MQ);
    String first = MA.getCS(1);
    // Short-circuit: ps.open runs only when the first input is named and initPrescale accepts it.
    prescaling = first != null && !first.isEmpty() && ps.initPrescale(M, MP, MA, first) && ps.open();
    // Without prescaling the layers are made now; with it, process makes them once the table
    // loads.
    if (!prescaling) addFiles();
    return 0;
  }

  /** Makes the layers of the input files, the first one as the prescaler left it, and takes the first one's view. */
  private void addFiles() {
    Layer base = null;
    for (int i = 1; i <= MA.numberOf(); i++) {
      // The first input is read from the prescaler's output file when it has one.
      String name = (i == 1 && ps.getInFileAfterPrescale() != null) ? ps.getInFileAfterPrescale() : MA.getCS(i);
      if (name == null || name.isEmpty()) continue;
      Layer lay = addFile(name);
      // The first file that makes a layer gives the view; skipped blank names do not count.
      if (base == null) base = lay;
    }
    if (base != null) MP.setView(base.getDefaultView());
  }

  /**
   * Makes the layer of a file.
   * @param name the file's name; its qualifiers are the layer's settings, such as
   *     {@code areas.shp{LABEL=NAME}}
   * @return the layer
   */
  private Layer addFile(String name) {
    FileName fn = new FileName(name);
    PlotFile pf;
    Layer lay;
    if (fn.getExt().equalsIgnoreCase("shp")) {
      ShapeFile sf = new ShapeFile(M, fn);
      sf.open(0);
      pf = sf;
      lay = LayerShape.getLayer();
    }
    else if (fn.getExt().equalsIgnoreCase("csv") || fn.getExt().equalsIgnoreCase("dbf")) {
      BaseFile lf = fn.getExt().equalsIgnoreCase("csv") ? new CsvFile(M, fn) : new DbfFile(M, fn);
      lf.open();
      pf = (PlotFile)lf;
      lay = LayerT5.getLayer();
    }
    else {
      DataFile df = new DataFile(M, name);
      df.open();
      pf = df;
      // Type classes 1 and 2 get a plain Layer, any other a LayerT5.
      lay = (df.typeClass == 1 || df.typeClass == 2) ? new Layer() : LayerT5.getLayer();
    }
    String layName = fn.getRoot();
    // Names are compared in upper case, so a second file with root data becomes data_2, a third
    // data_3.
    for (int n = 2; MP.getLayers().findKey(layName.toUpperCase()) >= 0; n++) layName = fn.getRoot() + "_" + n;
    lay.init(this, layName);
    lay.setFile(pf, fn.getQualifiers(), MA);
    lay.configSet(fn.getQualifiers());
    MP.addLayer(layName, lay);
    return lay;
  }

  @Override
  public int process() {
    // A plot status of -2 ends the call at once with -1, before any layer is read.
    if (MP.status == -2) return -1;
    if (prescaling) {
      // Returns -1 while the scale table is not loaded; the layers are made once, on the call that
      // loads it.
      if (!ps.tryLoadScaleTable()) return -1;
      prescaling = false;
      addFiles();
    }
    int n = 0;
    boolean rescale = false;
    // Layer 0 is not polled here, though processMessage passes mouse messages to it.
    for (int i = 1; i < MP.getLayers().size(); i++) {
      Layer lay = (Layer)MP.getLayers().get(i);
      int got = lay.getData(1);
      // A layer that got data rescales the plot when it asks for it or when nothing has been
      // fitted yet.
      if (got > 0 && (lay.getNeedsRescale() || !scaled)) rescale = true;
      n += got;
    }
    if (rescale) MP.rescale(true);
    // After a rescale, a prescaler that still needs its table has it applied if it loads now.
    if (rescale && ps.needsScaleTable() && ps.tryLoadScaleTable()) ps.processScaleTable();
    // Once set, scaled stays true, so later data rescales only on a layer's request.
    scaled |= rescale;
    // A pending refresh returns 0 even when no layer got data.
    if (MP.needRefresh()) {
      MP.refresh(0);
      return 0;
    }
    return (n > 0) ? 0 : -1;
  }

  @Override
  public int close() {
    if (MP != null) MP.close();
    return 0;
  }

  @Override
  public int processMessage(Message msg) {
    if ((MP == null) || !thisIsMe()) {
      // Pointer, pan and resize messages are removed by name before the new one is queued, so only
      // the latest of each waits.
      if (msg.name.equals("POINTER") || msg.name.startsWith("PAN") || msg.name.equals("RESIZE")) MQ.remove(msg.name);
      MQ.put(msg);
      return -1;
    }
    // clicks, pointer motion and drags go to the layers first, which select their points
    int mouse = msg.name.equals("MARK_MESSAGE") ? 1 : msg.name.equals("POINTER") ? 2 : msg.name.equals("DRAG") ? 4 : 0;
    // a click's data for the layers is its place on the plot
    Object me = (msg.quals instanceof Table) ? ((Table)msg.quals).get("ORIG_MSG_DATA") : null;
    // Only a message carrying a MouseEvent is rebuilt, its data replaced by the plot position of
    // the event; others reach the layers as they are.
    Message lmsg = !(me instanceof MouseEvent) ? msg : new Message(msg.name, msg.info,
        MP.getPosition(((MouseEvent)me).getX(), ((MouseEvent)me).getY()), msg.to, msg.from, msg.quals);
    for (int i = 0; mouse != 0 && i < MP.getLayers().size(); i++) ((Layer)MP.getLayers().get(i)).processMouseMessage(lmsg, mouse);
    switch (msg.name) {
    case "EXIT":
      return 9;
    case "MENU":
      MP.configure();
      break;
    case "UNZOOM":
      MP.unzoom();
      break;
    case "ZOOM":
      MP.zoom(msg.data, 0);
      MP.refresh();
      break;
    case "ZOOMIN":
      MP.zoomIn((float)Convert.o2d(msg.data));
      break;
    case "ZOOMOUT":
      MP.zoomOut((float)Convert.o2d(msg.data));
      break;
    case "PANX":
      MP.panx(msg.data);
      break;
    case "PANY":
      MP.pany(msg.data);
      break;
    case "PANXY":
      MP.panxy(msg.data, 3);
      break;
    case "PANOBS":
      MP.panobs(msg.data);
      break;
    case "RESIZE":
      MP.resize();
      break;
    case "POINTER":
      MP.getPosition();
      MP.formatReadout(0);
      break;
    case "ADDLAYER": // a file to show as another layer, named as IN names one
      // A layer added here keeps the current view; only addFiles sets one.
      addFile(Convert.o2s(msg.data));
      break;
    case "XCUT":
    case "YCUT":
    case "DROPDATA":
    case "SELECT":
    case "DESELECT":
    case "MARK_MESSAGE":
    case "RESIZEBOX":
    case "DBLCLICKZOOM":
    case "DBLCLICKUNZOOM":
      // These are sent on with sendMessage, after the layers have seen any mouse part.
      sendMessage(msg);
      break;
    default:
      // Any other message goes to the plot, and its result is returned.
      return MP.processMessage(msg);
    }
    return 0;
  }

  /** @return the handler of the SELECT and DESELECT messages of the plot's features: this primitive */
  public MessageHandler getMessageHandler() {
    return this;
  }

  /** @return the name of this plot, such as PLOT1 */
  @Override
  public String getID() {
    return id;
  }
}
