/*
 * Shows a data file's records, or a nested Table flattened into lines, as a scrollable grid in its
 * own window, with cell selection and optional in-place editing. open() reads the switches, builds
 * the window and text metrics, loads the template and then the file or table. applyTemplate()
 * turns the template into Column layouts that paintComponent() reads when it draws rows from
 * offset. Mouse, key, menu and widget replies arrive in processMessage(), which moves offset or
 * the selection, edits records and calls refresh(). Selections and edits are reported as SELECT
 * and UPDATE messages carrying a Table of row, column, name and value.
 */
package nxm.sys.prim;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.text.DecimalFormat;

import javax.swing.JOptionPane;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.Keyable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.GPrimitive;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Message;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GPrompt;
import nxm.sys.libg.GValue;
import nxm.sys.libg.GWidget;
import nxm.sys.libg.MBox;
import nxm.sys.libg.MColor;
import nxm.sys.libg.MWindow;

/**
 * All state lives in fields shared by the paint routine and the message handler, so the isReadyF
 * and isReadyT flags keep paintComponent from drawing until a source and a column layout both
 * exist.
 */
@InternalUseOnly
public class view extends GPrimitive implements Keyable {

	/**
	 * When 2, processMessage forwards each POINTER message with its data cleared.
	 */
	private int controls = 1;// 0=off, 1 = click interface (default) ,
								// 2=continuous
	private int scale = 0;
	private int mode = 0;
	private int view = 0;
	private int type = 0;
	private int realtime = 0;
	private int hilite = 1;
	/**
	 * Bitmask of EXIT_* values from /EXIT. The default is 0 when pipeMode is 1, otherwise -1,
	 * which sets every bit so every exit path returns 9.
	 */
	private int exit = -1;
	/**
	 * Seconds between refreshes done by process(); 0 or less turns polling off.
	 */
	private int poll = 0;
	/**
	 * Bit 0x01 comes from /HEX and bit 0x02 from /BIN; the value is passed to the listing calls in
	 * data-list mode.
	 */
	private int flags = 0;
	private int outtype = 1;
	/**
	 * -1 means no settings chosen yet; getSettings() then fills the default once, based on whether
	 * a table or a file is shown.
	 */
	private int settings = -1;

	private int curmode = 0;

	private int colrIdx = 1;

	/**
	 * Time of the last poll refresh, in milliseconds.
	 */
	private long polltime = System.currentTimeMillis();

	private DataFile hcb;
	private Object obj;

	private Table tab, ttbl;
	private Keywords tkw;
	private Data data, datb;
	private KeyVector kv;
	private Table kvo;
	/**
	 * offset is the index of the first displayed element, always a multiple of nc; size is the
	 * record count for a file or the line count for a flattened table.
	 */
	private double offset, size;
	private boolean rescale = false;
	private boolean isReadyF, isReadyT, isEdit, isEditing;
	private String form, currentName, templateName;
	/**
	 * tw, th and ta are text metrics and cw and ch are the cell sizes. nc is the number of
	 * elements per line, which is above 1 only in data-list mode. sx, sy, sw and sh hold the
	 * slider rectangle that getHit() tests.
	 */
	private int tw = 8, th = 12, ta = 16, tv, selRow, selCol, curRow, curCol, numRows, numCols, nc, ds, dh, bh, ch, cw, sx,
			sw = 6, sy, sh;
	private Color cbg0, cbg1, cbg2, cbs0, cbs1, cwfh;
	private boolean showLN, useTemplate, useDataList, useTable, useAuto, isTable, isFile;
	private GWidget gedit;

	/**
	 * Names for the /EXIT mask bits, in the same order as EXIT_RETURN, EXIT_MENU and EXIT_MESSAGE.
	 */
	static final String exitList = "RETURN,MENU,MESSAGE";
	static final int EXIT_RETURN = 0x01;
	static final int EXIT_MENU = 0x02;
	static final int EXIT_MESSAGE = 0x04;
	static final int EXIT_ALL = 0x0F;

	static final int ONCLICK = 1;
	static final int ONMOTION = 2;

	static final int T_CELL = 1;
	static final int T_ROW = 2;
	static final int T_COL = 3;

	/**
	 * Settings bits; they follow the order of the names in settingsList, from Grid as 0x01 to
	 * Number as 0x20.
	 */
	static final int GRID = 0x01;
	static final int FILL = 0x02;
	static final int SCROLL = 0x04;
	static final int CENTER = 0x08;
	static final int HEADER = 0x10;
	static final int NUMBER = 0x20;

	static final int SDEF_FILE = (GRID | SCROLL | CENTER | HEADER | NUMBER);
	static final int SDEF_TABLE = (SCROLL | CENTER);
	static final String settingsList = "Grid,Fill,Scroll,Center,Header,Number";

	/**
	 * Index 0 is the row-number column and indexes 1 to numCols hold data columns; applyTemplate()
	 * reuses the array unless it is too short.
	 */
	private Column[] columns;

	/**
	 * width is in characters, and -1 stretches the column to the window edge. soff of -1 marks
	 * subrecord details not yet resolved; formatCell() fills soff, sfmt, sbpa and type on first
	 * use.
	 */
	private class Column {
		int px, pw;
		int width, soff, sbpa;
		String subr, form, label, sfmt, items;
		Color color, dcolor;
		Color[] colors;
		String[] letters;
		char type;
		DecimalFormat df;
		MFormat mf;
		boolean toggle;
		boolean menu;
		boolean meter;
		boolean center;
	}

