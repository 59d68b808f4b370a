package com.solvalio.pdf.util;

import com.solvalio.ui.UIScaling;
import com.solvalio.ui.ScaleContext;
import com.solvalio.ui.icons.PaddedIcon;
import com.solvalio.ui.icons.ScalableIcon;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.ui.FixedSizeButton;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.util.Diagnostics;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;

public class IconSizing {

	/**
	 * 
	 * <b>Description:</b> Utility class to help with sizing UI elements large and small
	 *
	 */

	// Strings of sizes with key names;
	public static final String SIZE_SMALL = "small"; //$NON-NLS-1$
	public static final String SIZE_MEDIUM = "medium"; //$NON-NLS-1$
	public static final String SIZE_LARGE = "large"; //$NON-NLS-1$
	public static final String SIZE_XLARGE = "xlarge"; //$NON-NLS-1$
	// string size values with pixel dimensions
	public static final String SIZE_16X16 = "16x16"; //$NON-NLS-1$
	public static final String SIZE_24X24 = "24x24"; //$NON-NLS-1$
	public static final String SIZE_32X32 = "32x32"; //$NON-NLS-1$
	public static final String SIZE_48X48 = "48x48"; //$NON-NLS-1$
	public static final String SIZE_24X24_NAMED = "24x24"; //$NON-NLS-1$
	
	public static final String DO_NOT_RESIZE_KEY = "Do Not Resize"; //$NON-NLS-1$

	public static final int BASE_ICON_SIZE = 16;
	/**
	 * Both paddings are fixed once, from the scale factor at class load. At a factor of 1.5,
	 * BUTTON_PADDING is 12 and ICON_PADDING is 9.
	 */
	public static final int BUTTON_PADDING = (int) (8 * DisplayScaling.getScaleFactor());
	public static final int ICON_PADDING = (int) (6 * DisplayScaling.getScaleFactor());

	/**
	 * Each cursor is built once per key and reused from then on. Entries are never removed.
	 */
	private static Hashtable<String, Cursor> cursorCache = new Hashtable<String, Cursor>();

	/**
	 * The cache key is only the icon key, so a later call with the same icon and a different
	 * hotSpot gets the cursor built first.
	 */
	public static Cursor createCursor(ScalableIcon icon, Point hotSpot) {
		String key = icon.getKey();

		Cursor cursor = cursorCache.get(key);

		if (cursor == null) {

			Dimension maxSize = Toolkit.getDefaultToolkit().getBestCursorSize(icon.getIconWidth(), icon.getIconHeight());
			if (maxSize.width == 0) {
				// cursor images are not supported on some plat forms or cursor images are not supported at given resolution. In that case use icon size
				maxSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
			} else if (maxSize.width < icon.getIconWidth()) {
				// This resizes the caller's icon itself, so it stays shrunk after the call.
				icon.resize(maxSize.width);
			}

			Image iconImage = icon.getImage();

			// The buffer is the best cursor size times the device pixel ratio. At ratio 2.0, a
			// 32x32 best size gives a 64x64 buffer, and the icon is drawn at half scale into it.
			BufferedImage scaledImage = new BufferedImage((int) (maxSize.getWidth() * DisplayScaling.getDevicePixelRatio()), (int) (maxSize.getHeight() * DisplayScaling.getDevicePixelRatio()),
					BufferedImage.TYPE_INT_ARGB);
			if (DisplayScaling.getDevicePixelRatio() > 1.0) {
				AffineTransform at = AffineTransform.getTranslateInstance(0, 0);
				at.scale(1 / DisplayScaling.getDevicePixelRatio(), 1 / DisplayScaling.getDevicePixelRatio());

				Graphics2D g2d = scaledImage.createGraphics();
				g2d.drawImage(iconImage, at, null);
			} else {
				scaledImage.createGraphics().drawImage(iconImage, 0, 0, null);
			}

			cursor = Toolkit.getDefaultToolkit().createCustomCursor(scaledImage, hotSpot, key);
			cursorCache.put(key, cursor);
		}
		return cursor;
	}

