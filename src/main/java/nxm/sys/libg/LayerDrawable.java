package nxm.sys.libg;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;

import nxm.sys.inc.Drawable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/**
  *   LayerDrawable allows for an arbitrary number of Drawable objects per
  *   layer. It can act as a layer by having its draw() method call the
  *   draw() methods of each Drawable. These Drawables can be Points,
  *   Shape, or Feature objects. Drawbles are stored and accessed via
  *   using a unique feature name (see {@link Drawable#getName}).
  *
  */

public final class LayerDrawable extends Layer {

  /**
   * Copy-on-write lets draw and the mouse handlers iterate while drawables are added or removed.
   * Every add or remove copies the whole list.
   */
  private final List<Drawable> drawables = new CopyOnWriteArrayList<>();
  /**
   * This is a live read-only view, so callers of getAllDrawables see later additions and removals.
   */
  private final List<Drawable> unmodifiableDrawables = Collections.unmodifiableList(drawables);

  /**
   * These lists mirror the LayerT5 and LayerSelectableObjects entries of drawables. addDrawable,
   * removeDrawable and clearAllDrawables must keep them in step.
   */
  private final List<LayerT5> layerT5Drawables = new CopyOnWriteArrayList<>();
  private final List<LayerSelectableObjects> layersSelSupport = new CopyOnWriteArrayList<>();

  private boolean listLayers = false;

  /** The layerSelSupport with the feature nearest the last Selected Point. */
  private LayerSelectableObjects nearestParentOfSelectedPoint;

  /** Number of visible t5 points on this Layer, cached for performance. */
  private int numVisiblePoints = 0;

  /**
   *  The string name for the selectable list: Features.
   */
  private static final String selectableList =
      "Features";

  /**
   * This is used to set the selection restriction level.<br>
   * They can be ORed together.
   */
  public static final int LAYERSONLY = 0;

  /**
   * This is used to set the selection restriction level.
   * They can be ORed together.
   */
  public static final int FEATURES = 1;

  /**
   * This is the accumulator of the state of user selections.
   */
  private int selectables = LAYERSONLY;

  /** Set of currently selected Features. */
  private List<Feature> selectedFeatures = new ArrayList<>(8);

  /** Table of selected Features used when creating an HTML popup and sending
   * MessageWindow SELECT or DESELECT messages. */
  private Table featSelectedTable = null;

  /** Set if popups are currently active. */
  private boolean activePopup;

  /** Handle to HTML popup. */
  private PopUpHTML htmlPopup;

  /** List of popup Features. */
  private ArrayList<PopUpHTML> featurePopups = new ArrayList<>();

  /** Are any of our T5s currently configured with a "relative to newest point in T5 layer" time window? */
  private boolean activeRelativeToPtTimeWindow = false;
  /** Time for oldest T5 point in time window, if configured "relative to newest point in T5 layer" (negative val). */
  private double oldestRelativeTime = -1;
  /** Time for newest T5 point in time window, if configured "relative to newest point in T5 layer"(negative val). */
  private double newestRelativeTime = -1;

  /** Set to true if there is at least one child Layer in drawables which
   * has points for use in a selectable list for DOUBLE or DATALOOK commands.
   * @see LayerDrawable#getData */
  private boolean layerWithDrawableData = false;

  /** Are clusters being shown or not? */
  private boolean showClusters;

  /** Set if we're currently cycling through Select All mode allowing the LMB to drill down through overlapping point clutter. */
  private boolean clickThroughAllSelected = false;
  /** The loc of last processed click on the panel */
  private int lastClickX = -1;
  private int lastClickY = -1;
  private int lastView = 0;
  private Rectangle lastPanelBounds = new Rectangle();

  private ArrayList<LayerSelectableObjects> selectedLayersCache = new ArrayList<>();
  private boolean layerHasMore = true;
  private boolean popupsOnCache = false;

  public LayerDrawable() {
    super();
    // Marks this layer as holding its own Features, which are kept in layFeatures and
    // featureGroups.
    layFeaturesSupport = true;
  }


  /** From Drawable.
   *
   *  @param mode mode to get based on MCOs and MEOs
   *  @return 0 if layer is empty or holds a Feature
   *  @return 1 if getData can return 1 previous t1
   *  @return 2 if getData can return > 1 previous t1
   *  @return 3 if no one knows how many previous t1's there are
   */
  @Override
  public int getData(int mode) {
      int stat;
      if(drawables.isEmpty()) return 0;
      layerWithDrawableData = false;

      // must check each to see if is feature, then if feature stats can be ignored
      stat = 3;
      // stat ends as the smallest non-negative child result, starting from 3. For example,
      // children returning 2 and 1 give 1. Any Feature in the list forces 0 at that point.
      for(Drawable drawable : drawables) {
          if(drawable instanceof Feature) stat = 0;

          if(drawable instanceof Layer) {
              int tmpStat = ((Layer) drawable).getData(mode);
              // Negative child results are ignored and affect neither stat nor the data flag.
              if (tmpStat >= 0) {
                    if (tmpStat > 0) {
                        layerWithDrawableData = true;
                    }
                  if(tmpStat < stat) stat = tmpStat;
              }
          }
      }

      return stat;
  }

  /**
   * Check to see if at least one of the drawables in this LayerDrawable is
   * a real Layer with data in a selectable list for DATALOOK or DOUBLE.
   */
  public boolean hasLayerWithDrawableData() {
      return layerWithDrawableData;
  }


  //
  //  Overriden Methods
  //

