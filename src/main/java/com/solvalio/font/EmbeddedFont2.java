/*
 * Base class for embedded fonts that can report the character codes of their font program.
 */
package com.solvalio.font;

import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.text.font.encoding.FontSource;
import com.solvalio.util.Diagnostics;

import java.util.Collections;
import java.util.Set;

public abstract class EmbeddedFont2 extends BaseFontImpl {

	public EmbeddedFont2(String baseName, FontMetrics2 metrics, FontSource source, PdfRef refDict, FontOptions options) {
		super(baseName, metrics, source, refDict, options);
	}
	
	public Set<Integer> getCharCodes() {
		// Codes are available only when metrics is a GlyphLayout. Otherwise the mismatch is
		// reported through Diagnostics and an empty set is returned instead of throwing.
		if (metrics instanceof GlyphLayout) {
			return ((GlyphLayout) metrics).getProgram().getCharCodes();
		}
		
		Diagnostics.report(new RuntimeException("error, fontProgram is not the correct type"));
		return Collections.emptySet();
	}
}
