/*
 * Shows the fields of a Table as an HTML table in its own window, titled by the table's NAME entry
 * and opened at the top-left screen corner of the plot panel. The public constructors all delegate
 * to the seven-argument one, which builds a PopupPanel, sizes the frame to the panel's preferred
 * size within the given bounds, and shows it. Closing the window, by the user or through close(),
 * tells the optional layer that no popup is active and disposes the frame.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

@InternalUseOnly
public class PopUpHTML {

	/**
	 * Window title, taken from the table's NAME entry, or empty when it has none.
	 */
	String label;
	
	private JFrame frame;
		
	/**
	 * May be null; when set, it is told through popupNotActive() each time the window closes.
	 */
	private LayerSelectableObjects layer;
	
	/**
	 * Bounds that the frame size is clamped between when the caller gives none.
	 */
	private static Dimension DEFAULT_MIN_SIZE = new Dimension(250,200);
	private static Dimension DEFAULT_MAX_SIZE = new Dimension(600,600);
	
	
	/**
	 * Without an explicit colour, the value colour comes from theme.cwfg reached through MP.
	 */
	public PopUpHTML(Table objInfo, MPlot MP) {
		this(objInfo, MP, MP.MW.theme.cwfg, DEFAULT_MIN_SIZE, DEFAULT_MAX_SIZE);
	}

	public PopUpHTML(Table objInfo, MPlot MP, LayerSelectableObjects lay) {
		this(objInfo, null, MP, MP.MW.theme.cwfg, DEFAULT_MIN_SIZE, DEFAULT_MAX_SIZE, lay);
	}
	
	public PopUpHTML(Table objInfo, Icon icon, MPlot MP) {
		this(objInfo, icon, MP, MP.MW.theme.cwfg, DEFAULT_MIN_SIZE, DEFAULT_MAX_SIZE, null);
	}
	
	public PopUpHTML(Table objInfo, Icon icon, MPlot MP, LayerSelectableObjects lay) {
		this(objInfo, icon, MP, MP.MW.theme.cwfg, DEFAULT_MIN_SIZE, DEFAULT_MAX_SIZE, lay);
	}
	
	public PopUpHTML(Table objInfo, MPlot MP, Color valueColor, Dimension minSize, Dimension maxSize) {
		this(objInfo, null, MP, valueColor, minSize, maxSize, null);
	}
	
	public PopUpHTML(Table objInfo, Icon icon, MPlot MP, Color valueColor, Dimension minSize, Dimension maxSize, LayerSelectableObjects lay) {
		this.layer = lay;
		Object name = objInfo.get("NAME");
		// A missing NAME gives an empty title rather than the text "null".
		this.label = (name == null) ? "" : String.valueOf(objInfo.get("NAME"));
		this.frame = new JFrame(label);
		// The panel must already be showing on screen, or getLocationOnScreen throws an
		// IllegalComponentStateException.
		Point mousePoint = MP.panel.getLocationOnScreen();
		int xPos = mousePoint.x; 
		int yPos = mousePoint.y; 
		// The layer is notified before dispose, so it is kept informed even when the user closes
		// the window directly.
		this.frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (PopUpHTML.this.layer != null)
					PopUpHTML.this.layer.popupNotActive();
				PopUpHTML.this.frame.dispose();
			}
		});
		PopupPanel myPopup = new PopupPanel(objInfo, icon, valueColor);
		// Each side is clamped to its bounds: with the defaults, a preferred width of 100 becomes
		// 250, one of 900 becomes 600, and 400 stays 400.
		int w = Math.min(maxSize.width, Math.max(minSize.width, myPopup.getPreferredSize().width));
		int h = Math.min(maxSize.height, Math.max(minSize.height, myPopup.getPreferredSize().height));
		this.frame.setSize(w, h);
		this.frame.setLocation(xPos, yPos);
		this.frame.setContentPane(myPopup);
		this.frame.setVisible(true);
	}
	
	
	public void close() {
		// Sending WINDOW_CLOSING runs the same listener as a user close, so the layer notification
		// and dispose happen in one place.
		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		if (Shell.needRemoveNotifyToAvoidJVMHang())
			frame.removeNotify();
	}

    
    /**
     * Content pane holding a single label whose HTML text is wrapped in a scroll pane.
     */
    private class PopupPanel extends JPanel {
    	
		private static final long serialVersionUID = 1L;
		private JScrollPane scrollPane;

		public PopupPanel(Table objInfo, Color valueColor) {
            // A 1x1 grid makes the scroll pane fill the whole panel.
            setLayout(new GridLayout(1, 1));
	        String labelText = setupText(objInfo, valueColor);
            
	    	display(labelText, null);
	    }
	    
	    public PopupPanel(Table objInfo, Icon icon, Color valueColor) {
            setLayout(new GridLayout(1, 1));
	        String labelText = setupText(objInfo, valueColor);
            
	    	display(labelText, icon);
	    }

	    // Create the text of HTML tables with info
	    private String setupText(Table objInfo, Color fontColor)
	    {   	 
    		// Hex RGB value without the alpha byte
    		String fontColorStr = Integer.toHexString(fontColor.getRGB()).substring(2);
    		// For an opaque colour getRGB gives eight hex digits with alpha first, so an opaque
    		// green becomes "ff00ff00" and then "00ff00".
    		String displayText = "<html>";
    		displayText += Table.toHTMLTable(objInfo, fontColorStr);
    		displayText += "</html>";
    		return displayText;
	    }
	  
	    // Helper method that does the actual setup and layout of the frame
	    private void display(String labelText, Icon icon)
	    {
		 	// Create the text and icon and add to panel
		 	JLabel textDisplay = new JLabel(labelText, icon, SwingConstants.CENTER);
	        // Puts the text to the right of the icon when there is one.
	        textDisplay.setHorizontalTextPosition(SwingConstants.RIGHT);
	        textDisplay.setVerticalTextPosition(SwingConstants.CENTER);
	        
	        // Make the HTML text scrollable
	        scrollPane = new JScrollPane(textDisplay);
	        add(scrollPane);
	        setVisible(true);
	    }

	    @Override
	    protected void processMouseEvent(MouseEvent e) {
	        super.processMouseEvent(e);
	        System.out.println("got my event:" + e);
	    }
	}
 

}
