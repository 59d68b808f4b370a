/*
 * Fills an area with a shading by rendering only the device rectangle that the area covers, then
 * drawing that image back at its device position. paint narrows the clip with the given shape and
 * takes the resulting clip as the area. It passes the area to paintShape, which works in the
 * current graphics transform, or to paintInto, which uses the page transform concatenated with
 * invMatrix. In both paths, setMatrix replaces the transform that maps shading space to device
 * space, and a BBox shrinks the rendered rectangle further. Subclasses implement render and may
 * use the shared static thread pool.
 */
package com.solvalio.pattern;

import com.solvalio.graphics.concurrent.NamedThreadFactory;
import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PaintSource;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.util.Diagnostics;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A shading (sh operator or shading pattern). Each type rasterises the part of itself that a
 * device rectangle covers; this class places that image under the clip.
 */
public abstract class Shading implements PaintSource {
	/**
	 * Becomes true on the first setMatrix call, and from then on switches both paint paths to page
	 * transform times overrideTransform.
	 */
	private boolean overrideSet = false;
	private Rectangle2D bounds;
	private AffineTransform overrideTransform;
	/**
	 * A static flag that affects every shading. When set, shapes are painted through paintShape
	 * (in the current graphics transform) instead of paintInto.
	 */
	public static boolean fillClipDirectly = false;
	
	/**
	 * Renders the device rectangle patternRect as an ARGB image. pageTransform maps shading space
	 * to device pixels and imageTransform is its inverse.
	 */
	public abstract BufferedImage render(Rectangle patternRect, AffineTransform pageTransform, AffineTransform imageTransform) throws NoninvertibleTransformException, PDFException;
	public abstract DeviceColorSpace getColorSpace();
	public abstract String getShadingName();
	/**
	 * Created once in the static block below and shared by every shading instance and subclass.
	 */
	protected static ThreadPoolExecutor executor;

	static {
	    // One thread per processor. Core threads time out after 5 idle seconds, and the unbounded
	    // queue never rejects a task for capacity.
	    int numThreads = Runtime.getRuntime().availableProcessors();
	    NamedThreadFactory fact = new NamedThreadFactory("gradients", 5);
	    executor = new ThreadPoolExecutor(numThreads,    
	                  numThreads,     
	                  5L, TimeUnit.SECONDS, 
	                  new LinkedBlockingQueue<Runnable>(), fact);
	    executor.allowCoreThreadTimeOut(true);  
	}

	public Shading(PdfDictionary sDict) throws PDFException {
		// BBox is optional. When it is absent, bounds stays null and the patch is not limited
		// by it.
		PdfArray bbox = (PdfArray) sDict.getResolved("BBox");
		if (bbox != null && bbox.size() >= 4) {
			bounds = PdfUtils.toRectangle(bbox);
		}
	}

	/**
	 * Fills clip (current user space; null for the whole current clip) with the shading. ptm is
	 * the transform from the current user space to the page space.
	 */
	@Override
	public final void paint(RenderContext rc, Shape s, AffineTransform invMatrix) {
		// Saved before clip(s) narrows the clip, so that the clip can be put back after painting.
		Shape oclip = rc.graphics.getClip();
		// paintInto and paintShape catch every Throwable, so the restore below does not depend on
		// rendering succeeding.
		if (s != null) {
			rc.graphics.clip(s);
		}
		// Now the intersection of the previous clip and s, in user space.
		Shape area = rc.graphics.getClip();
		if (area == null) {
			// No clip: the whole device area
			try {
				// The device bounds are mapped back into user space, so that the paint methods
				// always receive a shape in the same space.
				area = rc.graphics.getTransform().createInverse()
						.createTransformedShape(rc.graphics.getDeviceConfiguration().getBounds());
			} catch (NoninvertibleTransformException e) {
				// A singular graphics transform has no inverse, so nothing is painted.
				return;
			}
		}
		if (fillClipDirectly) {
			paintShape(rc, area);
		} else {
			paintInto(rc, area, invMatrix);
		}
		rc.graphics.setClip(oclip);
	}

