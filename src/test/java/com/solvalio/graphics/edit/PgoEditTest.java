/*
 * Parses small content streams into operator lists and builds graphics objects for them with
 * PgoBuilder. It then edits those objects and renders the changed operators or compares their
 * bytes. Edits write into the same OperatorList the objects were built from, so rendering ops
 * after an edit shows its effect. Content coordinates are y-up, display coordinates are y-down,
 * and at converts a content point into a pixel of the rendered image.
 */
package com.solvalio.graphics.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.core.undo.CompositeUndoable;
import com.solvalio.core.undo.Undoable;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.OperatorCollector;
import com.solvalio.pdf.content.OperatorList;
import com.solvalio.pdf.content.RenderContextTest;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.PdfLexer;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Edits through graphics objects change the operators so that the content draws as asked. The
 * display space is the 100 x 100 page with y down.
 */
public class PgoEditTest {
	/**
	 * Stub render context for the builder: only the page bounds and the initial transform return
	 * values, and every other method returns null or does nothing.
	 */
	static class Host implements RenderContext {
		public void collectRenderPaths(Vector<GraphicsObject> result, Vector<Undoable> undoables) {
		}

		public Shape getPageBounds() {
			return new Rectangle(0, 0, 100, 100);
		}

		public PdfDictionary getPageDictionary() {
			return null;
		}

		public String getResourceName(PdfRef ref) {
			return null;
		}

		public PdfDocument getDocument() {
			return null;
		}

		public void refresh() {
		}

		public void registerName(String name) {
		}

		public String getNameForRef(PdfStream stream) {
			return null;
		}

		public void reset() {
		}

		public AffineTransform getInitialTransform() {
			// Maps a content point (x, y) to (x, 100 - y), turning y-up content into the y-down
			// display space.
			return new AffineTransform(1, 0, 0, -1, 0, 100);
		}
	}

	static OperatorList<ContentOperator> parse(String content) throws PDFException {
		OperatorCollector c = new OperatorCollector(null, null, null);
		c.parse(new PdfLexer(new ByteArrayInputStream(content.getBytes())));
		return c.getOperators();
	}

	static Vector<GraphicsObject> build(OperatorList<ContentOperator> ops) throws PDFException {
		GraphicsState g = new GraphicsState();
		// Uses the same flip as Host so the built objects get display-space bounds; the clip
		// covers the whole page.
		g.ctm = new AffineTransform(1, 0, 0, -1, 0, 100);
		g.clipShape = new Rectangle(0, 0, 100, 100);
		return new PgoBuilder(g, new Host(), null).buildPgos(ops);
	}

	static int at(BufferedImage img, int x, int y) {
		// Row 99 - y is the image row of content y, and the mask drops alpha so results compare as
		// plain RGB.
		return img.getRGB(x, 99 - y) & 0xffffff;
	}

	@Test
	public void recolourOneShape() throws PDFException {
		OperatorList<ContentOperator> ops = parse("1 0 0 rg 10 10 20 20 re f 60 60 20 20 re f");
		Vector<GraphicsObject> pgos = build(ops);
		assertEquals(2, pgos.size());
		// The content rectangle spans y 10..30, which the flip turns into display y 70..90, hence
		// Rectangle(10, 70, 20, 20).
		assertEquals(new Rectangle(10, 70, 20, 20), pgos.get(0).getBounds().getBounds());
		pgos.get(0).setColor(Color.green, null);
		BufferedImage img = RenderContextTest.render(ops);
		// Point (20, 20) lies in the recoloured first square and (70, 70) lies in the untouched
		// second one.
		assertEquals(0x00ff00, at(img, 20, 20));
		assertEquals(0xff0000, at(img, 70, 70));
	}

	@Test
	public void undoTakesBackLineWidthChange() throws PDFException {
		OperatorList<ContentOperator> ops = parse("0 0 m 10 0 l S");
		byte[] before = ops.toBytes();
		Vector<Undoable> undo = new Vector<Undoable>();
		((StrokeFillPgo) build(ops).get(0)).setLineWidth(3, undo);
		// The new width is set by a "3 w" placed ahead of the path; the failure message shows the
		// whole content.
		assertTrue(new String(ops.toBytes()).startsWith("3 w"), new String(ops.toBytes()));
		new CompositeUndoable(undo).undo();
		// Undo must restore the original bytes exactly, not just an equal drawing.
		assertEquals(new String(before), new String(ops.toBytes()));
	}

	@Test
	public void redactFilledPath() throws PDFException {
		OperatorList<ContentOperator> ops = parse("0 0 1 rg 0 0 100 100 re f");
		StrokeFillPgo pgo = (StrokeFillPgo) build(ops).get(0);
		// The rectangle 40..60 is symmetric about the page middle, so it covers the same area in
		// display and content space.
		pgo.redact(new Rectangle(40, 40, 20, 20));
		BufferedImage img = RenderContextTest.render(ops);
		assertEquals(0xffffff, at(img, 50, 50));
		assertEquals(0x0000ff, at(img, 10, 10));
	}

	@Test
	public void reorderKeepsClipAroundObject() throws PDFException {
		OperatorList<ContentOperator> ops = parse("0 0 50 50 re W n 1 0 0 rg 10 10 80 80 re f");
		Vector<GraphicsObject> pgos = build(ops);
		// The expected sequence shows the object's operators enclosed in a save/restore pair. The
		// render below shows the clip to 0..50 still limits the fill.
		PgoReorderer.reorderPgos(ops, pgos, new Vector<Undoable>());
		StringBuilder names = new StringBuilder();
		for (ContentOperator op : ops)
			names.append(op.getClass().getSimpleName()).append(' ');
		assertEquals("SetColorSpaceColor SaveState PathOperator PaintPath RestoreState ", names.toString());
		BufferedImage img = RenderContextTest.render(ops);
		assertEquals(0xff0000, at(img, 20, 20));
		// (20, 20) is inside both clip and fill and paints red; (60, 60) is inside the fill but
		// outside the clip, so it stays white.
		assertEquals(0xffffff, at(img, 60, 60));
	}
}
