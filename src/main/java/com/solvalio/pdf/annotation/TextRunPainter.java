/*
 * Writes one styled text element into an appearance content stream, one run per font segment
 * covering part of the element. Each run opens its own BT/ET block and chooses a font through the
 * document's resolveFont and the builder's resource names. Comb fields place one character per
 * cell using computeCharOffset. Text that needs bidirectional layout is drawn as glyph outlines,
 * and other text is written as a Tj at startX/startY. startX advances by each run's measured
 * width, and writeTextString encodes the characters.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontSegment;
import com.solvalio.pdf.font.cache.FontSource;
import com.solvalio.pdf.font.cache.PDFFont;
import com.solvalio.pdf.font.cache.SegmentedFont;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.util.Diagnostics;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.text.Bidi;
import java.util.Iterator;

import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;

public class TextRunPainter extends StyledTextPainter {

	public TextRunPainter(SimpleAttributeSet attributes) {
		super(attributes);
	}

	/**
	 * Segments are laid end to end from the element's start offset, and each run spans from
	 * position to the smaller of the segment end and the text end. Example: start 10, text
	 * "abcdef" (end 16), segments of 4 and 5 characters give runs "abcd" (10–14) and "ef" (14–16).
	 */
	@Override
	void drawText(String text, Color txtForeground, AppearanceStreamBuilder ps, SegmentedFont attributeSet, Element element,
			float startX, float startY) {
		FontMetrics font = attributeSet.getMetricsFont();
		float fontSize = attributeSet.getSize2D();

		ContentStream csb = ps.getContentStream();
		csb.writeOperator("rg", txtForeground.getColorComponents(null));

		int startOffset = element.getStartOffset();
		int endOffset = element.getEndOffset();
		int segmentStart = startOffset;
		int position = startOffset;
		int textEnd = startOffset + text.length();
		Iterator iterator = attributeSet.getSegments().iterator();
		//	Draw the part of the text covered by each font segment
		while (iterator.hasNext() && position < endOffset) {
			FontSegment ts = (FontSegment) iterator.next();

			int segmentEnd = segmentStart + ts.getText().length();

			if (position >= segmentStart && position < segmentEnd) {
				int runEnd = Math.min(segmentEnd, textEnd);

				String line = text.substring(position - startOffset, runEnd - startOffset);
				boolean textOpen = false;
				try {
					// Newlines are removed from the drawn run; a run of only newlines draws
					// nothing but still moves position on.
					line = line.replace("\n", "");
					if (!line.isEmpty()) {

						FontSource fsrc = ts.getSource();
						PDFFont pdfFont = ((FieldTextDocument) element.getDocument()).resolveFont(fsrc,
								ps.getResources());
						// A segment whose font cannot be resolved is skipped without advancing
						// startX.
						if (pdfFont == null) {
							position = runEnd;
							segmentStart = segmentEnd;
							continue;
						}
						ps.setFont(pdfFont);

						StringBuilder sb = new StringBuilder();
						csb.append("BT\n");
						textOpen = true;

						String extFontName = "";
						boolean bHasFont = false;
						float fSize = -1;
						
						if ((ps.getResourceName(pdfFont) != null)
								&& ps.getResourceName(pdfFont).length() > 0) {
							extFontName = ps.getResourceName(pdfFont);
							if (firstFontName == null)
								firstFontName = extFontName;
							bHasFont = true;
						}

						if (fontSize > 0) {
							fSize = fontSize;
							bHasFont = true;
						}

						// Tf is written when there is a resource name or a positive size: name F1
						// with size 12 gives "/F1 12.0 Tf". A missing name is written as empty,
						// and a missing size as -1.0.
						if (bHasFont) {
							sb.append("/");
							sb.append(extFontName);
							sb.append(" ");
							sb.append(fSize);
							sb.append(" ");
							sb.append("Tf");
							sb.append("\n");
							csb.append(sb.toString());
						}

						FieldStyledDocument fullStyledDocument = (FieldStyledDocument) ((FieldTextDocument) element.getDocument()).getStyledDocument();
						
						
						if (fullStyledDocument.isComb()) {

							//	Comb field: one character per cell
							char[] profile = line.toCharArray();
							double off = computeCharOffset(fullStyledDocument, font, profile);
							for (int ik = 0; ik < profile.length; ik++) {
								// Only the first character uses the computed offset and startY;
								// each later one moves by one cell width and 0 vertically.
								double offP = ik == 0 ? off : fullStyledDocument.getCombCellWidth();
								double y = ik == 0 ? startY : 0;
								csb.moveText(offP, y);
								writeTextString(csb, Character.toString(profile[ik]), fsrc, pdfFont);
							}
						} else if (Bidi.requiresBidi(line.toCharArray(), 0, line.length())) {
							TextLayout tl = new TextLayout(line, attributeSet,
									new FontRenderContext(null, true, true));

							// The outline is flipped vertically and placed at startX/startY, then
							// appended as a path; an outline that is not a GeneralPath draws
							// nothing.
							AffineTransform scaleTransform = AffineTransform
									.getScaleInstance(1.0f, -1.0f);
							scaleTransform.translate(startX, -startY);
							Shape val = tl.getOutline(scaleTransform);
							if (val instanceof GeneralPath) {
								csb.appendOutline((GeneralPath) val);
							}
						} else {
							csb.moveText(startX, startY);
							writeTextString(csb, line, fsrc, pdfFont);
						}

						csb.append("ET\n");
						textOpen = false;
						// The width is measured on the unstripped text substring with the metrics
						// font, not on the drawn line.
						double x = font.getStringBounds(text, position - startOffset, runEnd - startOffset, null).getWidth();
						startX += x;
					}
					position = runEnd;
				} catch (PDFException e) {
					// A failed run is reported, its open text block is closed, and drawing
					// continues with the next run.
					Diagnostics.report(e);
					if (textOpen) {
						csb.append("ET\n");
					}
					position = runEnd;
				}
			}
			segmentStart = segmentEnd;
		}
	}

	private double computeCharOffset(FieldStyledDocument fullStyledDocument, FontMetrics font, char[] profile) {
		double o = 0;
		// Quadding 1 (centered) shifts by half the empty cells and 2 (right) by all of them. Then
		// the first character is centered in its cell. Example: 7 cells, 3 characters, cell width
		// 10 and glyph width 6 give 2 × 10 + (10 − 6) / 2 = 22.
		if (fullStyledDocument.getQuadding() == 1) {
			o = fullStyledDocument.getCombCellWidth()
					* ((fullStyledDocument.getMaxLength() - profile.length) / 2);
		} else if (fullStyledDocument.getQuadding() == 2) {
			o = fullStyledDocument.getCombCellWidth()
					* ((fullStyledDocument.getMaxLength() - profile.length));
		}
		
		return (fullStyledDocument.getCombCellWidth() - font.getStringBounds(Character.toString(profile[0]), null).getWidth()) / 2.0 + o;
	}

	/**
	 * Writes the text string to the content stream as a Tj operation.
	 * 
	 * @param csb
	 * @param line
	 * @param fsrc
	 * @param pdfFont
	 */
	private void writeTextString(ContentStream csb, String line, FontSource fsrc, PDFFont pdfFont) throws PDFException {
		//	Fallback charset sources get two zero bytes per character.
		byte[] fontBytes = fsrc.isFallbackCharset() ? new byte[line.length() * 2] : pdfFont.encodeText(line, false);
		// An empty encoding is written as an empty string, so the Tj operator is still emitted.
		if (fontBytes == null || fontBytes.length == 0) {
			csb.append("() Tj\n");

		} else {
			csb.writeObject(PdfByteString.encode(fontBytes, true, false));
			csb.append(" Tj\n");
		}
	}
}