  /** From Layer. */
  @Override
  public void findRange() {
    boolean first = true;

    for(Drawable d : drawables) {
      // Only drawables enabled at bit 0 contribute. The first one sets the range and the rest
      // widen it.
      if(d.isEnabled(0)) {
        d.findRange();

        if(first) setRange(d);
        else addRange(d);
        first = false;
      }
    }

    // No enabled drawable was found, so the base layer's extents are used instead.
    if (first) {
        // Nothing visible. Just use extents of the base layer.
        MP.getBaseLayer().findRange();
        setRange(MP.getBaseLayer());
    }

    // If the x range is a line, add 1% on each side
    if(x1 == x2) {
      double dx = Math.abs(MP.getBaseLayer().getX2() - MP.getBaseLayer().getX1());
      if(dx == 0.0) dx = 1.0;
      x1 -= dx/100.0;
      x2 += dx/100.0;
    }

    // see above
    if(y1 == y2) {
      double dy = Math.abs(MP.getBaseLayer().getY2() - MP.getBaseLayer().getY1());
      if(dy == 0.0) dy = 1.0;
      y1 -= dy/100.0;
      y2 += dy/100.0;
    }

    // The a-range mirrors the final y-range.
    a1 = y1;
    a2 = y2;

    return;
  }


  private void setRange(Drawable d) {
    x1 = d.getXMin();
    x2 = d.getXMax();
    y1 = d.getYMin();
    y2 = d.getYMax();
    z1 = d.getZMin();
    z2 = d.getZMax();
    return;
  }


  private void addRange(Drawable d) {
    x1 = Math.min(x1, d.getXMin());
    x2 = Math.max(x2, d.getXMax());
    y1 = Math.min(y1, d.getYMin());
    y2 = Math.max(y2, d.getYMax());
    z1 = Math.min(z1, d.getZMin());
    z2 = Math.max(z2, d.getZMax());
    return;
  }


  /** From Drawable.
   *  <B>Note</B>: this method does <I>NOT</I> call clearFigures().
   */
  @Override
  public void draw(int flag) {
    clearNeedRefresh();
    if (activeRelativeToPtTimeWindow) {
        updateRelativeToPtTimeWindow();
    }
    List<LayerT5> layers = new ArrayList<>();
    Line lin = null;  // only used (non-null) for drawing Clusters
    int zoomLevel = RegionGroup.getZoomLevel(MP.getZoomLevelAsDecimal());
    // Clusters are only drawn for lat/lon views below zoom level 5 with showClusters on. Otherwise
    // every drawable goes through doDraw in list order.
    boolean drawClusters = showClusters && MP.isLatLonView() && zoomLevel < 5;

    for(Drawable d : drawables) {
        if (drawClusters && d instanceof LayerT5) {
            lin = setupDrawableForRegionGroups((LayerT5)d, layers, lin);
        } else {
            MP.doDraw(d, flag, 9);
        }
    }
    // All clustered LayerT5s are grouped in a single call after the loop, not drawn one by one.
    if (drawClusters && layers.size() > 0) {
        RegionGroup.drawGrouping(lin, zoomLevel, layers, MP);
    }
    // This runs after drawing because the per-layer visible counts come from the draw.
    updateVisiblePoints();
  }
  private Line setupDrawableForRegionGroups(LayerT5 t5, List<LayerT5> layers, Line lin) {
      t5.clearNeedRefresh();
      if (t5.isVisible()) {
          // Only the first visible LayerT5 supplies the Line, and every clustered layer is
          // configured with that same copy.
          if (lin == null) {
              lin = t5.line.copy();
          }
          MP.gc.setColor(lin.getColor());
          t5.isReset = false;
          t5.setClusterFontSizes();
          t5.setDrawingConfig(lin);
          layers.add(t5);
      }
      return lin;
  }
  private void updateVisiblePoints() {
      int tempTotalVisiblePnts = 0;
      // The count is -1 (unknown) whenever clusters are shown here or on any LayerT5.
      if (showClusters) {
          // No need to waste time calculating # visible Points, it's unknown.
          numVisiblePoints = -1;
          return;
      }
    for (LayerT5 t5 : layerT5Drawables) {
        if (t5.isShowClusters()) {
            // No need to waste time calculating # visible Points, it's unknown.
            numVisiblePoints = -1;
            return;
        }
        tempTotalVisiblePnts += t5.getNumVisiblePoints();
    }
    numVisiblePoints = tempTotalVisiblePnts;
  }


  /**
   *  @return -1 for unknown, non-negative integer for # pts displayed
   */
  public int getNumVisiblePoints() {
      return numVisiblePoints;
  }

  /** From Layer. */
  @Override
  public boolean getNeedRefresh() {
    // A refresh is needed if this layer or any child needs one.
    if(super.getNeedRefresh()) return true;
    for(Drawable d : drawables) {
      if(d.getNeedRefresh()) return true;
    }
    return false;
  }


  /* From Layer. */
  @Override
  public boolean getNeedsRescale() {
      if (super.getNeedsRescale()) {
        return true;
      }
      for (Drawable d : drawables) {
          // Only child Layers are asked; other drawables never force a rescale.
          if (d instanceof Layer && ((Layer)d).getNeedsRescale()) {
            return true;
          }
      }
      return false;
  }

  /* @see Layer#addToLayerFeatures(Feature) */
  @Override
  void addToLayerFeatures(Feature feature) {
     // Features added through Layer go through addDrawable, so they are drawn as well as
     // registered.
     addDrawable(feature);
  }


  //
  //  Getters and Setters
  //

