/*
 * Resolves the resources a document's content refers to and keeps them for the life of the loader.
 * Fonts are read once per font dictionary into an object of size 1, and each request gets a
 * resized copy. Colour spaces, functions, images and patterns go through factories created on
 * first use. Reading a font gathers FontData from the font and descriptor dictionaries, tries the
 * embedded program, and otherwise falls back to a standard, substituted or Java font. refreshCache
 * drops the font map and the four factories, but the layer manager, font cache and registry are
 * created once and kept.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.core.form.CatalogForm;
import com.solvalio.font.CIDFontType2;
import com.solvalio.font.CMapOptions;
import com.solvalio.font.CMapParser;
import com.solvalio.font.CffType1Font;
import com.solvalio.font.DerivedFont;
import com.solvalio.font.EmbeddedFont;
import com.solvalio.font.FontData;
import com.solvalio.font.FontDescriptor;
import com.solvalio.font.FontMappings;
import com.solvalio.font.FontOptions;
import com.solvalio.font.GlyphLayout;
import com.solvalio.font.AwtGlyphFont;
import com.solvalio.font.PDFFont;
import com.solvalio.font.StandardFontEntry;
import com.solvalio.font.Type3Font;
import com.solvalio.font.WidthInfo;
import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.n.function.FunctionFactory;
import com.solvalio.n.function.PdfFunction;
import com.solvalio.pattern.PatternCache;
import com.solvalio.pattern.Shading;
import com.solvalio.pattern.ShadingFactory;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PaintSource;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.ImageOptions;
import com.solvalio.text.font.encoding.BuiltInEncoding;
import com.solvalio.text.font.encoding.DefaultEncoding;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.text.font.encoding.FontSource;
import com.solvalio.text.font.program.FontProgram;
import com.solvalio.util.Diagnostics;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The per-document loader and cache of the resources that content refers to: fonts, colour
 * spaces, functions and images, with the document's layers and fonts added for new content.
 */
public class FontLoader {
	private final BaseDocument document;
	private final XrefParser parser;
	/**
	 * Keyed by identity, so two distinct dictionary objects with equal content each get their own
	 * font. Access is guarded by locking this map, not the loader.
	 */
	private final Map<PdfObject, PDFFont> fonts = new IdentityHashMap<PdfObject, PDFFont>();
	/**
	 * These lazy members are created in synchronized methods. refreshCache clears colorSpaces,
	 * images, functions and patterns, but keeps layerManager, fontCache and registry.
	 */
	private LayerManager layerManager;
	private ColorSpaceFactory colorSpaces;
	private ImageFactory images;
	private FunctionFactory functions;
	private FontCache fontCache;
	private FontRegistry registry;
	private PatternCache patterns;

	public FontLoader(BaseDocument document, XrefParser parser) {
		this.document = document;
		this.parser = parser;
	}

	public BaseDocument getDocument() {
		return document;
	}

	public XrefParser getParser() {
		return parser;
	}

	/**
	 * Creation happens under the loader's lock, so concurrent first callers share one instance.
	 */
	public synchronized LayerManager getLayerManager() {
		if (layerManager == null) {
			layerManager = new LayerManager();
		}
		return layerManager;
	}

	/**
	 * The layer manager, in its role of context for actions and optional content.
	 */
	public LayerManager getContext() {
		return getLayerManager();
	}

	public LayerManager getOptionalContent() {
		return getLayerManager();
	}

	/**
	 * The fonts this document adds for new content (form fields, annotations, drawn text).
	 */
	public synchronized FontCache getFontCache() {
		if (fontCache == null) {
			fontCache = new FontCache(this);
		}
		return fontCache;
	}

	public FontCache getFontManager() {
		return getFontCache();
	}

	public FontCache getFontCacheManager() {
		return getFontCache();
	}

	public synchronized FontRegistry getFontRegistry() {
		if (registry == null) {
			registry = new FontRegistry(this);
		}
		return registry;
	}

	/**
	 * Forgets the loaded fonts, images, colour spaces and functions, so they are read again from
	 * the (changed) document.
	 */
	public synchronized void refreshCache() {
		// The map is cleared under its own monitor because loadFont reads and writes it under that
		// monitor, not the loader's.
		synchronized (fonts) {
			fonts.clear();
		}
		// Nulling the factories makes the next loadColorSpace, images(), loadFunction or
		// getPattern call build a new one.
		colorSpaces = null;
		images = null;
		functions = null;
		patterns = null;
	}

