package com.solvalio.pdf.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Class for loading button icons.
 */

public class IconLoader {
	/**
	 * Desc: The key used to specify a default icon will be used.
	 */
	public static final String SMALL 	= "small"; //$NON-NLS-1$

	/**
	 * Desc: The key used to specify a default icon will be used.
	 */
	public static final String MEDIUM 	= "medium"; //$NON-NLS-1$

	/**
	 * Desc: The key used to specify a default icon will be used.
	 */
	public static final String LARGE 	= "large"; //$NON-NLS-1$

	/**
	 * Desc: The key used to specify a default icon will be used.
	 */
	public static final String XLARGE 	= "xlarge"; //$NON-NLS-1$

	/**
	 * Desc: The key used to specify that the small keyed icon is set.
	 */
	public static final String SMALL_ICON 	= "small_icon"; //$NON-NLS-1$

	/**
	 * Desc: The key used to specify that the medium keyed icon is set.
	 */
	public static final String MEDIUM_ICON 	= "medium_icon"; //$NON-NLS-1$

	/**
	 * Desc: The key used to specify that the large keyed icon is set.
	 */
	public static final String LARGE_ICON 	= "large_icon"; //$NON-NLS-1$

	/**
	 * Desc: The key used to specify that the x large keyed icon is set.
	 */
	public static final String XLARGE_ICON 	= "xlarge_icon"; //$NON-NLS-1$

	/**
	 * Desc: Size of loaded icons.
	 */
	public static final String SIZE_16 = "16x16"; //$NON-NLS-1$

	/**
	 * Desc: Size of loaded icons.
	 */
	public static final String SIZE_24 = "24x24"; //$NON-NLS-1$

	/**
	 * Desc: Size of loaded icons.
	 */
	public static final String SIZE_32 = "32x32"; //$NON-NLS-1$

	/**
	 * Desc: Size of loaded icons.
	 */
	public static final String SIZE_48 = "48x48"; //$NON-NLS-1$

	private static Hashtable iconsBySize = new Hashtable();

	private static Hashtable cursorCache;

	// one icon cache per size, plus the cursor cache
	static {
		iconsBySize.put(SIZE_16, new Hashtable());
		iconsBySize.put(SIZE_24, new Hashtable());
		iconsBySize.put(SIZE_32, new Hashtable());
		iconsBySize.put(SIZE_48, new Hashtable());

		cursorCache = new Hashtable();
	}

	private static final String IMAGE_DIR = "/images/"; //$NON-NLS-1$

	/**
	 * Desc: Loads the image URL of the image at the given path and creates
	 * and returns an appropriate ImageIcon. If the icon has already been
	 * loaded it is stored in a Hashtable and returned to the user.
	 */
	public static ImageIcon loadIcon (String path, String size) {
		if (path == null)
			return null;

		// With size null, the outer table itself caches the icon. Otherwise size must be null or
		// one of the SIZE_ constants, the only keys present.
		Hashtable iconTable = iconsBySize;

		if (size != null)
			iconTable = (Hashtable)iconsBySize.get(size);

		ImageIcon icon = (ImageIcon)iconTable.get(path);

		if (icon == null) {
			// For example, "open.png" at SIZE_24 resolves to "/images/24x24/open.png", an absolute
			// path from the classpath root.
			String resourcePath = IMAGE_DIR + ( size == null ? path : size + "/" + path); //$NON-NLS-1$
			URL url = null;

			// The class is resolved once and reused. It only anchors getResource to that class's
			// loader.
			Class c = resourceClass;
			if (c == null) {
				try {
					c = Class.forName("com.solvalio.pdf.PDFException");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				resourceClass = c;
			}
			url = c.getResource(resourcePath);

			// A missing resource returns null and is not cached, so later calls look it up again.
			if (url != null) {
				icon = new ImageIcon(url);
				iconTable.put(path, icon);
			}
		}

		return icon;
	}
	
	static Class resourceClass;
	
	public static Cursor loadCursor (String path, Point hotSpot, String size) {
		// Cursors are cached by path alone, so the size used on the first call decides the image
		// for every later size.
		Cursor c = (Cursor)cursorCache.get(path);
		
		if (c == null) {
			ImageIcon icon = loadIcon(path, size);
			
			Dimension dimension = Toolkit.getDefaultToolkit().getBestCursorSize(icon.getIconWidth(), icon.getIconHeight());
			
			// The icon is drawn at the origin of an image of the platform's best cursor size. Any
			// remainder stays transparent, and anything larger is clipped.
			BufferedImage bi = new BufferedImage ((int)dimension.getWidth(), (int)dimension.getHeight(), 
				BufferedImage.TYPE_INT_ARGB);
			
			bi.createGraphics().drawImage (icon.getImage(), 0, 0, null);
			
			Toolkit tkt = Toolkit.getDefaultToolkit();
			
			c = tkt.createCustomCursor (bi, 
				hotSpot,
				path);
			
			cursorCache.put (path, c);
		}
		
		return c;
	}

	/**
	 * Desc: Returns the small icon associated with the button. If there is no
	 * small icon, the default icon for the button is used.
	 *
	 * @param button The button to get the icon for.
	 */
	public static Icon getButtonIcon (AbstractButton button) {
		return getButtonIcon (button, SMALL);
	}

	/**
	 * Desc: Returns the icon of the given size associated with the button. If there
	 * is no such icon, the default icon for the button is used.
	 *
	 * @param button The button to get the icon for.
	 */
	public static Icon getButtonIcon (AbstractButton button, String size) {
		Icon icon = null;
	
		// Sizes other than the four keys find no client property and fall through to the button's
		// default icon.
		if (size.equals (SMALL)) icon = (Icon)button.getClientProperty (SMALL_ICON);
		else if (size.equals (MEDIUM)) icon = (Icon)button.getClientProperty (MEDIUM_ICON);
		else if (size.equals (LARGE)) icon = (Icon)button.getClientProperty (LARGE_ICON);
		else if (size.equals (XLARGE)) icon = (Icon)button.getClientProperty (XLARGE_ICON);
	
		if (icon == null) {
			icon = button.getIcon();
		}
		return icon;
	}
}
