/*
 * Turns the shown strings of a page into text, words, search hits and selections. getTextPositions
 * walks the content through RenderContext.collectText, and toPosition makes one TextPosition per
 * string, with a text-space box per character and a space inserted at each wide gap. Every later
 * operation calls flatten, which maps the boxes to display space as Items and places separator
 * Items for line breaks and spaces between them. getText joins the Items, while the word, find and
 * select methods cut them at separators and rebuild positions with addPosition. Each box's corners
 * run start-top, end-top, start-bottom, end-bottom, and Item depends on that order.
 */
package com.solvalio.pdf.text;

import com.solvalio.font.GlyphRun;
import com.solvalio.font.PDFFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Text extraction: the shown strings of a page with their places, and the page text, words,
 * matches and selections built from them. Characters follow in content order; a line break goes
 * where the baseline moves by more than half a line, a space where a gap is wider than the letter
 * spacing and half a space of the font.
 */
public class TextUtil {
	/**
	 * Separates the texts of pages in the text of a document.
	 */
	public static final String PAGE_SEPARATOR = "\n";

	/**
	 * The words of a text: the runs between white space and punctuation.
	 */
	public static Vector<String> splitWords(String text) {
		Vector<String> words = new Vector<String>();
		if (text != null) {
			// StringTokenizer never returns empty tokens, so "a, b." gives [a, b]. Apostrophes and
			// hyphens are not delimiters, so "don't" stays one word.
			StringTokenizer tokens = new StringTokenizer(text, " \t\n\r\f,;:.!?\"()[]{}<>/");
			while (tokens.hasMoreTokens()) {
				words.add(tokens.nextToken());
			}
		}
		return words;
	}