	/**
	 * The form XObject of a form stream, with its resources inside the given ones.
	 */
	public CatalogForm createFormContent(PdfDictionary form, PdfResources parentResources) throws PDFException {
		// The form must be a stream: any other dictionary fails the cast with a
		// ClassCastException.
		return new CatalogForm((PdfStream) form, parentResources, this);
	}

	public CatalogForm loadFormResources(PdfDictionary form, PdfResources parentResources) throws PDFException {
		return createFormContent(form, parentResources);
	}

	public CatalogForm createContentStream(PdfDictionary form, PdfResources parentResources) throws PDFException {
		return createFormContent(form, parentResources);
	}

	public synchronized DeviceColorSpace loadColorSpace(PdfObject obj, PdfResources resources) throws PDFException {
		if (colorSpaces == null) {
			colorSpaces = new ColorSpaceFactory(this);
		}
		return colorSpaces.getColorSpace(obj, resources);
	}

	public DeviceColorSpace createColorSpace(PdfObject obj, PdfResources resources) throws PDFException {
		return loadColorSpace(obj, resources);
	}

	/**
	 * A colour space for an image; with the deviceColor option an ICC-based space becomes the
	 * device space with its number of components.
	 */
	public DeviceColorSpace createColorSpace(PdfObject obj, PdfResources resources, ImageOptions options) throws PDFException {
		PdfObject cs = obj.resolve();
		// Only an array of at least two entries whose first entry is ICCBased is replaced. Other
		// spaces, or any space without the deviceColor option, pass through unchanged.
		if (options != null && options.isDeviceColor() && cs instanceof PdfArray && ((PdfArray) cs).size() > 1 && ((PdfArray) cs).getResolved(0).equalsString("ICCBased")) {
			PdfObject n = ((PdfDictionary) ((PdfArray) cs).getResolved(1)).getResolved("N");
			// The component count picks the space: N 1 gives DeviceGray, N 4 gives DeviceCMYK, and
			// anything else, including a missing N (which defaults to 3), gives DeviceRGB.
			int components = CharUtils.getInt(n, 3);
			cs = new PdfName(components == 1 ? "DeviceGray" : components == 4 ? "DeviceCMYK" : "DeviceRGB");
		}
		return loadColorSpace(cs, resources);
	}

	public synchronized PdfFunction loadFunction(PdfObject obj) throws PDFException {
		if (functions == null) {
			functions = new FunctionFactory();
		}
		return functions.getFunction(obj);
	}

	private synchronized ImageFactory images() {
		if (images == null) {
			images = new ImageFactory(this);
		}
		return images;
	}

	/**
	 * The image of an image XObject, cached by its reference.
	 */
	public RasterImage getImage(PdfStream image, PdfResources resources) throws PDFException {
		return images().getImage(image, resources);
	}

	/**
	 * The image of an image stream that is not cached (an inline image).
	 */
	public RasterImage createImage(PdfStream image, PdfResources resources) throws PDFException {
		return images().createImage(this, image, resources, null);
	}

	public synchronized PaintSource getPattern(PdfDictionary pattern) throws PDFException {
		if (patterns == null) {
			patterns = new PatternCache(this);
		}
		return patterns.getPattern(pattern);
	}

	public Shading loadShading(PdfDictionary shading, PdfResources resources) throws PDFException {
		return ShadingFactory.createShading(shading, this, resources);
	}

	/**
	 * The image XObjects of the document's pages (page resources and the forms in them).
	 */
	public List<EmbeddedImage> getImages() throws PDFException {
		List<EmbeddedImage> result = new ArrayList<EmbeddedImage>();
		// Without Root, null is passed, collectImages returns at once, and the list is empty.
		PdfDictionary root = (PdfDictionary) parser.getTrailer().getResolved("Root");
		collectImages(root != null ? root.getResolved("Pages") : null, result, new HashSet<PdfObject>());
		return result;
	}

