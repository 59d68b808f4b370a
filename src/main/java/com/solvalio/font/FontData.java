/*
 * Holds, in public fields with no logic, what was read from a font's PDF dictionaries, so font
 * constructors such as EmbeddedFont and CIDFontType2 take a single argument.
 */
package com.solvalio.font;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfRef;

public class FontData {
	public String baseFontName;
	public PdfDictionary fontDictionary;
	public CMapParser encodingCMap;
	public CMapParser toUnicodeCMap;
	public CMapOptions cidOptions;
	public FontOptions fontOptions;
	public FontDescriptor fontDescriptor;
	public String subtype;
	public String encodingName;
	public String fontFile;
	public String charset;
	public boolean symbolic;
	public PdfRef descriptorObject;
}
