/*
 * Answers two questions about a Type 0 font: whether its first descendant font dictionary has a
 * CIDToGIDMap entry, and how many glyphs its embedded TrueType data holds. Both read state set up
 * by the BaseFont constructor, fontRef and fontSource.
 */
package com.solvalio.font;

import com.solvalio.render.font.truetype.TrueTypeTable;
import com.solvalio.render.font.cmap.CMap;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.log.Log;

public abstract class Type0Font extends BaseFont {
	protected boolean cidFont;
	
	public Type0Font(String baseName, FontSource subfontSource,
			CMap cmap, PdfObjectRef fontDict, FontContext font_context) {
		super(baseName, subfontSource, cmap, fontDict, font_context);
	}
	
	public boolean hasCidToGidMap() {
		boolean hasCidToGidMap; 
		// Any exception while resolving the font dictionary, casting its parts or reading the
		// first descendant is reported as having no map, rather than being passed on.
		try {
			PdfDictionary type2Dict;
			PdfArray fontDescendants;
			type2Dict = (PdfDictionary) fontRef.getObject();
			fontDescendants = (PdfArray)type2Dict.get("DescendantFonts");
			// Only the first descendant is checked, and only for whether the key is present,
			// whatever its value.
			if (((PdfDictionary)fontDescendants.get(0)).get("CIDToGIDMap") == null) {
				hasCidToGidMap = false;
			} else {
				hasCidToGidMap = true;
			}
		} catch (Exception e) {
			hasCidToGidMap = false;
		}
		return hasCidToGidMap;
	}
	
	@SuppressWarnings("javadoc")
	public int getGlyphCount() {
		// A table that is not TrueType logs an error and yields 0 instead of throwing.
		TrueTypeTable tbl = ((EmbeddedFont)fontSource).getTrueTypeTable();
		if (tbl.isTrueType()) {
			return ((TrueTypeTable) tbl).getGlyphCount();
		} else {
			Log.error(new RuntimeException("error, not a true type font"));
		}
		return 0;
	}
}
