/*
 * Offers a set of choices in one of four forms, picked in the constructor: a column of reply
 * buttons, a set of switches with an OK button, a combo box or row of switches when group is set,
 * or a list that a subclass has painted by Items. Every reply goes through reply with upper-case
 * text and a number. getItemIndex and getValue read whichever form exists, checking boxes first,
 * then choice, then index. When group is set, nothing replies on its own; the state just waits to
 * be read, as GDialog does through getValue.
 */
package nxm.sys.libg;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import nxm.sys.inc.MessageHandler;

/**
 * A menu: the user picks an item, and the reply's data is the item's text in upper case and its
 * info the item's number, from 1. With flag 1024 the user sets any items on or off, and the
 * reply's info is their mask (item k is bit k-1) and its data their names joined by '|'; an item
 * ending in '>' among them opens a further menu, and replies at once with its name alone. In a
 * {@link GDialog} the menu is a row of choices (or of switches with flag 1024) that the dialog
 * reads. A menu made by a subclass, then opened ({@link #open(String)}), given its items
 * ({@link #setItems(Object[], int)}) and shown ({@link #addTo(Object)}), draws its items itself, one
 * row each; with flag 2 each row starts with a cell of the alternate size, which
 * {@link #refreshItemAlt(Graphics, int, MBox)} draws.
 */
