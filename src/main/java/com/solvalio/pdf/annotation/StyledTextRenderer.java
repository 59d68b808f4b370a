/*
 * Writes one text element into a PDF content stream run by run, so each style run can use its own
 * font. For each run overlapping the text, drawText finds the run's encoded font, opens a BT
 * block, emits Tf when a resource name or size is known, and then draws the text. A comb field
 * moves cell by cell per character, bidirectional text is written as glyph outlines through
 * TextLayout, and other text goes through writeGlyphs as a Tj string. The x position advances by
 * widths measured with the style's reference font. The first font resource name seen is stored in
 * the shared firstFontKey field.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.render.model.EncodedFont;
import com.solvalio.pdf.render.model.GlyphFont;
import com.solvalio.pdf.render.model.TextFont;
import com.solvalio.pdf.render.model.TextRun;
import com.solvalio.pdf.render.model.TextStyle;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.DrawContext;
import com.solvalio.logging.Log;

import java.awt.Color;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.Bidi;
import java.util.Iterator;

import javax.swing.text.SimpleAttributeSet;

public class StyledTextRenderer extends TextRenderer {
	public StyledTextRenderer(SimpleAttributeSet defaultStyleContext) {
		super(defaultStyleContext);
	}

	@SuppressWarnings("unchecked")
	@Override
	void drawText(String text, Color color, DrawContext dc, TextStyle style, TextElement annot, float start, float baseline)
			{
		// Used only to measure widths and comb offsets; glyphs are drawn with each run's own font.
		TextFont referenceFont = style.getReferenceFont();

		float groupFontSize = style.getSize2D();

		ContentStream cs = dc.getContentStream();
		// The fill color is set once before any run, so every run shares it.
		cs.writeOperator("rg", color.getColorComponents(null));

		int index = annot.getStartOffset();
		int end = annot.getEndOffset();
		// Run offsets are counted from the element's start offset; size is the end offset of the
		// text passed in.
		int runIndex = index;
		int fontIndex = annot.getStartOffset();
		int size = annot.getStartOffset() + text.length();

		@SuppressWarnings("rawtypes")
		Iterator iter = style.getRuns().iterator();
		// Stops when the runs are used up or the element's end is reached; runs before fontIndex
		// are skipped but still advance runIndex.
		while (iter.hasNext() && fontIndex < end) {
			TextRun run = (TextRun) iter.next();
			int runStart = runIndex;
			int runEnd = runIndex + run.getText().length();
			if (fontIndex >= runStart && fontIndex < runEnd) {
				// Clips the run to the text, e.g. text at 10 with length 8 (size 18) and a run
				// from 12 to 25 give endIndex 18 and substring 2 to 8.
				int endIndex = Math.min(runEnd, size);
				String sub = text.substring(fontIndex - index, endIndex - index);
				boolean textOpen = false;
				try {
					// Newlines are dropped; a run holding only newlines writes nothing but still
					// advances fontIndex.
					sub = sub.replace("\n", "");
					if (!sub.isEmpty()) {

						GlyphFont font = run.getFont();
						EncodedFont ft = ((AnnotationTextDocument) (annot.getDocument()))
								.getEncodedFont(font, dc.getResources());

						String resourceKey = "";

						// A run with no encoded font is skipped before BT, so no unmatched text
						// block is left.
						if (ft == null) {
							fontIndex = endIndex;
							runIndex = runEnd;
							continue;
						}

						dc.addFont(ft);
						cs.append("BT\n");
						// Records that BT was written so the error path knows to close it with ET.
						textOpen = true;

						float val = -1.0f;

						// Support mixed fonts
						boolean changed = false;
						// Tf is written if a resource name or a positive size is known; a missing
						// part stays an empty key or -1.
						if (dc.getFontResourceName(ft.getFontName()) != null) {
							if (dc.getFontResourceName(ft.getFontName()).length() > 0) {
								resourceKey = dc.getFontResourceName(ft.getFontName());
								if (firstFontKey == null) {
									firstFontKey = resourceKey;
								}
								changed = true;
							}
						}

						if (groupFontSize > 0) {
							val = groupFontSize;
							changed = true;
						}

						if (changed) {
							cs.append("/" + resourceKey + " " + val + " " + "Tf" + "\n");
						}

						TextPresentation presentation = (TextPresentation) ((AnnotationTextDocument) annot.getDocument())
								.getPresentation();

						// In a comb field the first character moves by the centring offset and
						// baseline, then each later one by a cell width.
						if (presentation.isComb()) {
							char[] charText = sub.toCharArray();
							double xOffset = computeCharOffset(presentation, referenceFont, charText);

							for (int i = 0; i < charText.length; i++) {
								// After the first character has been drawn
								// offset charWidth + spacing
								cs.moveText(i == 0 ? xOffset : presentation.getCellWidth(),
										i == 0 ? baseline : 0.0f);

								writeGlyphs(cs, String.valueOf(charText[i]), font, ft);
							}
						} else {
							if (Bidi.requiresBidi(sub.toCharArray(), 0, sub.length())) {
								// Write text as vectors
								TextLayout tl = new TextLayout(sub, style,
										new FontRenderContext(null, true, true));
								// Convert from PDF to graph space
								AffineTransform af = AffineTransform.getScaleInstance(1.0f, -1.0f);
								af.translate(start, -baseline);
								// Write the outlines
								cs.appendOutline(tl.getOutline(af));
							} else {
								cs.moveText(start, baseline);
								writeGlyphs(cs, sub, font, ft);
							}
						}

						cs.append("ET\n");
						textOpen = false;

						// Measures the clipped span of the original text, newlines included, with
						// the reference font.
						start += referenceFont.getStringBounds(text, fontIndex - index,
								endIndex - index, null).getWidth();

					}
					fontIndex = endIndex;
				} catch (PDFException e) {
					Log.error(e);
					// Closes an open BT block so the content stream keeps balanced BT/ET pairs
					// after a failed run.
					if (textOpen) {
						try {
							cs.append("ET\n");
						} catch (Exception ex) {
							Log.error(ex);
						}
					}
					fontIndex = endIndex;
				}
			}
			runIndex = runEnd;
		}
	}

	private double computeCharOffset(TextPresentation presentation, TextFont referenceFont, char[] charText) {
		// Alignment 2 shifts by every empty cell, e.g. cell 10, max length 6 and 4 characters give
		// 20. Then half the spare width of the first character's cell is added.
		double start = 0;
		if (presentation.getAlignment() == 1) {
			// Center characters
			start = presentation.getCellWidth() * ((presentation.getMaxLength() - charText.length) / 2);
		} else if (presentation.getAlignment() == 2) {
			// Offset characters
			start = presentation.getCellWidth() * (presentation.getMaxLength() - charText.length);
		}
		// Compensate for character width
		return (presentation.getCellWidth() - referenceFont.getStringBounds(String.valueOf(charText[0]), null).getWidth()) / 2.0f
				+ start;
	}

	private void writeGlyphs(ContentStream cs, String sub, GlyphFont font, EncodedFont ft) throws PDFException {
		byte bytes[] = null;
		// Placeholder fonts write two zero bytes per character; a ZapfDingbats encoding name,
		// checked without case or surrounding spaces, takes the platform default bytes; other
		// fonts encode through ft.
		if (font.isPlaceholder()) {
			bytes = new byte[sub.length() * 2];
			for (int cnt = 0; cnt < sub.length() * 2; cnt++) {
				bytes[cnt] = (byte) (0);
			}
		} else if (ft.getEncodingName() != null && ft.getEncodingName().toLowerCase().trim().equals("zapfdingbats")) {
			bytes = sub.getBytes();
		} else {
			bytes = ft.encode(sub, false);
		}
		if (bytes != null && bytes.length != 0) {
			cs.appendText(PdfString.encodeBytes(bytes, true, false));
			cs.append(" Tj\n");
		} else {
			// An empty encoding still writes a Tj, with an empty string.
			cs.append("() Tj\n");
		}
	}
}