	@Override
	public int open() {
		// Each selection defaults to index 1; a result of -1 for CURSOR is reset to 1 just below.
		hilite = MA.getSelectionIndex("HILITE", "BACK,FORE", 1);
		controls = MA.getSelectionIndex("CNT=", "CLICK,CONT", 1);
		poll = MA.getI("/POLL", (short) 0);
		curmode = MA.getSelectionIndex("CURSOR", "CELL,ROW,COL", 1);
		if (curmode == -1)
			curmode = 1;
		realtime = MA.getL("/RT", 0);
		if (M.pipeMode == 1)
			exit = 0;
		else
			exit = -1;
		exit = MA.getOptionMask("/EXIT", exitList, exit);
		if (MA.getState("/HEX")) {
			flags |= 0x01;
		} else if (MA.getState("/BIN")) {
			flags |= 0x02;
		}
		showLN = MA.getState("/L", true);
		isEdit = MA.getState("/EDIT", false);
		MW = new MWView("View", this);
		MW.open();
		MW.setSize(800, 500);
		MW.addTo(this);
		// Without font metrics the defaults stay at 8, 12 and 16 pixels.
		if (MW.fm != null) {
			tw = MW.fm.charWidth('0');
			th = MW.fm.getHeight();
			ta = MW.fm.getAscent();
		}
		bh = 4;
		dh = 0;
		cw = tw;
		// Cell height is th + 2 because dh is 0 and bh is 4; for th 12 this gives 14 pixels.
		ch = dh + th + bh - 2;
		tv = (tw / 2);
		cbg0 = MW.theme.cwms;
		cbs0 = MW.theme.cwbs;
		cbg1 = MW.theme.cwbs;
		cbs1 = MW.theme.cwts;
		cbg2 = MW.theme.cwbs.brighter();
		cwfh = MW.theme.cwfh;
		selRow = 0;
		selCol = 0;
		// The template must be opened first, because opening the file calls applyTemplate(), which
		// reads the useAuto, useTable and useDataList flags that this sets.
		openTemplateFile(MA.getCS("TEMPLATE"));
		openAny(MA.getCS("FILE"));
		refresh(1);
		return 0;
	}

	/**
	 * False when there is no panel, the panel is not showing, or its frame is iconified.
	 */
	private boolean isVisible() {
		if (MW.panel == null)
			return false;
		Frame frame = JOptionPane.getFrameForComponent(MW.panel);
		if (!MW.panel.isShowing())
			return false;
		if ((frame != null) && (frame.getExtendedState() == Frame.ICONIFIED))
			return false;
		return true;
	}

	@Override
	public int process() {
		if (MW.status == -2)
			return -1;
		// Returns 0 only on the calls where the poll interval has passed and a refresh was done.
		if (checkPollTime()) {
			refresh();
			return 0;
		}
		return -1;
	}

	@Override
	public int close() {
		if (hcb != null) {
			hcb.close();
		}
		MW.close();
		return 0;
	}

	private boolean checkPollTime() {
		if (poll <= 0)
			return false;
		long ctm = System.currentTimeMillis();
		// With poll set to 2, a refresh happens once more than 2000 ms have passed since the last
		// one.
		if ((ctm - polltime) > (poll * 1000)) {
			polltime = ctm;
			return true;
		}
		return false;
	}

	/**
	 * True for a table, or when the rebuilt layout changed nc or numRows; resize() repaints only
	 * in that case.
	 */
	private boolean autoConfig() {
		int onc = nc;
		int onr = numRows;
		applyTemplate();
		return (isTable || (nc != onc) || (numRows != onr));
	}

	private void openAny(String name) {
		// The upper-cased name is looked up first, and a name ending in .tbl is read from a text
		// file instead. Any Table result goes to openTable(); everything else is opened as a data
		// file path.
		Object obj = MR.getO(name.toUpperCase());
		if (name.endsWith(".tbl"))
			obj = openTableFromFile(name);
		if (obj instanceof Table)
			openTable((Table) obj);
		else
			openFile(name);
	}

	private Table openTableFromFile(String name) {
		TextFile tf = new TextFile(M, name);
		return new Table(tf);
	}

	private void openTable(Table t) {
		tab = t;
		isTable = true;
		isFile = false;
		parseTable();
		applyTemplate();
		isReadyF = true;
		refresh();
	}

	private void closeTable() {
		tab = new Table();
	}

	/**
	 * kv is rebuilt from scratch on each call, while kvo, which records the expanded nodes, is
	 * kept, so nodes that were expanded stay expanded after a reread.
	 */
	private void parseTable() {
		if (kv == null)
			kv = new KeyVector();
		if (kvo == null)
			kvo = new Table();
		kv.clear();
		addTable(tab, 0, "");
		size = kv.getSize();
	}

	/**
	 * Indents two spaces per level. Each nested table becomes a line whose key is pad + key + "@"
	 * + prefix. prefix grows by every nested-table key met at this level: top-level tables A and
	 * then B get the keys "A@A" and "B@AB". TOSTR entries never become lines; a nested table's
	 * TOSTR text is kept in kvo for getTableLine().
	 */
	private void addTable(Table t, int level, String prefix) {
		String pad = "";
		for (int i = 0; i < level; i++)
			pad += "  ";
		Table.Iterator ti = t.iterator();
		while (ti.getNext()) {
			if (ti.value instanceof Table) {
				prefix += ti.key;
				Table tbl = (Table) ti.value;
				boolean topen = kvo.containsKey(prefix);
				kv.add(pad + ti.key + "@" + prefix, tbl);
				String toStr = tbl.getS("TOSTR");
				if (toStr != null)
					kvo.put(prefix + "_TOSTR", toStr);
				// Children are listed only when the node's prefix is in kvo, that is, when it is
				// expanded.
				if (topen)
					addTable(tbl, level + 1, prefix);
			} else if (!ti.key.equals("TOSTR"))
				kv.add(pad + ti.key, ti.value);
		}
	}

