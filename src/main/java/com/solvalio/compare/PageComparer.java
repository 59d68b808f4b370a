/*
 * Builds a new document that lays a base document and a revised document over each other page by
 * page, each on its own layer. The base pages are drawn first and set the result's page count and
 * sizes. Then each revised page is blended onto the result page at the same index, and extra pages
 * are added when the revised document is longer. Each side's CompareOptions supplies its layer
 * name, background color and placement.
 */
package com.solvalio.compare;

import com.solvalio.compare.support.PageTransform;
import com.solvalio.pdf.CompareOptions;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PageComparer {
	
	private PageComparer() {
	}
	
	/**
	 * Compare the given documents using the specified compare options.
	 * The compare is performed page-by-page, showing any differences 
	 * between the base and revised documents in the result.
	 * 
	 * @return a new Document showing the differences between the documents.
	 */
	public static Document compare (Document base, CompareOptions baseOpts, Document revised, CompareOptions revisedOpts) throws PDFException {

		Document compareDoc = new Document();

		Layer baseLayer = compareDoc.createLayer(baseOpts.getLayerName(), 1);
		
		final int pageCount = base.getPageCount();
		for (int pn = 0; pn < pageCount; pn++) {
			RenderContext page = base.getPage(pn);
			
			PageOps.paintBackground(page, baseOpts.getColor(), null);
			
			double w = page.getBounds().getWidth();
			double h = page.getBounds().getHeight();
			
			// Pages rotated by 90 or 270 degrees get their width and height swapped. For example,
			// a 612 by 792 bounds box at rotation 90 gives a 792 by 612 result page.
			if (page.getRotation() % 180 != 0) {
				w = page.getBounds().getHeight();
				h = page.getBounds().getWidth();
			}
			
			RenderContext newPage = compareDoc.addPage(w, h);
			newPage.drawPage(page, 0.0, 0.0, 1.0, 1.0, baseLayer);
		}
		
		ArrayList<ComparisionSource> otherSources = new java.util.ArrayList<ComparisionSource>();
		otherSources.add(new ComparisionSource(revised, revisedOpts));
		
		addSources (compareDoc, otherSources);
		
		return compareDoc;
	}
	
	private static void addSources(Document compareDoc, List<ComparisionSource> sources) throws PDFException {
		
		for (ComparisionSource source : sources) {
			Layer layer = compareDoc.createLayer(source.options.getLayerName(), 1);
			for (int i = 0; i < source.document.getPageCount(); i++) {
				RenderContext page = source.document.getPage(i);
				
				PageOps.paintBackground(page, source.options.getColor(), null);
				
				RenderContext ctx;
				// Reuses the result page at the same index when one exists. With a 3-page base and
				// a 5-page revised document, result pages 3 and 4 are added here, sized from the
				// revised page's unswapped bounds.
				if (compareDoc.getPageCount() > i) {
					ctx = compareDoc.getPage(i);
				} else {
					ctx = compareDoc.addPage(page.getBounds().getWidth(), page.getBounds().getHeight());
				}
				
				PageTransform pt = new OptionsTransform(null, source.options);
				
				// Blends in Darken mode with rasterize set to true, placed by the options'
				// offsets, scales and rotation through OptionsTransform.
				PageOps.overlay(ctx, page, pt, layer, "Darken", true);
			}
		}
	}
	
	private static class ComparisionSource {
		private Document document;
		private CompareOptions options;
		
		private ComparisionSource(Document doc, CompareOptions opts) {
			document = doc;
			options = opts;
		}
	}
	
	/**
	 * Passes CompareOptions placement to PageTransform by overriding each getter; the base
	 * constructor gets the given directory, the option color and 0.
	 */
	private static class OptionsTransform extends PageTransform {
		private CompareOptions opts;

		public OptionsTransform(File destDir, CompareOptions opts) {
			super(destDir, opts.getColor(), 0);
			this.opts = opts;
		}
		
		@Override
		public double getX() {
			return opts.getX();
		}
		
		@Override
		public double getY() {
			return opts.getY();
		}
		
		@Override
		public double getScaleX() {
			return opts.getScaleX();
		}
		
		@Override
		public double getScaleY() {
			return opts.getScaleY();
		}
		
		@Override
		public double getRotation() {
			return opts.getRotation();
		}
	}
		
}