	/**
	 * The text with each character that has a mirrored form (brackets, less and greater than)
	 * replaced by it, for writing right-to-left runs.
	 */
	public static String mirrorChars(String text) {
		// Characters stand in pairs at even and odd indices, so index ^ 1 gives the partner: '('
		// at 0 becomes ')' at 1, and '>' at 3 becomes '<' at 2.
		String pairs = "()<>[]{}\u00AB\u00BB\u2039\u203A";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int p = pairs.indexOf(c);
			sb.append(p < 0 ? c : pairs.charAt(p ^ 1));
		}
		return sb.toString();
	}

	/**
	 * The shown strings of a page's content, in content order, each with its characters' places
	 * (PDF user space) and the transform to display space.
	 */
	public static Vector<TextPosition> getTextPositions(List<ContentOperator> operators, PdfResources resources, FontLoader fontLoader, final AffineTransform userToDisplay, final int pageNumber) throws PDFException {
		final Vector<TextPosition> positions = new Vector<TextPosition>();
		// Strings for which toPosition returns null, because there is no font or no glyphs, are
		// dropped.
		RenderContext.collectText(operators, resources, fontLoader, new TextListener() {
			public void showText(GlyphRun run, AffineTransform textToUser) {
				TextPosition p = toPosition(run, textToUser, userToDisplay, pageNumber);
				if (p != null) {
					positions.add(p);
				}
			}
		});
		return positions;
	}

	/**
	 * The position of a shown string, laid out in its font with the text state's spacing.
	 */
	public static TextPosition toPosition(TextState state, char[] codes, AffineTransform textToUser, AffineTransform userToDisplay, int pageNumber) {
		// Without a font or codes the result is null; otherwise the font lays out the codes with
		// the state's spacing, and the glyph-run overload does the rest.
		return state.font == null || codes.length == 0 ? null : toPosition(state.font.getGlyphRun(state, null, codes), textToUser, userToDisplay, pageNumber);
	}

	/**
	 * The position of a glyph run: each glyph box from the font's descent to its ascent, mapped
	 * from text space to user space.
	 */
	public static TextPosition toPosition(GlyphRun run, AffineTransform textToUser, AffineTransform userToDisplay, int pageNumber) {
		PDFFont font = run.getRunFont();
		List<GlyphRun.Glyph> glyphs = run.getGlyphs();
		if (font == null || glyphs.isEmpty()) {
			return null;
		}
		double size = font.getSize();
		double top = font.getAscent();
		double bottom = font.getDescent();
		// Ascent and descent spanning less than 30% of the size are replaced. For example, size 12
		// with ascent 2 and descent -1 spans 3 < 3.6, so the box becomes 9.6 to -2.4.
		if (Math.abs(top - bottom) < Math.abs(size) * 0.3) {
			top = 0.8 * size;
			bottom = -0.2 * size;
		}
		// a gap wider than the letter spacing and half a space ends a word (TJ kerning)
		int space = font.getEncoding() != null ? font.getEncoding().indexOf(' ') : -1;
		double spaceWidth = space >= 0 ? font.getWidthOf((char) space) : 0;
		// Uses the space width, or a quarter of the size when the encoding has no usable space.
		// For example, size 10, space width 3 and no letter spacing give 0 + 3 / 2 = 1.5.
		double gap = run.getState().charSpacing + (spaceWidth > 0 && spaceWidth < Math.abs(size) ? spaceWidth : Math.abs(size) / 4) / 2;
		List<String> texts = new ArrayList<String>();
		List<double[]> boxes = new ArrayList<double[]>();
		for (int i = 0; i < glyphs.size(); i++) {
			GlyphRun.Glyph g = glyphs.get(i);
			// A glyph without mapped text falls back to its code as a one-character string.
			String text = g.text != null ? g.text : String.valueOf(g.code);
			char c = text.length() == 1 ? text.charAt(0) : 0;
			if (c >= '\uFB00' && c <= '\uFB06' || c >= '\uFE10' && c <= '\uFE4F') {
				// a ligature (fi, ffl...) gives its letters and a vertical form (of a -V CMap) its
				// character, so that words and searches find them
				text = Normalizer.normalize(text, Normalizer.Form.NFKC);
			}
			double end = i > 0 ? glyphs.get(i - 1).x + glyphs.get(i - 1).advance : 0;
			// With the previous glyph at x 0 and advance 5, a glyph at x 7 leaves a gap of 2 >
			// 1.5. A space box is then added from 5 to 7, built on the previous glyph, unless
			// either side already has a space.
			if (i > 0 && g.x - end > gap && !texts.get(texts.size() - 1).endsWith(" ") && !text.startsWith(" ")) {
				texts.add(" ");
				boxes.add(box(font, glyphs.get(i - 1), end, g.x - end, top, bottom));
			}
			texts.add(text);
			boxes.add(box(font, g, g.x, g.advance, top, bottom));
		}
		// Eight doubles per text: each box's four corners are mapped to user space, so quads[8i]
		// to quads[8i + 7] belong to texts[i].
		double[] quads = new double[8 * texts.size()];
		for (int i = 0; i < texts.size(); i++) {
			textToUser.transform(boxes.get(i), 0, quads, 8 * i, 4);
		}
		TextPosition p = new TextPosition(texts.toArray(new String[texts.size()]), quads, userToDisplay, pageNumber);
		// The word gap is carried into user space along the writing direction, which is y for
		// vertical fonts. A transform scaling by 2 turns 1.5 into 3, and signum keeps a gap made
		// negative by letter spacing negative.
		Point2D along = textToUser.deltaTransform(font.getWritingMode() == 1 ? new Point2D.Double(0, gap) : new Point2D.Double(gap, 0), null);
		p.setWordGap(Math.signum(gap) * Math.hypot(along.getX(), along.getY()));
		return p;
	}

	/**
	 * The box (text space, four corners) of a glyph from x along the baseline.
	 */
	private static double[] box(PDFFont font, GlyphRun.Glyph g, double x, double advance, double top, double bottom) {
		// Vertical boxes come from the glyph's width, vx and vy rather than from top and bottom,
		// and their third-to-fourth corner edge points toward smaller y, down the column.
		if (font.getWritingMode() == 1) {
			// a vertical run reads down the column; the top of its characters faces right; the cell
			// of a glyph starts 880 units (the default vy) above its baseline
			double y = 0.88 * font.getSize() - g.vy - x;
			double right = font.getWidthOf(g.rawCode) - g.vx;
			return new double[] { right, y, right, y - advance, -g.vx, y, -g.vx, y - advance };
		}
		return new double[] { x, top, x + advance, top, x, bottom, x + advance, bottom };
	}

	/**
	 * A character (or a line break or space that the layout implies) with its place in display
	 * space.
	 */
	private static class Item {
		final String text;
		/**
		 * quad is in user space and is null for a separator Item; display holds the same four
		 * corners in display space and stays all zeros for separators.
		 */
		final double[] quad;
		final double[] display = new double[8];
		final TextPosition owner;
		/**
		 * height is the display distance between the first and third corners, at least 1.
		 */
		double height;
		double wordGap;
		/**
		 * dx and dy form the unit direction along the bottom edge; (1, 0) stays when that edge has
		 * no length.
		 */
		double dx = 1, dy;

		Item(String text, double[] quad, TextPosition owner) {
			this.text = text;
			this.quad = quad;
			this.owner = owner;
			if (quad != null) {
				owner.getTransform().transform(quad, 0, display, 0, 4);
				height = Math.max(Math.hypot(display[0] - display[4], display[1] - display[5]), 1);
				double gap = owner.getWordGap();
				// Without a word gap (NaN), 15% of the height is used. Otherwise the user-space
				// gap is scaled by the square root of the determinant, the transform's average
				// scale; a transform scaling by 2 turns 3 into 6.
				wordGap = Double.isNaN(gap) ? height * 0.15 : gap * Math.sqrt(Math.abs(owner.getTransform().getDeterminant()));
				double len = Math.hypot(display[6] - display[4], display[7] - display[5]);
				if (len > 0) {
					dx = (display[6] - display[4]) / len;
					dy = (display[7] - display[5]) / len;
				}
			}
		}

		boolean isGlyph() {
			return quad != null;
		}

		double centerX() {
			// The centre is the midpoint of the first and fourth corners, which lie on one
			// diagonal.
			return (display[0] + display[6]) / 2;
		}

		double centerY() {
			return (display[1] + display[7]) / 2;
		}
	}

	private static List<Item> flatten(Vector<TextPosition> positions) {
		List<Item> items = new ArrayList<Item>();
		Item prev = null;
		// prev only ever holds glyph Items, so each separator is decided between two real
		// characters, also across the end of one TextPosition and the start of the next.
		for (TextPosition p : positions) {
			int n = p.getCharCount();
			// A position without per-character data still gives one Item for its whole text and
			// its first quadrilateral.
			for (int i = 0; i < Math.max(n, 1); i++) {
				double[] quad = n > 0 ? p.getCharQuad(i) : p.getPDFQuadrilaterals();
				if (quad == null || quad.length < 8) {
					continue;
				}
				Item item = new Item(n > 0 ? p.getCharText(i) : p.getText(), quad, p);
				if (prev != null) {
					String sep = separator(prev, item);
					if (sep != null) {
						// The separator is owned by the later position.
						items.add(new Item(sep, null, p));
					}
				}
				items.add(item);
				prev = item;
			}
		}
		return items;
	}

	/**
	 * What stands between two characters: a line break when the direction turns or their boxes
	 * overlap across the line by less than half the lower box (a raised or lowered character that
	 * follows at once stays on its line), a space when the gap between two shown strings is wider
	 * than the word gap of either (toPosition puts the spaces within one) and neither is white
	 * space, else nothing.
	 */
	private static String separator(Item a, Item b) {
		// (vx, vy) runs from the end of a's bottom edge to the start of b's. along is its part in
		// a's direction, and across is the signed part at right angles to it.
		double vx = b.display[4] - a.display[6];
		double vy = b.display[5] - a.display[7];
		double along = vx * a.dx + vy * a.dy;
		double across = vy * a.dx - vx * a.dy;
		double h = Math.max(a.height, b.height);
		double overlap = Math.min(a.height, b.height - across) - Math.max(0, -across);
		// A dot product below 0.9 means the directions differ by more than about 26 degrees.
		boolean turned = a.dx * b.dx + a.dy * b.dy < 0.9;
		// A partial overlap still keeps one line when b follows within one height. For example, an
		// overlap of 2 against half of 6, with along 1 and height 10, gives no break.
		if (turned || overlap < Math.min(a.height, b.height) / 2 && (overlap <= 0 || Math.abs(along) > h)) {
			return "\n";
		}
		boolean white = a.text.endsWith(" ") || b.text.startsWith(" ");
		// Within one owner, toPosition already placed the spaces, so only a step between positions
		// wider than the smaller word gap counts. A step of 4 against gaps of 5 and 3 gives a
		// space, and a jump back of more than two heights always does.
		if (!white && (a.owner != b.owner && along > Math.min(a.wordGap, b.wordGap) || along < -h * 2)) {
			return " ";
		}
		return null;
	}

	/**
	 * The text of a page from its shown strings, with line breaks and spaces where the layout
	 * has them.
	 */
	public static String getText(Vector<TextPosition> positions) {
		StringBuilder sb = new StringBuilder();
		for (Item item : flatten(positions)) {
			sb.append(item.text);
		}
		return sb.toString();
	}

	/**
	 * The words of a page: runs of characters between delimiter characters, spaces and line
	 * breaks, each with its place.
	 */
	public static Vector<TextPosition> getWordPositions(Vector<TextPosition> positions, String delimiters) {
		Vector<TextPosition> words = new Vector<TextPosition>();
		List<Item> word = new ArrayList<Item>();
		for (Item item : flatten(positions)) {
			// Separator Items always end a word, but a space inserted by toPosition is a glyph
			// Item and ends one only when the delimiters include ' '.
			boolean delimiter = !item.isGlyph() || (item.text.length() == 1 && delimiters.indexOf(item.text.charAt(0)) >= 0);
			if (delimiter) {
				addPosition(words, word);
				word.clear();
			} else {
				word.add(item);
			}
		}
		// The last word has no delimiter after it and is flushed here.
		addPosition(words, word);
		return words;
	}

	/**
	 * Adds the position of characters on one line.
	 */
	private static void addPosition(Vector<TextPosition> list, List<Item> items) {
		// Only glyph Items give boxes, while the text built below still includes separators.
		List<Item> glyphs = new ArrayList<Item>();
		for (Item item : items) {
			if (item.isGlyph()) {
				glyphs.add(item);
			}
		}
		if (glyphs.isEmpty()) {
			return;
		}
		String[] texts = new String[glyphs.size()];
		double[] quads = new double[8 * texts.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = glyphs.get(i).text;
			System.arraycopy(glyphs.get(i).quad, 0, quads, 8 * i, 8);
		}
		// Transform and page come from the first character's position.
		TextPosition owner = glyphs.get(0).owner;
		TextPosition p = new TextPosition(texts, quads, owner.getTransform(), owner.getPageNumber());
		StringBuilder text = new StringBuilder();
		for (Item item : items) {
			text.append(item.text);
		}
		// The temporary position only supplies the shape and angle; the stored one keeps the
		// joined text.
		list.add(new TextPosition(text.toString(), p.getPDFSelectionShape(), p.getAngle(), p.getTransform(), p.getPageNumber(), p.getPDFQuadrilaterals()));
	}

	/**
	 * One position for characters that may span lines: a quadrilateral per line.
	 */
	private static TextPosition span(List<Item> items) {
		Vector<TextPosition> lines = new Vector<TextPosition>();
		StringBuilder text = new StringBuilder();
		List<Item> line = new ArrayList<Item>();
		for (Item item : items) {
			text.append(item.text);
			// Each line break closes a line, so a match spanning two lines gets one quadrilateral
			// per line while its text keeps the break.
			if (!item.isGlyph() && item.text.equals("\n")) {
				addPosition(lines, line);
				line.clear();
			} else {
				line.add(item);
			}
		}
		addPosition(lines, line);
		// With no glyph at all the result is null, which find skips.
		if (lines.isEmpty()) {
			return null;
		}
		double[] quads = new double[8 * lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			System.arraycopy(lines.get(i).getPDFQuadrilaterals(), 0, quads, 8 * i, 8);
		}
		TextPosition first = lines.get(0);
		return new TextPosition(text.toString(), TextPosition.toShape(quads), first.getAngle(), first.getTransform(), first.getPageNumber(), quads);
	}

	/**
	 * The places of every occurrence of a text on a page.
	 */
	public static Vector<TextPosition> search(Vector<TextPosition> positions, String text, boolean caseSensitive, boolean wholeWord) {
		Vector<TextPosition> found = new Vector<TextPosition>();
		for (TextPosition match : find(positions, text, caseSensitive, wholeWord)) {
			// The copies drop the context that find adds.
			found.add(new TextPosition(match.getText(), match.getPDFSelectionShape(), match.getAngle(), match.getTransform(), match.getPageNumber(), match.getPDFQuadrilaterals()));
		}
		return found;
	}

	/**
	 * Every occurrence of a text on a page with the text around it (up to 30 characters on each
	 * side, line breaks as spaces).
	 */
	public static Vector<TextPositionWithContext> find(Vector<TextPosition> positions, String text, boolean caseSensitive, boolean wholeWord) {
		Vector<TextPositionWithContext> found = new Vector<TextPositionWithContext>();
		List<Item> items = flatten(positions);
		StringBuilder page = new StringBuilder();
		List<Integer> owners = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			// owners maps every character of the page string to its Item, because a normalized
			// ligature gives one Item several characters.
			for (int j = 0; j < items.get(i).text.length(); j++) {
				page.append(items.get(i).text.charAt(j));
				owners.add(i);
			}
		}
		String all = page.toString();
		int n = text == null ? 0 : text.length();
		// A null or empty text matches nothing.
		for (int start = 0; n > 0 && start + n <= all.length(); start++) {
			if (!all.regionMatches(!caseSensitive, start, text, 0, n)) {
				continue;
			}
			// A whole-word match needs a character that is neither letter nor digit, or the page
			// edge, on both sides, so "cat" is not found in "cats".
			if (wholeWord && ((start > 0 && Character.isLetterOrDigit(all.charAt(start - 1))) || (start + n < all.length() && Character.isLetterOrDigit(all.charAt(start + n))))) {
				continue;
			}
			// The match covers every Item from the one holding its first character to the one
			// holding its last, separators included.
			TextPosition match = span(items.subList(owners.get(start), owners.get(start + n - 1) + 1));
			if (match != null) {
				int from = Math.max(0, start - 30);
				// Replacing '\n' by a space keeps the length, so start - from still points at the
				// match inside the context; at start 10, from is 0 and the offset is 10.
				String context = all.substring(from, Math.min(all.length(), start + n + 30)).replace('\n', ' ');
				found.add(new TextPositionWithContext(match, context, start - from));
			}
			// Together with start++ the search resumes after the match, so hits never overlap:
			// "aa" in "aaaa" is found at 0 and 2 only.
			start += n - 1;
		}
		return found;
	}

	/**
	 * The characters whose centres lie in an area of display space.
	 */
	public static TextSelection select(Vector<TextPosition> positions, Rectangle2D area) {
		List<Item> items = flatten(positions);
		List<Item> chosen = new ArrayList<Item>();
		int last = -1;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (item.isGlyph() && area.contains(item.centerX(), item.centerY())) {
				if (last >= 0 && i > last + 1) {
					// Chosen characters that are not neighbours get one separator between them:
					// the single skipped Item if it is a separator, otherwise a space.
					Item between = i == last + 2 && !items.get(i - 1).isGlyph() ? items.get(i - 1) : new Item(" ", null, item.owner);
					// A line end among the skipped items keeps the lines apart.
					for (Item skipped : items.subList(last + 1, i)) {
						if (!skipped.isGlyph() && skipped.text.equals("\n")) {
							between = skipped;
						}
					}
					// With chosen Items at 3 and 7 and a "\n" at 5, that break is added instead of
					// a space.
					chosen.add(between);
				}
				chosen.add(item);
				last = i;
			}
		}
		return selection(chosen);
	}

	/**
	 * The characters from the one nearest to a point to the one nearest to another (display
	 * space), in content order.
	 */
	public static TextSelection select(Vector<TextPosition> positions, Point2D from, Point2D to) {
		List<Item> items = flatten(positions);
		int a = nearest(items, from);
		int b = nearest(items, to);
		// a is -1 only when the page has no glyph, and then b is -1 too.
		if (a < 0) {
			return selection(new ArrayList<Item>());
		}
		// The range includes the separator Items between the two ends, whichever end comes first
		// in content order.
		return selection(items.subList(Math.min(a, b), Math.max(a, b) + 1));
	}

	private static int nearest(List<Item> items, Point2D p) {
		int best = -1;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (item.isGlyph()) {
				double d = p.distance(item.centerX(), item.centerY());
				// The comparison is strict, so on a tie the earlier Item wins.
				if (d < bestDistance) {
					best = i;
					bestDistance = d;
				}
			}
		}
		return best;
	}

	private static TextSelection selection(List<Item> items) {
		Vector<TextPosition> lines = new Vector<TextPosition>();
		StringBuilder text = new StringBuilder();
		List<Item> line = new ArrayList<Item>();
		for (Item item : items) {
			text.append(item.text);
			// Line breaks split the chosen Items into one position per line, while the text keeps
			// every separator.
			if (!item.isGlyph() && item.text.equals("\n")) {
				addPosition(lines, line);
				line.clear();
			} else {
				line.add(item);
			}
		}
		addPosition(lines, line);
		return new TextSelection(text.toString(), lines);
	}
}
