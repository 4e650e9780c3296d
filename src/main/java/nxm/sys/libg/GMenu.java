package nxm.sys.libg;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import nxm.sys.inc.MessageHandler;

/**
 * A menu: the user picks an item, and the reply's data is the item's text in upper case and its
 * info the item's number, from 1. With flag 1024 the user sets any items on or off, and the
 * reply's info is their mask (item k is bit k-1) and its data their names joined by '|'. In a
 * {@link GDialog} the menu is a row of choices (or of switches with flag 1024) that the dialog
 * reads.
 */
public class GMenu extends GWidget {
  /** Flag: the items are a mask of switches. */
  private static final int MASK = 1024;
  private final String[] list;
  private JCheckBox[] boxes;
  private JComboBox<String> choice;
  private int index;

  /**
   * @param parent the owner, an MWindow, a GDialog or null
   * @param name the name of the menu, and of its reply
   * @param items the items, joined by ','
   * @param defItem the item picked at first (with flag 1024, the mask of the items set)
   * @param flags 1024 for a mask of switches; in a dialog, 0x40000000 starts a new row
   * @param mh the handler of the reply
   */
  public GMenu(Object parent, String name, String items, int defItem, int flags, MessageHandler mh) {
    super(parent, name, flags, mh);
    list = items.split(",");
    index = defItem;
    JPanel p = new JPanel(new GridLayout((group != null) ? 1 : 0, (group != null) ? 0 : 1));
    if ((flags & MASK) != 0) {
      boxes = new JCheckBox[list.length];
      for (int i = 0; i < list.length; i++) {
        boxes[i] = new JCheckBox(list[i].trim(), (defItem & (1 << i)) != 0);
        p.add(boxes[i]);
      }
      if (group == null) {
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
          index = getItemIndex();
          reply(getValue(), index);
        });
        p.add(ok);
      }
    }
    else if (group != null) {
      choice = new JComboBox<>();
      for (String s : list) choice.addItem(s.trim());
      if (defItem >= 1 && defItem <= list.length) choice.setSelectedIndex(defItem - 1);
      p.add(choice);
    }
    else {
      for (int i = 0; i < list.length; i++) {
        int item = i + 1;
        JButton b = new JButton(list[i]);
        b.addActionListener(e -> {
          index = item;
          reply(list[item - 1].toUpperCase(), item);
        });
        p.add(b);
      }
    }
    show(p);
  }

  /** @return the item picked (from 1), or with flag 1024 the mask of the items set */
  public int getItemIndex() {
    if (boxes != null) {
      int mask = 0;
      for (int i = 0; i < boxes.length; i++) {
        if (boxes[i].isSelected()) mask |= 1 << i;
      }
      return mask;
    }
    if (choice != null) return choice.getSelectedIndex() + 1;
    return index;
  }

  /** @return the text of the item picked in upper case, or with flag 1024 the items set joined by '|' */
  @Override
  public Object getValue() {
    if (boxes != null) {
      StringBuilder names = new StringBuilder();
      for (int i = 0; i < boxes.length; i++) {
        if (!boxes[i].isSelected()) continue;
        if (names.length() > 0) names.append('|');
        names.append(list[i].trim().toUpperCase());
      }
      return names.toString();
    }
    int i = getItemIndex();
    return (i >= 1 && i <= list.length) ? list[i - 1].trim().toUpperCase() : value;
  }
}
