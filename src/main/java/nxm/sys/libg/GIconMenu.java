package nxm.sys.libg;

import java.awt.Graphics;
import java.awt.Image;
import java.util.ArrayList;

import nxm.sys.inc.MessageHandler;

/**
 * Create a GMenu with icons for each row.
 * 
 * @see GMenu
 */
public final class GIconMenu extends GMenu
{
	private ArrayList<Entry> entries;
	private int altwidth = 40;
	private int altheight = 40;

	/**
	 * Create a GIconMenu.
	 * 
	 * @param parent 
	 *            Base.Viewer or other parent object that implements Object.subscribe(obj).
	 * @param name 
	 *            name of menu.
	 * @param entries 
	 *            ArrayList of Entry (implemented in this class).
	 * @param item 
	 *            default item.
	 * @param flags 
	 *            standard flags for GMenu (0x0).
	 * @param mh 
	 *            message handler.
	 */
	public GIconMenu(Object parent, String name, ArrayList<Entry> entries, int item, int flags, MessageHandler mh)
	{
		// flag 2 enables the alternate (icon) drawing of items
		super("GIconMenu", parent, name, flags | 2, mh);
		// The list is kept by reference, so remItem removes entries from the caller's list.
		this.entries = entries;
		open(name, item);
		addTo(parent);
	}

	/**
	 * Called once object exists, to open it.
	 * 
	 * @param name
	 *            menu name.
	 * @param item
	 *            default item.
	 */
	public void	open(String name, int item)
	{
		setAltSize(altwidth, altheight);

		super.open(name);
		int nentries = entries.size();
		setItems(entries.toArray(new Entry[nentries]), nentries);
		this.defitem = item;
		resize(1);
	}
	
	@Override int  getIndent(int item) { return 0; }
	@Override protected void refreshItemAlt(Graphics g, int item, MBox pos)
	{
		// Menu items are numbered from 1, entries from 0.
		GIconMenu.Entry	entry = this.entries.get(item - 1);
		Image image = entry.getImage();
		// Each icon is drawn no larger than altwidth by altheight, and smaller if the cell is
		// smaller.
		g.drawImage(image, pos.x, pos.y, Math.min(pos.w, this.altwidth), Math.min(pos.h, this.altheight), null);
	}
	
	@Override
	public void remItem(String item)
	{
		for (int i = 0; i < entries.size(); i++) {
			if (item.equalsIgnoreCase(entries.get(i).getName())) {
				entries.remove(i);
				// Steps back so the entry shifted into slot i is checked too. Every
				// case-insensitive match is removed.
				i--;
			}
		}
		// Items are rebuilt and redrawn even if nothing matched.
		update();
	}
	
	void update()
	{
		int nentries = entries.size();
		setItems(entries.toArray(new Entry[nentries]), nentries);
		resize(1);
		refresh();
	}
	
	public static class	Entry
	{
		private String	name;
		private Image	image;

		/**
		 * @param name Name
		 * @param image <code>java.awt.Image</code>
		 */
		public Entry(String name, Image image)
		{
			this.name = name;
			this.image = image;
		}

		/**
		 * @return Entry name
		 */
		public String	getName()
			{ return name; }
		/**
		 * @return <code>java.awt.Image</code>
		 */
		public Image	getImage()
			{ return image; }
		/**
		 * @return <code>0</code>
		 */
		public int getIndent()
			{ return 0; }
		@Override public String	toString()
			{ return getName(); }
	}
}
