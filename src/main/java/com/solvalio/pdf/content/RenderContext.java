/*
 * Executes content operators against a Graphics2D while keeping a PDF graphics state beside it.
 * q/Q push and pop the state together with the device transform and clip, and render() bounds each
 * operator list by a floor so its saves cannot leak. Forms, transparency groups and pattern-filled
 * stencils pass through paintForm and paintLayer. Every paint goes through begin()/end(), which
 * pick the composite for alpha and blend mode. When a soft mask is active, begin() returns an
 * offscreen layer that end() multiplies by the mask and draws. Marked content and a painting flag
 * decide whether anything is drawn, while text still reaches the listener.
 */
package com.solvalio.pdf.content;

import com.solvalio.catalog.OptionalContentMembership;
import com.solvalio.core.form.CatalogForm;
import com.solvalio.font.GlyphRun;
import com.solvalio.graphics.colorspace.PatternColorSpace;
import com.solvalio.pattern.TilingPattern;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.processing.ColorState;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.image.MaskImage;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.text.TextListener;
import com.solvalio.pdf.transparency.BlendModes;
import com.solvalio.pdf.transparency.SoftMask;
import com.solvalio.util.Diagnostics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Stack;

/**
 * Draws content onto a Graphics2D. The graphics' transform is the device CTM; the graphics state
 * (colours, line style, text state, alpha, soft mask) is kept beside it, and q/Q save and restore
 * both together with the clip. Operators run on it through render().
 */
public class RenderContext {
	/**
	 * When set, forms and optional content that are not marked for printing are skipped.
	 */
	private boolean printing;

	/**
	 * Used to switch the graphics to plain device pixels for device-space drawing.
	 */
	public static final AffineTransform IDENTITY = new AffineTransform();
	public static final AffineTransform IDENTITY_TRANSFORM = IDENTITY;
	private static final int MAX_FORM_DEPTH = 32;

	public Graphics2D graphics;
	private GraphicsState state = new GraphicsState();
	/**
	 * Each entry is the state object, the device transform and the clip, in that order.
	 */
	private Stack<Object[]> saved = new Stack<Object[]>();
	/**
	 * Saved-stack depth below which restoreState() does nothing; render() raises it for the
	 * operators it runs.
	 */
	private int floor;
	private PdfResources resources;
	private FontLoader fontLoader;
	private boolean painting = true;
	private TextListener textListener;
	/**
	 * One entry per open marked-content sequence, true when that sequence is visible.
	 */
	private Stack<Boolean> marked = new Stack<Boolean>();
	/**
	 * Count of open sequences that are hidden; painting is off while it is above zero.
	 */
	private int hidden;
	/**
	 * Glyph outlines in device space, collected during a text object for endText().
	 */
	private GeneralPath textClip;
	private int formDepth;
	/**
	 * Layer opened by begin() under a soft mask. These three fields hold one layer only, so each
	 * begin() must be ended before the next paint starts.
	 */
	private Rectangle layerBounds;
	private BufferedImage layer;
	private Composite layerComposite;
	/**
	 * Only the BufferedImage constructor sets this; otherwise deviceBounds() works from the clip.
	 */
	private Rectangle device;

	/**
	 * Draws into the image with the library's rendering hints.
	 */
	public RenderContext(BufferedImage image) {
		this(image.createGraphics());
		graphics.setRenderingHints(PDFRenderHints.getRenderingHints());
		device = new Rectangle(image.getWidth(), image.getHeight());
	}

	public RenderContext(Graphics2D graphics) {
		this.graphics = graphics;
	}