  /**
   *  Add a drawable object to this layer.
   *  @param d Layer extending <B>Drawable</B>.
   */
  public void addDrawable(Drawable d) {
    drawables.add(d);

    if(d instanceof LayerT5) {
      layerT5Drawables.add((LayerT5) d);
      if (showClusters) {
          ((LayerT5)d).setFormRegions(true);
      }
    }
    if(d instanceof LayerSelectableObjects) {
      layersSelSupport.add((LayerSelectableObjects) d);
    } else if(d instanceof Feature) {
      addDrawableFeature((Feature) d);
    }
    // Only the maxima are compared, so a drawable that only extends the minimum triggers no
    // rescale. With zoom-keep on, the range is recomputed except in map view.
    if(d.getXMax() > x2 || d.getYMax() > y2 || d.getZMax() > z2) {
      if(!MP.getZoomKeep()) MP.rescale(true);
      else if(!MP.isMapView()) MP.findRange();
    }
    needRefresh = true;
  }

  /**
   * Move layer <code>layer</code> Before the <code>beforeLayer</code>.
   * If <code>beforeLayer</code> does not exist, the layer stays where it is.
   * @param layer The name of the layer being moved.
   * @param beforeLayer The name of the layer `layer` will be moved Before.<br>
   *            The first found layer with this name will be used.
   */
  public void moveLayer(String layer, String beforeLayer) {
      Drawable toInsert = getDrawable(layer);
      if (toInsert == null) return;
      // The old index is taken before removal so the layer can go back to the same slot.
      // beforeLayer is looked up after removal, so naming the moved layer as beforeLayer restores
      // it.
      int oldIndex = drawables.indexOf(toInsert);
      drawables.remove(toInsert);
      Drawable before = getDrawable(beforeLayer);
      if (before == null) {
          // put it back where it was
          drawables.add(oldIndex, toInsert);
          return;
      }
      int index = drawables.indexOf(before);
      drawables.add(index, toInsert);

      // The selection list is only reordered when both are selectable layers; otherwise its order
      // is left as it was.
      if (toInsert instanceof LayerSelectableObjects
              && before instanceof LayerSelectableObjects) {
          // assumes these are unique, which they are
          layersSelSupport.remove((LayerSelectableObjects) toInsert);
          index = layersSelSupport.indexOf((LayerSelectableObjects) before);
          layersSelSupport.add(index, (LayerSelectableObjects) toInsert);
      }
  }

  /*
   * Add a Feature to this layer's collections.
   * If the Feature has a group, it gets added to there.
   */
  private void addDrawableFeature(Feature drawableFeat) {

    drawableFeat.setLayer(this);

    // layFeatures is keyed by name, so a second Feature with the same name replaces the first here
    // while both stay in drawables.
    layFeatures.put(drawableFeat.name, drawableFeat);

    // Add feature to group
    if(drawableFeat.hasGroup()) {
      if(featureGroups == null) {
        featureGroups = new FeatureGroupMap();
      }

      if(featureGroups.get(drawableFeat.getGroup()) != null) {
        featureGroups.addFeatureToGroup(drawableFeat,
           featureGroups.get(drawableFeat.getGroup()));
      } else {
        // A new group is created around the first Feature that names it.
        featureGroups.addFeatureToGroup(drawableFeat, new FeatureGroup(drawableFeat));
      }
    }
  }


  /* Remove a feature from this layer's collections
   * This will only work for Features added explicitly to this layer.
   * There is no return because all features added explicitly to
   * this layer should report as added and if missing we will treat it
   * as ignorable. So no exception nor return.
   * @see nxm.sys.libg.FeatureGroup#removeFeature
   */
  void removeFeature(Feature drawableFeat) {
    if(layFeatures == null) return;

    // Remove the feature, if present.
    layFeatures.remove(drawableFeat.name);

    if(!drawableFeat.hasGroup() || featureGroups == null) {
      return;
    } else {
      // remove feature from group
      String groupName = drawableFeat.getGroup();
      if(groupName == null) return;
      FeatureGroup group = featureGroups.get(groupName);
      if(group == null) {
        // cannot remove from null
        return;
      }
      group.removeFeature(drawableFeat.name);
      // An emptied group is removed from the map.
      if(group.getSize() == 0) {
       featureGroups.removeFeatureGroup(groupName);
      }
    }
  }


  /* Does this layer have this feature
   * This will only work for Features added explicitly to this layer.
   */
  boolean hasFeature(String name) {
    if(layFeatures != null ) {
      Object feat = layFeatures.get(name);
      return feat != null;
    }
    return false;
  }


  /**
   *  Get a reference to a drawlable with the given name.
   *  @param name The name of the drawable to get.
   *  @return A reference to the drawable or null if none found.<br>
   *  <B>Note:</B> the drawable object returned is an actual reference and
   *  can be modified.
   */
  public Drawable getDrawable(String name) {
     // The name is upper-cased and then compared case-sensitively, so only drawables whose
     // getName() is upper case can match. A null name throws.
     name = name.toUpperCase();
     for(Drawable d : drawables) {
       if (name.equals(d.getName()))
           return d;
     }
     return null;
  }


  /**
   * Remove a drawable by name.
   * <p>If name is <code>*</code> all drawables are removed just as if
   * <code>clearAllDrawables</code> was called.
   * @param name The name of the drawable <br>
   * Wildcard patterns are not currently supported.
   * @return <code>true</code> if removes at least one drawable
   */
  public boolean removeDrawable(String name) {
      // A null name throws here. An unknown name makes getDrawable return null, which yields
      // false.
      if (name.equals("*")) {
          return clearAllDrawables();
      }
      return removeDrawable(getDrawable(name));
  }