	/**
	 * Walks the page tree through Kids and the XObject entries of each node's Resources. The seen
	 * set stops cycles and makes an object that is shared by several pages count only once.
	 */
	private void collectImages(PdfObject node, List<EmbeddedImage> result, Set<PdfObject> seen) throws PDFException {
		if (!(node instanceof PdfDictionary) || !seen.add(node)) {
			return;
		}
		PdfDictionary dict = (PdfDictionary) node;
		PdfObject kids = dict.getResolved("Kids");
		for (int i = 0; kids instanceof PdfArray && i < ((PdfArray) kids).size(); i++) {
			collectImages(((PdfArray) kids).getResolved(i), result, seen);
		}
		PdfObject res = dict.getResolved("Resources");
		PdfObject xobjects = res instanceof PdfDictionary ? ((PdfDictionary) res).getResolved("XObject") : null;
		if (xobjects instanceof PdfDictionary) {
			Enumeration<String> names = ((PdfDictionary) xobjects).keys();
			while (names.hasMoreElements()) {
				PdfObject raw = ((PdfDictionary) xobjects).getRaw(names.nextElement());
				PdfObject x = raw != null ? raw.resolve() : null;
				// Only indirectly referenced streams are taken, because EmbeddedImage is built
				// from the reference. A direct XObject stream is skipped.
				if (x instanceof PdfStream && raw instanceof PdfRef && seen.add(x)) {
					if (((PdfStream) x).getResolved("Subtype") != null && ((PdfStream) x).getResolved("Subtype").equalsString("Image")) {
						result.add(new EmbeddedImage(this, (PdfRef) raw));
					} else {
						// The form was just added to seen, and collectImages returns at once for
						// any node already in seen. The form is therefore removed first so the
						// recursive call can enter it and scan its own Resources.
						seen.remove(x);
						collectImages(x, result, seen);
					}
				}
			}
		}
	}

	/**
	 * A font by name: one of the standard 14 fonts (or an alias such as Arial), else an installed
	 * Java font. The encoding may be null for the font's standard one.
	 */
	public PDFFont loadFont(String name, float size, Encoding encoding) throws PDFException {
		// Standard names, subset-prefixed standard names and aliases win over installed Java
		// fonts. They are created under the metrics font name, not the name passed in.
		StandardFontEntry entry = standardEntry(name);
		if (entry != null) {
			return entry.createFont(entry.getMetrics().getFontName(), size, encoding, null, null);
		}
		Font font = FontMappings.getFont(name);
		if (font == null) {
			throw new PDFException("Font not found: " + name);
		}
		// Java fonts without a given encoding use WinAnsiEncoding. Their AwtGlyphFont metrics are
		// built at the requested size, not at size 1.
		Encoding enc = encoding != null ? encoding : BuiltInEncoding.forName("WinAnsiEncoding");
		DerivedFont f = new DerivedFont(name, enc, null, null, false);
		f.setMetrics(new AwtGlyphFont(f, font, size, enc, null));
		return f;
	}

	private static StandardFontEntry standardEntry(String name) {
		if (name == null) {
			return null;
		}
		// A six-capital subset prefix and its plus sign are dropped before the lookup, so
		// "ABCDEF+Helvetica" is looked up as "Helvetica".
		String n = name.matches("[A-Z]{6}\\+.+") ? name.substring(7) : name;
		StandardFontEntry entry = FontMappings.getBaseFont(n);
		return entry != null ? entry : FontMappings.getBaseFontByAlias(n);
	}

	/**
	 * The font of a font dictionary at a size. The font read from the dictionary is kept, so
	 * later calls only resize it.
	 */
	public PDFFont loadFont(PdfDictionary fontDict, float size, PdfResources resources) throws PDFException {
		// The map lock is held only for the lookup and the store. createFont runs outside it, so
		// slow font parsing does not block other threads' lookups.
		PDFFont font;
		synchronized (fonts) {
			font = fonts.get(fontDict);
		}
		if (font == null) {
			try {
				font = createFont(fontDict, resources);
			} catch (PDFException e) {
				// PDFExceptions pass through unchanged; any other exception, including a
				// ClassCastException from a malformed dictionary, is wrapped with its message.
				throw e;
			} catch (Exception e) {
				throw new PDFException("Cannot load font: " + e.getMessage(), e);
			}
			synchronized (fonts) {
				fonts.put(fontDict, font);
			}
		}
		// The cached font is built at size 1. Each call returns a copy at the wanted size, with
		// the embedded and subset flags copied explicitly from the cached font.
		PDFFont sized = font.withSize(size);
		sized.setEmbedded(font.isEmbedded());
		sized.setSubset(font.isSubset());
		return sized;
	}

