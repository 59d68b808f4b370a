/*
 * Walks one page's content operators and turns each image element into an image source that
 * records the page index and the size the image is drawn at, in points. collectImages is the entry
 * point: it builds a collector over the page bounds, clears the shared error state, processes the
 * operators, throws a PDFException if any errors were recorded, and then returns the collected
 * list. A page with no image elements yields an empty list.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.catalog.PageInfo;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.ContentElement;
import com.solvalio.pdf.content.operators.ImageElement;
import com.solvalio.pdf.content.operators.processing.ContentProcessor;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.render.ImageSource;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class ImageCollector extends ContentProcessor {
	
	private ArrayList<ImageSource> images;
	private FontLoader fontLoader;
	private int pageIndex;
		
	private ImageCollector(FontLoader fontLoader, int pageIndex, Rectangle2D mediaBox) {
		super(mediaBox);
		this.fontLoader = fontLoader;
		images = new ArrayList<ImageSource>();
		this.pageIndex = pageIndex;
	}

	public static List<ImageSource> collectImages(FontLoader fontLoader, int pageIndex, PageInfo pageInfo) throws PDFException {
		ImageCollector imageCollector = new ImageCollector(fontLoader, pageIndex, pageInfo.getBounds());
		PDFErrorHandling.clearErrors();
		imageCollector.process(pageInfo.getContentOperators());
		PDFErrorHandling.checkForErrors_UsePDFException("Error getting resources for page " + pageInfo.getPageNumber()); //$NON-NLS-1$
		return imageCollector.images;
	}
	
	@Override
	protected void processElement(ContentElement element) throws PDFException {
		if (element instanceof ImageElement) {
			RasterImage image = ((ImageElement) element).getImage();
			int pixelWidth = image.getWidth();
			int pixelHeight = image.getHeight();
			
		    // Starts from the current transformation matrix, scales by the inverse pixel size and
		    // flips Y. A pixel (x, y) therefore maps to unit coordinates (x/w, 1 - y/h), which the
		    // CTM then places on the page.
		    AffineTransform transform = new AffineTransform(graphicsState.ctm);   
			transform.scale(1.0 / image.getWidth(), -1.0 / image.getHeight());
			transform.translate(0.0, -image.getHeight());
			
			// deltaTransform drops translation, so the length of each transformed edge vector is
			// the drawn width or height. For example, a CTM that scales by 200 and 100 gives 200 x
			// 100 points whatever the pixel size, and rotation does not change the lengths.
			float widthPoints = (float) transform.deltaTransform(new Point2D.Float(pixelWidth, 0), null).distance(0.0, 0.0);
			float heightPoints = (float) transform.deltaTransform(new Point2D.Float(0, pixelHeight), null).distance(0.0, 0.0);

			RasterImageSource rasterImageSource = new RasterImageSource(fontLoader, image, pageIndex, widthPoints, heightPoints);
			
			images.add(rasterImageSource);
		}
	}

}