  /**
   * Clear this layer.
   * @return <code>true</code>
   */
    @Override
    public boolean clear() {
        setSelected(-1);
        // drawables is copy-on-write, so removing a Feature inside this loop doesn't disturb the
        // iteration, which walks the snapshot taken when the loop began.
        for (Drawable drawable : drawables) {
            if (drawable instanceof Layer) {
                ((Layer)drawable).clear();
            } else if (drawable instanceof Feature) {
                // a Feature is removed, from the layer's features and groups too
                removeDrawable(drawable);
            }
        }
        return true;
    }


  /**
   * Remove all drawables from this layer.
   * @return <code>true</code> if >= one drawable
   */
  public boolean clearAllDrawables() {
    // An empty list returns false and leaves layFeatures untouched.
    if (drawables.isEmpty()) return false;
    for (Drawable d : drawables) {
      removeDrawable(d);
    }
    drawables.clear();
    layerT5Drawables.clear();
    layersSelSupport.clear();
    layFeatures.clear();
    needRefresh = true;
    return true;
  }


  /**
   *  Remove a drawable.
   *  @param d A reference to the drawable to be removed.
   *  @return <code>true</code> if the drawable is found and removed.
   */
  public boolean removeDrawable(Drawable d) {
      if (d == null) return false;
      boolean anyRemoved = drawables.remove(d);
    // Child cleanup and closing run even if d was not in the list. The return value only reports
    // the list removal.
    if(d instanceof Layer) {
      if(d instanceof LayerT5) {
        layerT5Drawables.remove((LayerT5) d);
      }
        if(d instanceof LayerSelectableObjects) {
          layersSelSupport.remove((LayerSelectableObjects) d);
        }
      Layer lay = (Layer) d;
      lay.close();

      // close the file if there is one,
      // see PointFile.close().
      if(!(lay.pf == null)) {
        lay.pf.close();
      }

    } else if (d instanceof Feature) {
        removeFeature((Feature) d);
    }
      needRefresh = anyRemoved;
      return anyRemoved;
  }

  /**
   * Remove the drawable at this index in the draw list.
   * @param index index, 0..N-1, where 0 is first drawn, N-1 is last drawn.
   * @return <code>true</code> if a drawable is at this index and removed.
   */
  public boolean removeDrawable(int index) {
      // An index outside 0..size-1 throws IndexOutOfBoundsException.
      Drawable removedDrawable = drawables.get(index);
      return removeDrawable(removedDrawable);
  }


  /**
   *  Get the array of drawable objects in this layer with their
   *  {@link Drawable#name} in a Table. The Table keys are  FEAT_0 ... FEAT_N
   *  for the Features in this layer, and LAY_0 ... LAY_N for the Layers in
   *  this layer. For LayerDrawables, both of these naming types may
   *  exist in the resulting Table.
   *  @param type The type of Drawables to include in the returned Table. Must
   *            start with LAY or FEAT, or equal ALL (case insensitive).
   *  @param nameOnly true to store only names of the Drawables as values in the
   *      Table the FEAT_N and LAY_N formats, false to store the actual Drawable
   *      objects in the Table as the values.
   *  @return A new Table containing the Drawables, according to the "type" filter.
   */
  public Table getDrawables(String type, boolean nameOnly) {
      int itype;
      String dtype = type.toUpperCase();

      // Bit 1 (FEATURES) selects Features and bit 2 selects Layers, so ALL is 3. Feature and Layer
      // keys are numbered separately, for example FEAT_0, LAY_0, FEAT_1.
      if (dtype.startsWith("FEAT")) {
          itype = FEATURES;
      } else if (dtype.startsWith("LAY")) {
          itype = 2;
      } else if (dtype.equals("ALL")) {
          itype = FEATURES | 2;
      } else {
          throw new IllegalArgumentException("Invalid type '" + type + "', expected FEATURES, LAYERS, or ALL.");
      }
      Table t = new Table();
      int featIndex = 0, layIndex = 0;
      for (Drawable d : drawables) {
          String key = null;
          if ((itype & FEATURES) != 0 && d instanceof Feature) {
              key = "FEAT_" + featIndex++;
          }
          // A drawable that is both a Feature and a Layer takes the LAY_ key.
          if ((itype & 2) != 0 && d instanceof Layer) {
              key = "LAY_" + layIndex++;
          }
          if (key != null) {
              if (nameOnly) {
                  t.put(key, d.getName());
              } else {
                  t.put(key, d);
              }
          }
      }
    return t;
  }

  /**
   *  Get the array of drawable objects in this layer.
   *  @deprecated Don't use this, it's pointless.
   *  Use {@link #getAllDrawables()} instead to provide access to the actual List<Drawable> of Drawables. Or to process the
   *  List<> in the layer. Use {@link Drawable#isVisible()} to check visibility if checking is still needed, rather than requiring array creation.
   */
  @Deprecated
  public Drawable[] getDrawables() {
      return drawables.toArray(new Drawable[drawables.size()]);
  }
  /**
   * This returns the mutable list itself; changes made through it bypass the mirrored lists and
   * the feature map.
   */
  List<Drawable> getDrawablesInstance() {
      return drawables;
  }

  /**
   *  Get the list of drawable objects in this layer, <B>including</B> Features
   *  and other non-Layer objects.
   *  @see #getDrawables(String, boolean)
   *  @return The readonly set of drawable objects.
   */
  public List<Drawable> getAllDrawables() {
      return unmodifiableDrawables;
  }


  /**
   * Get a Layer with the given name that is being plotted in this layer.
   * No Features are returned.
   * The search is case insensitive.
   * @param name Name of Layer to search for.
   * @return A {@link Layer} object with the given name, if found
   * in this plot, or <code>null</code> if no such
   * Layer is found.
   */
  public Layer getLayer(String name) {
      for(Drawable d : drawables) {
          if (d instanceof Layer && d.getName().equalsIgnoreCase(name)) {
              return (Layer) d;
          }
      }
      return null;
  }

