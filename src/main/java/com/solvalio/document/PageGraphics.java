/*
 * Every drawing call takes the same path. The clip is first synced into the page's current content
 * stream. The paint is then adjusted for composite alpha and gradient placement. Finally the
 * shape, text or image goes to a Page method together with the current transform. A graphics
 * object made by create carries its own transform, paint, stroke, font and hints. PDFException
 * from the page is rethrown unchecked, because Graphics2D methods cannot declare it.
 */
package com.solvalio.document;

import com.solvalio.document.content.ContentStream;
import com.solvalio.pdf.PDFException;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Hashtable;
import java.util.Map;

/**
 * A Graphics2D that writes what is drawn on it into the content of a page, in the page's display
 * space (top-left origin, y down, points). Shapes become PDF paths, text becomes PDF text in a
 * font registered with the page (or glyph outlines when the font cannot be used), images become
 * image XObjects. Colour alpha and the alpha of an AlphaComposite go into graphics states;
 * GradientPaint becomes a shading pattern; other paints are written as their colour. The clip is
 * kept in the content stream. XOR mode and copyArea have no PDF counterpart: XOR draws in paint
 * mode and copyArea draws nothing.
 */
public class PageGraphics extends Graphics2D {
	/**
	 * A 1x1 image's graphics, used only for the device configuration and for font metrics. Its
	 * hints match getFontRenderContext (antialiased, fractional), so measured widths agree with
	 * placed text.
	 */
	private static final Graphics2D SCRATCH = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
	static {
		SCRATCH.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		SCRATCH.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	private final Page page;
	/**
	 * Maps user space to display space. translate, rotate and the like change it in place;
	 * getTransform and setTransform always copy, so no outside reference sees those changes.
	 */
	private AffineTransform transform = new AffineTransform();
	private Paint paint = Color.black;
	private Color background = Color.white;
	private Stroke stroke = new BasicStroke();
	private Font font = new Font("Helvetica", Font.PLAIN, 12);
	private Composite composite = AlphaComposite.SrcOver;
	/**
	 * The clip in display space; null for none. Replaced, never changed in place, since the
	 * content stream keeps the instance it was last given.
	 */
	private Area clip;
	private RenderingHints hints = new RenderingHints(null);

	/**
	 * @param stream
	 *            the stream the page draws into now; later drawing goes to whatever stream the page
	 *            draws into then
	 */
	public PageGraphics(Page page, ContentStream stream) {
		// The stream argument is not kept: each drawing call asks the page for its current content
		// stream.
		this.page = page;
	}

	private PageGraphics(PageGraphics g) {
		page = g.page;
		// Copied, so transforms applied to the new graphics leave this one alone.
		transform = new AffineTransform(g.transform);
		paint = g.paint;
		background = g.background;
		stroke = g.stroke;
		font = g.font;
		composite = g.composite;
		// The same Area instance is shared; clip and setClip always build a new one, so neither
		// graphics sees the other's later clip changes.
		clip = g.clip;
		hints = (RenderingHints) g.hints.clone();
	}

	public Page getPage() {
		return page;
	}

	private static RuntimeException wrap(PDFException e) {
		// Keeps the PDFException as the cause of an unchecked exception.
		return new RuntimeException(e.getMessage(), e);
	}

	private void applyClip() throws PDFException {
		ContentStream stream = page.getContentStream();
		// Only a clip that differs from the one the stream last received is written, so repeated
		// drawing under one clip emits it once. A null clip against a null stream clip writes
		// nothing.
		if (clip == null ? stream.currentClip != null : !clip.equals(stream.currentClip)) {
			page.setClip(clip);
		}
	}

	private float getAlpha() {
		// Only an AlphaComposite's alpha is used, not its rule; any other composite counts as
		// opaque.
		return composite instanceof AlphaComposite ? ((AlphaComposite) composite).getAlpha() : 1f;
	}

	/**
	 * The paint as written: composite alpha folded into a colour, gradient points taken into
	 * display space.
	 */
	private Paint effectivePaint() {
		// A colour with alpha 200 under a composite alpha of 0.5 becomes alpha round(100.0) = 100.
		float alpha = getAlpha();
		if (paint instanceof Color && alpha < 1) {
			Color c = (Color) paint;
			return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(c.getAlpha() * alpha));
		}
		// Gradient end points are mapped by the transform into display space; an identity
		// transform keeps the paint as it is. Composite alpha is folded only into a Color.
		if (paint instanceof GradientPaint && !transform.isIdentity()) {
			GradientPaint gp = (GradientPaint) paint;
			return new GradientPaint(transform.transform(gp.getPoint1(), null), gp.getColor1(), transform.transform(gp.getPoint2(), null),
					gp.getColor2(), gp.isCyclic());
		}
		return paint;
	}