	private void openFile(String name) {
		isReadyF = false;
		closeFile();
		// Reopening the same name keeps the scroll position.
		if (!name.equals(currentName))
			offset = 0;
		currentName = name;
		isTable = false;
		isFile = true;
		hcb = new DataFile();
		hcb.init(M, name);
		// The open flag is 3 in edit mode and 1 otherwise, OR'd with 0x40.
		int ioflg = isEdit ? 3 : 1;
		if (hcb.open(ioflg | 0x40)) {
			size = hcb.size;
			// data is used by painting and datb by getValue and setValue, so reading a single cell
			// does not overwrite the rows being painted.
			data = hcb.getDataBuffer(1);
			datb = hcb.getDataBuffer(1);
			form = hcb.getFormat();
			autoConfig();
			isReadyF = true;
		}
		// If the open fails, isReadyF stays false and paintComponent draws only the background.
		refresh();
	}

	private boolean is(int mask) {
		return ((settings & mask) != 0);
	}

	private void getSettings() {
		if (settings >= 0)
			return;
		settings = isTable ? SDEF_TABLE : SDEF_FILE;
		settings = MA.getOptionMask("/SETTINGS", settingsList, settings);
	}

	/**
	 * The name is lower-cased. "auto" builds columns from the file's subrecords, a .tbl name loads
	 * a table template, an empty name lists raw elements, and any other name is opened as a file
	 * whose keywords hold an XDATALIST section.
	 */
	private void openTemplateFile(String filename) {
		tkw = null;
		ttbl = null;
		isReadyT = false;
		templateName = filename.toLowerCase();
		useAuto = templateName.equals("auto");
		useTable = templateName.endsWith(".tbl");
		useDataList = (templateName.equals(""));
		useTemplate = !(useDataList || useAuto || useTable);
		if (useTemplate) {
			if (tkw == null) {
				DataFile thcb = new DataFile();
				thcb.init(M, templateName);
				thcb.open();
				tkw = thcb.keywords;
				thcb.close();
			}
		}
		if (useTable) {
			if (ttbl == null)
				ttbl = Convert.o2t(templateName, this);
		}
	}

	/**
	 * numRows is the window height divided by ch, less one row for the header: a height of 500
	 * with ch 14 gives 35 rows, or 34 with a header. px accumulates column widths from left to
	 * right.
	 */
	private void applyTemplate() {
		isReadyT = false;
		getSettings();
		numRows = (MW.pos.h / ch);
		if (is(HEADER))
			numRows--;
		if (isTable)
			numCols = 1;
		else if (useDataList)
			numCols = 1;
		else if (useAuto)
			numCols = hcb.getSubSize();
		else if (useTable)
			numCols = ttbl.getL("FIELDS");
		else {
			tkw.setScope("SECTION=XDATALIST");
			numCols = tkw.getL("FIELDS", 0);
		}
		if ((columns == null) || ((numCols + 1) > columns.length))
			columns = new Column[numCols + 1];
		int px = 0;
		// The number column is 5 characters wide in data-list and auto modes and 3 otherwise.
		int colw0 = (useDataList || useAuto) ? 5 : 3;
		boolean center = is(CENTER);
		boolean numb = is(NUMBER);
		boolean scroll = is(SCROLL);
		// nc starts at 1 and only the data-list branch changes it.
		nc = 1;
		String cname = "CFG";
		for (int c = 0; c <= numCols; c++) {
			Column col = new Column();
			if ((c == 0) && !numb)
				col.width = 0;
			else if ((c == 0) && (isTable || useDataList || useAuto || useTable)) {
				col.label = "#";
				col.width = colw0;
			} else if (isTable) {
				col.width = -1;
			} else if (useDataList) {
				col.width = -1;
				if ((hcb != null) && hcb.isOpen) {
					// Elements per line fit the available characters: 800 / 8 gives 100, less 6
					// for line numbers leaves 94 characters. The result is at least 1, and /NC
					// overrides it.
					nc = hcb.listElementsPerLine((MW.pos.w / cw - (showLN ? 6 : 1)), form, flags);
					if (nc < 1)
						nc = 1;
					nc = MA.getL("/NC", nc);
					col.label = "FILE=" + hcb.getURL() + " TYPE=" + hcb.getType() + " FORM=" + hcb.getFormat()
							+ " SIZE=" + hcb.getSize();
				}
			} else if (useAuto) {
				// Column c shows subrecord c-1. The label keeps the first letter and lower-cases
				// the rest, so "FREQ" becomes "Freq". The second character of the format picks
				// text, three decimals for F or D, or whole numbers for anything else.
				String name = hcb.getRecName(c - 1);
				String form = hcb.getRecFormat(c - 1);
				char type = form.charAt(1);
				col.subr = name;
				col.label = name.substring(0, 1) + name.substring(1).toLowerCase();
				if (type == 'A')
					col.form = "ASCII";
				else if ((type == 'F') || (type == 'D'))
					col.df = new DecimalFormat("#.000");
				else
					col.df = new DecimalFormat("##");
				col.width = 8;
				col.soff = -1;
				col.center = center;
			} else {
				// Field n comes from the FIELDn table of a .tbl template, or from the template
				// keywords when setScope for FIELD=n returns 2. Otherwise the column is plain
				// ASCII.
				if (useTable && ttbl.getO("FIELD" + c) != null) {
					Table ftbl = ttbl.getTable("FIELD" + c);
					col.subr = ftbl.getS("SUBR", "NONE").trim();
					col.form = ftbl.getS("DISPFORM", "ASCII").trim();
					col.label = ftbl.getS("LABEL", "").trim();
					col.width = ftbl.getL("WIDTH", colw0);
					col.items = ftbl.getS("ITEMS");
					// cname is declared outside the loop, so a column that falls to the last else
					// branch keeps the previous column's colour name.
					cname = ftbl.getS("COLOR", "CFG").trim();
				} else if (useTemplate && (tkw.setScope("SECTION=XDATALIST,FIELD=" + c) == 2)) {
					col.subr = tkw.getS("SUBR", "NONE").trim();
					col.form = tkw.getS("DISPFORM", "ASCII").trim();
					col.label = tkw.getS("LABEL", "").trim();
					col.width = tkw.getL("WIDTH", colw0);
					cname = tkw.getS("COLOR", "CFG").trim();
					col.items = tkw.getS("ITEMS", null);
				} else {
					col.form = "ASCII";
					col.label = "";
					col.width = colw0;
				}
				col.soff = -1;
				col.center = ((c > 0) && center);
				// TOGGLE states 0, 1 and 2 index the letter and colour used by formatCell().
				if (col.form.equals("TOGGLE")) {
					col.toggle = true;
					col.colors = new Color[3];
					col.letters = new String[3];
					col.letters[0] = "-";
					col.colors[0] = Color.RED.darker();
					col.letters[1] = "*";
					col.colors[1] = Color.GREEN.darker();
					col.letters[2] = "?";
					col.colors[2] = Color.BLUE.darker();
				} else if (col.form.equals("METER"))
					col.meter = true;
				else if (col.form.equals("MENU"))
					col.menu = true;
				else if (!col.form.equals("ASCII")) {
					// A format containing '#' is used as a DecimalFormat pattern; any other format
					// goes to MFormat.
					if (col.form.indexOf('#') >= 0)
						col.df = new DecimalFormat(col.form);
					else
						col.mf = MFormat.getNumberFormatFor(col.form);
				}
			}
			// The theme colour of that name is used if there is one; otherwise the name is passed
			// to MColor.
			Color color = MW.theme.getColor(cname);
			if (color == null)
				color = MColor.getColor(cname);
			col.color = color;
			// For a width of 8 and cw of 8, pw is (8+1)*8 = 72 pixels. A width of -1 takes
			// whatever is left of the window after px and the slider width.
			col.pw = ((col.width) >= 0) ? (col.width + 1) * cw : MW.pos.w - px - sw;
			// A hidden number column still reserves room for the slider when scrolling is on.
			if ((c == 0) && (col.width == 0) && scroll)
				col.pw = sw + cw;
			col.px = px;
			px += col.pw;
			columns[c] = col;
		}
		isReadyT = true;
	}

