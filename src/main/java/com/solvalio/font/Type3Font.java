package com.solvalio.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.GlyphProcParser;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.SetCharWidth;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.layout.GlyphPositions;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfLexer;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.text.font.encoding.BuiltInEncoding;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.util.Diagnostics;

import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Type 3 font. Each glyph is a list of content operators parsed from CharProcs, indexed by a
 * single-byte code from 0 to 255.
 */
public class Type3Font extends AbstractFont {
	/**
	 * Always holds exactly 256 slots. A null slot means that code has no glyph procedure.
	 */
	private ArrayList<List<ContentOperator>> glyphs = new ArrayList<>(256);
	private AffineTransform fontMatrix;
	private float scale;

	private String charNames[];

	private Rectangle2D boundingBox;
	private PdfDictionary fontDictionary;
	private PdfResources resources;
	private double height, maxY, minY;

	public Type3Font(PdfDictionary fontDict, String baseFontName, Encoding encoding, float scale, FontLoader fontLoader, PdfResources parentResources, WidthInfo refinedWidths) throws PDFException {
		super(baseFontName, encoding, fontDict.getRef(), refinedWidths);

		// Names of the glyph procedures per code
		this.charNames = new String[256];
		this.fontDictionary = fontDict;
		this.scale = scale;

		// Set the fontMatrix from the six entries of the font's matrix array.
		PdfArray fontMatrixArray = (PdfArray) fontDict.getResolved("fontmatrix");
		// FontMatrix maps glyph space to text space. If the entry is absent, the cast yields null
		// and this call throws.
		this.fontMatrix = new AffineTransform(CharUtils.toDouble(fontMatrixArray.getResolved(0)), CharUtils.toDouble(fontMatrixArray.getResolved(1)), CharUtils.toDouble(fontMatrixArray.getResolved(2)), CharUtils.toDouble(fontMatrixArray.getResolved(3)),
				CharUtils.toDouble(fontMatrixArray.getResolved(4)), CharUtils.toDouble(fontMatrixArray.getResolved(5)));

		PdfObject fontBboxObj = fontDict.getResolved("fontbbox");
		if (fontBboxObj instanceof PdfArray)
			boundingBox = PdfUtils.toRectangle((PdfArray) fontBboxObj);

		// When FontBBox is absent or has zero width or height, loadGlyphs rebuilds it from the
		// per-glyph bounds.
		boolean needBoundingBox = boundingBox == null || boundingBox.getWidth() == 0 || boundingBox.getHeight() == 0;

		// Start with no glyph commands for each of the 256 codes.
		for (int n = 0; n < 256; n++) {
			glyphs.add(null);
		}

		// Load the glyphInfo
		loadGlyphs(fontDict, fontLoader, parentResources, needBoundingBox);

		// Cache metrics of the bounding box transformed by the font matrix.
		Rectangle2D actualBounds = fontMatrix.createTransformedShape(boundingBox).getBounds2D();
		height = actualBounds.getHeight();
		maxY = actualBounds.getMaxY();
		minY = -(actualBounds.getMinY());
	}

	/**
	 * Resized copy. It shares the glyph lists, charNames, resources and bounds with the source
	 * font. Only the encoding is cloned and only the scale differs.
	 */
	private Type3Font(Type3Font anotherT3, WidthInfo refinedWidths, float sz) {
		super(anotherT3.getName(), anotherT3.encoding.clone(), anotherT3.getFontDict(), refinedWidths);

		this.glyphs = anotherT3.glyphs;
		this.fontMatrix = anotherT3.fontMatrix;
		this.boundingBox = anotherT3.boundingBox;
		this.resources = anotherT3.resources;
		this.fontDictionary = anotherT3.fontDictionary;
		this.charNames = anotherT3.charNames;
		this.height = anotherT3.height;
		this.maxY = anotherT3.maxY;
		this.minY = anotherT3.minY;
		this.scale = sz;

		setEmbedded(true);
	}

	@Override
	public PDFFont withSize(float sz) {
		WidthInfo refinedWidths = new WidthInfo(firstChar, widths, flags);
		return new Type3Font(this, refinedWidths, sz);
	}

