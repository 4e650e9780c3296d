package nxm.sys.libg;

import nxm.sys.lib.Message;

/**
 * A layer whose objects (points) can be picked with the mouse, selected and shown in popups.
 * A LayerDrawable works through this interface to pick among its child layers.
 */
public interface LayerSelectableObjects {

  /**
   * Selects one object.
   * @param index the object's index, or -1 to clear the selection
   */
  void setSelected(int index);

  /**
   * Finds the object nearest to the mouse position of a message.
   * @param msg the mouse message
   * @param type the kind of mouse event (1 click, 2 motion, 4 drag)
   * @return {pixel distance, index}, or null if nothing is near
   */
  int[] getPositionOfNearestObject(Message msg, int type);

  /**
   * Caches every object near the mouse position of a message.
   * @param msg the mouse message
   * @param maxDistSquared the largest squared pixel distance that counts
   * @return the least squared distance found, or {@link Layer#HIDDEN_PIXEL_DIST} if none
   */
  int findAllSelected(Message msg, int maxDistSquared);

  /**
   * Confirms or drops the cached selection.
   * @param areSelected true to select the cached objects, false to drop them
   * @param msg the mouse message
   */
  void confirmAllSelected(boolean areSelected, Message msg);

  /**
   * Selects the next cached object.
   * @param doPopup true to open its popup
   * @return true if more cached objects remain
   */
  boolean nextCachedSelected(boolean doPopup);

  /**
   * Opens the popup of an object.
   * @param index the object's index
   */
  void drawPopup(int index);

  /** Closes the open popups. */
  void closeCurrentPopups();

  /** Notes that a popup of this layer was closed by the user. */
  void popupNotActive();
}
