/*
 * Turns pattern dictionaries into paint sources and keeps each result, so a dictionary is parsed
 * only once. getPattern checks the table first and calls createPattern only on a miss.
 * createPattern reads the pattern type, builds a tiling pattern from a stream, or hands shading
 * patterns to ShadingFactory with the same font loader. Unknown types fail with a PDFException,
 * and nothing is cached for them.
 */
package com.solvalio.pattern;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PaintSource;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;

import java.util.Hashtable;

public class PatternCache {
	/**
	 * A cache of parsed patterns.  This is here to avoid reparsing.
	 */
	private Hashtable<PdfDictionary, PaintSource> patternCache = new Hashtable<PdfDictionary, PaintSource>();

	/**
	 * The key that defines the pattern type of a pattern object.
	 */
	protected static final String PATTERN_TYPE_KEY = "PatternType";

	/**
	 * The key for the paint type of pattern.
	 */
	protected static final String PAINT_TYPE_KEY = "PaintType";

	/**
	 * Defines the number for a tiling pattern.
	 */
	protected static final int PATTERN_TYPE_TILING = 1;

	/**
	 * Defines the number for a shading pattern.
	 */
	protected static final int PATTERN_TYPE_SHADING = 2;

	/**
	 * The key for the tiling type of a tiling pattern.
	 */
	protected static final String TILING_TYPE_KEY = "TilingType";

	/**
	 * The tiling type for the "constant spacing" tiling pattern
	 * type.
	 */
	protected static final int TILING_CONSTANT_SPACING = 1;

	/**
	 * The tiling type for the "no distortion" tiling pattern
	 * type.
	 */
	protected static final int TILING_NO_DISTORTION = 2;

	/**
	 * The paint type for uncolored tiling patterns.
	 */
	protected static final int PAINT_TYPE_UNCOLORED = 2;
	
	/**
	 * The key for the bbox of the pattern.
	 */
	protected static final String BBOX_KEY = "BBox";

	/**
	 * The key for the XStep of a tiling pattern.
	 */
	protected static final String XSTEP_KEY = "XStep";

	/**
	 * The key for the YStep of a tiling pattern.
	 */
	protected static final String YSTEP_KEY = "YStep";

	
	/**
	 * The key for the resources of a pattern
	 */
	protected static final String RESOURCES_KEY = "Resources";

	/**
	 * The key for the matrix of this pattern
	 */
	protected static final String MATRIX_KEY = "Matrix";
	
	/**
	 * The font loader with which to load all pattern fonts.
	 */
	private FontLoader loader;
	
	/**
	 * Creates a new pattern cache.
	 * 
	 * @param loader The appropriate font loader.
	 */
	public PatternCache(FontLoader loader) {
		// Every pattern created on a cache miss shares this loader.
		this.loader = loader;
	}

	/**
	 * Gets the pattern with a given dictionary.  This method
	 * will use a cache of patterns in order to avoid reparsing.
	 * 
	 * @param patternDict The dict that defines the pattern.
	 * @return The pattern for the given dictionary.
	 * @throws PDFException 
	 */
	public PaintSource getPattern(PdfDictionary patternDict) throws PDFException {
		// The table compares keys with the dictionary's own equals and hashCode, as Hashtable
		// always does.
		PaintSource pattern = patternCache.get(patternDict);
		if (pattern != null)
			return pattern;

		pattern = createPattern(patternDict);
		// A failing createPattern throws before this put, so failures are never cached and a later
		// call for the same dictionary parses again.
		patternCache.put(patternDict, pattern);

		return pattern;
	}
	
	/**
	 * Creates a pattern with the given dictionary.
	 * 
	 * @param patternDict The pattern's dictionary.
	 * @return A pattern initialized with the given dictionary.
	 * @throws PDFException 
	 */
	private PaintSource createPattern(PdfDictionary patternDict) throws PDFException {
		// PatternType is read without a default; only 1 (tiling) and 2 (shading) are accepted
		// below.
		int patternType = CharUtils.toInt(patternDict.getResolved(PATTERN_TYPE_KEY));

		if (patternType == PATTERN_TYPE_TILING) {
			// A tiling pattern needs a stream body for its cell content, so a plain dictionary
			// declaring type 1 is rejected.
			if (!(patternDict instanceof PdfStream)) {
				throw new PDFException("Invalid pattern object.");
			}

			return new TilingPattern((PdfStream)patternDict, loader);
		} else if (patternType == PATTERN_TYPE_SHADING) {
			PdfResources resources = null;
			PdfObject o = patternDict.getResolved(RESOURCES_KEY);
			// Resources stay null unless the entry resolves to a dictionary; in that case the
			// PdfResources object is built from the whole pattern dictionary.
			if (o != null && o instanceof PdfDictionary) {
				resources = new PdfResources(patternDict);
			}

			return ShadingFactory.createPatternShading(patternDict, loader, resources);
		} else {
			// The offending number is put in the message so the bad type can be seen.
			throw new PDFException("Unknown pattern type: " + patternType);
		}
	}
}