  /**
   * Counts number of points of all T5 layers contained in LayerDrawable within
   * rectangle defined by the two supplied points. The two sets of coordinates
   * do not have to be in up-left->low-right order. The parameters are
   * specified in terms of current coordinate type of whole main window
   * (either Lat/Lon or PIXELS).The method correctly interprets that Y values
   * increase from bottom to top of panel when lat/lon units are in use and but
   * increase from top to bottom when PIXELS units are in use. Supplied points
   * do not have to be located within current 'displayed' region; method
   * will clip points as needed.
   *
   * @return total number of T5 points within the specified region for all T5 points contained in LayerDrawable
   */
  public int countPointsInRange(double x1, double x2, double y1, double y2) {
      // A zero-width or zero-height rectangle returns 0 without asking any layer.
      if(y1 == y2){
          return 0;
      } else if (x1 == x2) {
          return 0;
      }

      int tempNumPoints = 0;

      for (LayerT5 t5 : layerT5Drawables) {
          if (t5.isVisible()) {
              tempNumPoints += t5.countPointsInRange(x1, x2, y1, y2);
          }
      }

      return tempNumPoints;
  }


  /**
   * Get all Drawables at position <code>pos</code>.
   * @param pos Position to check.
   * @return List of Drawables at position pos.
   */
    public List<Drawable> getDrawablesAt(Position pos) {
        List<Drawable> matches = new ArrayList<>(8);
        for (Drawable d : drawables) {
            // doDraw with these arguments acts as the visibility test, so hidden drawables are
            // never matched.
            if (MP.doDraw(d, 0, 0)) {
                if (d.isAtPosition(pos, -1, -1)) {
                    matches.add(d);
                }
            }
        }
        return matches;
    }

    // GLegend.getLegendLayers calls this to list child layers of LayerDrawable for legend
    @Override
    public GLegend.Entry[] getLegendSubEntries() {
        // Returning null means the legend shows no children for this layer.
        if (!listLayers) {
            return null;
        }
        ArrayList<GLegend.Entry> subEntries = new ArrayList<>();
        for (Drawable drawable : drawables) {
            if (drawable instanceof Layer) {
                subEntries.add(new GLegend.Entry((Layer)drawable));
            }
        }
        GLegend.Entry[] entryArray = subEntries.toArray(new GLegend.Entry[subEntries.size()]);
        return entryArray;
    }
    public boolean isListLayers() {
        return listLayers;
    }
    public void setListLayers(boolean listLayers) {
        this.listLayers = listLayers;
    }


    /**
     * Set the rules for wether various types of selectable objects
     * can be selected by a point click.
     * @param value A string with tag names seperated by |
     */
    @InternalUseOnly
    public void setSelectables(String value) {
        setSelectables(Parser.mask(selectableList, value,selectables));
    }


  /**
   * Set the rules for wether various types of selectable objects
   * can be selected by a point click.
   * <br>Supported objects can be "OR"ed together to set the mask.
   * <br> <b>Note:</b> there may be times that doing this will show selected
   * points that were selected at the old level, but are not selectable anymore.
   * @param value a bit mask of objects to allow to be selected.
   */

        public void setSelectables(int value) {
            selectables = value;
        }

        /**
         * Return the rules for wether varios types of selectable objects
         * can be selected by a point click.
         *
         * @return the selectables mask as a string of tag names.
         */

        public String getSelectables() {
            return Parser.mask2s(selectableList, selectables);
        }