	private PDFFont createFont(PdfDictionary dict, PdfResources resources) throws Exception {
		String subtype = nameOf(dict, "Subtype");
		String baseFont = nameOf(dict, "BaseFont");
		// A missing or non-name BaseFont becomes "Unnamed". Later lookups by that name then find
		// no standard entry, so the font is substituted.
		if (baseFont == null) {
			baseFont = "Unnamed";
		}
		if ("Type0".equals(subtype)) {
			return createCompositeFont(dict, baseFont);
		}
		FontData data = fontData(dict, dict, subtype, baseFont);
		if ("Type3".equals(subtype)) {
			FontSource encoding = new FontSource(data, null, false, data.cidOptions);
			// Type 3 fonts use 0 as the missing width, where other simple fonts use -1. They are
			// built at size 1 with this loader, so their glyph procedures can resolve resources.
			return new Type3Font(dict, baseFont, encoding, 1, this, resources, widthInfo(dict, 0));
		}
		StandardFontEntry entry = standardEntry(baseFont);
		// A symbolic font with no named encoding takes its standard font's name as its encoding
		// name, but only if that standard font is itself symbolic.
		if (data.symbolic && data.encodingName == null && entry != null && entry.getMetrics().isSymbolic()) {
			data.encodingName = entry.getMetrics().getFontName();
		}
		FontProgram program = readProgram(data);
		if (program != null) {
			// The "Type1C" check relies on readProgram having stored the FontFile3 Subtype in
			// fontFile. Any other embedded kind becomes an EmbeddedFont.
			PDFFont f = data.fontFile.equals("Type1C") ? new CffType1Font(program, data, 1) : new EmbeddedFont(program, data, 1, false);
			f.setEmbedded(true);
			f.setSubset(f.hasSubsetPrefix());
			return f;
		}
		FontSource encoding = new FontSource(data, new DefaultEncoding(), false, data.cidOptions);
		// Non-embedded fonts that are not standard get the standard font chosen by substitute, so
		// the metrics calls below always have an entry.
		if (entry == null) {
			entry = substitute(data);
		}
		WidthInfo widths = widthInfo(dict, -1);
		// Without a Widths array, each of the 256 codes takes the standard font's width of the
		// glyph its encoding names. Negative widths are raised to 0.
		if (widths == null) {
			double[] w = new double[256];
			for (int c = 0; c < 256; c++) {
				w[c] = Math.max(entry.getMetrics().getWidth(encoding.glyphName(c)), 0);
			}
			widths = new WidthInfo(0, w, 0);
		}
		DerivedFont f = new DerivedFont(baseFont, encoding, dict.getRef(), widths, false);
		CMapOptions options = data.cidOptions != null ? data.cidOptions : new CMapOptions(entry.getMetrics().toDescriptor());
		// Hyphens become spaces for the Java lookup, so "Arial-Bold" is looked up as "Arial Bold".
		// An installed Java font is used only when the base font is not a standard one.
		Font javaFont = FontMappings.getFont(baseFont.replace('-', ' '));
		if (javaFont != null && standardEntry(baseFont) == null) {
			f.setMetrics(new AwtGlyphFont(f, javaFont, 1, encoding, options));
		} else if (entry.getProgram() != null) {
			f.setMetrics(new GlyphLayout(entry.getProgram(), f, encoding, 1, options));
		} else {
			f.setMetrics(new AwtGlyphFont(f, entry.getFont(), 1, encoding, options));
		}
		return f;
	}