	// --------------------------------------------------------------------------
	// drawing

	@Override
	public void fill(Shape s) {
		try {
			// The clip goes first because the content stream is sequential, and a shape written
			// before its clip would escape it.
			applyClip();
		} catch (PDFException e) {
			throw wrap(e);
		}
		page.fillShape(s, effectivePaint(), 0, 0, transform);
	}

	/**
	 * A BasicStroke under a transform that scales evenly is written as a PDF stroke with its
	 * width, caps, joins and dashes; any other stroke is filled as its outline.
	 */
	@Override
	public void draw(Shape s) {
		int type = transform.getType();
		// Under a uniform scale, rotation, flip or translation, a BasicStroke keeps its look with
		// a single width. A non-uniform scale or a shear needs the stroked outline filled instead.
		if (!(stroke instanceof BasicStroke) || (type & (AffineTransform.TYPE_GENERAL_SCALE | AffineTransform.TYPE_GENERAL_TRANSFORM)) != 0) {
			fill(stroke.createStrokedShape(s));
			return;
		}
		BasicStroke bs = (BasicStroke) stroke;
		// The square root of the determinant's magnitude is the uniform scale factor: scale(2, 2)
		// gives det 4 and factor 2, so width 1.5 is written as 3.
		double scale = Math.sqrt(Math.abs(transform.getDeterminant()));
		try {
			applyClip();
			ContentStream stream = page.getContentStream();
			stream.setLineWidth((float) (bs.getLineWidth() * scale));
			// BasicStroke's cap and join constants are 0, 1 and 2 in the same order as the PDF J
			// and j operands, so they are written as numbers. The miter limit is a ratio and is
			// not scaled.
			stream.append(bs.getEndCap() + " J\n" + bs.getLineJoin() + " j\n" + bs.getMiterLimit() + " M\n");
			StringBuilder dash = new StringBuilder("[");
			float[] d = bs.getDashArray();
			// Dash lengths and phase scale like the width: {3, 1} with phase 1 at factor 2 give
			// "[6.0 2.0] 2.0 d".
			for (int i = 0; d != null && i < d.length; i++) {
				dash.append(i > 0 ? " " : "").append((float) (d[i] * scale));
			}
			// A solid stroke still writes "[] 0 d", so a dash left in the stream by an earlier
			// draw does not carry over.
			stream.append(dash.append("] ").append(d == null ? 0 : (float) (bs.getDashPhase() * scale)).append(" d\n").toString());
		} catch (PDFException e) {
			throw wrap(e);
		}
		page.strokeShape(s, effectivePaint(), 0, 0, transform);
	}

	@Override
	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	@Override
	public void drawString(String str, float x, float y) {
		// An empty string writes nothing, not even the clip.
		if (str.length() == 0) {
			return;
		}
		try {
			applyClip();
			page.drawText(str, font, effectivePaint(), x, y, transform);
		} catch (PDFException e) {
			throw wrap(e);
		}
	}

