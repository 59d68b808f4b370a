/*
 * Describes one standard font and builds PDFFont objects for it at a given size and encoding. The
 * bundled font program, and the Java font made from the same resource, are each loaded once on
 * first request under the object's lock and then reused. createFont prefers the program for glyphs
 * and falls back to the Java font in font. Widths always come from the metrics, looked up by the
 * glyph name each code has in the encoding.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.render.font.metrics.StandardMetrics;
import com.solvalio.text.font.encoding.BuiltInEncoding;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.text.font.program.FontProgram;
import com.solvalio.util.Diagnostics;

import java.awt.Font;
import java.io.InputStream;

/**
 * One of the 14 standard fonts: its metrics, its bundled font program (a metric-compatible Type 1
 * font) and the Java font used when the program is not available.
 */
public class StandardFontEntry {
	private final String key;
	private final String family;
	private final String programPath;
	private final StandardMetrics metrics;
	private Font font;
	/**
	 * Set only by setFont; a font passed to the constructor leaves it false.
	 */
	private boolean attached;
	private FontProgram program;
	/**
	 * Set before loading, so a missing or unreadable resource is tried only once and program then
	 * stays null.
	 */
	private boolean programLoaded;
	private Font programFont;
	private boolean programFontLoaded;

	public StandardFontEntry(String key, String family, String programPath, Font font, StandardMetrics metrics) {
		this.key = key;
		this.family = family;
		this.programPath = programPath;
		this.font = font;
		this.metrics = metrics;
	}

	public String getKey() {
		return key;
	}

	public String getFamily() {
		return family;
	}

	public StandardMetrics getMetrics() {
		return metrics;
	}

	public Font getFont() {
		return font;
	}

	/**
	 * Attaches an installed Java font to this entry.
	 */
	public void setFont(Font font) {
		this.font = font;
		this.attached = true;
	}

	/**
	 * True while no installed Java font is attached (the entry has a logical font only).
	 */
	public boolean isFontMissing() {
		return !attached;
	}

	/**
	 * The bundled font program, or null when the resource is absent or cannot be read.
	 */
	public synchronized FontProgram getProgram() {
		if (!programLoaded) {
			programLoaded = true;
			InputStream in = StandardFontEntry.class.getResourceAsStream(programPath);
			try {
				// The stream is read only when the resource exists; any failure is reported and
				// leaves program null.
				program = in != null ? FontProgram.load(in, FontProgram.TYPE1) : null;
			} catch (Exception e) {
				Diagnostics.report(e);
			}
		}
		return program;
	}

	/**
	 * The bundled program as a Java font at the size and transform of the given font, to measure
	 * text with the standard widths; the given font when the program cannot be read.
	 */
	public synchronized Font getMeasuringFont(Font font) {
		if (!programFontLoaded) {
			programFontLoaded = true;
			InputStream in = StandardFontEntry.class.getResourceAsStream(programPath);
			try {
				programFont = in != null ? Font.createFont(Font.TYPE1_FONT, in) : null;
			} catch (Exception e) {
				Diagnostics.report(e);
			}
		}
		// The Java font made from the program takes the given font's transform first and then its
		// size, so it measures at the same scale.
		return programFont != null ? programFont.deriveFont(font.getTransform()).deriveFont(font.getSize2D()) : font;
	}

	/**
	 * The standard font's built-in encoding: StandardEncoding, or its own for Symbol and
	 * ZapfDingbats.
	 */
	public Encoding getBuiltInEncoding() {
		return metrics.isSymbolic() ? BuiltInEncoding.forName(metrics.getFontName()) : BuiltInEncoding.forName("StandardEncoding");
	}

	/**
	 * A font of this entry at a size. Widths come from the metrics through the encoding (the
	 * built-in one when table is null); glyphs from the bundled program, else the Java font.
	 */
	public PDFFont createFont(String name, float size, Encoding table, FontDescriptor fd, PdfRef fontDict) {
		Encoding encoding = table != null ? table : getBuiltInEncoding();
		double[] widths = new double[256];
		for (int c = 0; c < 256; c++) {
			// All 256 codes get an entry starting at code 0, and negative widths from the metrics
			// become 0.
			widths[c] = Math.max(metrics.getWidth(encoding.glyphName(c)), 0);
		}
		// A descriptor that is already a CMapOptions is used directly; otherwise options are built
		// from the metrics, and stay null if that fails.
		CMapOptions options = fd instanceof CMapOptions ? (CMapOptions) fd : null;
		if (options == null) {
			try {
				options = new CMapOptions(metrics.toDescriptor());
			} catch (PDFException e) {
				options = null;
			}
		}
		DerivedFont f = new DerivedFont(name, encoding, fontDict, new WidthInfo(0, widths, 0), false);
		FontProgram p = getProgram();
		// The metrics object receives the new font as its fontRef, so it can only be made after f
		// exists; without a program, the Java font in font draws the glyphs.
		f.setMetrics(p != null ? new GlyphLayout(p, f, encoding, size, options) : new AwtGlyphFont(f, font, size, encoding, options));
		return f;
	}
}