	public static Cursor createResourceCursor(String name, int size, Point hotSpot) {
		// The key is also the resource file name. For example, "hand" with size 24 gives the key
		// "hand24" and loads /images/hand24.png.
		String key = name + size;

		Cursor cursor = cursorCache.get(key);

		if (cursor == null) {

			Dimension maxSize = Toolkit.getDefaultToolkit().getBestCursorSize(size, size);
			if (maxSize.width == 0) {
				// cursor images are not supported on some plat forms or cursor images are not supported at given resolution. In that case use icon size
				maxSize = new Dimension(size, size);
			}
			ImageIcon imgIconCursor = null;
			URL url = PDFException.class.getResource("/images/" + key + ".png"); //$NON-NLS-1$ //$NON-NLS-2$
			if (url != null) {
				imgIconCursor = new ImageIcon(url);
			}

			// The image is drawn unscaled at the top left, so a larger image is clipped and a
			// smaller one leaves transparent space.
			BufferedImage scaledImage = new BufferedImage(maxSize.width, maxSize.height, BufferedImage.TYPE_INT_ARGB);
			scaledImage.createGraphics().drawImage(imgIconCursor.getImage(), 0, 0, null);
			cursor = Toolkit.getDefaultToolkit().createCustomCursor(scaledImage, hotSpot, key);
			cursorCache.put(key, cursor);
		}
		return cursor;
	}

	/**
	 * A helper to size buttons based on their real size (not padded)
	 * 
	 * @param button
	 *            Button to resize
	 * @param size
	 *            Unpadded size of the button
	 */
	public static void setButtonSize(AbstractButton button, int size) {
		setButtonSize(button, size, false);
	}

	public static void setButtonSize(AbstractButton button, int size, boolean avoidIconPadding) {
		// Any non-null value under this client property keeps the button's current size.
		if (button.getClientProperty(DO_NOT_RESIZE_KEY) != null)
			return;

		// The button is square by default. Only a PaddedIcon, with avoidIconPadding false, narrows
		// the width to the inner icon size plus ICON_PADDING.
		int height = size + BUTTON_PADDING;
		int width = height;

		// see if we really should set width (i.e. we have left alignment with normal sized image)
		if (!avoidIconPadding && button.getIcon() instanceof PaddedIcon)
			width = getInnerIconSize(size) + ICON_PADDING;

		if (button instanceof FixedSizeButton)
			((FixedSizeButton) button).setFixedSize(new Dimension(width, height));
		else {
			Dimension buttonSize = new Dimension(width, height);
			button.setMinimumSize(buttonSize);
			button.setPreferredSize(buttonSize);
			button.setMaximumSize(buttonSize);
		}
	}

	/**
	 * A helper to get the icon size from the button size
	 * 
	 * @param buttonSize
	 *            Button Size
	 * @return Icon size
	 */
	public static int getInnerIconSize(int buttonSize) {
		// 16 maps to 12, sizes up to 32 lose 8 (24 gives 16, 32 gives 24), and larger sizes lose
		// 16 (48 gives 32).
		return buttonSize == 16 ? 12 : buttonSize <= 32 ? buttonSize - 8 : buttonSize - 16;
	}

	/**
	 * Simple method to parse a size slug
	 * 
	 * @param iconSize
	 *            Size slug
	 * @return Size integer width
	 */
	public static int parseSizeWidth(String iconSize) {
		// The input must contain 'x', as in "24x24". Without it, indexOf returns -1 and substring
		// throws StringIndexOutOfBoundsException.
		String parsed = iconSize.substring(0, iconSize.indexOf('x'));
		return CharUtils.toInt(parsed);
	}