    @Override
    public void processMouseMessage(Message msg, int type){

        // Only message type 1 is handled; everything else is ignored.
        if(type != 1) {
            return;
        }
      // No selection on layer when off.
      if(!isVisible() ||
              // Or after turn off all selection timer task has started.
              msg.data == "NULL") {
              return;
      }
      selectedFeatures.clear();
      boolean selectAllAtOnceMode = GraphicsUtil.isAltLMB(msg);
      boolean clickedPtAgain = sameAsLastClick(msg);
      // In click-through mode, a plain click at a new spot rebuilds the cache, and every click
      // then advances to the next cached point. Alt+LMB skips this and takes the normal path.
      if (clickThroughAllSelected && !selectAllAtOnceMode) {
          // not SelectAllAtOnce mode. If the LMB was clicked on same loc as last time, then nextSelected. Else redo selectAndCache.
          if (!clickedPtAgain) {
              // get layers, turn off, cache and select all
              selectedLayersCache.clear();
              processSelectAndCache(msg);
          }
          nextSelected(msg);
          return;
      }

      selectedLayersCache.clear();
      // Resetting lastClickX makes the next click count as a new location.
      lastClickX = -1;
      // Clear all selections
      if(activePopup) {
        closeCurrentPopups();
      }
      for(LayerSelectableObjects selLayer : layersSelSupport) {
        selLayer.setSelected(-1);
      }

      // see if we hit something
      Position pos = (Position) msg.data;

      // distance to selected point from layerSelSupport
      int minDist = Integer.MAX_VALUE;

      // nearest parent of feature (aka the layer)
      if(nearestParentOfSelectedPoint != null) {
        // clear only if present. this is not redundant code
        nearestParentOfSelectedPoint.setSelected(-1);
        nearestParentOfSelectedPoint = null;
      }
      // position of point in parent
      int indexInParent = -1;
      // Features are only tested when the FEATURES bit is set in the selectables mask. Every
      // Feature at the position is collected.
      if((selectables & FEATURES) != 0) {
          // check for hits on Features
          for (String featName : layFeatures.keySet()) {
            Feature feat = layFeatures.get(featName);
            if(feat.isAtPosition(pos, 0, 0)) {
              selectedFeatures.add(feat);
            }
        }
      }

      // TODO: implement logic to pick the right one
      // in the case that we found more than one (overlapping features )

      if (GraphicsUtil.isAltLMB(msg)) {
        processSelectAllMsg(msg);
      } else if(selectedFeatures.isEmpty()) {
        // not a Feature
        // so we should check the layers
        setSelected(-1);
        // Later entries are drawn last and so sit on top, so the reversed copy lets the topmost
        // layer be examined first. The copy also leaves layersSelSupport in its own order.
        ArrayList<LayerSelectableObjects> theLastShallBeFirst
            = new ArrayList<>(layersSelSupport);
        Collections.reverse(theLastShallBeFirst);
        for(LayerSelectableObjects selLayer : theLastShallBeFirst) {

          int[] nearest = selLayer.getPositionOfNearestObject(msg, type);

          // Just in case, the layer sends null message
          if(nearest == null) continue;

          // Each layer returns {distance, index}; a negative index means no hit. Because layers
          // are scanned topmost first and the test is strict, a tie in distance keeps the upper
          // layer's point.
          if(nearest[0] < minDist && nearest[1] >= 0) {
            // Position of selected point shared with LayerSelectableObjects
            nearestParentOfSelectedPoint = selLayer;
            indexInParent = nearest[1];
            minDist = nearest[0];
          }
        }
        if((nearestParentOfSelectedPoint != null && indexInParent > -1)) {

          // Select the point in its parent layer; a popup is drawn only on CTRL+LMB.
          nearestParentOfSelectedPoint.setSelected(indexInParent);
          if (GraphicsUtil.isCtrlLMB(msg)) {
            nearestParentOfSelectedPoint.drawPopup(indexInParent);
          }
        }
      } else {
        setSelected(FEATURES);

        drawPopup();
      }
    return;
  }


  private void nextSelected(Message msg) {
      if (selectedLayersCache.isEmpty()) {
          lastClickX = -1;
          return;
      }
      // When the head layer has run out of points, it is deselected and dropped, and cycling moves
      // to the next cached layer.
      if (!layerHasMore) {
          // first layer in cache is done.
          LayerSelectableObjects oldLayer = selectedLayersCache.get(0);
          oldLayer.setSelected(-1);
          selectedLayersCache.remove(0);
          // An empty cache resets lastClickX so the next click starts a fresh search.
          if (selectedLayersCache.isEmpty()) {
              lastClickX = -1;
              return;
          }
      }
      // have more; either continue, or fetch the newest layer in the cache
      LayerSelectableObjects layer = selectedLayersCache.get(0);
      layerHasMore = layer.nextCachedSelected(popupsOnCache);
  }

  /**
   * LMB in a clutter of overlapping Points. Find the layers with points within
   * a radius of pixelMaxDist of the clicked point and cache those layers, so
   * the user can cycle through all the selected points in an ordered manner.
   */
  private void processSelectAndCache(Message msg) {

      popupsOnCache = GraphicsUtil.isCtrl(msg);
      // The search radius starts at pixelMaxDistSquared only when no Feature is selected here or
      // on the plot. Otherwise it starts at 0, so only direct hits within pixelDirectDistSquared
      // are kept.
      int overallClosestSquared = selectedFeatures.isEmpty() &&
              MP.selectedFeatures.isEmpty() ? pixelMaxDistSquared : 0;
      ArrayList<LayerSelectableObjects> possiblyClosestLayer = new ArrayList<>();
      // assembeled in reverse order so copy first then reverse in cache
      // so the click in time order popups as selected
      ArrayList<LayerSelectableObjects> theLastShallBeFirst = new ArrayList<>(layersSelSupport);
      Collections.reverse(theLastShallBeFirst);
      for(LayerSelectableObjects selLayer : theLastShallBeFirst) {

          int closestDistSquared = selLayer.findAllSelected(msg, overallClosestSquared);
          // Every layer with a direct hit is cached, and the threshold drops to the direct
          // distance. Otherwise only the layers tied for the smallest distance survive, and any
          // layer that falls behind is told to drop its candidates.
          if (closestDistSquared <= pixelDirectDistSquared) {
              overallClosestSquared = pixelDirectDistSquared;
              selectedLayersCache.add(selLayer);
          } else if (closestDistSquared > overallClosestSquared) {
              selLayer.confirmAllSelected(false, msg);
          } else if (closestDistSquared < overallClosestSquared) {
              overallClosestSquared = closestDistSquared;
              for (LayerSelectableObjects layer : possiblyClosestLayer) {
                  layer.confirmAllSelected(false, msg);
              }
              possiblyClosestLayer.clear();
              possiblyClosestLayer.add(selLayer);
          } else if (closestDistSquared == overallClosestSquared) {
              possiblyClosestLayer.add(selLayer);
          }
      }
      // The closest layers are added after the direct hits, so nextSelected steps through the
      // direct hits first.
      for (LayerSelectableObjects closest : possiblyClosestLayer) {
          selectedLayersCache.add(closest);
      }
      layerHasMore = !selectedLayersCache.isEmpty();
  }