	private void closeFile() {
		isReadyF = false;
		if ((hcb != null) && hcb.isOpen())
			hcb.close();
		refresh();
	}

	/**
	 * Right-justifies off to w-1 characters: off 7 with w 5 gives "   7". With /L off it returns a
	 * single space.
	 */
	private String padi(int off, int w) {
		if (!showLN)
			return " ";
		String padoff = "" + off;
		for (w--; padoff.length() < w; padoff = " " + padoff)
			;
		return padoff;
	}

	private String formatCell(Data data, int ic) {
		Column col = columns[ic];
		// The first call resolves the subrecord's offset, format, bytes per atom and type
		// character, and caches them in the column.
		if (col.soff < 0) {
			int fn = hcb.findRec(col.subr);
			if (fn < 0)
				M.warning("Subrecord " + col.subr + " not found in file: " + hcb.getURL());
			col.soff = hcb.getRecOffset(fn);
			col.sfmt = hcb.getRecFormat(fn);
			col.sbpa = Data.getBPA(col.sfmt);
			col.type = col.sfmt.charAt(1);
		}
		Object ocv = getValue(data, ic);
		if (col.toggle) {
			// The state is 1 for text "On" and 0 for other text, or the integer value for other
			// types; anything outside 0 to 2 falls back to 0. dcolor is set here so paintComponent
			// colours the letter.
			int state = (col.type == 'A') ? (ocv.toString().equalsIgnoreCase("On") ? 1 : 0)
					: Convert.o2l(ocv);
			if ((state < 0) || (state > 2))
				state = 0;
			col.dcolor = col.colors[state];
			return col.letters[state];
		} else if ((col.mf == null) && (col.df == null)) {
			if (col.form.equals("ASCII") || col.form.equals("MENU")) {
				int ls;
				// Stops at sbpa bytes or at the first byte at or below a space, so "AB C" shows as
				// "AB".
				for (ls = 0; (ls < col.sbpa) && (data.buf[col.soff + ls] > ' '); ls++)
					;
				return new String(data.buf, col.soff, ls);
			} else
				return null;
		} else {
			double d = Convert.o2d(ocv);
			if (col.df != null)
				return col.df.format(d);
			return col.mf.format(d);
		}
	}

	private Object getValue(Data data, int c) {
		Column col = columns[c];
		switch (col.type) {
		case 'A':
			return Convert.unpackS(data.buf, col.soff, col.sbpa);

		case 'B':
			return Convert.unpackB(data.buf, col.soff);

		case 'D':
			return Convert.unpackD(data.buf, col.soff);

		case 'F':
			return Convert.unpackF(data.buf, col.soff);

		case 'I':
			return Convert.unpackI(data.buf, col.soff);

		case 'L':
			return Convert.unpackL(data.buf, col.soff);

		default:
			return null;
		}
	}

	/**
	 * r is 1-based. In table mode the whole flattened line is returned. For a file the record is
	 * read into datb; c > 0 returns that column, and c = 0 returns a Table keyed by every column's
	 * subrecord name.
	 */
	private Object getValue(int r, int c) {
		if (isTable)
			return getTableLineAll(r - 1);
		else if (useDataList)
			return null;
		else if (r <= 0)
			return null;
		double index = (r - 1);
		if ((index < 0) || (index >= size))
			return null;
		if ((hcb != null) && hcb.isOpen) {
			if (hcb.read(datb, index, 1) != 1)
				return null;
			if (c > 0)
				return getValue(datb, c);
			Table t = new Table();
			for (c = 1; c <= numCols; c++) {
				Column col = columns[c];
				t.put(col.subr, getValue(datb, c));
			}
			return t;
		} else
			return null;
	}