	/**
	 * @param chars
	 *            the glyphs to draw
	 * @param context
	 *            the context to draw the chars in
	 */
	@Override
	public double drawChars(char[] chars, RenderContext context, Stroke lineStroke, AffineTransform docBaseMatrix) {
		double advanceWidth = 0;

		// Draws on a copy of the context so the caller's state is untouched. The graphics
		// transform is restored before returning.
		RenderContext renderContext = context.createLayer(true);
		AffineTransform oldTransform = renderContext.graphics.getTransform();
		renderContext.graphics.transform(fontMatrix);
		renderContext.graphics.scale(scale, scale);

		// Handle each code point
		double width;
		double advance;
		char gcc;
		List<ContentOperator> glyphCommands;
		// Captured after the font matrix and scale are applied, so each translate below moves in
		// glyph space.
		AffineTransform transform = renderContext.graphics.getTransform();
		// Converts text-space spacing into glyph space. For example, matrix scale 0.001 and scale
		// 12 give 0.012, so a charSpacing of 0.6 becomes 50 glyph units.
		double trim = fontMatrix.getScaleX() * scale;
		for (int n = 0; n < chars.length; n++) {
			width = 0;

			gcc = chars[n];
			// Codes must be below 256, or get() throws IndexOutOfBoundsException.
			glyphCommands = glyphs.get(gcc);
			for (int i = 0; glyphCommands != null && i < glyphCommands.size(); i++) {
				ContentOperator p = glyphCommands.get(i);

				// Glyph metrics operators give the width, all other operators are drawn.
				if (p instanceof SetCharWidth) {
					// Metrics operators only supply the width and are never executed.
					width = ((SetCharWidth) p).getWidth();
				} else {
					p.execute(renderContext);
				}
			}

			advance = getCharAdvance(chars[n], width) + renderContext.getState().textState.charSpacing / trim;
			// Word spacing applies only to code 32.
			if (chars[n] == ' ') {
				advance += renderContext.getState().textState.wordSpacing / trim;
			}

			advanceWidth += advance;

			transform.translate(advance, 0);
			renderContext.graphics.setTransform(transform);
		}

		renderContext.graphics.setTransform(oldTransform);

		// Converts the glyph-space total back to text space.
		return advanceWidth * (fontMatrix.getScaleX() * scale);
	}