	/**
	 * The standard font closest to a font that is not embedded: Courier for fixed pitch, Times for
	 * serif, else Helvetica, bold and italic as the name and flags say.
	 */
	private static StandardFontEntry substitute(FontData data) {
		// Without a descriptor, flags are 0 and only the name decides the style. For example,
		// "Foo-BoldItalic" with the serif flag gives "times-bolditalic", and with no flags gives
		// "helvetica-boldoblique".
		int flags = data.cidOptions != null ? data.cidOptions.getFlags() : 0;
		String name = data.baseFontName.toLowerCase();
		// Bold can come from "bold", "black" or "heavy" in the name, or from the descriptor.
		// Italic can come from the name or from the italic flag.
		boolean bold = name.contains("bold") || name.contains("black") || name.contains("heavy") || (data.cidOptions != null && data.cidOptions.isBold());
		boolean italic = name.contains("italic") || name.contains("oblique") || (flags & FontDescriptor.FLAG_ITALIC) != 0;
		// Fixed pitch is tested before serif, so a font with both flags maps to Courier.
		String family = (flags & FontDescriptor.FLAG_FIXED_PITCH) != 0 ? "courier" : (flags & FontDescriptor.FLAG_SERIF) != 0 ? "times" : "helvetica";
		String style;
		if (family.equals("times")) {
			style = bold && italic ? "-bolditalic" : bold ? "-bold" : italic ? "-italic" : "-roman";
		} else {
			style = bold && italic ? "-boldoblique" : bold ? "-bold" : italic ? "-oblique" : "";
		}
		return FontMappings.getBaseFont(family + style);
	}

	private PDFFont createCompositeFont(PdfDictionary dict, String baseFont) throws Exception {
		// Only the first descendant font is used. A missing DescendantFonts array or a
		// non-dictionary entry fails the cast.
		PdfArray descendants = (PdfArray) dict.getResolved("DescendantFonts");
		PdfDictionary cidFont = (PdfDictionary) descendants.getResolved(0);
		FontData data = fontData(cidFont, dict, "Type0", baseFont);
		PdfObject enc = dict.getResolved("Encoding");
		// An embedded CMap stream is parsed and its name is used. Any other value replaces the
		// name fontData set from a name-valued Encoding with its string form.
		if (enc instanceof PdfStream) {
			data.encodingCMap = new CMapParser((PdfStream) enc, false);
			data.encodingName = data.encodingCMap.getName();
		} else if (enc != null) {
			data.encodingName = enc.asString();
		}
		FontOptions options = data.fontOptions;
		// DW defaults to 1000. DW2 is taken only as an array of exactly two numbers; otherwise
		// defaultVertical is left as FontOptions has it.
		options.defaultWidth = CharUtils.toDouble(cidFont.getResolved("DW"), 1000);
		options.glyphWidths = cidWidths((PdfArray) cidFont.getResolved("W"));
		PdfObject dw2 = cidFont.getResolved("DW2");
		if (dw2 instanceof PdfArray && ((PdfArray) dw2).size() == 2) {
			options.defaultVertical = new double[] { ((PdfArray) dw2).getResolved(0).doubleValue(), ((PdfArray) dw2).getResolved(1).doubleValue() };
		}
		options.verticalMetrics = cidVerticalMetrics(cidFont.getResolved("W2"));
		FontProgram program = readProgram(data);
		PDFFont f;
		// Any embedded program, whatever its kind, makes a CIDFontType2. Without one, the font is
		// found by name among the mapped fonts, or else through getJavaFont with the descriptor.
		if (program != null) {
			f = new CIDFontType2(program, data, 1);
		} else {
			Font font = FontMappings.getFont(data.baseFontName);
			if (font == null) {
				font = FontMappings.getJavaFont(data.baseFontName, data.cidOptions, 1);
			}
			f = new EmbeddedFont(font, data, 1, false);
		}
		f.setSubset(f.hasSubsetPrefix());
		return f;
	}

	/**
	 * The widths of a W array, indexed by CID; -1 where none is given.
	 */
	private static double[] cidWidths(PdfArray w) throws PDFException {
		double[] widths = new double[0];
		// Reads both W forms: "c [w1 w2 ...]" and "cFirst cLast w". For example, [1 [500 600] 10
		// 12 700] gives a 13-entry array with 500 at 1, 600 at 2 and 700 at 10 to 12, and -1 at
		// every other index.
		for (int i = 0; w != null && i + 1 < w.size();) {
			int first = w.getResolved(i).intValue();
			PdfObject next = w.getResolved(i + 1);
			if (next instanceof PdfArray) {
				PdfArray list = (PdfArray) next;
				widths = ensure(widths, first + list.size());
				// CIDs beyond 0x10000 are dropped, because ensure will not grow the array that
				// far.
				for (int j = 0; j < list.size() && first + j < widths.length; j++) {
					widths[first + j] = list.getResolved(j).doubleValue();
				}
				i += 2;
			} else if (i + 2 < w.size()) {
				int last = next.intValue();
				widths = ensure(widths, last + 1);
				// A reversed or negative range, or one past the capped array length, is skipped,
				// but its three entries are still consumed.
				if (first >= 0 && first <= last && last < widths.length) {
					Arrays.fill(widths, first, last + 1, w.getResolved(i + 2).doubleValue());
				}
				i += 3;
			} else {
				break;
			}
		}
		return widths;
	}