	/**
	 * Reads, patches and writes back one record. Only the D, F, L and A types are packed, so a
	 * column of any other type is written back unchanged.
	 */
	private void setValue(int r, int c, Object data) {
		if (useDataList)
			return;
		double index = (r - 1);
		if ((index < 0) || (index >= size))
			return;
		if ((hcb != null) && hcb.isOpen) {
			if (hcb.read(datb, index, 1) != 1)
				return;
			Column col = columns[c];
			if (col.type == 'D')
				Convert.packD(datb.buf, col.soff, Convert.o2d(data));
			if (col.type == 'F')
				Convert.packF(datb.buf, col.soff, Convert.o2f(data));
			if (col.type == 'L')
				Convert.packL(datb.buf, col.soff, Convert.o2l(data));
			if (col.type == 'A')
				Convert.packS(datb.buf, col.soff, col.sbpa, data.toString());
			if (hcb.write(datb, index, 1) != 1)
				;
			return;
		} else
			return;
	}

	private class MWView extends MWindow {
		public MWView(String name, MessageHandler mh) {
			super(name, mh, true);
		}

		@Override
		public synchronized void paintComponent(Graphics g) {
			String s;
			int px = 0, py = 0;
			if (isReadyF && isReadyT) {
				boolean grid = is(GRID);
				boolean fill = is(FILL);
				boolean scroll = is(SCROLL);
				boolean head = is(HEADER);
				boolean numb = is(NUMBER);
				int sr = head ? 0 : 1;
				int hr = head ? 1 : 0;
				long aoff = ((long) offset / 1000) * 1000;
				for (int r = sr; r <= numRows; r++) {
					boolean labels = (r == 0);
					// With nc elements per line, line r starts at element offset + (r-1)*nc.
					double index = offset + (r - 1) * nc;
					long arow = -1, brow = -1;
					if (!labels) {
						if (index >= size)
							break;
						// brow is the 1-based record compared with selRow, and arow is the number
						// shown. In data-list mode arow is the 0-based element index.
						brow = (long) (index + 1);
						arow = (long) (index + 1);
						if (!isTable) {
							if (useDataList)
								arow = (long) index;
							else {
								// A failed read stops drawing at this row.
								if ((hcb == null) || (!hcb.isOpen) || (hcb.read(data, index, 1) != 1))
									break;
							}
						}
					}
					for (int c = 0; c <= numCols; c++) {
						Column col = columns[c];
						boolean border = (c == 0) || (r == 0);
						boolean center = labels || col.center;
						// selRow 0 marks a whole column and selCol 0 a whole row, and both 0 means
						// nothing is selected. With selRow 5 and selCol 0, every cell of record 5
						// is highlighted.
						boolean selected = ((((selRow == brow) || (selRow == 0)) && ((selCol == c) || (selCol == 0))))
								&& (!((selRow == 0) && (selCol == 0)));
						px = col.px;
						int pw = col.pw;
						g.setColor(border ? cbg0 : selected ? cbg2 : cbg1);
						g.fillRect(px, py, pw, ch);
						if ((c != 0) || numb) {
							s = null;
							if (r == 0)
								s = ((c == 0) && (aoff > 0)) ? ((aoff + "+")) : col.label;
							else if (c == 0)
								s = padi((int) (arow - aoff), col.width);
							else if (isTable)
								s = getTableLine((int) index);
							else if (useDataList)
								s = hcb.listElements(index, nc, form, flags);
							else
								s = formatCell(data, c);
							if (s != null) {
								if ((r == 0) && (c == 0))
									pw -= sw;
								int ls = s.length();
								// Centred text starts at tv + (pw - ls*cw) / 2.
								int lx = center ? tv + ((pw - (ls * cw)) >> 1) : tv;
								int lw = useDataList ? (ls * tw) : (pw - 1);
								g.setColor(cbs1);
								if ((grid) && !border && (c != numCols))
									g.drawLine(px + lw, py + 1, px + lw, py + ch - 2);
								if ((grid) && !border)
									g.drawLine(px + 1, py + ch - 1, px + lw - 2, py + ch - 1);
								g.setColor(selected ? cwfh : (col.toggle && !border) ? col.dcolor : col.color);
								g.drawString(s, px + lx, py + ch - bh);
							}
							// After the loop px ends at the right edge of the last drawn column,
							// which the fills below use.
							px += col.pw;
						}
					}
					py += ch;
				}
				g.setColor(fill ? cbg0 : cbg1);
				if (px < pos.w)
					g.fillRect(px, 0, pos.w - px, pos.h);
				if (py < pos.h)
					g.fillRect(0, py, px, pos.h - py);
				g.setColor(cbs1);
				g.drawLine(0, 0, px, 0);
				g.drawLine(0, 0, 0, py);
				g.setColor(fill ? cbg2 : cbg0);
				g.drawLine(0, py, px, py);
				g.drawLine(px, 0, px, py);
				if (scroll) {
					Column col = columns[0];
					sx = col.px + col.pw - sw;
					sy = ch;
					sh = (py - ch);
					// Math.max keeps an empty source from dividing by zero.
					drawVSlider(sx, sy, sw, sh, offset / Math.max(1, size), 0, g, theme);
				}
			} else {
				g.setColor(cbg1);
				g.fillRect(0, 0, pos.w, pos.h);
			}
		}
	}

	public void drawSymbol(String s, int sx, int sy, int sr, Graphics g) {
		if (s.equals("*"))
			g.drawOval(sx, sy, sr, sr);
		if (s.equals("-"))
			g.drawRect(sx, sy, sr, sr);
	}

	private void refresh() {
		refresh(0);
	}

	private void refresh(int flag) {
		MW.refresh();
	}

	/**
	 * Repaints only when autoConfig() reports that the layout changed.
	 */
	private void resize() {
		MW.resize(1);
		if (autoConfig())
			refresh();
	}

