/*
 * Paints a tiling pattern. The constructor reads BBox, XStep, YStep, PaintType and Matrix from the
 * pattern stream and parses its content once into elements. paint clips the target, maps the clip
 * into pattern space and finds the range of cell offsets that can touch it. It either renders the
 * cell once into an image drawn at every offset, or repaints the elements per cell when there is a
 * single cell or the image would be too large. Uncolored patterns take fill and stroke paint from
 * whatever setParentResources last stored.
 */
package com.solvalio.pattern;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.content.ContentParser;
import com.solvalio.pdf.content.PaintSource;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.ContentElement;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.ContentReader;
import com.solvalio.pdf.support.PdfUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * A tiling pattern.
 */
public class TilingPattern extends Pattern {
	/**
	 * Provides a matrix to map a pattern cell's coordinates to target space coordinates.
	 */
	protected AffineTransform matrix;
	
	/**
	 * The pattern fill elements.
	 */
	protected List<ContentElement> elements;

	/**
	 * Supplies the horizontal spacing of the cell in pattern space.
	 */
	protected double xStep;
	
	/**
	 * Supplies the vertical spacing of the cell in pattern space.
	 */
	protected double yStep;

	/**
	 * The paint of the content that uses this TilingPattern.  Uncolored tiling
	 * patterns are filled and stroked with it.
	 */
	private PaintSource parentResources;
	
	/**
	 * The cell's bounding box in pattern space.
	 */
	private Rectangle2D bbox;
	
	/**
	 * The tiling pattern's resources.
	 */
	private PdfResources patternResources;
	
	/**
	 * The PdfStream containing the parsed pattern data.
	 */
	private PdfStream pattern;
	
	/**
	 * The paint type (colored or uncolored) of the pattern.
	 */
	private int paintType;
	
	/**
	 * A default transparent color.
	 */
	private static final Color transparent = new Color(255, 255, 255, 0);

	/**
	 * Cells with more pixels than this are painted directly instead of through a cell image.
	 */
	private static final int MAX_PIXELS = 65536;
	
	/**
	 * Creates a new TilingPattern.
	 * 
	 * @param src The stream that contains the tiling pattern definition.
	 * @param fontLoader The loader used while parsing the pattern's content.
	 * @throws PDFException
	 */
	public TilingPattern(PdfStream src, FontLoader fontLoader) throws PDFException {
		// The stream's dictionary supplies the cell geometry, and its decoded body supplies the
		// cell content.
		this.pattern = src;
		
		bbox = PdfUtils.toRectangle((PdfArray)pattern.getResolved("BBox"));
		// Steps are kept as magnitudes, so a negative step tiles the same way as a positive one.
		xStep = Math.abs(CharUtils.toDouble(pattern.getResolved("XStep")));
		yStep = Math.abs(CharUtils.toDouble(pattern.getResolved("YStep")));
		paintType = CharUtils.toInt(pattern.getResolved("PaintType"));
		
		// Stays the identity unless the pattern has a Matrix entry, read in the order a b c d e f.
		matrix = new AffineTransform();
		if (pattern.getResolved("Matrix") != null) {
			PdfArray matrixArray = (PdfArray)pattern.getResolved("Matrix");
			
			matrix = new AffineTransform(CharUtils.toDouble(matrixArray.getResolved(0)),
					CharUtils.toDouble(matrixArray.getResolved(1)),
					CharUtils.toDouble(matrixArray.getResolved(2)),
					CharUtils.toDouble(matrixArray.getResolved(3)),
					CharUtils.toDouble(matrixArray.getResolved(4)),
					CharUtils.toDouble(matrixArray.getResolved(5)));
		}
        
        // Set up the resources:
        patternResources = new PdfResources(pattern);
        
        // Parse the pattern's stream:
        ContentParser parser = new ContentParser(patternResources, fontLoader, pattern);
        // Parsing happens once here; paint only replays the resulting elements.
        parser.parse(new ContentReader(pattern.getDecodedStream()));
        elements = parser.getElements();
	}

	/**
	 * Sets the paint used by uncolored tiling patterns.
	 * 
	 * @param resources The paint of the content that uses this tiling pattern.
	 */
	public void setParentResources(PaintSource resources) {
		this.parentResources = resources;
	}
	
