package nxm.sys.test;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;

import nxm.sys.libg.MJPanel;

public class GTestUtil {
	private GTestUtil() {
	}

	/**
	 * Return a suitable height for the given graphical control and number of rows
	 * using the passed compression value.
	 * 
	 * @param gControl    The type of graphical control: Valid values are Label,
	 *                    Text, Menu, Choice, Prompt.
	 * @param rows        Number of rows for Text, Menu or Choice.
	 * @param compression Number of pixels subtracted from the height of
	 *                    compressed controls.
	 * @param inline      true If the graphical control is to be on a Cursor in the
	 *                    same panel as a previous graphical control.
	 *
	 * @return the height in pixels to be assigned to the graphical control, or -1
	 *         for an unknown control.
	 */
	public static int getGControlHeight(String gControl, int rows, int compression, boolean inline) {
		int result;

		// Matching is case-insensitive: "label" and "Label" both hit LABEL. A null gControl throws
		// NullPointerException here.
		gControl = gControl.toUpperCase();

		FontMetrics fm = getFontMetrics("Monospaced");
		int th = fm.getHeight(); // text height.
		int ta = fm.getAscent(); // point from bottom to baseline.
		// An inline control sits in the previous control's panel, so it gets no border.
		int bw = inline ? 0 : 4; // standard border width.

		switch (gControl) {
		case "LABEL":
			// Example with th 15, ta 12, not inline and compression 0: 4 + 15 + 12 + 4 = 35
			// pixels.
			result = bw + th + ta + bw - compression;
			break;

		case "TEXT":
			// TEXT ignores both compression and the border.
			result = rows * th + ta;
			break;

		case "MENU":
			// MENU subtracts compression once per row rather than once overall.
			result = bw + (th + 5 - compression) * rows;
			break;

		case "CHOICE":
			result = bw + (th + ta - compression) * rows;
			break;

		case "PROMPT":
			result = bw + th + ta - compression + bw;
			break;

		default:
			result = -1;
			break;
		}

		return result;
	}

	/**
	 * @param fontName Name of the font. <br>
	 *                 Possible values are "SansSerif", "Serif", "Monospaced" or a
	 *                 specific font e.g "Courier".
	 * @return The font metrics.
	 */
	public static FontMetrics getFontMetrics(String fontName) {
		// Every call builds a new panel just to read 12-point plain metrics.
		Font font = new Font(fontName, Font.PLAIN, 12);
		Container panel = new MJPanel();
		return panel.getFontMetrics(font);
	}

	/**
	 * @param fontName Name of the font. <br>
	 *                 Possible values are "SansSerif", "Serif", "Monospaced" or a
	 *                 specific font e.g "Courier".
	 * @return The font height.
	 */
	public static int getFontHeight(String fontName) {
		return getFontMetrics(fontName).getHeight();
	}

	/**
	 * @param fontName Name of the font. <br>
	 *                 Possible values are "SansSerif", "Serif", "Monospaced" or a
	 *                 specific font e.g "Courier".
	 * @return The font ascent.
	 */
	public static int getFontAscent(String fontName) {
		return getFontMetrics(fontName).getAscent();
	}
}