	/**
	 * A column is hit only strictly inside its edges, and curCol is -1 when no column is hit.
	 * curRow is py / ch, plus 1 without a header, so the header row is 0. With a header, py 30 and
	 * ch 14 give 2, and an offset of 10 makes it 12. A row past size becomes -1.
	 */
	private void getCurrent() {
		curCol = -1;
		for (int c = 0; c <= numCols; c++) {
			Column col = columns[c];
			if ((MW.px > col.px) && (MW.px < (col.px + col.pw)))
				curCol = c;
		}
		curRow = (MW.py / ch);
		if (!is(HEADER))
			curRow++;
		if (curRow > 0)
			curRow += (int) offset;
		if (curRow > size)
			curRow = -1;
	}

	private void select() {
		getCurrent();
		if ((curRow < 0) || (curCol < 0))
			return;
		select(curRow, curCol, true);
	}

	private void select(int r, int c) {
		select(r, c, false);
	}

	/**
	 * Row 0 means the whole column. A toggle flips between On and Off, or between v and 1-v, and
	 * is written at once. Other columns open a menu, prompt or value widget named Edit-r-c-subr;
	 * processMessage's EDIT- branch parses r and c from names of this layout. isEditing makes a
	 * second click close the open widget instead of opening another.
	 */
	private void editCell(int r, int c) {
		Column col = columns[c];
		Object ocv = getValue((r == 0) ? 1 : r, c);
		if (col.toggle) {
			Object val;
			if (col.type == 'A')
				val = ocv.toString().equalsIgnoreCase("On") ? "Off" : "On";
			else {
				int lval = Convert.o2l(ocv);
				val = Convert.l2o(1 - lval);
			}
			if (r > 0)
				setValue(r, c, val);
			else
				for (int i = 1; i <= size; i++)
					setValue(i, c, val);
			refresh();
		} else {
			if (isEditing) {
				isEditing = false;
				return; // just decline second menu, let menu close
			}
			isEditing = true;
			String name, v;
			double num;
			name = "Edit-" + r + "-" + c + "-" + col.subr;
			char type = col.type;
			int flags = 0;
			if (col.menu) {
				flags |= 0x400000;
				gedit = new GMenu(MW, name, col.items, 0, flags, this);
			} else if ((type != 'L') && (type != 'F') && (type != 'D') && (type != 'T')) {
				v = ocv.toString();
				gedit = new GPrompt(MW, name, v, flags, this);
			} else {
				num = Convert.o2d(ocv);
				gedit = new GValue(MW, name, num, 1, -1, 1, type, flags, this);
			}
		}
	}

	/**
	 * TYPE is ROW for column 0, COL for row 0 and CELL otherwise; VALUE comes from getValue(r, c).
	 */
	private void sendCell(int r, int c, String name) {
		Table t = new Table();
		t.put("TYPE", (c == 0) ? "ROW" : (r == 0) ? "COL" : "CELL");
		t.put("ROW", r);
		t.put("COLUMN", c);
		t.put("NAME", columns[c].subr);
		t.put("VALUE", getValue(r, c));
		sendMessage(name, 0, t);
	}

	/**
	 * Scrolls to keep the row visible. With numRows 30, offset 0 and r 40 (size at least 40),
	 * offset becomes 40 - 30 + 1 = 11. A row above offset + 2 is re-centred at r - numRows/2.
	 * Either way offset is then rounded down to a multiple of nc.
	 */
	private void select(int r, int c, boolean smsg) {
		selRow = r;
		selCol = c;
		if (selRow >= (offset + numRows))
			offset = Math.max(0, Math.min(size, r) - numRows + 1);
		if (selRow < (offset + 2))
			offset = Math.max(0, r - (numRows / 2));
		offset = Math.floor(offset / nc) * nc;
		refresh();
		if (smsg)
			sendCell(r, c, "SELECT");
	}

	private void deselect(boolean smsg) {
		isEditing = false;
		select(0, 0, smsg);
	}

	/**
	 * Out-of-range indexes give "Oops". A table line starts with "- " when expanded and "+ " when
	 * collapsed, and shows its TOSTR text or its entry count.
	 */
	private String getTableLine(int kvi) {
		if ((kvi < 0) || (kvi >= size))
			return "Oops";
		String key = kv.getKey(kvi), text, pre;
		Object val = kv.get(kvi);
		if (val instanceof Table) {
			Table t = (Table) val;
			int ia = key.indexOf('@');
			String prefix = key.substring(ia + 1);
			key = key.substring(0, ia);
			boolean topen = kvo.containsKey(prefix);
			text = kvo.getS(prefix + "_TOSTR");
			if (text == null)
				text = "Table of " + t.getSize() + " entries";
			pre = topen ? "- " : "+ ";
		} else {
			text = val.toString();
			pre = "  ";
		}
		return pre + key + " : " + text;
	}

	/**
	 * Gives the full text of a nested table instead of a summary; getValue uses it as the value
	 * for table rows.
	 */
	private String getTableLineAll(int kvi) {
		if ((kvi < 0) || (kvi >= size))
			return "Oops";
		String key = kv.getKey(kvi), text;
		Object val = kv.get(kvi);
		if (val instanceof Table) {
			Table t = (Table) val;
			int ia = key.indexOf('@');
			String prefix = key.substring(ia + 1);
			key = key.substring(0, ia);
			text = t.toString();
		} else {
			text = val.toString();
		}
		return key + ":" + text;
	}

	/**
	 * Flips the node's expanded state in kvo, then rebuilds the lines and the layout.
	 */
	private void handleTableHit(int row) {
		int kvi = row - 1;
		if ((kvi < 0) || (kvi >= size))
			return;
		String key = kv.getKey(kvi);
		Object val = kv.get(kvi);
		if (val instanceof Table) {
			Table t = (Table) val;
			int ia = key.indexOf('@');
			String prefix = key.substring(ia + 1);
			if (kvo.containsKey(prefix))
				kvo.remove(prefix);
			else
				kvo.put(prefix, "Open");
			parseTable();
			applyTemplate();
		}
	}