	@Override
	public void paint(RenderContext context, Shape clip, AffineTransform ptm) {
		try {
			// The transform and clip are saved so they can be put back at the end of painting.
			AffineTransform transform = context.graphics.getTransform();
			Shape originalClip = context.graphics.getClip();
			// The current clip is intersected with the area to fill, and the pattern-space bounds
			// below come from that intersection.
			context.graphics.clip(clip);
			
			// Transform to pattern space:
			Shape clipShape = ptm.createTransformedShape(context.graphics.getClip());
			
			// Get the clip shape in device space:
			Shape deviceClip = context.getState().getDeviceTransform().createTransformedShape(clipShape);
			
			// Transform the bounding box into pattern space:
			Rectangle2D clipBounds = (matrix.createInverse().createTransformedShape(deviceClip)).getBounds2D();
			
			// Begin rendering the pattern at the cell determined by the clip:
			double x = ((xStep == 0) ? 0 : 
				Math.ceil((clipBounds.getX() - bbox.getMaxX()) / xStep) * xStep);
			// Each start offset is the first step multiple whose cell's far edge reaches the clip.
			// E.g. a clip starting at x 100 with BBox 0..20 and XStep 30 gives ceil(80/30)*30 =
			// 90, a cell covering 90..110. A zero step starts at 0.
			double y = ((yStep == 0) ? 0 : 
				Math.ceil((clipBounds.getY() - bbox.getMaxY()) / yStep) * yStep);
			// Each end offset is the last step multiple whose cell's near edge is inside the clip;
			// e.g. a clip ending at 200 with BBox minimum 0 and XStep 30 gives floor(200/30)*30 =
			// 180.
			double endX = Math.floor((clipBounds.getMaxX() - bbox.getMinX()) / xStep) * xStep;
			double endY = Math.floor((clipBounds.getMaxY() - bbox.getMinY()) / yStep) * yStep;
			
			// What is the pixel size of the rectangle bounding the cell space bbox?
			AffineTransform imgxf = new AffineTransform(context.getPageTransform());
			// imgxf maps pattern space straight to page pixels, so the image of bbox under it
			// gives the cell's size in pixels.
			imgxf.concatenate(matrix);

			Rectangle2D imgExtent = imgxf.createTransformedShape(bbox).getBounds2D();
			// A cell smaller than a pixel still gets a one-pixel image.
			int imgw = Math.max(1, imgExtent.getBounds().width);
			int imgh = Math.max(1, imgExtent.getBounds().height);
			
			// If the pattern covers a single cell or the cell image would be too large,
			// the elements are painted directly for each cell.  Otherwise the cell is
			// rendered once to an image, which is then drawn for each cell.
			BufferedImage patternImage = null;
			// Equal start and end offsets mean a single cell. MAX_PIXELS equals 256 by 256, so a
			// 256x256 cell still uses an image while 257x256 is painted directly.
			if (x == endX && y == endY || (imgw * imgh > MAX_PIXELS)) {
				// Undoes ptm and the device transform, then applies the pattern matrix, so the
				// elements draw in pattern space straight onto the target.
				context.graphics.transform(ptm.createInverse());
				context.graphics.transform(context.getState().getDeviceTransform().createInverse());
				context.graphics.transform(matrix);
			} else {
				patternImage = new BufferedImage(imgw, imgh, BufferedImage.TYPE_INT_ARGB);
				RenderContext patternContext = new RenderContext(patternImage);
				patternContext.graphics.setRenderingHints(PDFRenderHints.getRenderingHints());
				// Src writes the transparent color as it is, clearing the image. SrcOver is set
				// back afterward so the content blends normally.
				patternContext.graphics.setComposite(AlphaComposite.Src);
				patternContext.graphics.setColor(transparent);
				patternContext.graphics.fillRect(0, 0, patternImage.getWidth(), patternImage.getHeight());
				patternContext.graphics.setComposite(AlphaComposite.SrcOver);
				
				// Shifts the cell's pixel extent so that it starts at the image origin.
				patternContext.graphics.translate(-imgExtent.getX(), -imgExtent.getY());
				patternContext.graphics.transform(imgxf);

				paintElements(patternContext);
				
				// Cells are then placed by device-pixel translations, which needs an identity
				// transform on the target.
				context.graphics.setTransform(RenderContext.IDENTITY_TRANSFORM);
			}
			
			// Iterate over the cells that fill the clip area:
			Rectangle2D.Double patternCell = new Rectangle2D.Double(0, 0, bbox.getWidth(), bbox.getHeight());
			AffineTransform imgToDevice = new AffineTransform();
			
			if (xStep > 0 && yStep > 0) {
				double cellY = y;
				patternCell.y = y + bbox.getMinY();
				// The loop bound equals the end offset computed above, checked again while
				// stepping.
				while (cellY <= clipBounds.getMaxY() - bbox.getMinY()) {
					double cellX = x;
					patternCell.x = x + bbox.getMinX();
					while (cellX <= clipBounds.getMaxX() - bbox.getMinX()) {
						if (patternImage != null) {
							// Get the image extents in page space (DeviceSpace, in this case).
							Rectangle2D imgCell = imgxf.createTransformedShape(patternCell).getBounds2D();
							
							// Now translate the transform so that pattern space is properly
							// placed in the imgCell dimensions:
							imgToDevice.setToTranslation(imgCell.getMinX(), imgCell.getMinY());
							
							// Add the image to the graphics:
							context.graphics.drawImage(patternImage, imgToDevice, null);
						} else {
							// On the direct path each cell draws in its own layer, shifted by the
							// cell offset in pattern space.
							RenderContext cellContext = context.createLayer(true);
							cellContext.graphics.translate(cellX, cellY);
							paintElements(cellContext);
						}
						
						cellX += xStep;
						patternCell.x += xStep;
					}
					cellY += yStep;
					patternCell.y += yStep;
				}
			} else if (xStep > 0) {
				// Only XStep is positive here: a single row of cells at the start y, stepping
				// along x.
				patternCell.y = y + bbox.getMinY();
				patternCell.x = x + bbox.getMinX();
				
				while (x <= clipBounds.getMaxX() - bbox.getMinX()) {
					if (patternImage != null) {
						// Get the image extents in page space (DeviceSpace, in this case).
						Rectangle2D imgCell = imgxf.createTransformedShape(patternCell).getBounds2D();
						
						// Now translate the transform so that pattern space is properly
						// placed in the imgCell dimensions:
						imgToDevice.setToTranslation(imgCell.getMinX(), imgCell.getMinY());
						
						// Add the image to the graphics:
						context.graphics.drawImage(patternImage, imgToDevice, null);
					} else {
						RenderContext cellContext = context.createLayer(true);
						cellContext.graphics.translate(x, 0);
						paintElements(cellContext);
					}
					
					x += xStep;
					patternCell.x += xStep;
				}
			} else if (yStep > 0) {
				// Only YStep is positive here: a single column of cells at the start x, stepping
				// along y.
				patternCell.y = y + bbox.getMinY();
				patternCell.x = x + bbox.getMinX();
				
				while (y <= clipBounds.getMaxY() - bbox.getMinY()) {
					if (patternImage != null) {
						// Get the image extents in page space (DeviceSpace, in this case).
						Rectangle2D imgCell = imgxf.createTransformedShape(patternCell).getBounds2D();
						
						// Now translate the transform so that pattern space is properly
						// placed in the imgCell dimensions:
						imgToDevice.setToTranslation(imgCell.getMinX(), imgCell.getMinY());
						
						// Add the image to the graphics:
						context.graphics.drawImage(patternImage, imgToDevice, null);
					} else {
						RenderContext cellContext = context.createLayer(true);
						cellContext.graphics.translate(0, y);
						paintElements(cellContext);
					}
					
					y += yStep;
					patternCell.y += yStep;
				}
			} else {
				// With both steps zero the cell is drawn once, and the image goes at the device
				// origin.
				if (patternImage != null) {
					context.graphics.drawImage(patternImage, 0, 0, null);
				} else {
					RenderContext cellContext = context.createLayer(true);
					paintElements(cellContext);
				}
			}
			
			// Puts back the transform and clip saved at the start.
			context.graphics.setTransform(transform);
			context.graphics.setClip(originalClip);
		} catch (NoninvertibleTransformException ex) {
			// A non-invertible transform stops painting and is printed to the error stream.
			ex.printStackTrace();
		}
	}