	/**
	 * Walks the operators like a render, painting nothing, and reports each shown string to the
	 * listener.
	 */
	public static void collectText(List<? extends ContentOperator> ops, PdfResources res, FontLoader fl, TextListener listener) {
		// Painting is off, so nothing is drawn on the 1×1 image, yet showText() still runs and
		// reports each string with the text matrix advanced.
		RenderContext ctx = new RenderContext(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		ctx.painting = false;
		ctx.textListener = listener;
		ctx.setResources(res, fl);
		ctx.render(ops);
		ctx.graphics.dispose();
	}

	public GraphicsState getState() {
		return state;
	}

	/**
	 * The resources and loader of the content being drawn; operators that name resources (marked
	 * content properties) look them up here.
	 */
	public void setResources(PdfResources resources, FontLoader fontLoader) {
		this.resources = resources;
		this.fontLoader = fontLoader;
	}

	public PdfResources getResources() {
		return resources;
	}

	public FontLoader getFontLoader() {
		return fontLoader;
	}

	public void setPainting(boolean painting) {
		this.painting = painting;
	}

	public void setTextListener(TextListener listener) {
		this.textListener = listener;
	}

	/**
	 * True while painting is on and no enclosing optional content is hidden.
	 */
	public boolean canPaint() {
		return painting && hidden == 0;
	}

	/**
	 * Maps the base space of the content being drawn (page default space, or the space of the
	 * form XObject) to device pixels.
	 */
	public AffineTransform getPageTransform() {
		// The graphics transform equals page transform · CTM, so multiplying by the inverse CTM
		// leaves the page transform. With a singular CTM, the error is logged and the current
		// device transform is returned.
		AffineTransform t = graphics.getTransform();
		try {
			t.concatenate(state.ctm.createInverse());
		} catch (NoninvertibleTransformException e) {
			Diagnostics.log(e);
		}
		return t;
	}

	/**
	 * A copy of this context with a copy of the state, whose base space is the current user
	 * space. With newGraphics it draws through its own Graphics2D, so transform and clip changes
	 * stay with it.
	 */
	public RenderContext createLayer(boolean newGraphics) {
		RenderContext c = new RenderContext(newGraphics ? (Graphics2D) graphics.create() : graphics);
		// The CTM is folded into the base matrix and reset, so the layer's getPageTransform()
		// equals its current device transform.
		c.state = state.copy();
		c.state.baseMatrix.concatenate(c.state.ctm);
		c.state.ctm.setToIdentity();
		c.resources = resources;
		c.fontLoader = fontLoader;
		c.painting = painting;
		c.printing = printing;
		c.textListener = textListener;
		c.hidden = hidden;
		c.formDepth = formDepth;
		c.device = device;
		return c;
	}

	/**
	 * Runs the operators inside a save/restore pair; saves they leave open are restored, and
	 * restores without a save of their own do nothing. An operator that fails is logged and
	 * skipped.
	 */
	public void render(List<? extends ContentOperator> ops) {
		// In the fast quality mode, antialiasing and smooth interpolation are switched off on the
		// shared graphics and stay off after the render.
		if (graphics.getRenderingHint(RenderHints.KEY_QUALITY) == RenderHints.VALUE_FAST) {
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		}
		saveState();
		int oldFloor = floor;
		int marks = marked.size();
		// Example: with 3 saves open, the save above makes 4 and floor becomes 4. A stray Q then
		// finds 4 ≤ 4 and is ignored, and extra q's are popped back to 4 in the finally block.
		floor = saved.size();
		try {
			for (int i = 0; i < ops.size(); i++) {
				try {
					ops.get(i).execute(this);
				} catch (RuntimeException e) {
					Diagnostics.log(e);
				}
			}
		} finally {
			// Marked content left open by the list is closed, so its hidden count does not spill
			// into the caller.
			while (marked.size() > marks)
				endMarkedContent();
			while (saved.size() > floor)
				restoreState();
			floor = oldFloor;
			// Pops the entry save only after the old floor is back, since under the list's own
			// floor this call would do nothing.
			restoreState();
		}
	}

	/**
	 * Draws a form XObject (Do): its matrix and box apply, and its space becomes the base space.
	 */
	public void paintForm(CatalogForm form) {
		// Nesting stops at 32 forms, which also ends forms that draw themselves.
		if (formDepth >= MAX_FORM_DEPTH || form == null || !form.isVisible() || printing && !form.isPrinted())
			return;
		// A transparency group under alpha, a blend mode or a soft mask is drawn as one layer and
		// then composited, so overlapping objects inside it do not blend with each other. The
		// layer covers the form box mapped by the form matrix, or the whole device when there is
		// no box.
		if (canPaint() && (state.fillAlpha < 1 || state.blendMode != null || state.softMaskImage != null) && isGroup(form)) {
			paintLayer(form.getBBox() == null ? deviceArea() : form.getMatrix().createTransformedShape(form.getBBox()), form, null);
			return;
		}
		PdfResources oldResources = resources;
		FontLoader oldLoader = fontLoader;
		saveState();
		formDepth++;
		try {
			concat(form.getMatrix());
			// After this the form space is the base space, so patterns and getPageTransform()
			// inside the form are measured from it.
			state.baseMatrix.concatenate(state.ctm);
			state.ctm.setToIdentity();
			if (form.getBBox() != null)
				clip(form.getBBox());
			setResources(form.getResources(), form.getFontLoader());
			render(form.getOperators());
		} finally {
			// Restored in reverse order: depth, then state and clip, then the caller's resources.
			formDepth--;
			restoreState();
			setResources(oldResources, oldLoader);
		}
	}

	private static boolean isGroup(CatalogForm form) {
		try {
			PdfObject group = form.getDictionary().getResolved("Group");
			// Any failure while reading the Group entry counts as not a group.
			return group instanceof PdfDictionary && ((PdfDictionary) group).getResolved("S").equalsString("Transparency");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Draws a transparency group (form) or a stencil mask filled with a pattern (stencil, in the
	 * unit square) as one object: it goes to a layer over the device bounds of the user-space
	 * area, which is then drawn with the current alpha, blend mode and soft mask.
	 */
	private void paintLayer(Shape area, CatalogForm form, BufferedImage stencil) {
		// Layer pixels map to device pixels offset by r.x, r.y; the translate below makes device
		// pixel (r.x, r.y) land at layer pixel (0, 0).
		Rectangle r = graphics.getTransform().createTransformedShape(area).getBounds().intersection(deviceBounds());
		if (r.isEmpty())
			return;
		BufferedImage img = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHints(graphics.getRenderingHints());
		g.translate(-r.x, -r.y);
		g.transform(graphics.getTransform());
		g.setClip(graphics.getClip());
		if (form != null) {
			RenderContext c = createLayer(false);
			c.graphics = g;
			// The group is drawn opaque with no blend or mask; these are applied once, when the
			// finished layer is drawn below.
			c.state = state.copy();
			c.state.fillAlpha = c.state.strokeAlpha = 1;
			c.state.blendMode = null;
			c.state.softMask = null;
			c.state.softMaskImage = null;
			c.paintForm(form);
		} else {
			paintPattern(g, state.fillColor, state.fillComponents, area);
			// DstIn keeps the pattern only where the stencil is opaque. The stencil is drawn into
			// the unit square with its top row at y = 1.
			g.setComposite(AlphaComposite.DstIn);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g.drawImage(stencil, new AffineTransform(1.0 / stencil.getWidth(), 0, 0, -1.0 / stencil.getHeight(), 0, 1), null);
		}
		g.dispose();
		Graphics2D out = begin(state.fillAlpha, area);
		if (out == null)
			return;
		try {
			// Drawing through the inverse of the device transform, shifted by r.x, r.y, puts the
			// layer back at device (r.x, r.y), while begin() still works in user space.
			AffineTransform toUser = graphics.getTransform().createInverse();
			toUser.translate(r.x, r.y);
			out.drawImage(img, toUser, null);
		} catch (NoninvertibleTransformException e) {
			Diagnostics.log(e);
		} finally {
			end(out);
		}
	}

	public void saveState() {
		// Pushes the current state object and replaces it with a copy, so later changes touch only
		// the copy and Q returns the untouched original.
		saved.push(new Object[] { state, graphics.getTransform(), graphics.getClip() });
		state = state.copy();
	}

	public void restoreState() {
		// Pops stop at the floor set by render(), so content cannot undo a save made by its
		// caller.
		if (saved.size() <= floor)
			return;
		Object[] s = saved.pop();
		state = (GraphicsState) s[0];
		graphics.setTransform((AffineTransform) s[1]);
		graphics.setClip((Shape) s[2]);
	}

	/**
	 * Concatenates a matrix to the CTM (cm).
	 */
	public void concat(AffineTransform m) {
		// CTM and graphics transform change together; getPageTransform() depends on the two
		// staying in step.
		state.ctm.concatenate(m);
		graphics.transform(m);
	}

	/**
	 * Intersects the clip with a shape in user space (W, W*: the shape's winding rule applies).
	 */
	public void clip(Shape s) {
		graphics.clip(s);
	}

	public void fillShape(Shape s) {
		paintShape(s, false);
	}

	/**
	 * Strokes with the graphics' current Stroke and the stroke colour.
	 */
	public void strokeShape(Shape s) {
		paintShape(s, true);
	}

	private void paintShape(Shape s, boolean stroke) {
		if (!canPaint())
			return;
		ColorState cs = stroke ? state.strokeColor : state.fillColor;
		float[] comps = stroke ? state.strokeComponents : state.fillComponents;
		// A patterned stroke is painted as a fill of the stroke outline, and the layer under a
		// soft mask must cover the stroke's width. In both cases the area is the outline rather
		// than the centre path.
		Shape area = stroke && (cs.pattern != null || state.softMaskImage != null) ? graphics.getStroke().createStrokedShape(s) : s;
		Graphics2D g = begin(stroke ? state.strokeAlpha : state.fillAlpha, area);
		if (g == null)
			return;
		try {
			if (cs.pattern != null) {
				paintPattern(g, cs, comps, area);
			} else {
				g.setPaint(cs.toColor(comps));
				if (stroke)
					g.draw(s);
				else
					g.fill(s);
			}
		} finally {
			end(g);
		}
	}

	/**
	 * Fills glyphs (text fill modes) with the fill colour.
	 */
	public void fillGlyphs(GlyphVector glyphs, float x, float y) {
		// Glyph vectors cannot be painted with a pattern, so their outlines go through the
		// ordinary fill path.
		if (state.fillColor.pattern != null) {
			fillShape(glyphs.getOutline(x, y));
			return;
		}
		if (!canPaint())
			return;
		Graphics2D g = begin(state.fillAlpha, glyphs.getOutline(x, y));
		if (g == null)
			return;
		try {
			g.setPaint(state.fillColor.toColor(state.fillComponents));
			g.drawGlyphVector(glyphs, x, y);
		} finally {
			end(g);
		}
	}

	/**
	 * Adds a glyph outline (user space) to the text clip, which EndText applies.
	 */
	public void clipShape(Shape s) {
		if (textClip == null)
			textClip = new GeneralPath();
		// Stored in device space, so the clip is unaffected by transform changes later in the text
		// object.
		textClip.append(graphics.getTransform().createTransformedShape(s), false);
	}

	public void beginText() {
		// Drops any clip left over from a text object that never reached endText().
		textClip = null;
	}

	/**
	 * Ends a text object: glyphs shown in a clip mode become part of the clip.
	 */
	public void endText() {
		if (textClip != null) {
			AffineTransform t = graphics.getTransform();
			// The collected path is already in device space, so the clip is applied under the
			// identity transform.
			graphics.setTransform(IDENTITY);
			graphics.clip(textClip);
			graphics.setTransform(t);
			textClip = null;
		}
	}

	/**
	 * Shows a string (codes) or, for TJ, an array of strings and adjustments, and moves the text
	 * matrix past it.
	 */
	public void showText(char[] codes, PdfArray array) {
		TextState ts = state.textState;
		if (ts.font == null)
			return;
		GlyphRun run = array != null ? ts.font.getGlyphRun(ts, null, array) : ts.font.getGlyphRun(ts, null, codes);
		AffineTransform trm = new AffineTransform(ts.getTextMatrix());
		// Horizontal scaling and rise are applied on top of the text matrix, in text space.
		trm.concatenate(new AffineTransform(ts.scale, 0, 0, 1, 0, ts.rise));
		AffineTransform old = graphics.getTransform();
		Stroke oldStroke = graphics.getStroke();
		try {
			graphics.transform(trm);
			// The square root of |det| is the average linear scale of the text space. It is passed
			// on for the stroke; a degenerate matrix falls back to 1.
			double det = Math.sqrt(Math.abs(trm.getDeterminant()));
			run.draw(this, state.getStroke(det > 0 ? det : 1), null);
		} finally {
			graphics.setTransform(old);
			graphics.setStroke(oldStroke);
		}
		if (textListener != null) {
			// The listener gets the full map from glyph space to base space and device: base
			// matrix · CTM · text rendering matrix.
			AffineTransform toUser = new AffineTransform(state.baseMatrix);
			toUser.concatenate(state.ctm);
			toUser.concatenate(trm);
			textListener.showText(run, toUser);
		}
		double advance = run.getAdvance();
		// Example: an advance of 10 with horizontal scaling 0.5 moves the text matrix 5 units
		// right. Vertical writing moves down by the unscaled advance.
		if (ts.font.getWritingMode() == 1)
			ts.getTextMatrix().translate(0, -advance);
		else
			ts.getTextMatrix().translate(advance * ts.scale, 0);
	}

	/**
	 * Draws an image into the unit square of user space; a stencil mask paints the fill colour.
	 */
	public void drawImage(RasterImage image) {
		if (!canPaint())
			return;
		BufferedImage img;
		boolean smooth;
		try {
			smooth = image.getDictionary() != null && CharUtils.toBoolean(image.getDictionary().getResolved("Interpolate"), false);
			// A stencil with a flat fill is coloured directly. With a pattern fill it is drawn
			// through paintLayer as a black stencil, where only its alpha matters.
			if (image instanceof MaskImage && state.fillColor.pattern == null) {
				img = ((MaskImage) image).getStencil(state.fillColor.toColor(state.fillComponents));
			} else if (image instanceof MaskImage) {
				paintLayer(new Rectangle2D.Double(0, 0, 1, 1), null, ((MaskImage) image).getStencil(Color.black));
				return;
			} else
				img = image.getBufferedImage();
		} catch (Exception e) {
			Diagnostics.log(e);
			return;
		}
		if (img == null)
			return;
		Graphics2D g = begin(state.fillAlpha, new Rectangle2D.Double(0, 0, 1, 1));
		if (g == null)
			return;
		Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		// an enlarged image shows its pixels unless it asks for interpolation
		if (!smooth && Math.abs(g.getTransform().getDeterminant()) > (double) img.getWidth() * img.getHeight())
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		try {
			// Maps pixel (0, 0) to user (0, 1) and pixel (w, h) to (1, 0), so the image's top row
			// sits at the top of the unit square. For a 100×50 image, pixel (100, 50) goes to (1,
			// 1 − 1) = (1, 0).
			g.drawImage(img, new AffineTransform(1.0 / img.getWidth(), 0, 0, -1.0 / img.getHeight(), 0, 1), null);
		} finally {
			if (hint != null)
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
			end(g);
		}
	}

	/**
	 * Draws an image at device pixel x, y.
	 */
	public void drawImage(BufferedImage img, int x, int y) {
		if (!canPaint())
			return;
		AffineTransform t = graphics.getTransform();
		// Drawn in device pixels with the current composite; alpha, blend and soft mask are not
		// applied here.
		graphics.setTransform(IDENTITY);
		graphics.drawImage(img, x, y, null);
		graphics.setTransform(t);
	}

	/**
	 * Fills the current clip with a paint (sh).
	 */
	public void paintShading(PaintSource shading) {
		if (!canPaint() || shading == null)
			return;
		Shape area = graphics.getClip();
		if (area == null)
			area = deviceArea();
		Graphics2D g = begin(state.fillAlpha, area);
		if (g == null)
			return;
		Graphics2D own = graphics;
		// Swapped so that the shading draws into whatever begin() returned; it is swapped back
		// before end(), which compares against graphics.
		graphics = g;
		try {
			shading.paint(this, null, new AffineTransform(state.ctm));
		} finally {
			graphics = own;
			end(g);
		}
	}

	private void paintPattern(Graphics2D g, ColorState cs, float[] comps, Shape area) {
		if (cs.pattern instanceof TilingPattern && cs.colorSpace instanceof PatternColorSpace
				&& ((PatternColorSpace) cs.colorSpace).getBaseColorSpace() != null) {
			// an uncoloured pattern paints with the colour given beside it
			ColorState base = new ColorState(((PatternColorSpace) cs.colorSpace).getBaseColorSpace());
			((TilingPattern) cs.pattern).setParentResources(new FlatPaint(base.toColor(comps)));
		}
		Graphics2D own = graphics;
		graphics = g;
		try {
			cs.pattern.paint(this, area, new AffineTransform(state.ctm));
		} finally {
			graphics = own;
		}
	}

	/**
	 * Starts a paint: the graphics to draw on, with the composite of the alpha and blend mode
	 * set. Under a soft mask that is a layer over the device area of the shape, which end()
	 * masks and draws. Null when the shape is outside the device.
	 */
	private Graphics2D begin(float alpha, Shape userArea) {
		// Without a blend mode, the alpha goes into an AlphaComposite clamped to 0..1.
		Composite composite = state.blendMode == null ? AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp(alpha))
				: BlendModes.getComposite(state.blendMode, clamp(alpha));
		if (state.softMaskImage == null) {
			graphics.setComposite(composite);
			return graphics;
		}
		Rectangle r = graphics.getTransform().createTransformedShape(userArea).getBounds();
		// Limited to the mask image, which starts at device origin. Shapes fully outside it draw
		// nothing.
		r = r.intersection(new Rectangle(0, 0, state.softMaskImage.getWidth(), state.softMaskImage.getHeight()));
		if (r.isEmpty())
			return null;
		// One extra pixel on each side keeps antialiased edges inside the layer.
		r.grow(1, 1);
		layerBounds = r;
		layer = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		// The alpha is already applied inside the layer, so only the blend mode is used when
		// drawing the layer.
		layerComposite = state.blendMode == null ? AlphaComposite.SrcOver : BlendModes.getComposite(state.blendMode, 1);
		Graphics2D g = layer.createGraphics();
		g.setRenderingHints(graphics.getRenderingHints());
		g.translate(-r.x, -r.y);
		g.transform(graphics.getTransform());
		g.setClip(graphics.getClip());
		g.setStroke(graphics.getStroke());
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp(alpha)));
		return g;
	}