	/**
	 * Utility to get the pixel string for the internal size names
	 * 
	 * @param sizeValue
	 *            Size name
	 * @return Pixel size string slug
	 */
	public static String getPixelSizeForName(String sizeValue) {
		if (CharUtils.isEqual(sizeValue, SIZE_SMALL))
			return SIZE_16X16;
		else if (CharUtils.isEqual(sizeValue, SIZE_MEDIUM))
			return SIZE_24X24;
		else if (CharUtils.isEqual(sizeValue, SIZE_LARGE))
			return SIZE_32X32;
		else if (CharUtils.isEqual(sizeValue, SIZE_XLARGE))
			return SIZE_48X48;

		// Any name other than the four size names gives null.
		return null;
	}

	public static String getScaledIconSize() {
		try {
			// At scale 1.25, 24 becomes 30, which rounds to 32. At 2.0 it becomes 48, which is
			// kept.
			int width = roundIconSize((int) (24 * DisplayScaling.getScaleFactor()));

			String existingIconSize = width + "x" + width; //$NON-NLS-1$

			return existingIconSize;

		} catch (Exception e) {
			// fallback on first size
			if (Diagnostics.isDebugEnabled())
				Diagnostics.debug("exception getting resolution"); //$NON-NLS-1$
			String existingIconSize = SIZE_24X24_NAMED;

			return existingIconSize;
		}
	}

	/**
	 * Gets the next icon size in the series. If for example, we are at 16x16, the next icon size would be 24x24. If we are at 24x24, the next icon size would
	 * be 32x32, and so on
	 * 
	 * @param existingIconSize
	 *            Existing icon size
	 * @return Next larger size
	 */
	public static String getNextIconSize(String existingIconSize) {
		int width = parseSizeWidth(existingIconSize);

		// The series is 16, 24, 32, 48, 64, and so on. The step is 8 below 32 and 16 from 32 up.
		int newWidth = width + (width == 16 || width == 24 ? 8 : 16);
		String newSizeValue = newWidth + "x" + newWidth; //$NON-NLS-1$

		return newSizeValue;
	}

	public static int roundIconSize(int x) {
		// Values from 20 to 27 snap to 24. Everything else goes to the nearest multiple of 16,
		// with a remainder of 8 rounding up. So 36 gives 32, 40 gives 48, 12 gives 16 and 5 gives
		// 0.
		if (x >= 20 && x <= 27)
			x = 24;
		else if (x % 16 != 0) {
			int mod = x % 16;
			x += mod >= 8 ? 16 - mod : -mod;
		}

		return x;
	}

	/**
	 * Scales the value based on the platform resolution. Unless page scaling is ignored, the value is also multiplied by the page scaling of the given
	 * context.
	 * 
	 * @param x
	 *            Value to scale
	 * @param dScale
	 *            context supplying the page scaling
	 * @return Scaled value (Note, it is not rounded, you will need to call round using the roundIconSize(int) helper to get a scale icon size)
	 */
	public static int scale(int x, ScaleContext dScale) {
		double dScaling = DisplayScaling.getScaleFactor();
		double dPageScaling = DisplayScaling.isPageScaleIgnored() ? 1.0 : UIScaling.getPageScale(dScale);
		// The result is truncated, not rounded: 10 at scale 1.25 gives 12.
		return (int) (x * dScaling * dPageScaling);
	}

	public static int scale(int x) {
		double dScaling;
		dScaling = DisplayScaling.getScaleFactor();
		return (int) (x * dScaling);
	}

	/**
	 * Rounds a value to a mulitple of a certain size, capped at ten times that size
	 * 
	 * @param x
	 *            Value to round
	 * @param multiple
	 *            Size to round to
	 * @return Rounded value
	 */
	public static int roundToMultiple(int x, int multiple) {
		// Halves round up, so 35 with multiple 10 gives 40. Anything past ten multiples is capped,
		// so 137 with multiple 10 gives 100.
		return Math.min(multiple * (Math.round((float) x / multiple)), multiple * 10);
	}
}