	/**
	 * Simple method to paint all of the pattern's content elements.
	 * 
	 * @param context The rendering context.
	 */
	private void paintElements(RenderContext context) {
		// If this is an uncolored tiling pattern, fill and stroke with the paint
		// of the content that uses this pattern:
		if (paintType == 2 && parentResources != null) {
			// PaintType 2 is uncolored: the parent's paint replaces the cell's colors for both
			// fill and stroke. Without a parent paint the elements keep their own.
			context.getState().setFillPaint(parentResources);
			context.getState().setStrokePaint(parentResources);
		} 

		// Elements are replayed in parse order on the given context.
		for (int i=0; i<elements.size(); i++)
			elements.get(i).paint(context);
	}
		
	/**
	 * Gets the content elements for this pattern.
	 * 
	 * @return Returns the elements.
	 */
	public List<ContentElement> getElements() {
		// Returns the field itself, not a copy.
		return elements;
	}

	/**
	 * Gets the pattern's resources.
	 * 
	 * @return The pattern's resources.
	 */
	public PdfResources getPatternResources() {
		return patternResources;
	}

	/**
	 * Gets the PdfStream object associated with this tiling pattern.
	 * 
	 * @return The underlying PdfStream for this tiling pattern.
	 */
	public PdfStream getPattern() {
		return pattern;
	}

	/**
	 * Gets the transform that maps pattern space into parent content stream target space.
	 * 
	 * @return The matrix that transforms the pattern into parent space.
	 */
	public AffineTransform getMatrix() {
		// Returns the field itself, so changes to it affect later painting.
		return matrix;
	}

	/**
	 * Gets the pattern's bounding box in pattern space.
	 * 
	 * @return The bounding box in pattern space.
	 */
	public Rectangle2D getBBox() {
		return bbox;
	}
}