	private void scroll(int rows) {
		double loffset = offset;
		// Moves rows*nc elements, clamped to 0 through size + 2*nc - numRows*nc. With size 100,
		// numRows 30 and nc 1, the largest offset is 72.
		offset = Math.max(0, Math.min((size + (2 * nc)) - Math.floor(numRows * nc), Math.floor(offset + rows * nc)));
		offset = Math.floor(offset / nc) * nc;
		if (offset != loffset)
			refresh();
	}

	private void getHit() {
		getHit(MW.px, MW.py, 0, 0, false);
	}

	/**
	 * Inside the slider, offset scales linearly with y: with sh 400, size 1000 and 100 pixels
	 * down, offset becomes 250 before clamping. Outside it, a click on the already selected cell
	 * toggles a table node or starts an edit, and any other click selects. Drags outside the
	 * slider only repaint.
	 */
	private void getHit(int px, int py, int dx, int dy, boolean drag) {
		if ((px >= sx) && (px <= (sx + sw)) && (py >= sy) && (py < (sy + sh))) {
			offset = ((py + dy - sy) * size) / sh;
			offset = Math.max(0, Math.min((size + (2 * nc)) - Math.floor(numRows * nc), Math.floor(offset)));
			offset = Math.floor(offset / nc) * nc;
		} else {
			if (!drag) {
				getCurrent();
				if ((curRow < 0) || (curCol < 0))
					return;
				if (isTable && (curRow >= 0) && (curCol > 0) && (curRow == selRow) && (curCol == selCol))
					handleTableHit(curRow);
				else if (isEdit && (curRow >= 0) && (curCol > 0) && (curRow == selRow) && (curCol == selCol))
					editCell(curRow, curCol);
				else {
					isEditing = false;
					select();
				}
			}
		}
		refresh();
	}

	@Override
	public int processMessage(Message msg) {
		// Until the window is ready, incoming messages are queued. For POINTER, REFRESH, RESIZE,
		// PAN* and DRAG* any earlier queued message of the same name is removed first, so only the
		// latest one waits.
		if ((MW == null) || (MW.status == 0) || !thisIsMe()) {
			if (msg.name.equals("POINTER"))
				MQ.remove(msg.name);
			if (msg.name.equals("REFRESH") || (msg.name.equals("RESIZE")))
				MQ.remove(msg.name);
			if (msg.name.startsWith("PAN") || (msg.name.startsWith("DRAG")))
				MQ.remove(msg.name);
			MQ.put(msg);
			return -1;
		}
		if (msg.name.equals("KEYPRESS")) {
			String text = (String) msg.data;
			// Key M opens the menu. Enter returns 9 only when EXIT_RETURN is set.
			if (text.equalsIgnoreCase("M"))
				msg.name = "MENU";
			if (text.equalsIgnoreCase("Enter") && ((exit & EXIT_RETURN) != 0))
				return 9;
		}
		// Button 2 opens the menu, button 1 hits a cell or the slider, and button 3 deselects and
		// sends a message.
		if (msg.name.equals("BUTTON") && (msg.info == 2))
			msg.name = "MENU";
		boolean handled = true;
		if (msg.name.equals("POINTER")) {
			if (controls == 2) {
				msg.data = null;
				sendMessage(msg);
			}
		} else if (msg.name.equals("BUTTON")) {
			if (msg.info == 1)
				getHit();
			if (msg.info == 3) {
				deselect(true);
			}
		} else if (msg.name.equals("DRAG")) {
			MBox mb = (MBox) msg.data;
			if (msg.info == 1)
				getHit(mb.x, mb.y, mb.w, mb.h, true);
		} else if (msg.name.startsWith("EDIT-")) {
			// The row and column sit between the first three dashes: "EDIT-4-2-FREQ" gives r 4 and
			// c 2. Row 0 writes every row of that column.
			String key = msg.name;
			int dash1 = key.indexOf('-');
			int dash2 = key.indexOf('-', dash1 + 1);
			int dash3 = key.indexOf('-', dash2 + 1);
			int r = Convert.s2l(key.substring(dash1 + 1, dash2));
			int c = Convert.s2l(key.substring(dash2 + 1, dash3));
			if (r > 0)
				setValue(r, c, msg.data);
			else
				for (int i = 1; i <= size; i++)
					setValue(i, c, msg.data);
			refresh();
			sendCell(r, c, "UPDATE");
			isEditing = false;
		} else
			handled = false;

		// Messages not handled by the chain above are tried here.
		if (handled) {
		} else if (msg.name.equals("SCROLL")) {
			scroll(msg.info);
		} else if (msg.name.equals("REFRESH")) {
			refresh(1);
		} else if (msg.name.equals("RESIZE")) {
			resize();
		} else if (msg.name.equals("SELECTROW")) {
			select(Convert.o2l(msg.data), 0);
		} else if (msg.name.equals("SELECTCOL")) {
			select(0, Convert.o2l(msg.data));
		} else if (msg.name.equals("SELECTCELL")) {
			Table t = Convert.o2t(msg.data);
			select(t.getL("ROW"), t.getL("COL"));
		} else if (msg.name.equals("DESELECT")) {
			deselect(false);
		} else if (msg.name.equals("MENU")) {
			new GMenu(MW, "List", "Files...,Template...,Settings...,Control...,Window...,Other...,Exit", 0, 0, this);
		} else if (msg.name.equals("LIST")) {
			switch ((String) msg.data) {
			case "FILES...":
				new GMenu(MW, "Files", "Open,Close,Reread,ReOpen", 0, 0, this);
				break;
			case "TEMPLATE...":
				new GMenu(MW, "Template", "Open,Default", 0, 0, this);
				break;
			case "CONTROL...":
				// controls+1 preselects the current mode in the menu.
				new GMenu(MW, "Controls", "Off,Click,Continuous,Assign...", controls + 1, 0, this);
				break;
			case "WINDOW...":
				new GMenu(MW, "Window", "Toggle,Push,Pop", 0, 0, this);
				break;
			case "OTHER...":
				new GMenu(MW, "Other", "Theme", 0, 0, this);
				break;
			case "SETTINGS...":
				new GMenu(MW, "Settings", settingsList, settings, 1024, this);
				break;
			case "EXIT":
				if ((exit & EXIT_MENU) != 0)
					return 9;
				break;
			}
		} else if (msg.name.equals("FILES")) {
			switch ((String) msg.data) {
			case "OPEN":
				new GPrompt(MW, "OpenFile", "", 0, this);
				break;
			case "CLOSE":
				closeFile();
				break;
			case "REREAD":
				if (isTable) {
					parseTable();
					applyTemplate();
				}
				refresh();
				break;
			case "REOPEN":
				openFile(currentName);
				break;
			}
		} else if (msg.name.equals("TEMPLATE")) {
			switch ((String) msg.data) {
			case "OPEN":
				new GPrompt(MW, "OPENTEMPLATE", "", 0, this);
				break;
			case "DEFAULT":
				openFile(currentName);
				break;
			}
		} else if (msg.name.equals("SETTINGS")) {
			// The reply carries the new settings mask in info, and the layout is rebuilt to match.
			settings = msg.info;
			applyTemplate();
			refresh();
		} else if (msg.name.equals("CONTROLS")) {
			// Items 1 to 3 map to controls 0 to 2; item 4, Assign..., changes nothing.
			if (msg.info != 4)
				controls = msg.info - 1;
		} else if (msg.name.equals("OTHER")) {
			switch ((String) msg.data) {
			case "THEME":
				new GMenu(MW, "THEME", "DeskTop,Default,WoB,GoB,BoW,MnM,Browser,Gear1,Gear2,Gear3,Gear4,Nak", 0, 0,
						this);
				break;
			}
		} else if (msg.name.equals("OPENTABLE"))
			openTable((Table) msg.data);
		else if (msg.name.equals("CLOSETABLE"))
			closeTable();
		else if (msg.name.equals("OPENFILE")) {
			// A negative info leaves the current edit mode unchanged.
			if (msg.info >= 0)
				isEdit = msg.info > 0;
			openFile((String) msg.data);
		} else if (msg.name.equals("CLOSEFILE"))
			closeFile();
		else if (msg.name.equals("OPENTEMPLATE") || msg.name.equals("APPLYTEMPLATE")) {
			openTemplateFile((String) msg.data);
			applyTemplate();
			refresh();
		} else if (msg.name.equals("THEME")) {
			MW.setTheme((String) msg.data);
			refresh();
		} else if (msg.name.equals("CURSOR")) {
			curmode = msg.info;
		} else if (msg.name.equals("COLOR")) {
			colrIdx = msg.info;
		} else if (msg.name.equals("POP")) {
			MW.pop(-1);
			refresh(1);
		} else if (msg.name.equals("EXIT") && ((exit & EXIT_MESSAGE) != 0)) {
			return 9;
		} else if (msg.name.equals("FINISH"))
			return 9;
		return 0;
	}

