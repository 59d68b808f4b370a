package com.solvalio.shading;

import com.solvalio.graphics.color.ColorSpace;
import com.solvalio.graphics.concurrent.NamedThreadFactory;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.render.RenderContext;
import com.solvalio.pdf.util.ObjectNotFoundException;
import com.solvalio.pdf.util.Rectangles;

import java.awt.Color;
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

public abstract class ShadingBase extends Shading {
	private boolean overrideSet = false;
	private Rectangle2D bounds;
	private AffineTransform overrideTransform;
	/**
	 * A static flag that affects every shading. When set, it makes clips go through paintShape
	 * instead of paintInto.
	 */
	public static boolean fillClipDirectly = false;
	
	public abstract BufferedImage renderImage(Rectangle patch, AffineTransform matrix, AffineTransform inverse) throws NoninvertibleTransformException, PDFException;
	public abstract ColorSpace getColorSpace();
	public abstract String getDescription();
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

	public ShadingBase(PdfDictionary sDict) throws PDFException {
		try {
			// BBox is optional. When it is absent, bounds stays null and the patch is not limited
			// by it.
			bounds = Rectangles.toRectangle2D((PdfArray) sDict.get("BBox", PdfArray.class));
		} catch (ObjectNotFoundException e) {
		}
	}

	public final void paintClip(RenderContext rc, AffineTransform invMatrix) {
		if (fillClipDirectly) {
			paintShape(rc, rc.graphics.getClip());
		} else {
			paintInto(rc, rc.graphics.getClip(), invMatrix);			
		}
	}

	@Override
	public final void paintShapeTransformed(RenderContext rc, Shape s, AffineTransform invMatrix) {
		Shape oclip = rc.graphics.getClip();
		// paintInto and paintShape catch every Throwable, so the restore below does not depend on
		// rendering succeeding.
		rc.graphics.clip(s);
		if (fillClipDirectly) {
			paintShape(rc, rc.graphics.getClip());
		} else {
			paintInto(rc, rc.graphics.getClip(), invMatrix);
		}
		rc.graphics.setClip(oclip);
	}

	public void paintInto(RenderContext rc, Shape s, AffineTransform invMatrix) {
		try {
			AffineTransform matrix;

			if (overrideSet) {
				matrix = getOverrideTransform();
			} else {
				matrix = rc.getPageState().getTransform();
			}

			// invm maps the shape into device pixels: the page transform followed by invMatrix.
			AffineTransform invm = new AffineTransform(rc.getPageState().getTransform());
			invm.concatenate(invMatrix);

			Rectangle r = invm.createTransformedShape(s).getBounds();

			if (bounds != null) {
				// The patch is limited to the intersection with the BBox mapped by the shading
				// matrix.
				Area clippedRect = new Area(matrix.createTransformedShape(bounds));
				clippedRect.intersect(new Area(r));
				r = clippedRect.getBounds();
			}

			// An empty intersection draws nothing.
			if (r.width == 0 || r.height == 0) {
				return;
			}

			BufferedImage img = renderImage(r, matrix, matrix.createInverse());
			AffineTransform ctxMatrix = rc.graphics.getTransform();

			// r is in device pixels, so invm is undone while drawing and the transform is restored
			// afterwards.
			rc.graphics.transform(invm.createInverse());
			rc.drawImage(img, r.x, r.y);
			rc.graphics.setTransform(ctxMatrix);
		} catch (PDFException e) {
			Log.error(e);
		} catch (Throwable t) {
			Log.error(t);
		}
	}

	public void paintShape(RenderContext rc, Shape s) {
		try {
			AffineTransform matrix;
			AffineTransform ctm = rc.graphics.getTransform();

			if (overrideSet) {
				// The override is applied on top of the page transform. Otherwise the current
				// graphics transform is used.
				matrix = new AffineTransform(rc.getPageTransform());
				matrix.concatenate(getOverrideTransform());
			} else {
				matrix = ctm;
			}

			Rectangle r = ctm.createTransformedShape(s).getBounds();

			if (bounds != null) {
				Area clippedRect = new Area(matrix.createTransformedShape(bounds));
				clippedRect.intersect(new Area(r));
				r = clippedRect.getBounds();
			}

			if (r.width <= 0 || r.height <= 0) {
				return;
			}

			BufferedImage img = renderImage(r, matrix, matrix.createInverse());
			AffineTransform ctxMatrix = rc.graphics.getTransform();
			// The image is already in device pixels, so it is drawn under the identity transform.
			rc.graphics.setTransform(RenderContext.IDENTITY);
			rc.drawImage(img, r.x, r.y);
			rc.graphics.setTransform(ctxMatrix);
		} catch (PDFException e) {
			Log.error(e);
		} catch (Throwable t) {
			Log.error(t);
		}
	}
	
	public boolean isOverrideSet() {
		return overrideSet;
	}
	
	public void setOverrideTransform(AffineTransform matrix) {
		overrideSet = true;
		// The transform is copied, and null becomes identity. Once set, overrideSet is never
		// cleared.
		overrideTransform = matrix == null ? RenderContext.IDENTITY : new AffineTransform(matrix);
	}
	
	public final AffineTransform getOverrideTransform() {
		return overrideTransform;
	}

	public void setBackground(Color c) {
	}

}
