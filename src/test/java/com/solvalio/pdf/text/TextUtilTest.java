/*
 * Two lines of Helvetica 10 text are built as positions, then checked for extraction, word
 * splitting, search and point or rectangle selection, each giving back the right text with its
 * display-space bounds. One test also checks that a ToUnicode given by name yields a CMap. page()
 * builds a new Vector on every call, so no test sees positions another test has used.
 */
package com.solvalio.pdf.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.font.CMapParser;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.font.cache.CMapConsumer;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.Type0FontParser;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Shown strings become positions whose text, words, matches and selections come back with their
 * places. The page is 200 points high; display space has y down.
 */
public class TextUtilTest {
	/**
	 * Flips y and moves the origin down by the page height: user point (20, 150) maps to display
	 * (20, 200 - 150) = (20, 50).
	 */
	private static final AffineTransform USER_TO_DISPLAY = new AffineTransform(1, 0, 0, -1, 0, 200);

	private static Vector<TextPosition> page() throws Exception {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Subtype", new PdfName("Type1"));
		dict.put("BaseFont", new PdfName("Helvetica"));
		TextState state = new TextState();
		// The font is loaded at size 10, the size that the widths and heights asserted below
		// assume.
		state.font = new FontLoader(null, null).loadFont(dict, 10, null);
		Vector<TextPosition> positions = new Vector<TextPosition>();
		// Each string gets its own text matrix. The second sits 20 user units lower, at display y
		// 200 - 130 = 70 against 50 for the first. The final 1 is what getPageNumber reports
		// later.
		positions.add(TextUtil.toPosition(state, "Hello World".toCharArray(), AffineTransform.getTranslateInstance(20, 150), USER_TO_DISPLAY, 1));
		positions.add(TextUtil.toPosition(state, "again".toCharArray(), AffineTransform.getTranslateInstance(20, 130), USER_TO_DISPLAY, 1));
		return positions;
	}

	@Test
	public void textAndWordsComeBackWithPlaces() throws Exception {
		Vector<TextPosition> positions = page();
		// The two positions come back joined by a newline.
		assertEquals("Hello World\nagain", TextUtil.getText(positions));
		// Space and newline both split, so "Hello World\nagain" gives Hello, World and again, and
		// index 1 is World.
		Vector<TextPosition> words = TextUtil.getWordPositions(positions, " \n");
		assertEquals(3, words.size());
		assertEquals("World", words.get(1).getText());
		Rectangle2D world = words.get(1).getBounds();
		// "Hello " is 25.56 points wide in Helvetica 10, "World" 26.11
		assertEquals(20 + 25.56, world.getMinX(), 0.01);
		assertEquals(26.11, world.getWidth(), 0.01);
		// The top of the word is the baseline's display y, 200 - 150 = 50, less the text's height
		// above it, 7.18 points here. The wider 0.5 tolerance allows for how that height is
		// measured.
		assertEquals(200 - 150 - 7.18, world.getMinY(), 0.5);
		assertEquals(1, words.get(1).getPageNumber());
	}

	@Test
	public void searchFindsWordsAtTheirPlace() throws Exception {
		// The assertions below show the third flag as match case and the fourth as whole words, so
		// lower-case "world" finds "World" here.
		Vector<TextPosition> found = TextUtil.search(page(), "world", false, true);
		assertEquals(1, found.size());
		assertEquals(20 + 25.56, found.get(0).getBounds().getMinX(), 0.01);
		// With match case on, "world" no longer finds "World".
		assertTrue(TextUtil.search(page(), "world", true, false).isEmpty());
		// With whole words on, the prefix "Wor" is not a hit.
		assertTrue(TextUtil.search(page(), "Wor", false, true).isEmpty());
		// The context joins both lines with a space, not with the newline that getText uses.
		assertEquals("Hello World again", TextUtil.find(page(), "again", true, true).get(0).getContext());
	}

	@Test
	public void namedToUnicodeCMapComesFromFontbox() throws Exception {
		PdfDictionary font = new PdfDictionary();
		// ToUnicode is a name rather than a stream, so the CMap must be found by that name and
		// handed to the consumer.
		font.put("ToUnicode", new PdfName("Adobe-Japan1-UCS2"));
		final List<CMapParser> found = new ArrayList<CMapParser>();
		new Type0FontParser().parse(font, new CMapConsumer() {
			public void accept(CMapParser cmap) {
				found.add(cmap);
			}
		});
		// Only the first CMap handed back is checked: this two-byte code must decode to "A".
		assertEquals("A", found.get(0).decode(new byte[] { 0, 34 }, true));
	}

	@Test
	public void selectionTakesTheCharactersBetweenPointsOrInAnArea() throws Exception {
		// (50, 45) lies in the W of World: Hello plus the space ends at 45.56, and y 45 is just
		// above the first baseline at 50. (35, 68) lies in the third letter of "again", which
		// spans about 31.1 to 36.7, so the selection runs from World to "aga".
		assertEquals("World\naga", TextUtil.select(page(), new Point2D.Double(50, 45), new Point2D.Double(35, 68)).getText());
		// x 15 to 43 covers Hello, which spans 20 to about 42.8, and leaves out the space after
		// it. y 40 to 55 touches only the first line.
		assertEquals("Hello", TextUtil.select(page(), new Rectangle2D.Double(15, 40, 28, 15)).getText());
		// x 31 to 49 takes "llo " (about 32.8 to 45.6) from the first line and "ain" from the
		// second. The result keeps one position per line, hence two.
		TextSelection lines = TextUtil.select(page(), new Rectangle2D.Double(31, 40, 18, 35));
		assertEquals("llo \nain", lines.getText());
		assertEquals(2, lines.getPositions().size());
	}
}