	/**
	 * The vertical metrics (w1y, vx, vy) of a W2 array, by CID.
	 */
	private static Map<Integer, double[]> cidVerticalMetrics(PdfObject w2) throws PDFException {
		Map<Integer, double[]> metrics = new java.util.HashMap<Integer, double[]>();
		PdfArray w = w2 instanceof PdfArray ? (PdfArray) w2 : new PdfArray();
		// Reads both W2 forms: "c [w1y vx vy ...]" and "cFirst cLast w1y vx vy". For example, [5
		// [-1000 500 880 -900 500 880]] gives entries for CIDs 5 and 6, and leftover values in a
		// list that do not make a full triple are ignored.
		for (int i = 0; i + 1 < w.size();) {
			int first = w.getResolved(i).intValue();
			PdfObject next = w.getResolved(i + 1);
			if (next instanceof PdfArray) {
				for (int j = 0; j + 2 < ((PdfArray) next).size(); j += 3) {
					metrics.put(first + j / 3, triple((PdfArray) next, j));
				}
				i += 2;
			} else {
				// The range end is capped at 0xFFFF. If fewer than five entries remain, nothing is
				// stored, and the index still moves past the end, so the loop stops.
				for (int cid = first; cid <= Math.min(next.intValue(), 0xFFFF) && i + 4 < w.size(); cid++) {
					metrics.put(cid, triple(w, i + 2));
				}
				i += 5;
			}
		}
		return metrics;
	}

	private static double[] triple(PdfArray a, int i) throws PDFException {
		return new double[] { a.getResolved(i).doubleValue(), a.getResolved(i + 1).doubleValue(), a.getResolved(i + 2).doubleValue() };
	}

	private static double[] ensure(double[] widths, int size) {
		// Growth is capped at 0x10000 entries. New slots are set to -1, which means no width is
		// given.
		if (size <= widths.length || size > 0x10000) {
			return widths;
		}
		double[] bigger = Arrays.copyOf(widths, size);
		Arrays.fill(bigger, widths.length, size, -1);
		return bigger;
	}

	/**
	 * The Widths of a simple font, or null when it has none. Codes outside the table get the
	 * missing width (MissingWidth, or the given default).
	 */
	private static WidthInfo widthInfo(PdfDictionary dict, int missing) throws PDFException {
		PdfObject w = dict.getResolved("Widths");
		if (!(w instanceof PdfArray)) {
			return null;
		}
		PdfArray array = (PdfArray) w;
		double[] widths = new double[array.size()];
		for (int i = 0; i < widths.length; i++) {
			PdfObject v = array.getResolved(i);
			// Null entries in Widths count as width 0.
			widths[i] = v != null ? v.doubleValue() : 0;
		}
		PdfObject desc = dict.getResolved("FontDescriptor");
		if (desc instanceof PdfDictionary && ((PdfDictionary) desc).getResolved("MissingWidth") != null) {
			// A descriptor's MissingWidth replaces the given default. FirstChar defaults to 0.
			missing = ((PdfDictionary) desc).getResolved("MissingWidth").intValue();
		}
		return new WidthInfo(CharUtils.getInt(dict.getResolved("FirstChar"), 0), widths, missing);
	}

