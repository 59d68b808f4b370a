/*
 * A font built from a name, encoding, dictionary reference and width info, whose embeddability is
 * fixed when it is constructed. withSize builds a resized copy, and the accessors below forward to
 * the metrics object.
 */
package com.solvalio.font;

import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.text.font.encoding.Encoding;

public class DerivedFont extends AbstractFont {
	private boolean embedded;

	public DerivedFont(String name, Encoding encoding, PdfRef refDict, WidthInfo widthInfo, boolean embedded) {
		super(name, encoding, refDict, widthInfo);

		this.embedded = embedded;
	}

	@Override
	public PDFFont withSize(float sz) {
		WidthInfo refinedWidthInfo = new WidthInfo(firstChar, widths, flags);
		Encoding encodingClone = encoding.clone();
		DerivedFont font = new DerivedFont(getName(), encodingClone, getFontDict(), refinedWidthInfo, embedded);

		// Metrics are set after construction because derive takes the new font itself as an
		// argument; it receives the same encoding clone that the new font holds.
		font.setMetrics(metrics.derive(font, encodingClone, sz));
		font.setEmbedded(isEmbedded());

		return font;
	}

	@Override
	public boolean isEmbeddable() {
		// Returns the constructor flag, not isEmbedded(); withSize copies the two separately.
		return embedded;
	}

	public int getMetricsAscent() {
		return metrics.getAscent();
	}

	public int getMetricsDescent() {
		return metrics.getDescent();
	}

	public int getMetricsGlyphCount() {
		return metrics.getGlyphCount();
	}

	public boolean isMetricsSubset() {
		return metrics.isSubset();
	}

}