	private void end(Graphics2D g) {
		// Without a layer, only the composite is reset to SrcOver.
		if (g == graphics) {
			graphics.setComposite(AlphaComposite.SrcOver);
			return;
		}
		g.dispose();
		BufferedImage mask = state.softMaskImage;
		int[] row = new int[layer.getWidth()];
		for (int y = 0; y < layer.getHeight(); y++) {
			int my = y + layerBounds.y;
			layer.getRGB(0, y, row.length, 1, row, 0, row.length);
			for (int x = 0; x < row.length; x++) {
				int mx = x + layerBounds.x;
				// Layer pixels outside the mask get mask alpha 0 and vanish.
				int m = my >= 0 && mx >= 0 && my < mask.getHeight() && mx < mask.getWidth() ? mask.getRGB(mx, my) >>> 24 : 0;
				// Product of layer and mask alpha, rounded. Example: layer alpha 200 and mask
				// alpha 128 give (25600 + 127) / 255 = 100.
				int a = ((row[x] >>> 24) * m + 127) / 255;
				row[x] = (row[x] & 0xffffff) | (a << 24);
			}
			layer.setRGB(0, y, row.length, 1, row, 0, row.length);
		}
		AffineTransform t = graphics.getTransform();
		graphics.setTransform(IDENTITY);
		graphics.setComposite(layerComposite);
		graphics.drawImage(layer, layerBounds.x, layerBounds.y, null);
		graphics.setTransform(t);
		graphics.setComposite(AlphaComposite.SrcOver);
		layer = null;
	}