    private void processSelectAllMsg(Message msg) {
        // find all selected features and cache them
        boolean ctrl = GraphicsUtil.isCtrl(msg);
        setSelected(FEATURES);
        if (ctrl) {
            for (Feature thisFeature : selectedFeatures) {
                Image featImage = thisFeature.getPopupImage();
                ImageIcon featIcon = featImage != null ? new ImageIcon(featImage) : null;
                PopUpHTML featPopup = new PopUpHTML(thisFeature.toTable(), featIcon, MP);
                featurePopups.add(featPopup);

                // TBD, cache the popups and turn them on one at a time
                // or leave them all on? Would have to store the y offset.
            }
        }
        int overallClosestSquared = selectedFeatures.isEmpty() && MP.selectedFeatures.isEmpty() ? pixelMaxDistSquared : 0;
        ArrayList<LayerSelectableObjects> possiblyClosestLayer = new ArrayList<>();

        // assembeled in reverse order so copy first then reverse in cache
        // so the click in time order popups as selected
        ArrayList<LayerSelectableObjects> theLastShallBeFirst = new ArrayList<>(layersSelSupport);
        Collections.reverse(theLastShallBeFirst);
        for(LayerSelectableObjects selLayer : theLastShallBeFirst) {

            int closestDistSquared = selLayer.findAllSelected(msg, overallClosestSquared);
            // This is the same ranking as processSelectAndCache, but the winners are confirmed at
            // once instead of being cached for cycling.
            if (closestDistSquared <= pixelDirectDistSquared) {
                overallClosestSquared = pixelDirectDistSquared;
                selLayer.confirmAllSelected(true, msg);
            } else if (closestDistSquared > overallClosestSquared) {
                selLayer.confirmAllSelected(false, msg);
            } else if (closestDistSquared < overallClosestSquared) {
                overallClosestSquared = closestDistSquared;
                for (LayerSelectableObjects layer : possiblyClosestLayer) {
                    layer.confirmAllSelected(false, msg);
                }
                possiblyClosestLayer.clear();
                possiblyClosestLayer.add(selLayer);
            } else if (closestDistSquared == overallClosestSquared) {
                possiblyClosestLayer.add(selLayer);
            }
        }
        for (LayerSelectableObjects closest : possiblyClosestLayer) {
            closest.confirmAllSelected(true, msg);
        }
        // A popup only counts as active when Ctrl was held and something lay within the maximum
        // pick distance.
        activePopup = ctrl && overallClosestSquared <= pixelMaxDistSquared;
    }

  private boolean sameAsLastClick(Message msg) {
      // The message qualifiers must hold the original MouseEvent, whose source is an MJPanel;
      // otherwise the casts throw.
      MouseEvent me = (MouseEvent)((Table)msg.getQuals()).get("ORIG_MSG_DATA");
      MJPanel mjp = (MJPanel)me.getSource();
      Point thisClick = me.getPoint();
      Rectangle panelBounds = mjp.getBounds();
      // The click counts as the same only for the same view and panel bounds, and within
      // pixelMaxDist on each axis, which is a square rather than a circle.
      boolean same = MP.view == lastView && panelBounds.equals(lastPanelBounds)
              && Math.abs(thisClick.x - lastClickX) <= pixelMaxDist
              && Math.abs(thisClick.y - lastClickY) <= pixelMaxDist;
      // The last-click state is always updated, whether or not the click matched.
      lastView = MP.view;
      lastPanelBounds = panelBounds;
      lastClickX = thisClick.x;
      lastClickY = thisClick.y;
      return same;
  }

  /**
   * This sets the state of the selected Features.
   * @param selected 1 to select the current Features, -1 to deselect.
   */
  @InternalUseOnly(value="Only supports my Features at this point")
  private void setSelected(int selected){
    // Only FEATURES (1) and -1 are accepted. Any other value warns and changes nothing.
    if (selected != FEATURES && selected != -1) {
        Shell.warning("LayerDrawble.setSelected currently only supports selection and deselection of Features.");
        return;
    }
    // The old selection is captured before featSelectedTable is rebuilt, so the DESELECT message
    // carries what was selected, not what is selected now.
    String previousSelectionInfo = sendSelectMessages && featSelectedTable != null && !featSelectedTable.isEmpty() ? featSelectedTable.toString() : null;
    featSelectedTable = createSelectedTable();

    if(selected == -1 && activePopup) {
      closeCurrentPopups();
    }

    // Trigger a repaint
    refresh();

    if (sendSelectMessages) {
        if (mwMsgHandler == null) {
            mwMsgHandler = ((plot)MP.mh).getMessageHandler();
      }
        if (mwMsgHandler != null) {
            // DESELECT is always sent before SELECT, so a receiver never sees two selections at
            // once.
            if (previousSelectionInfo != null) {
                Message msg = new Message("DESELECT", 0, previousSelectionInfo, mwMsgHandler, MP.mh);
                mwMsgHandler.processMessage(msg);
            }
            if (selected != -1 && !featSelectedTable.isEmpty()) {
                Message msg = new Message("SELECT", 0, featSelectedTable, mwMsgHandler, MP.mh);
                mwMsgHandler.processMessage(msg);
            }
        }
    }
  }

  @Override
  public void setEnable(int value) {
    // Bit 0 of the enable mask is visibility. Popups and select messages only react when that bit
    // actually changes.
    boolean layerHidden = (value & 1) == 0;
    if ((enable & 1) == 0 != layerHidden) {
        if (!selectedFeatures.isEmpty()) {
            if (activePopup) {
                if (layerHidden) {
                    closeCurrentPopups();
                    // closeCurrentPopups clears activePopup, so it is set again here to let the
                    // popup reappear when the layer is shown.
                    activePopup = true; // allows the popup to replay when layer is turned on again
                } else {
                    drawPopup();
                }
            }
            if (sendSelectMessages) {
                if (mwMsgHandler == null) {
                    mwMsgHandler = ((plot) MP.mh).getMessageHandler();
                }
                if (mwMsgHandler != null) {
                    String msgName = layerHidden ? "DESELECT" : "SELECT";
                    mwMsgHandler.processMessage(new Message(msgName, 0, featSelectedTable, mwMsgHandler, MP.mh));
                }
            }
        }
    }
    // The same mask is pushed to every selectable child after this layer is updated.
    super.setEnable(value);
    for (LayerSelectableObjects selObjLayer : layersSelSupport) {
      ((Layer)selObjLayer).setEnable(value);
    }
  }