	public Object getCell(int row, int col) {
		return getValue(row, col);
	}

	/**
	 * Listed unsupported keys only warn and still return value. Unknown keys return null.
	 */
	@Override
	public Object setKey(String name, Object value) {
		switch (name) {
		case "ADDROW":
		case "ADDROWS":
		case "SETROW":
		case "ROWBYVALUE":
		case "REMOVEROW":
		case "REMOVECURRROW":
		case "SELECTMROW":
		case "SELECTCELLS":
		case "SORTA":
		case "SORTD":
		case "SHOWCOL":
		case "HIDECOL":
		case "SHOWALL":
		case "HIDEALL":
		case "SETCELL":
		case "SETCELLCOLORS":
		case "SETROWCOLORS":
		case "SETCOLCOLORS":
			M.warning("Key " + name + " not supported for this version of list");
			break;
		case "CURROW":
			curRow = Convert.o2l(value);
			break;
		case "CURCOL":
			curCol = Convert.o2l(value);
			break;
		case "SELECTROW":
			select(Convert.o2l(value), 0);
			break;
		case "SELECTCOL":
			select(0, Convert.o2l(value));
			break;
		case "SELECTCELL":
			Table t = Convert.o2t(value);
			select(t.getL("ROW"), t.getL("COL"));
			break;
		case "DESELECT":
			deselect(false);
			break;
		default:
			return null;
		}
		return value;
	}

	/**
	 * getKey also answers SELROW, SELCOL, SELECTEDROW and SELECTEDCOL, which are not listed here.
	 */
	private static String keys[] = { "NUMROWS", "NUMCOLS", "CURROW", "CURCOL", "CELL" };

	@Override
	public String[] getKeys() {
		return keys;
	}

	@Override
	public Object getKey(String name) {
		switch (name) {
		case "NUMROWS":
			return numRows;
		case "NUMCOLS":
			return numCols;
		case "CURROW":
			return curRow;
		case "CURCOL":
			return curCol;
		case "SELROW":
			return selRow;
		case "SELCOL":
			return selCol;
		case "SELECTEDROW":
			return selRow;
		case "SELECTEDCOL":
			return selCol;
		case "CELL":
			// Reads the cell under the last getCurrent() or CURROW/CURCOL setting.
			return getCell(curRow, curCol);
		}
		return null;
	}

	public int getPollInterval() {
		return poll;
	}

	/**
	 * Takes effect on the next process() call, in seconds; 0 or less stops polling.
	 */
	public void setPollInterval(int pollInterval) {
		this.poll = pollInterval;
	}
}