	/**
	 * Sets the soft mask of the state (null for none). The mask group is drawn now, under the
	 * current CTM, over its backdrop.
	 */
	public void setSoftMask(SoftMask mask) {
		state.softMask = mask;
		state.softMaskImage = null;
		if (mask == null || !painting)
			return;
		Rectangle dev = deviceBounds();
		// Sized from device origin to the far corner of the device bounds, so that end() can index
		// it by device pixel coordinates. Its size is at least 1×1.
		BufferedImage group = new BufferedImage(Math.max(1, dev.x + dev.width), Math.max(1, dev.y + dev.height),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = group.createGraphics();
		if (mask.isLuminosity()) {
			// A luminosity mask starts from its backdrop colour, an ARGB value that includes
			// alpha; an alpha mask starts transparent.
			g.setColor(new Color(mask.getBackdrop(), true));
			g.fillRect(0, 0, group.getWidth(), group.getHeight());
		}
		g.setRenderingHints(graphics.getRenderingHints());
		g.setTransform(graphics.getTransform());
		RenderContext m = new RenderContext(g);
		// The group is drawn opaque and unmasked, with the current CTM and resources.
		m.state = state.copy();
		m.state.softMask = null;
		m.state.softMaskImage = null;
		m.state.fillAlpha = 1;
		m.state.strokeAlpha = 1;
		m.state.blendMode = null;
		m.setResources(resources, fontLoader);
		m.formDepth = formDepth;
		m.printing = printing;
		try {
			m.paintForm(new CatalogForm(mask.getGroup(), resources, fontLoader));
			// On failure the error is logged and the mask image stays null, so paints go unmasked
			// while the soft mask itself stays set.
			state.softMaskImage = mask.toAlpha(group);
		} catch (Exception e) {
			Diagnostics.log(e);
		} finally {
			g.dispose();
		}
	}

	/**
	 * Whether this render is a print, so content whose layer is not printed is left out.
	 */
	public void setPrinting(boolean printing) {
		this.printing = printing;
	}

	/**
	 * Begins marked content; under /OC whose groups are off, nothing is painted until the
	 * matching end.
	 */
	public void beginMarkedContent(String tag, PdfObject properties) {
		boolean visible = true;
		// Only OC sequences can hide content, and only when a loader is present to supply the
		// layer manager. Any other tag, or an error while reading the properties (logged), leaves
		// the content visible.
		if ("OC".equals(tag) && properties != null && fontLoader != null) {
			try {
				PdfObject dict = properties;
				// A name is looked up in the resources' Properties; an inline dictionary is used
				// directly.
				if (properties instanceof PdfName)
					dict = resources == null ? null : resources.findProperties(((PdfName) properties).getValue());
				if (dict instanceof PdfDictionary) {
					OptionalContentMembership membership = new OptionalContentMembership((PdfDictionary) dict, fontLoader.getLayerManager());
					// a print takes the layers' print usage into account as well
					visible = membership.isVisible() && (!printing || membership.isEnabledFor("Print"));
				}
			} catch (Exception e) {
				Diagnostics.log(e);
			}
		}
		// Every begin pushes, visible or not, so each end pops its own entry.
		marked.push(Boolean.valueOf(visible));
		if (!visible)
			hidden++;
	}

	public void endMarkedContent() {
		// An end without an open begin is ignored, and hidden drops only when the closed sequence
		// was hidden.
		if (!marked.isEmpty() && !marked.pop().booleanValue())
			hidden--;
	}

	/**
	 * The device pixels drawn to: the image's, else the clip's bounds.
	 */
	private Rectangle deviceBounds() {
		if (device != null)
			return device;
		Shape clip = graphics.getClip();
		// The clip is given in user space and is mapped to device space here. Without a clip, the
		// graphics device's bounds are used.
		Rectangle r = clip != null ? graphics.getTransform().createTransformedShape(clip).getBounds()
				: graphics.getDeviceConfiguration().getBounds();
		// Bounds are limited to a 16384-pixel square from the origin, which also caps the size of
		// the soft mask image.
		return r.intersection(new Rectangle(0, 0, 1 << 14, 1 << 14));
	}

	private Shape deviceArea() {
		try {
			return graphics.getTransform().createInverse().createTransformedShape(deviceBounds());
		} catch (NoninvertibleTransformException e) {
			// With a singular transform, the result is an empty area, so callers paint nothing.
			return new Rectangle();
		}
	}

	private static float clamp(float alpha) {
		return Math.max(0, Math.min(1, alpha));
	}

	/**
	 * A flat colour as a paint (the colour of an uncoloured tiling pattern).
	 */
	static class FlatPaint implements PaintSource {
		/**
		 * Without a clip, the whole device area is filled.
		 */
		private Color color;

		FlatPaint(Color color) {
			this.color = color;
		}

		@Override
		public void paint(RenderContext context, Shape clip, AffineTransform ptm) {
			context.graphics.setPaint(color);
			context.graphics.fill(clip != null ? clip : context.deviceArea());
		}
	}
}