	/**
	 * The font data of a font (the descendant of a composite font): descriptor, ToUnicode and
	 * encoding name, program kind and widths.
	 */
	private static FontData fontData(PdfDictionary font, PdfDictionary top, String subtype, String baseFont) throws PDFException {
		FontData data = new FontData();
		data.baseFontName = baseFont;
		data.fontDictionary = font;
		// descriptorObject is set to the reference of the top dictionary, the Type0 one for
		// composite fonts, not to the descriptor itself.
		data.descriptorObject = top.getRef();
		data.subtype = subtype;
		PdfObject toUnicode = top.getResolved("ToUnicode");
		if (toUnicode instanceof PdfStream) {
			try {
				data.toUnicodeCMap = new CMapParser((PdfStream) toUnicode, false);
			} catch (PDFException e) {
				Diagnostics.report(e);
			}
		}
		PdfObject enc = top.getResolved("Encoding");
		// Only a name-valued Encoding is recorded here. A dictionary Encoding leaves encodingName
		// null.
		if (enc instanceof PdfName) {
			data.encodingName = enc.asString();
		}
		PdfObject desc = font.getResolved("FontDescriptor");
		if (desc instanceof PdfDictionary) {
			data.cidOptions = new CMapOptions((PdfDictionary) desc);
			data.fontDescriptor = data.cidOptions;
			// The font counts as symbolic only if the descriptor says so and its nonsymbolic flag
			// is clear. Without a descriptor, the standard font decides.
			data.symbolic = data.cidOptions.isSymbolic() && (data.cidOptions.getFlags() & FontDescriptor.FLAG_NONSYMBOLIC) == 0;
			data.charset = ((PdfDictionary) desc).getString("CharSet");
		} else {
			StandardFontEntry entry = standardEntry(baseFont);
			data.symbolic = entry != null && entry.getMetrics().isSymbolic();
		}
		data.fontOptions = new FontOptions();
		data.fontOptions.flags = data.cidOptions != null ? data.cidOptions.getFlags() : 0;
		// Composite fonts are skipped here because createCompositeFont fills glyphWidths from W.
		if (!"Type0".equals(subtype)) {
			WidthInfo w = widthInfo(font, -1);
			if (w != null) {
				// The 256-entry table starts at -1, and the Widths are placed from FirstChar. With
				// FirstChar 32 and three widths, codes 32 to 34 are set, and any codes past 255
				// are dropped.
				double[] table = new double[256];
				Arrays.fill(table, -1);
				for (int i = 0; i < w.widths.length && w.firstChar + i < 256; i++) {
					table[w.firstChar + i] = w.widths[i];
				}
				data.fontOptions.glyphWidths = table;
			}
		}
		return data;
	}

	/**
	 * The embedded font program of a font, or null when none is embedded or it cannot be read.
	 * Sets the font data's fontFile to the kind found.
	 */
	private static FontProgram readProgram(FontData data) {
		// fontFile is set to the empty string before anything else, because createFont compares it
		// with "Type1C". It must therefore never be null, whatever path is taken here.
		data.fontFile = "";
		if (data.cidOptions == null || !data.cidOptions.hasFontFile()) {
			return null;
		}
		try {
			// The order of preference is FontFile (Type 1), then FontFile2 (TrueType), then
			// FontFile3. For FontFile3, a Subtype of OpenType gives OPENTYPE and anything else
			// gives CFF.
			PdfStream stream = data.cidOptions.getFontFile();
			int kind = FontProgram.TYPE1;
			data.fontFile = "FontFile";
			if (stream == null && data.cidOptions.getFontFile2() != null) {
				stream = data.cidOptions.getFontFile2();
				kind = FontProgram.TRUETYPE;
				data.fontFile = "FontFile2";
			} else if (stream == null) {
				stream = data.cidOptions.getFontFile3();
				String sub = nameOf(stream, "Subtype");
				kind = "OpenType".equals(sub) ? FontProgram.OPENTYPE : FontProgram.CFF;
				// The FontFile3 Subtype name, such as "Type1C", is stored as fontFile, with
				// "FontFile3" used when there is no Subtype.
				data.fontFile = sub != null ? sub : "FontFile3";
			}
			return FontProgram.parse(stream.getDecodedData(), kind, CharUtils.getInt(stream.getResolved("Length1"), 0));
		} catch (Exception e) {
			// Any failure, from a missing stream to a parse error, is reported and gives null with
			// an empty fontFile, so the caller falls back to a non-embedded font.
			Diagnostics.report(e);
			data.fontFile = "";
			return null;
		}
	}

	private static String nameOf(PdfDictionary dict, String key) throws PDFException {
		// A value that is not a name counts as absent.
		PdfObject o = dict.getResolved(key);
		return o instanceof PdfName ? ((PdfName) o).getValue() : null;
	}
}