public class GMenu extends GWidget {
  /** Flag: the items are a mask of switches. */
  private static final int MASK = 1024;
  /** Flag: each item drawn by the menu starts with a cell of the alternate size. */
  private static final int ALT = 2;
  /**
   * Items as split, untrimmed, so getIndent can count their leading spaces.
   */
  private String[] list;
  /**
   * Set only with flag 1024; its presence switches getItemIndex and getValue to mask mode.
   */
  private JCheckBox[] boxes;
  private JComboBox<String> choice;
  /**
   * The last item picked, from 1; a value of 0 or less makes getItemIndex fall back to defitem.
   */
  private int index;
  /**
   * Both are zero until setAltSize is called.
   */
  private int altWidth, altHeight;
  /**
   * Set only by open(String).
   */
  private Items items;
  /** The item picked at first, from 1. */
  protected int defitem;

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
    // No trimming here: "A, B" gives "A" and " B".
    list = items.split(",");
    index = defItem;
    defitem = defItem;
    // Inside a dialog the parts form one row, otherwise one column; a 0 in GridLayout means as
    // many as needed.
    JPanel p = new JPanel(new GridLayout((group != null) ? 1 : 0, (group != null) ? 0 : 1));
    if ((flags & MASK) != 0) {
      boxes = new JCheckBox[list.length];
      for (int i = 0; i < list.length; i++) {
        // Item i + 1 is bit i, so defItem 5 (binary 101) sets items 1 and 3.
        boxes[i] = new JCheckBox(list[i].trim(), (defItem & (1 << i)) != 0);
        // A '>' item still gets a box that counts in the mask, but the box is never added to the
        // panel, so it keeps its starting state.
        if (group == null && list[i].trim().endsWith(">")) {
          // an item ending in '>' opens a further menu: it replies at once, with its name alone
          String sub = list[i].trim().toUpperCase();
          JButton b = new JButton(list[i].trim());
          b.addActionListener(e -> reply(sub, getItemIndex()));
          p.add(b);
        }
        else p.add(boxes[i]);
      }
      if (group == null) {
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
          // In mask mode index holds the mask, not an item number.
          index = getItemIndex();
          reply(getValue(), index);
        });
        p.add(ok);
      }
    }
    else if (group != null) {
      choice = new JComboBox<>();
      for (String s : list) choice.addItem(s.trim());
      // A defItem out of range leaves the combo's own selection.
      if (defItem >= 1 && defItem <= list.length) choice.setSelectedIndex(defItem - 1);
      p.add(choice);
    }
    else {
      for (int i = 0; i < list.length; i++) {
        // Copied to a local so the listener keeps its own item number, from 1.
        int item = i + 1;
        JButton b = new JButton(list[i].trim());
        b.addActionListener(e -> {
          index = item;
          reply(list[item - 1].trim().toUpperCase(), item);
        });
        p.add(b);
      }
    }
    show(p);
  }

  /**
   * Makes a menu for a subclass, which opens it, gives it its items and shows it.
   * @param type the kind of menu: the subclass's name
   * @param parent the owner, an MWindow, a GDialog or null
   * @param name the name of the menu, and of its reply
   * @param flags 2 to start each item with a cell of the alternate size
   * @param mh the handler of the reply
   */
  protected GMenu(String type, Object parent, String name, int flags, MessageHandler mh) {
    super(parent, name, flags, mh);
    // An empty list until setItems, so the list-walking methods find nothing and the picked text
    // falls back to value.
    list = new String[0];
  }

  /**
   * Opens the menu, with no items yet: the menu draws its items itself.
   * @param name the title of the menu's window
   */
  public void open(String name) {
    title = name;
    if (dialog != null) dialog.setTitle(name);
    // A fresh Items component on each open, which addTo then shows.
    items = new Items();
  }

  /**
   * Shows the menu opened by {@link #open(String)}: as a row of its dialog, or in its own window
   * beside its parent's.
   * @param parent the owner, an MWindow, a GDialog or null
   */
  public void addTo(Object parent) {
    show(items);
    // Only an MWindow parent with a panel sets the location.
    if (dialog != null && parent instanceof MWindow && ((MWindow)parent).panel != null) {
      dialog.setLocationRelativeTo(((MWindow)parent).panel);
    }
  }

  /**
   * Sets the size of the cell that starts each item with flag 2.
   * @param w the width
   * @param h the height
   */
  public void setAltSize(int w, int h) {
    altWidth = w;
    altHeight = h;
  }

  /**
   * Sets the items of a menu opened by {@link #open(String)}.
   * @param items the items, shown by their text ({@code toString()})
   * @param n the number of items
   */
  public void setItems(Object[] items, int n) {
    list = new String[n];
    // Only the first n entries are read, and each must be non-null for toString.
    for (int i = 0; i < n; i++) list[i] = items[i].toString();
    // Revalidating makes Swing ask getPreferredSize again for the new items.
    if (this.items != null) this.items.revalidate();
    if (dialog != null && panel != null) dialog.pack();
  }

  /**
   * Takes the items of that text (in any case) out of a menu opened by {@link #open(String)}, and
   * draws it again.
   * @param item the text of the item
   */
  public void remItem(String item) {
    // Matching trims and ignores case, and every matching item is removed, not just the first.
    List<String> kept = new ArrayList<>();
    for (String s : list) {
      if (!s.trim().equalsIgnoreCase(item)) kept.add(s);
    }
    setItems(kept.toArray(), kept.size());
    if (items != null) items.repaint();
  }

  /**
   * @param item the item, from 1
   * @return how far the item is set in, in characters: its leading spaces
   */
  int getIndent(int item) {
    // item counts from 1, so 0 or an item past the end throws.
    String s = list[item - 1];
    int n = 0;
    while (n < s.length() && s.charAt(n) == ' ') n++;
    return n;
  }

  /**
   * Draws the cell that starts an item with flag 2: by default a frame with the item's first
   * letter in the middle.
   * @param g the graphics to draw on
   * @param item the item, from 1
   * @param pos the cell
   */
  protected void refreshItemAlt(Graphics g, int item, MBox pos) {
    // Drawing at w - 1 and h - 1 keeps the frame inside the cell.
    g.drawRect(pos.x, pos.y, pos.w - 1, pos.h - 1);
    String s = list[item - 1].trim();
    if (s.isEmpty()) return;
    FontMetrics m = g.getFontMetrics();
    String c = s.substring(0, 1).toUpperCase();
    // With the cell at y 10 and height 20, and a font of height 14 and ascent 11, the baseline is
    // 10 + 3 + 11 = 24.
    g.drawString(c, pos.x + (pos.w - m.stringWidth(c)) / 2, pos.y + (pos.h - m.getHeight()) / 2 + m.getAscent());
  }

  /** The items of a menu opened by {@link #open(String)}, one row each, drawn by the menu. */
  private final class Items extends JComponent {
    private static final long serialVersionUID = 1L;
    private static final int GAP = 4;

    Items() {
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          // With rows 18 high, a press at y 40 gives 40 / 18 + 1 = 3; a press below the last row
          // is ignored.
          int item = e.getY() / rowHeight() + 1;
          if (item < 1 || item > list.length) return;
          index = item;
          // When group is set, a pick only moves the highlight; otherwise it replies at once.
          if (group != null) repaint();
          else reply(list[item - 1].trim().toUpperCase(), item);
        }
      });
    }

    private int rowHeight() {
      int h = getFontMetrics(getFont()).getHeight();
      // With flag 2 a row is as tall as the larger of the font and the cell, plus GAP.
      return (((flags & ALT) != 0) ? Math.max(h, altHeight) : h) + GAP;
    }

    private int cellWidth() {
      return ((flags & ALT) != 0) ? altWidth + GAP : 0;
    }

    @Override
    public Dimension getPreferredSize() {
      FontMetrics m = getFontMetrics(getFont());
      int w = 0;
      for (int i = 1; i <= list.length; i++) {
        // Each row's width is its indent in space widths, plus the cell, plus its trimmed text;
        // the widest row sets the width.
        w = Math.max(w, getIndent(i) * m.charWidth(' ') + cellWidth() + m.stringWidth(list[i - 1].trim()));
      }
      // An empty menu still asks for one row of height.
      return new Dimension(w + 2 * GAP, Math.max(1, list.length) * rowHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
      g.setFont(getFont());
      FontMetrics m = g.getFontMetrics();
      int rh = rowHeight();
      // Here neither boxes nor choice exists, so the pick is index, or defitem before any press.
      int pick = getItemIndex();
      for (int i = 1; i <= list.length; i++) {
        int y = (i - 1) * rh;
        g.setColor(getForeground());
        // The picked row gets a filled background and its own text colour; the other rows use the
        // foreground.
        if (i == pick) {
          g.setColor(theme.cwms);
          g.fillRect(0, y, getWidth(), rh);
          g.setColor(theme.cwts);
        }
        int x = GAP + getIndent(i) * m.charWidth(' ');
        if ((flags & ALT) != 0) {
          // The cell is inset by GAP / 2 and is GAP shorter than the row, so cells in adjacent
          // rows do not touch.
          refreshItemAlt(g, i, new MBox(x, y + GAP / 2, altWidth, rh - GAP));
          x += cellWidth();
        }
        g.drawString(list[i - 1].trim(), x, y + (rh - m.getHeight()) / 2 + m.getAscent());
      }
    }
  }

  /** @return the item picked (from 1), or with flag 1024 the mask of the items set */
  public int getItemIndex() {
    if (boxes != null) {
      int mask = 0;
      for (int i = 0; i < boxes.length; i++) {
        // With the first and third switches set, the mask is 1 | 4 = 5.
        if (boxes[i].isSelected()) mask |= 1 << i;
      }
      return mask;
    }
    // The combo index counts from 0, so no selection (-1) gives 0.
    if (choice != null) return choice.getSelectedIndex() + 1;
    return (index > 0) ? index : defitem;
  }

  /** @return the text of the item picked in upper case, or with flag 1024 the items set joined by '|' */
  @Override
  public Object getValue() {
    if (boxes != null) {
      StringBuilder names = new StringBuilder();
      for (int i = 0; i < boxes.length; i++) {
        if (!boxes[i].isSelected()) continue;
        // Set names are joined as "RED|BLUE"; with none set the result is an empty string.
        if (names.length() > 0) names.append('|');
        names.append(list[i].trim().toUpperCase());
      }
      return names.toString();
    }
    int i = getItemIndex();
    // A pick out of range, such as 0 before any press with defitem 0, returns the inherited value.
    return (i >= 1 && i <= list.length) ? list[i - 1].trim().toUpperCase() : value;
  }
}
