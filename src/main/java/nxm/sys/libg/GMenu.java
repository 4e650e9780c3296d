package nxm.sys.libg;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import nxm.sys.inc.MessageHandler;

/**
 * A menu: the user picks an item, and the reply's data is the item's text in upper case and its
 * info the item's number, from 1. With flag 1024 the user sets any items on or off, and the
 * reply's info is their mask (item k is bit k-1) and its data their names joined by '|'.
 */
public class GMenu extends GWidget {
  /** Flag: the items are a mask of switches. */
  private static final int MASK = 1024;

  /**
   * @param parent the owner, an MWindow or null
   * @param name the name of the menu, and of its reply
   * @param items the items, joined by ','
   * @param defItem the item picked at first (with flag 1024, the mask of the items set)
   * @param flags 1024 for a mask of switches; other bits are not used
   * @param mh the handler of the reply
   */
  public GMenu(Object parent, String name, String items, int defItem, int flags, MessageHandler mh) {
    super(parent, name, mh);
    String[] list = items.split(",");
    JPanel p = new JPanel(new GridLayout(0, 1));
    if ((flags & MASK) != 0) {
      JCheckBox[] boxes = new JCheckBox[list.length];
      for (int i = 0; i < list.length; i++) {
        boxes[i] = new JCheckBox(list[i], (defItem & (1 << i)) != 0);
        p.add(boxes[i]);
      }
      JButton ok = new JButton("OK");
      ok.addActionListener(e -> {
        int mask = 0;
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < boxes.length; i++) {
          if (!boxes[i].isSelected()) continue;
          mask |= 1 << i;
          if (names.length() > 0) names.append('|');
          names.append(list[i].toUpperCase());
        }
        reply(names.toString(), mask);
      });
      p.add(ok);
    }
    else {
      for (int i = 0; i < list.length; i++) {
        int item = i + 1;
        JButton b = new JButton(list[i]);
        b.addActionListener(e -> reply(list[item - 1].toUpperCase(), item));
        p.add(b);
      }
    }
    show(p);
  }
}