	/**
	 * Returns 0 when the code has no procedure or the procedure has no metrics operator.
	 */
	private double getGlyphWidth(char gcc) {
		// The width comes from the first glyph metrics operator.
		List<ContentOperator> glyphCommands = glyphs.get(gcc);
		if (glyphCommands != null) {
			for (int i = 0; i < glyphCommands.size(); i++) {
				ContentOperator p = glyphCommands.get(i);
				if (p instanceof SetCharWidth) {
					return ((SetCharWidth) p).getWidth();
				}
			}

			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * @param chars
	 *            the glyphs to layout
	 * @param text
	 *            the text state for adjusts to apply to this glyphInfo set.
	 * @return a GlyphPostions object describing the positions of the glyphs
	 */
	@Override
	public GlyphPositions layoutChars(char chars[], TextState text) {
		GlyphPositions glyphs = new GlyphPositions();

		for (int n = 0; n < chars.length; n++) {
			double glyphWidth = getGlyphWidth(chars[n]);

			// Get info on the width of this glyph
			// and the offset to the next glyph
			double glyphReserve = glyphWidth(chars[n], glyphWidth);

			// Apply font size to glyph width.
			double charAdvanceX = glyphReserve * fontMatrix.getScaleX();

			// Get spacing to apply
			double spacing = text.charSpacing / scale;

			// Is this a space
			if (chars[n] == ' ') {
				spacing += text.wordSpacing / scale;
			}

			// Add to the set of glyphInfo positions
			glyphs = glyphs.add(new byte[] {(byte) chars[n]}, charAdvanceX + spacing, chars[n] == ' ');
		}

		return glyphs;
	}

	@Override
	public double getWidthOf(char charCode) {
		// The raw width is mapped through the font matrix and then the size. For example, 500 with
		// matrix scale 0.001 at size 12 gives 6.0.
		double glyphWidth = getGlyphWidth(charCode);
		double rawWidth = glyphWidth(charCode, glyphWidth);

		// Apply fontMatrix and size scaling.
		Point2D.Double rightEdge = new Point2D.Double(rawWidth, 0);

		AffineTransform undoScale = new AffineTransform(fontMatrix);
		undoScale.scale(scale, scale);

		undoScale.transform(rightEdge, rightEdge);
		return rightEdge.getX();
	}

	@Override
	public double measureChars(char[] str, TextState text) {
		double curX = 0;
		int spaceCount = 0;

		for (int n = 0; n < str.length; n++) {
			// Get info on the width of this glyph
			// and the offset to the next glyph
			double glyphWidth = getGlyphWidth(str[n]);
			double width = glyphWidth(str[n], glyphWidth);
			curX += width;

			// Is this a space
			if (str[n] == ' ') {
				spaceCount++;
			}
		}

		// For example, widths 500 + 250 with matrix scale 0.001 at scale 10 give 7.5, and spacing
		// is then added unscaled.
		curX *= fontMatrix.getScaleX() * scale;

		// Word spacing and char spacing are unaffected by fontMatrix or scale
		return curX + spaceCount * text.wordSpacing + str.length * text.charSpacing;
	}

	@Override
	public float getSize() {
		return scale;
	}

	@Override
	public double getLineHeight() {
		return height * getSize();
	}

	@Override
	public double getAscent() {
		return maxY * getSize();
	}

	@Override
	public double getDescent() {
		return minY * getSize();
	}

	public Rectangle2D getBoundingBox() {
		return boundingBox;
	}

	public AffineTransform getFontMatrix() {
		return fontMatrix;
	}

	/**
	 * Order matters. Resources come first because the glyph parsers use them, then the encoding
	 * gives glyph names, which select the CharProcs to parse, and only then can the bounds be
	 * collected.
	 */
	private void loadGlyphs(PdfDictionary fontDict, FontLoader fontLoader, PdfResources parentResources, boolean needBoundingBox) throws PDFException {
		// Load the resources used by the font.
		resources = new PdfResources(fontDict, parentResources);

		// First load the encoding to map chars to glyph names.
		String encoding[] = null;

		PdfObject encodingObj = fontDict.getResolved("Encoding");
		if (encodingObj instanceof PdfDictionary) {
			PdfDictionary encDict = (PdfDictionary) encodingObj;

			// Load the base encoding parameter
			PdfName baseEncName = (PdfName) encDict.getResolved("BaseEncoding");
			// Without a BaseEncoding, the Differences are applied on top of StandardEncoding.
			if (baseEncName != null)
				encoding = lookupEncoding(baseEncName.getValue());
			else {
				// Without a base encoding, start from StandardEncoding.
				encoding = lookupEncoding("StandardEncoding");
			}

			// Now load the differences for base encodingObj.
			PdfArray diffArr = (PdfArray) encDict.getResolved("Differences");
			if (diffArr != null && encoding != null) {
				int numElem = diffArr.size();
				// Differences alternate a start code with names for consecutive codes. For
				// example, [32 /space /a] maps 32 to space and 33 to a.
				int startIndex = CharUtils.toInt(diffArr.getResolved(0));

				for (int n = 1; n < numElem; n++) {
					PdfObject nextElem = diffArr.getResolved(n);
					if (nextElem instanceof PdfInteger) {
						startIndex = CharUtils.toInt(nextElem);
						continue;
					}

					// Names for codes above 255 are skipped, but the code still advances.
					if (startIndex > 255) {
						if (Diagnostics.isDebugEnabled()) {
							System.out.println("Warning - Invalid entry in font custom encoding.  code[" + Integer.toString(startIndex) + "] = charName['" + ((PdfName) nextElem).getValue() + "']");
						}
					} else {
						encoding[startIndex] = ((PdfName) nextElem).getValue();
					}
					startIndex++;
				}
			}
		} else if (encodingObj instanceof PdfName) {
			PdfName encName = (PdfName) encodingObj;
			if (encName != null)
				encoding = lookupEncoding(encName.getValue());
		} else {
			// An Encoding that is neither a dictionary nor a name is rejected.
			throw new PDFException("Invalid font Encoding");
		}

		// Now we have encoding used by this font
		// we read the glyph charProcs.
		if (encoding != null) {
			// Once an encoding is resolved, CharProcs must be present.
			PdfDictionary charProcs = (PdfDictionary) fontDict.getResolved("CharProcs");

			int numGlyphs;
			for (numGlyphs = 0; numGlyphs < 256; numGlyphs++) {
				if (encoding[numGlyphs] != null) {
					// A code whose name has no procedure keeps a null slot.
					PdfStream charProc = (PdfStream) charProcs.getDirectResolved(encoding[numGlyphs]);
					if (charProc != null) {
						// Use glyph resources for loading glyph commands.
						GlyphProcParser parser = new GlyphProcParser(resources, fontLoader, fontDict);
						parser.parse(new PdfLexer(charProc.getDecodedStream()));

						glyphs.set(numGlyphs, parser.getOperators());
						// The name is kept so that flushGlyphs can write back to the same
						// CharProcs entry.
						charNames[numGlyphs] = encoding[numGlyphs];
					}
				}
			}

			if (needBoundingBox) {
				// Starting from a zero-size rectangle at 0,0 means the rebuilt box always contains
				// the origin.
				boundingBox = new Rectangle2D.Double(0, 0, 0, 0);
				for (int n = 0; n < glyphs.size(); n++) {
					Rectangle2D glyphBounds = getGlyphBounds(glyphs.get(n));
					if (glyphBounds != null)
						boundingBox.add(glyphBounds);
				}
			}
		}
	}

	/**
	 * Returns null for unknown encoding names. loadGlyphs then loads no glyphs.
	 */
	private String[] lookupEncoding(String name) {
		BuiltInEncoding encoding = BuiltInEncoding.forName(name);
		if (encoding == null)
			return null;

		// Copy so the shared encoding table is not modified
		String array[] = encoding.getNames();
		if (array != null) {
			String dup[] = new String[array.length];
			System.arraycopy(array, 0, dup, 0, dup.length);

			array = dup;
		}

		return array;
	}

	private Rectangle2D getGlyphBounds(List<ContentOperator> commands) {
		if (commands != null) {
			ContentOperator op;
			for (int i = 0; i < commands.size(); i++) {
				op = commands.get(i);
				if (op instanceof SetCharWidth) {
					return ((SetCharWidth) op).getBounds();
				}
			}

			return null;
		} else {
			return null;
		}
	}

	@Override
	public int getGlyphCount() {
		return 0;
	}

	/**
	 * Only the first char and widths are stored. A null array keeps the previous widths but still
	 * changes firstChar.
	 */
	public void setWidths(int firstChar, int lastChar, double[] widthArray) {
		this.firstChar = firstChar;

		if (widthArray != null) {
			this.widths = new double[widthArray.length];
			System.arraycopy(widthArray, 0, this.widths, 0, widthArray.length);
		}
	}

	@Override
	protected double glyphWidth(char gcc, double width) {
		// The base lookup works in sized units, so the width is scaled up by size for it and the
		// result is divided back down.
		return super.glyphWidth(gcc, width * scale) / scale;
	}

	@Override
	public boolean containsName(String name) {
		// True only if the name encodes and every resulting code has a positive width.
		byte nameBytes[] = encodeString(name, true);
		if (nameBytes == null) {
			return false;
		}

		char ch[] = PdfByteString.toChars(nameBytes);
		for (int n = 0; n < ch.length; n++) {
			double charWidth = getWidthOf(ch[n]);

			// Don't allow empty glyphInfo
			if (charWidth <= 0) {
				return false;
			}
		}

		return true;
	}

	@Override
	public GlyphRun getGlyphRun(TextState state, FontRenderContext fontRenderContext, char[] bytes) {
		Type3GlyphRun glyphRun = new Type3GlyphRun(state, bytes);
		return glyphRun;
	}

	@Override
	public GlyphRun getGlyphRun(TextState state, FontRenderContext fontRenderContext, PdfArray a) {
		Type3GlyphRun glyphRun = new Type3GlyphRun(state, a);
		return glyphRun;
	}

	public ArrayList<List<ContentOperator>> getGlyphCommands() {
		ArrayList<List<ContentOperator>> cmds = new ArrayList<List<ContentOperator>>();
		for (int n = 0; n < glyphs.size(); n++) {
			if (glyphs.get(n) != null)
				cmds.add(glyphs.get(n));
		}

		return cmds;
	}

	public List<ContentOperator> getGlyphs(char ch) {
		return glyphs.get(ch);
	}

	protected class Type3GlyphRun extends LayoutRun {
		protected AffineTransform fontMatrix, sizeTransform, glyphTransform;

		public Type3GlyphRun(TextState state, char[] text) {
			super(state);

			initTransforms();
			addChars(text);
		}

		public Type3GlyphRun(TextState state, PdfArray arr) {
			super(state);

			initTransforms();

			for (int n = 0; n < arr.size(); n++) {
				try {
					PdfObject obj = arr.getResolved(n);
					if (obj instanceof PdfByteString) {
						char[] chars = ((PdfByteString) obj).getChars();
						addChars(chars);
					} else {
						adjustPosition(-obj.getNumber());
					}
				} catch (PDFException e) {
					// Entries that cannot be read are skipped.
				}
			}
		}

		@Override
		protected GlyphRun.Glyph addGlyph(char rawCode, char mappedCode, String name, List<GlyphRun.Glyph> lineGlyphs, boolean isSpace) throws GlyphRun.MissingGlyphException {
			// Get the glyph command list.
			List<ContentOperator> glyphCommands = Type3Font.this.glyphs.get(mappedCode);
			double width = 0;

			// Check for missing glyph command list
			if (glyphCommands != null) {
				// Get glyph width from the first glyph metrics command.
				for (int i = 0; i < glyphCommands.size(); i++) {
					ContentOperator command = glyphCommands.get(i);
					if (command instanceof SetCharWidth) {
						width = ((SetCharWidth) command).getWidth();
						break;
					}
				}
			} else {
				// A code without a procedure cannot be laid out, so the run reports it as missing.
				throw new GlyphRun.MissingGlyphException("No glyphs commands for char: " + mappedCode + " in Type3PDFFont: " + Type3Font.this.name);
			}

			// Adjust the glyph's metric by the glyph matrix
			double glyphAdvance = Type3Font.this.getCharAdvance(mappedCode, width) * glyphTransform.getScaleX();

			// Create and add to glyph array
			GlyphRun.Glyph glyph = new GlyphRun.Glyph(mappedCode, rawCode, name, penX, glyphAdvance);
			lineGlyphs.add(glyph);

			// Update layout position
			endX = penX + glyphAdvance;
			// endX stops at the glyph's edge. Character and word spacing only move the pen.
			double advance = glyphAdvance + state.charSpacing;
			if (isSpace)
				advance += state.wordSpacing;
			penX += advance;

			return glyph;
		}

		private void initTransforms() {
			// Glyphs are drawn with the size transform followed by the font matrix.
			fontMatrix = Type3Font.this.fontMatrix;

			sizeTransform = createSizeTransform();

			glyphTransform = new AffineTransform(sizeTransform);
			// Size is applied after the font matrix, so glyph points go through the font matrix
			// first.
			glyphTransform.concatenate(fontMatrix);
		}

		private AffineTransform createSizeTransform() {
			float size = Type3Font.this.getSize();
			return new AffineTransform(size, 0, 0, size, 0, 0);
		}

		@Override
		public Point2D getOrigin() {
			// Glyph x values are relative to this fixed origin.
			return new Point2D.Float();
		}

		@Override
		public double draw(RenderContext context, Stroke lineStroke, AffineTransform docBaseMatrix) {
			for (List<GlyphRun.Glyph> lineGlyphs : lines) {
				drawLine(context, lineStroke, docBaseMatrix, lineGlyphs);
			}

			return penX;
		}

		private double drawLine(RenderContext context, Stroke lineStroke, AffineTransform docBaseMatrix, List<GlyphRun.Glyph> lineGlyphs) {
			// Bail out if there aren't any glyphs
			if (lineGlyphs.isEmpty()) {
				return 0;
			}

			double baseOffset = 0;

			// Copy the context, we'll modify it.
			RenderContext renderContext = context.createLayer(true);
			AffineTransform oldTransform = renderContext.graphics.getTransform();

			// Set up for the first glyph
			GlyphRun.Glyph glyph;
			List<ContentOperator> glyphCommands;
			double nextOffset = 0;

			// Handle each code point, the starting position has already been set and is relative
			for (Iterator<GlyphRun.Glyph> iter = lineGlyphs.iterator(); iter.hasNext();) {
				glyph = iter.next();

				nextOffset = glyph.x;
				// docBaseMatrix is translated in place and is not restored, so the caller sees the
				// accumulated offset.
				advance(renderContext, docBaseMatrix, nextOffset - baseOffset);

				// Grab the glyph
				glyphCommands = Type3Font.this.glyphs.get(glyph.code);
				assert glyphCommands != null;

				if (glyphCommands != null) {
					drawGlyph(renderContext, glyphCommands);
				}

				baseOffset = nextOffset;
			}

			renderContext.graphics.setTransform(oldTransform);

			return penX;
		}

		private void drawGlyph(RenderContext renderContext, List<ContentOperator> glyphCommands) {
			// Saved and restored per glyph so that glyphTransform does not compound across glyphs.
			AffineTransform oldTransform = renderContext.graphics.getTransform();

			// Apply Type3 glyph scaling.
			renderContext.graphics.transform(glyphTransform);

			// Iterate over any draw commands
			for (int i = 0; i < glyphCommands.size(); i++) {
				ContentOperator p = glyphCommands.get(i);
				p.execute(renderContext);
			}

			renderContext.graphics.setTransform(oldTransform);
		}

		private void advance(RenderContext renderContext, AffineTransform docBaseMatrix, double advance) {
			renderContext.graphics.translate(advance, 0);
			if (docBaseMatrix != null) {
				docBaseMatrix.translate(advance, 0);
			}
		}

		@Override
		protected Encoding getEncoding() {
			return Type3Font.this.encoding;
		}

		protected int getWritingMode() {
			return 0;
		}

		@Override
		protected PDFFont getFont() {
			return Type3Font.this;
		}

		@Override
		protected double getCharWidth(char charCode) {
			return Type3Font.this.getWidthOf(charCode);
		}

		@Override
		protected boolean isVertical() {
			return false;
		}

		/**
		 * Checks the width of the first code against the standard width, like isStandardChar.
		 */
		@Override
		protected boolean isStandardGlyph(char code, char ch) {
			// Compares against the raw glyph-space width from the metrics operator.
			return Type3Font.this.isStandardChar(code, Type3Font.this.getGlyphWidth(code));
		}
	}

	public PdfResources getResources() {
		return resources;
	}

	/**
	 * Flush fonts charprocs.
	 * 
	 * @throws PDFException
	 */
	public void flushGlyphs() throws PDFException {
		// Writes every loaded procedure back into the font's CharProcs under the name recorded
		// when it was loaded.
		for (int i = 0; i < glyphs.size(); i++) {
			if (glyphs.get(i) != null) {
				writeCharProc(i, glyphs.get(i));
			}
		}
	}

	private void writeCharProc(int charCode, List<ContentOperator> procedures) throws PDFException {
		ContentWriter writer = new ContentWriter();
		for (int i = 0; i < procedures.size(); i++) {
			ContentOperator operator = procedures.get(i);
			operator.writeTo(writer);
		}

		// write the data to the char proc
		PdfDictionary charProcs = (PdfDictionary) fontDictionary.getResolved("charprocs");

		// Replaces the stream content with Flate-compressed operator bytes.
		PdfStream charProc = (PdfStream) charProcs.getDirectResolved(charNames[charCode]);
		charProc.setFlateData(writer.toBytes());
	}

	public PdfDictionary getFontDictionary() {
		return fontDictionary;
	}

	@Override
	protected boolean isStandardChar(char ch, double width) {
		// Without a Widths table, no code counts as standard.
		if (widths == null)
			return false;

		// In width table
		double defaultWidth = flags;
		if (ch >= firstChar && ch - firstChar < widths.length) {
			defaultWidth = widths[ch - firstChar];
		}

		if (Math.abs(defaultWidth - width) < 0.0011) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean hasGlyph(char ch) {
		// Presence depends only on the Widths range, not on whether a procedure exists.
		if (widths == null || ch < firstChar || ch - firstChar >= widths.length) {
			return false;
		}

		return true;
	}

	@Override
	public boolean hasChar(char ch) {
		// The character must encode, and only the first resulting code is checked.
		byte[] encodedName = this.encodeString(ch + "", true); // we are checking whether the
																// encoding above can decode it
		if (encodedName == null) {
			return false;
		}

		char[] decodedName = PdfByteString.toChars(encodedName);

		char mappedCode = decodedName[0];
		return hasGlyph(mappedCode);
	}

	@Override
	public int getUnitsPerEm() {
		return 1000;
	}

	@Override
	public boolean isFixedWidth() {
		return false;
	}

	@Override
	public String getEncodingName() {
		return null;
	}

	@Override
	public String getFamilyName() {
		return getName();
	}

}