	public void paintInto(RenderContext rc, Shape s, AffineTransform invMatrix) {
		try {
			// invm maps the shape into device pixels: the page transform followed by invMatrix.
			AffineTransform invm = new AffineTransform(rc.getPageTransform());
			invm.concatenate(invMatrix);

			AffineTransform matrix;

			if (overrideSet) {
				// A pattern lives in page space, placed there by its matrix.
				matrix = new AffineTransform(rc.getPageTransform());
				matrix.concatenate(getOverrideTransform());
			} else {
				matrix = invm;
			}

			// r is the whole-pixel device bounding box of the area. The image is rendered for this
			// box only.
			Rectangle r = invm.createTransformedShape(s).getBounds();

			if (bounds != null) {
				// The patch is limited to the intersection with the BBox mapped by the shading
				// matrix.
				Area clippedRect = new Area(matrix.createTransformedShape(bounds));
				// The BBox is mapped with matrix, the shading transform, and not with invm. When
				// an override is set, these two can differ.
				clippedRect.intersect(new Area(r));
				r = clippedRect.getBounds();
			}

			// An empty intersection draws nothing.
			if (r.width <= 0 || r.height <= 0) {
				return;
			}

			// render gets the device rectangle, the transform from shading space to device space,
			// and its inverse, as the abstract contract describes.
			BufferedImage img = render(r, matrix, matrix.createInverse());
			AffineTransform ctxMatrix = rc.graphics.getTransform();

			// r is in device pixels, so invm is undone while drawing and the transform is restored
			// afterwards.
			rc.graphics.transform(invm.createInverse());
			// The image's pixel (0, 0) lands on device pixel (r.x, r.y).
			rc.graphics.drawImage(img, r.x, r.y, null);
			rc.graphics.setTransform(ctxMatrix);
		} catch (PDFException e) {
			Diagnostics.logError(e);
		} catch (Throwable t) {
			Diagnostics.logError(t);
		}
	}

	public void paintShape(RenderContext rc, Shape s) {
		try {
			AffineTransform matrix;
			// Read before any change to the graphics transform. It serves both as the default
			// shading transform and for measuring the area.
			AffineTransform ctm = rc.graphics.getTransform();

			if (overrideSet) {
				// The override is applied on top of the page transform. Otherwise the current
				// graphics transform is used.
				matrix = new AffineTransform(rc.getPageTransform());
				matrix.concatenate(getOverrideTransform());
			} else {
				matrix = ctm;
			}

			// The area is always measured with the current graphics transform, even when an
			// override supplies the shading transform.
			Rectangle r = ctm.createTransformedShape(s).getBounds();

			if (bounds != null) {
				Area clippedRect = new Area(matrix.createTransformedShape(bounds));
				clippedRect.intersect(new Area(r));
				r = clippedRect.getBounds();
			}

			if (r.width <= 0 || r.height <= 0) {
				return;
			}

			BufferedImage img = render(r, matrix, matrix.createInverse());
			AffineTransform ctxMatrix = rc.graphics.getTransform();
			// The image is already in device pixels, so it is drawn under the identity transform.
			rc.graphics.setTransform(RenderContext.IDENTITY_TRANSFORM);
			rc.graphics.drawImage(img, r.x, r.y, null);
			// Restores the transform that was in place before the identity was set.
			rc.graphics.setTransform(ctxMatrix);
		} catch (PDFException e) {
			Diagnostics.logError(e);
		} catch (Throwable t) {
			Diagnostics.logError(t);
		}
	}
	
	public boolean isOverrideSet() {
		return overrideSet;
	}
	
	/**
	 * Makes this a shading pattern whose space the matrix maps into page space.
	 */
	public void setMatrix(AffineTransform matrix) {
		overrideSet = true;
		// The transform is copied, and null becomes identity. Once set, overrideSet is never
		// cleared.
		overrideTransform = matrix == null ? new AffineTransform() : new AffineTransform(matrix);
	}
	
	/**
	 * Returns the stored object itself, or null before setMatrix is called. Changing it changes
	 * what later renders use.
	 */
	public final AffineTransform getOverrideTransform() {
		return overrideTransform;
	}

}
