package com.solvalio.pdf.font.cache;

import com.solvalio.font.CMapOptions;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.util.Diagnostics;

/**
 * <P>
 * Information abut the kind of font embedded within a PDF Descriptor.
 */
public class FontFileInfo {
	/**
	 * Indicates if the font is embedded.
	 * <p>
	 * <b>NOTE:</b> If false, then the other attributes will not be meaningful
	 */
	private boolean embedded = false;

	/**
	 * If a font is embedded, this indicates the kind of embedded font.
	 * <ul>
	 * <li><code>-1</code> -- the kind is not known
	 * <li><code>0</code> -- TrueType or OpenType font data
	 * <li><code>1</code> -- Type 1 or compact font data
	 * </ul>
	 */
	private int kind = -1;

	/**
	 * Private constructor, to force building from {@link #fromDescriptor(CMapOptions)}.
	 */
	private FontFileInfo() {
	}

	/**
	 * @return whether the font is embedded
	 */
	public boolean isEmbedded() {
		return embedded;
	}

	/**
	 * @return the kind of embedded font
	 */
	public int getKind() {
		return kind;
	}

	/**
	 * Create a new FontFileInfo for the provided descriptor. This will check to 
	 * see if the font is embedded, and if so what kind
	 * 
	 * @param descriptor the descriptor to check
	 * 
	 * @return a new instance of FontFileInfo
	 */
	public static FontFileInfo fromDescriptor(CMapOptions descriptor) {
		FontFileInfo info = new FontFileInfo();

		if (descriptor.getFontFile() != null) {
			info.embedded = true;
			info.kind = 1;
		} else if (descriptor.getFontFile2() != null) {
			info.embedded = true;
			info.kind = 0;
		} else if (descriptor.getFontFile3() != null) {
			info.embedded = true;
			PdfName subType = null;
			try {
				subType = (PdfName) descriptor.getFontFile3().get("Subtype"); //$NON-NLS-1$
			} catch (PDFException e) {
				// Just set name to null
			}

			if (subType != null) {
				String name = subType.getValue();
				if ("Type1C".equals(name)) //$NON-NLS-1$
					info.kind = 1;
				else if ("CIDFontType0C".equals(name)) //$NON-NLS-1$
					info.kind = 1;
				else if ("OpenType".equals(name)) //$NON-NLS-1$
					info.kind = 0;
			} else if (Diagnostics.isDebugEnabled()) {
				System.out.println("Bad FontFile3 - missing SubType"); //$NON-NLS-1$
			}
		}
		return info;
	}

}