  /** Set to true to cycle through overlapping selected points
   *   with repeated clicks on the same spot.
   * @param enable a string starting with "t" (any case) to enable
   */
  public void setClickThroughSelected(String enable){
      // "t", "true" and "TRUE" all enable, and any other text disables. A null string throws.
      clickThroughAllSelected = enable.toLowerCase().startsWith("t");
  }

  /** Set to true to cycle through overlapping selected points
   *   with repeated clicks on the same spot.
   * @param enable true to enable
   */
  public void setClickThroughSelected(boolean enable){
      clickThroughAllSelected = enable;
  }


  private void drawPopup(){
      htmlPopup = new PopUpHTML(featSelectedTable, MP);
      activePopup = true;
  }


  private void closeCurrentPopups() {

    if(htmlPopup != null) {
      htmlPopup.close();
    }
    // Feature popups opened by Ctrl+Alt clicks are closed and forgotten along with every child
    // layer's popups.
    for(PopUpHTML featPopup : featurePopups) {
        featPopup.close();
    }
    featurePopups.clear();

    for(Drawable d : drawables) {
      if (d instanceof LayerSelectableObjects) {
        ((LayerSelectableObjects)d).closeCurrentPopups();
      }
    }
    activePopup = false;
  }


  /**
   * A Table of selected Features. The key is the
   * {@link Feature#name} the value is the {@link Feature#toTable()}
   * @return Table of selected Features or an empty Table if no
   * Features are selected.
   */
  private Table createSelectedTable() {
    Table selectedTbl = new Table();
    selectedTbl.setFlags(selectedTbl.getFlagsInt() | 1
            | 0x40);
    // Entries are keyed by Feature name, so Features sharing a name yield one entry.
    for(Feature feat : selectedFeatures) {
      // The feature name is its unique id.
      selectedTbl.put(feat.getName(), feat.toTable());
    }
      return selectedTbl;
  }


  /**
   * Deselect, then close this layer and its child layers.
   */
  @Override
  public void close(){
      // Deselecting first sends the DESELECT message before the children are closed. Popups are
      // closed last.
      setSelected(-1);
      super.close();

      for(Drawable d : drawables) {
          if (d instanceof Layer) {
              Layer lay = (Layer)d;
              lay.close();
              if (lay.pf != null) lay.pf.close();
          }
      }
      closeCurrentPopups();
  }

    /**
     * Highest timestamp of all T5's
     * @return  timestamp of latest t5 point.
     */
    public double getLatestPointTime() {
        // With no visible LayerT5 the result is 0, so a relative window is then measured from time
        // 0.
        double timeLatestPoint = 0;
        for (LayerT5 t5 : layerT5Drawables) {
            if (!t5.isVisible()) {
                continue;
            }
            double thisLayerLatestTime = t5.getLatestPointTime();
            if (thisLayerLatestTime > timeLatestPoint) {
                timeLatestPoint = thisLayerLatestTime;
            }
        }
        return timeLatestPoint;
    }

    public void setTimeWindow(double timeOldest, int mode) {
        setTimeWindow(timeOldest, -1, mode);
    }
    public void setTimeWindow(double timeOldest, double timeNewest, int mode) {
        // Mode 2 is the window relative to the newest point, which is recomputed on every draw.
        // Other modes are passed straight to each LayerT5 and clear the relative state.
        if (mode != 2) {
            for (LayerT5 t5: layerT5Drawables) {
                t5.setTimeWindow(timeOldest, timeNewest, mode);
            }
            activeRelativeToPtTimeWindow = false;
            newestRelativeTime = oldestRelativeTime = -1;
        } else {
            activeRelativeToPtTimeWindow = true;
            oldestRelativeTime = timeOldest;
            newestRelativeTime = timeNewest;
            updateRelativeToPtTimeWindow();
        }
    }

    private void updateRelativeToPtTimeWindow() {
        double referenceTime = getLatestPointTime();

        // -1 leaves that side of the window open. Otherwise the offset is subtracted from the
        // newest point time: a newest time of 1000 with an offset of 60 gives 940.
        double oldest = oldestRelativeTime == -1 ? -1 : referenceTime - oldestRelativeTime;
        double newest = newestRelativeTime == -1 ? -1 : referenceTime - newestRelativeTime;

        for (LayerT5 t5 : layerT5Drawables) {
            t5.setTimeWindow(oldest, newest, 1);
        }
    }

    public void turnOffTimeWindow() {
        activeRelativeToPtTimeWindow = false;
        newestRelativeTime = oldestRelativeTime = -1;

        for (LayerT5 t5 : layerT5Drawables) {
            t5.turnOffTimeWindow();
        }
    }

    @InternalUseOnly
    public void setShowClusters(boolean showClusters) {
        this.showClusters = showClusters;
        for (LayerT5 t5 : layerT5Drawables) {
            // Region forming is switched on when clusters are enabled but is not switched off
            // here.
            if (showClusters) {
                t5.setFormRegions(true);
            }
            t5.setShowClusters(showClusters);
        }
        // force a repaint so that clusters / points change
        refresh();
    }
}