	/**
	 * Styled text is drawn as the outlines of its layout, run by run in the run's colour.
	 */
	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		// TextLayout rejects empty text, so an empty range returns before a layout is built.
		if (iterator.getEndIndex() <= iterator.getBeginIndex()) {
			return;
		}
		// The layout draws back through this object, so clip, transform and paint apply as for any
		// shape.
		new TextLayout(iterator, getFontRenderContext()).draw(this, x, y);
	}

	@Override
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		// The outline is taken at (x, y) in user space and filled, so the glyphs follow the
		// current transform and clip.
		fill(g.getOutline(x, y));
	}

	private boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, AffineTransform t) {
		// Zero width or height draws nothing and reports success. Callers that have no size pass
		// -1.
		if (img == null || width == 0 || height == 0) {
			return true;
		}
		// getWidth(null) passes no observer, so no notification follows this false result.
		if (img.getWidth(null) <= 0 || img.getHeight(null) <= 0) {
			// not loaded yet
			return false;
		}
		float alpha = getAlpha();
		try {
			applyClip();
			// Composite alpha is passed only when it is below 1; otherwise null is passed.
			page.drawImage(img, x, y, width, height, bgcolor, t, null, alpha < 1 ? Float.valueOf(alpha) : null);
		} catch (PDFException e) {
			throw wrap(e);
		}
		return true;
	}

	@Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		// xform is applied after the graphics transform, in the image's own space, and the image
		// is placed at its origin.
		AffineTransform t = new AffineTransform(transform);
		if (xform != null) {
			t.concatenate(xform);
		}
		return drawImage(img, 0, 0, -1, -1, null, t);
	}

	@Override
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		// filter with a null destination creates a new image, which is then drawn at (x, y).
		drawImage(op == null ? img : op.filter(img, null), x, y, null);
	}

	@Override
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		if (img instanceof BufferedImage) {
			drawImage((BufferedImage) img, xform, null);
			return;
		}
		// Any other RenderedImage is copied, through a compatible raster, into a BufferedImage
		// with the same colour model and drawn like one.
		WritableRaster raster = img.getColorModel().createCompatibleWritableRaster(img.getWidth(), img.getHeight());
		img.copyData(raster);
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		drawImage(new BufferedImage(img.getColorModel(), raster, img.getColorModel().isAlphaPremultiplied(), props), xform, null);
	}

	@Override
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return drawImage(img, x, y, -1, -1, null, transform);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		return drawImage(img, x, y, -1, -1, bgcolor, transform);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		// A negative width or height returns true without drawing; the || cuts the call short.
		return width < 0 || height < 0 || drawImage(img, x, y, width, height, null, transform);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		return width < 0 || height < 0 || drawImage(img, x, y, width, height, bgcolor, transform);
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
	}

	/**
	 * The source rectangle is cut out of the image and mapped onto the destination rectangle;
	 * swapped corners mirror it.
	 */
	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor,
			ImageObserver observer) {
		if (img == null) {
			return true;
		}
		int iw = img.getWidth(null);
		int ih = img.getHeight(null);
		if (iw <= 0 || ih <= 0) {
			return false;
		}
		// Normalises the source corners and clips them to the image. Corners (10,0) and (30,20) in
		// a 100x100 image give x 10, y 0, width 20 and height 20.
		Rectangle src = new Rectangle(Math.min(sx1, sx2), Math.min(sy1, sy2), Math.abs(sx2 - sx1), Math.abs(sy2 - sy1))
				.intersection(new Rectangle(0, 0, iw, ih));
		// An empty source also covers sx1 == sx2 and sy1 == sy2, so the scale below never divides
		// by zero.
		if (src.isEmpty() || dx1 == dx2 || dy1 == dy2) {
			return true;
		}
		BufferedImage part = toBufferedImage(img).getSubimage(src.x, src.y, src.width, src.height);
		AffineTransform t = new AffineTransform(transform);
		t.translate(dx1, dy1);
		// Maps source units to destination units. The scale goes negative for swapped corners: sx1
		// 30 and sx2 10 drawn onto 0 to 40 give -2.
		t.scale((double) (dx2 - dx1) / (sx2 - sx1), (double) (dy2 - dy1) / (sy2 - sy1));
		// Puts the cut-out part back at its offset from sx1, sy1. With sx1 30 and src.x 10 that
		// offset is -20, so part pixel 0 lands at 40 and pixel 20 at 0.
		t.translate(src.x - sx1, src.y - sy1);
		return drawImage(part, 0, 0, src.width, src.height, bgcolor, t);
	}

	private static BufferedImage toBufferedImage(Image img) {
		if (img instanceof BufferedImage) {
			return (BufferedImage) img;
		}
		// Any other Image is drawn into an ARGB image of its own size; callers have already
		// checked that the size is known.
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));
	}

	@Override
	public void drawRect(int x, int y, int width, int height) {
		draw(new Rectangle(x, y, width, height));
	}

	/**
	 * Fills with the background colour.
	 */
	@Override
	public void clearRect(int x, int y, int width, int height) {
		// Paint and composite are swapped for the background and SrcOver, then restored, so a
		// translucent composite does not thin the background.
		Paint p = paint;
		Composite c = composite;
		paint = background;
		composite = AlphaComposite.SrcOver;
		fillRect(x, y, width, height);
		paint = p;
		composite = c;
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	@Override
	public void fillOval(int x, int y, int width, int height) {
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// Drawn arcs stay open and filled arcs close as a pie, as Graphics defines them.
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		// Fewer than two points make no segment, so nothing is drawn.
		if (nPoints < 2) {
			return;
		}
		Path2D.Float path = new Path2D.Float();
		path.moveTo(xPoints[0], yPoints[0]);
		for (int i = 1; i < nPoints; i++) {
			path.lineTo(xPoints[i], yPoints[i]);
		}
		draw(path);
	}

	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(new Polygon(xPoints, yPoints, nPoints));
	}

	/**
	 * Page content cannot be read back, so nothing is copied.
	 */
	@Override
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
	}

	@Override
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		if (onStroke) {
			// The stroke is applied in user space and the result is mapped by the transform, so
			// rect is tested in display space.
			s = stroke.createStrokedShape(s);
		}
		return transform.createTransformedShape(s).intersects(rect);
	}

	// --------------------------------------------------------------------------
	// state

	@Override
	public Graphics create() {
		return new PageGraphics(this);
	}

	/**
	 * The content stream belongs to the page, so there is nothing to release.
	 */
	@Override
	public void dispose() {
	}

	@Override
	public GraphicsConfiguration getDeviceConfiguration() {
		// Comes from the scratch image, since a page has no device of its own.
		return SCRATCH.getDeviceConfiguration();
	}

	@Override
	public void setComposite(Composite comp) {
		// Null is ignored and the previous composite is kept; paint, stroke and font treat null
		// the same way.
		if (comp != null) {
			composite = comp;
		}
	}

	@Override
	public Composite getComposite() {
		return composite;
	}

	@Override
	public void setPaint(Paint paint) {
		if (paint != null) {
			this.paint = paint;
		}
	}

	@Override
	public Paint getPaint() {
		return paint;
	}

	@Override
	public void setColor(Color c) {
		setPaint(c);
	}

	@Override
	public Color getColor() {
		// Null while a paint that is not a Color, such as a gradient, is set.
		return paint instanceof Color ? (Color) paint : null;
	}

	@Override
	public void setPaintMode() {
		// This also drops any alpha composite set earlier.
		composite = AlphaComposite.SrcOver;
	}

	@Override
	public void setXORMode(Color c1) {
	}

	@Override
	public void setBackground(Color color) {
		background = color;
	}

	@Override
	public Color getBackground() {
		return background;
	}

	@Override
	public void setStroke(Stroke s) {
		if (s != null) {
			stroke = s;
		}
	}

	@Override
	public Stroke getStroke() {
		return stroke;
	}

	@Override
	public Font getFont() {
		return font;
	}

	@Override
	public void setFont(Font font) {
		if (font != null) {
			this.font = font;
		}
	}

	/**
	 * The metrics of the font the text is written in (a standard font by its bundled program).
	 */
	@Override
	public FontMetrics getFontMetrics(Font f) {
		// Asks the document's font manager for the font that measures f, then measures that font
		// on the scratch graphics.
		return SCRATCH.getFontMetrics(page.getDocument().getFontContext().getFontManager().getMeasuringFont(f));
	}

	/**
	 * Text is measured with fractional metrics, as PDF places it.
	 */
	@Override
	public FontRenderContext getFontRenderContext() {
		return new FontRenderContext(null, true, true);
	}

	@Override
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		// Hints are stored and can be read back, but no drawing method here consults them.
		hints.put(hintKey, hintValue);
	}

	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return hints.get(hintKey);
	}

	@Override
	public void setRenderingHints(Map<?, ?> hints) {
		// Replaces every hint, where addRenderingHints only adds to them.
		this.hints = new RenderingHints(null);
		this.hints.putAll(hints);
	}

	@Override
	public void addRenderingHints(Map<?, ?> hints) {
		this.hints.putAll(hints);
	}

	@Override
	public RenderingHints getRenderingHints() {
		return (RenderingHints) hints.clone();
	}

	@Override
	public void translate(int x, int y) {
		transform.translate(x, y);
	}

	@Override
	public void translate(double tx, double ty) {
		transform.translate(tx, ty);
	}

	@Override
	public void rotate(double theta) {
		transform.rotate(theta);
	}

	@Override
	public void rotate(double theta, double x, double y) {
		transform.rotate(theta, x, y);
	}

	@Override
	public void scale(double sx, double sy) {
		transform.scale(sx, sy);
	}

	@Override
	public void shear(double shx, double shy) {
		transform.shear(shx, shy);
	}

	@Override
	public void transform(AffineTransform tx) {
		transform.concatenate(tx);
	}

	@Override
	public void setTransform(AffineTransform tx) {
		transform = new AffineTransform(tx);
	}

	@Override
	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	// --------------------------------------------------------------------------
	// clip

	@Override
	public Shape getClip() {
		// The clip is held in display space and mapped back into the current user space, so it
		// stays fixed on the page when the transform changes later.
		if (clip == null) {
			return null;
		}
		try {
			return transform.createInverse().createTransformedShape(clip);
		} catch (NoninvertibleTransformException e) {
			// A non-invertible transform cannot express the clip in user space, so null is
			// returned, the same answer as no clip.
			return null;
		}
	}

	@Override
	public Rectangle getClipBounds() {
		Shape c = getClip();
		return c == null ? null : c.getBounds();
	}

	@Override
	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	@Override
	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	@Override
	public void setClip(Shape s) {
		// Converted to display space with the transform in force at this moment.
		clip = s == null ? null : new Area(transform.createTransformedShape(s));
	}

	/**
	 * Intersects the clip with the shape; null clears the clip.
	 */
	@Override
	public void clip(Shape s) {
		if (s == null) {
			clip = null;
			return;
		}
		// A fresh Area is intersected with the old clip, which is read but never modified.
		Area a = new Area(transform.createTransformedShape(s));
		if (clip != null) {
			a.intersect(clip);
		}
		clip = a;
	}
}
