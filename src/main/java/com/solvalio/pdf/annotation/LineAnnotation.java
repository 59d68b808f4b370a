package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.font.PDFFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Dimensionable;
import com.solvalio.pdf.font.cache.FontBase;
import com.solvalio.pdf.font.cache.FontKey;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.viewer.ViewContext;
import com.solvalio.util.Diagnostics;
import com.solvalio.xml.RenderState;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Line annotation that represents a straight line on the page. The line does
 * not have to be horizontal or vertical. A dimension line can also be
 * represented as a <code>LineAnnotation</code>.
 */
public class LineAnnotation extends MarkupAnnotation implements Dimensionable {

	/**
	 * The x-coordinate of the line's starting point.
	 */
	private double startX;
	
	/**
	 * End points in page user space with y growing downward; L stores them flipped.
	 */
	private double endX;
	private double startY;
	private double endY;
	
	/**
	 * Written only by buildShape.
	 */
	private double adjustedStartX;
	private double adjustedEndX;
	private double adjustedStartY;
	private double adjustedEndY;
	
	/**
	 * The length of leader lines. Leader lines are perpendicular to the line
	 * at its start and end points, and the line is offset by this length.
	 * A negative value offsets the line in the opposite direction.
	 */
	private double leaderLength = 0;
	
	/**
	 * The length of the leader line extension, drawn from the point where the
	 * leader line touches the line to the outside.
	 */
	private double leaderExtend = 0;

	/**
	 * Flag to indicate if the line should be rendered as an arrow.
	 */
	private boolean arrow;

	/**
	 * Flag to indicate if the line is a dimension.
	 */
	private boolean dimension;
	
	/**
	 * Controls the caption and the gap left for it in the line; mirrored to Cap.
	 */
	private boolean caption;
	
	/**
	 * Rebuilt by buildShape; leaderPath stays null until a leader is built.
	 */
	private Shape linePath, leaderPath;
	
	/**
	 * Shared context used when measuring the caption text.
	 */
	private final static TextState measureContext = new TextState();

	/**
	 * The intent of the annotation. This can also be used to refine the line to
	 * Arrow or LineDimension.
	 */
	private String intent;
	
	/**
	 * Filled once for all instances.
	 */
	private static final Vector<AnnotationProperties.Type> propertyTypes;
	
	static {
		propertyTypes = new Vector<AnnotationProperties.Type>();
		
		propertyTypes.add(AnnotationProperties.COLOR);
		propertyTypes.add(AnnotationProperties.CONTENTS);
		propertyTypes.add(AnnotationProperties.OPACITY);
		propertyTypes.add(AnnotationProperties.BORDER_WIDTH);
		propertyTypes.add(AnnotationProperties.NAME);
		propertyTypes.add(AnnotationProperties.FLAGS);
		propertyTypes.add(AnnotationProperties.BORDER_STYLE);
	}
	
	/**
	 * 
	 * @param contents
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @param intent
	 * @param document
	 */
	public LineAnnotation(String contents, double startX, double startY, 
			double endX, double endY, String intent, FontLoader document) {
		this(contents, startX, startY, endX, endY, intent, 0, document);
	}

	/**
	 * 
	 * @param contents
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @param intent
	 * @param pageHeight
	 * @param document
	 */
	public LineAnnotation(String contents, double startX, double startY, 
			double endX, double endY, String intent, double pageHeight, FontLoader document) {
		super(pageHeight, document);

		this.creationDate = new Date();
		this.annotDict.put("CreationDate", PdfUtils.toPdfDate(this.creationDate));
		
		setContents(contents);
		this.startX = startX;
		this.endX = endX;
		this.startY = startY;
		this.endY = endY;
		
		// Writes L from the raw coordinates before the intent and the bounds are applied.
		syncLinePoints();
		
		// Must run before setSubject, whose display name depends on the arrow and dimension flags,
		// and before updateBounds, which needs the leader values.
		applyIntent(intent);
		
		setSubject(getAnnotType());
		
		updateBounds();
	}
	
	@Override
	public PdfAnnotation getParentAnnot() {
		// Starts from zero coordinates with the same intent; the rest is copied afterwards.
		LineAnnotation copy = new LineAnnotation(null, 0, 0, 0, 0, getIntent(), document);
		copyRelationsTo(copy);
		return copy;
	}

	@Override
	protected void copyInto(PdfAnnotation toAnnotation) {
		super.copyInto(toAnnotation);
		LineAnnotation copy = (LineAnnotation) toAnnotation;
		copy.setHeadStyle(getHeadStyle());
		copy.setTailStyle(getTailStyle());
		copy.setCaption(isCaption());
	}
	
	/**
	 * Apply the LineArrow or LineDimension intents.
	 * @param intent
	 */
	private void applyIntent(String intent) {
		this.intent = intent;
		
		arrow = false;
		dimension = false;
		if (intent != null) {
			// Any non-null intent is written to IT, but only the two names below set the flags.
			annotDict.put("IT", new PdfName(intent));
			
			if (CharUtils.safeEquals((Object) intent, (Object) "LineArrow")) {
				arrow = true;
			} else if (CharUtils.safeEquals((Object) intent, (Object) "LineDimension")) {
				// Dimension lines default to a 15 leader and a 5 extension and write LL and LLE at
				// once.
				dimension = true;
				leaderLength = 15;
				leaderExtend = 5;
				updateLeaderEntries();
				notifyChange((String) null, (Object) null);
			}
		}
	}
	
	/**
	 * @return the subtype for this annotation: Line
	 */
	@Override
	public String getSubtypeName() {
		return "Line";
	}

	/**
	 * @return the x-coordinate for the start of the line.
	 */
	@Override
	public double getStartX() {
		return startX;
	}

	/**
	 * @return the x-coordinate for the end of the line.
	 */
	@Override
	public double getEndX() {
		return endX;
	}
	
	/**
	 * @return the <code>startY</code> value, the y-coordinate for the start of
	 *         the line.
	 */
	@Override
	public double getStartY() {
		return startY;
	}

	/**
	 * @return the <code>endY</code> value, the y-coordinate for the end of the
	 *         line.
	 */
	@Override
	public double getEndY() {
		return endY;
	}
	
	public double getAdjustedStartX() {
		return adjustedStartX;
	}
	
	public double getAdjustedEndX() {
		return adjustedEndX;
	}
	
	public double getAdjustedStartY() {
		return adjustedStartY;
	}
	
	public double getAdjustedEndY() {
		return adjustedEndY;
	}

	/**
	 * @return the length of leader lines. Leader lines are perpendicular to the
	 *         line start or end point.
	 */
	public double getLeaderLength() {
		return leaderLength;
	}

	/**
	 * @return the length of leader line extension line. This extension is from
	 *         the point of the line touching the end of the leader line to the
	 *         outside.
	 */
	public double getLeaderExtend() {
		return leaderExtend;
	}

	@Override
	public JComponent createComponent(Point2D origin, ViewContext context) {
		return new AnnotationComponent(this, origin, context);
	}
	
	/**
	 * Set the start position of the line.
	 * 
	 * @param startX
	 *        the x-coordinate for the start of the line in the page's default
	 *        user space.
	 */
	@Override
	public void setStartX(double startX) {
		// Unchanged values skip the rebuild; NaN never equals itself, so it always rebuilds.
		if (startX != this.startX) {
			this.startX = startX;
			invalidateAppearance();
			updateBounds();
			
			syncLinePoints();
		}
	}

	/**
	 * Set the end position of the line.
	 * 
	 * @param endX
	 *        the x-coordinate for the end of the line in the page's default
	 *        user space.
	 */
	@Override
	public void setEndX(double endX) {
		if (endX != this.endX) {
			this.endX = endX;
			invalidateAppearance();
			updateBounds();
			
			syncLinePoints();
		}
	}
	
	/**
	 * Set the start position of the line.
	 * 
	 * @param startY
	 *        the y-coordinate for the start of the line in the page's default
	 *        user space.
	 */
	@Override
	public void setStartY(double startY) {
		if (startY != this.startY) {
			this.startY = startY;
			invalidateAppearance();
			updateBounds();
			
			syncLinePoints();
		}
	}

	/**
	 * Set the end position of the line.
	 * 
	 * @param endY
	 *        the y-coordinate for the end of the line in the page's default
	 *        user space.
	 */
	@Override
	public void setEndY(double endY) {
		if (endY != this.endY) {
			this.endY = endY;
			invalidateAppearance();
			// syncLinePoints reads only the raw coordinates, so its order relative to updateBounds
			// does not matter.
			syncLinePoints();
			updateBounds();
		}
	}

	/**
	 * Set the start and end position of the line.
	 * 
	 * @param startX
	 *        the x-coordinate for the start of the line in the page's default
	 *        user space.
	 * @param startY
	 *        the y-coordinate for the start of the line in the page's default
	 *        user space.
	 * @param endX
	 *        the x-coordinate for the end of the line in the page's default
	 *        user space.
	 * @param endY
	 *        the y-coordinate for the end of the line in the page's default
	 *        user space.
	 */
	public void setCoordinates(double startX, double startY, double endX, double endY) {
		if (startX != this.startX || endX != this.endX || startY != this.startY || endY != this.endY) {
			this.startX = startX;
			this.endX = endX;
			this.startY = startY;
			this.endY = endY;
			invalidateAppearance();
			updateBounds();
			
			syncLinePoints();
		}
	}
	
	/**
	 * Writes the line's end points into the L entry, in PDF coordinates.
	 */
	private void syncLinePoints() {
		if (annotDict != null) {
			try {
				PdfArray L = (PdfArray) annotDict.getResolved("L");
				if (L == null || L.size() < 4) {
					L = new PdfArray();
					L.add(new RealNumber(startX));
					L.add(new RealNumber(pageHeight - startY));
					L.add(new RealNumber(endX));
					L.add(new RealNumber(pageHeight - endY));
					annotDict.put("L", L);
				} else {
					L.set(0, new RealNumber(startX));
					L.set(1, new RealNumber(pageHeight - startY));
					L.set(2, new RealNumber(endX));
					L.set(3, new RealNumber(pageHeight - endY));
				}
			} catch (PDFException e) {
				Diagnostics.report(e);
			}
		}
	}
	
	
	/**
	 * Set the leader line length. 
	 * @param length
	 */
	public void setLeaderLength(double length) {
		leaderLength = length; 
		// Set the LL entry.
		updateLeaderEntries();
		updateBounds();
	}
	
	private void updateLeaderEntries() {
		if (annotDict != null && leaderLength != 0 || leaderExtend != 0) {
			annotDict.put("LL", new RealNumber(getLeaderLength()));
			annotDict.put("LLE", new RealNumber(getLeaderExtend()));
		}
	}

	/**
	 * Get the line ending style applied to the end of the line.
	 * 
	 * @return the index of the tail style.
	 */
	@Override
	public int getTailStyle() {
		return tailStyle;
	}
	
	/**
	 * Set the line ending style applied to the end of the line.
	 * 
	 * @param tailStyle
	 *        the index of the line ending style.
	 */
	@Override
	public void setTailStyle(int tailStyle) {
		this.tailStyle = tailStyle;
		updateBounds();
		invalidateAppearance();

		if (annotDict != null) {
			// Set the LE entry in the annotation dictionary
			PdfArray leArray = new PdfArray();
			// LE always holds head then tail, so both names are rebuilt whenever either style
			// changes.
			leArray.add(new PdfName(getHeadName()));
			leArray.add(new PdfName(getTailName()));
			annotDict.put("LE", leArray);
		}
	}

	/**
	 * Get the line ending style applied to the start of the line.
	 * 
	 * @return the index of the head style.
	 */
	@Override
	public int getHeadStyle() {
		return headStyle;
	}

	/**
	 * Set the line ending style applied to the start of the line.
	 * 
	 * @param headStyle
	 *        the index of the line ending style.
	 */
	@Override
	public void setHeadStyle(int headStyle) {
		this.headStyle = headStyle;
		updateBounds();
		invalidateAppearance();

		if (annotDict != null) {
			// Set the LE entry in the annotation dictionary
			PdfArray leArray = new PdfArray();
			leArray.add(new PdfName(getHeadName()));
			leArray.add(new PdfName(getTailName()));
			annotDict.put("LE", leArray);
		}
	}

	/**
	 * Set the tail style by name. If the name is not one of the known line
	 * ending style names, the first style is used.
	 * 
	 * @param tailStyleName
	 *        the name of the line ending style.
	 */
	@Override
	public void setTailName(String tailStyleName) {
		// Matching ignores case; a null or unknown name selects style 0.
		for (int i = 0; i < STYLE_NAMES.length; i++) {
			if (STYLE_NAMES[i].equalsIgnoreCase(tailStyleName)) {
				setTailStyle(i);
				return;
			}
		}

		// We didn't find a match
		setTailStyle(0);
	}

	/**
	 * Set the head style by name. If the name is not one of the known line
	 * ending style names, the first style is used.
	 * 
	 * @param headStyleName
	 *        the name of the line ending style.
	 */
	@Override
	public void setHeadName(String headStyleName) {
		for (int i = 0; i < STYLE_NAMES.length; i++) {
			if (STYLE_NAMES[i].equalsIgnoreCase(headStyleName)) {
				setHeadStyle(i);
				return;
			}
		}

		// We didn't find a match
		setHeadStyle(0);
	}

	/**
	 * @return the name of the tail style.
	 */
	public String getTailName() {
		// tailStyle must be a valid index into STYLE_NAMES, or this throws.
		return STYLE_NAMES[tailStyle];
	}

	/**
	 * @return the name of the head style.
	 */
	public String getHeadName() {
		return STYLE_NAMES[headStyle];
	}

	/**
	 * Builds the shape of the line annotation, relative to the given origin.
	 * @param x
	 * @param y
	 * @param useRawWidth
	 * @return the combined shape of the line, its endings and leader lines
	 */
	private Shape buildShape(double x, double y, boolean useRawWidth) {
		float newStartX = (float) (startX - x);
		float newEndX = (float) (endX - x);

		float newStartY = (float) (startY - y);
		float newEndY = (float) (endY - y);
		
		GeneralPath path = new GeneralPath();
		
		// A zero-length line gets an empty shape.
		if (newStartX == newEndX && newStartY == newEndY) {
			linePath = path;
			return path;
		}

		// Shifts both end points sideways by leaderLength, at right angles to the line. With y
		// growing downward here, a left-to-right horizontal line (angle 0) and leaderLength 15
		// moves from y=100 to y=85; a negative length moves it to y=115.
		if (leaderLength != 0) {
			float lineAngle = (float) computeAngle(newStartX, newStartY, newEndX, newEndY);
			newStartX += (float) (leaderLength * Math.sin(lineAngle));
			newStartY -= (float) (leaderLength * Math.cos(lineAngle));
			newEndX += (float) (leaderLength * Math.sin(lineAngle));
			newEndY -= (float) (leaderLength * Math.cos(lineAngle));
		}
		
		// Absolute, float-rounded end points after the leader offset. drawCaption places the
		// caption from these, so they must be rebuilt whenever the geometry changes.
		adjustedStartX = newStartX + x;
		adjustedStartY = newStartY + y;
		adjustedEndX = newEndX + x;
		adjustedEndY = newEndY + y;
		
		// Build the segments
		linePath = buildSegments(newStartX, newStartY, newEndX, newEndY, useRawWidth);

		path.append(linePath, false);

		// Construct the line endings
		headPath = null;
		tailPath = null;

		// Style index 0 builds no ending.
		if (tailStyle != 0 || headStyle != 0) {
			Shape endings[] = buildLineEndings(headStyle, tailStyle, newStartX, newEndX, newStartY, newEndY);
			headPath = endings[0];
			tailPath = endings[1];

			if (headPath != null)
				path.append(headPath, false);
			if (tailPath != null)
				path.append(tailPath, false);
		}

		// Construct the leader lines
		leaderPath = null;
		if (leaderLength != 0 || leaderExtend != 0) {
			leaderPath = buildLeaderLines(newStartX, newStartY, newEndX, newEndY, leaderLength, leaderExtend);
			path.append(leaderPath, false);
		}

		return path;
	}
	
	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder canvas) throws PDFException {
		// A composite is set only below full opacity.
		if (getOpacity() < 1.0f) {
			canvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		}
		
		canvas.setColor(getColor());

		// We will use the color for filling our shapes, not the stroke color
		canvas.setFillColor(getInteriorColor());

		// Get the stroke
		canvas.setStroke(getDashStroke());
		// Also set the line width
		canvas.setLineWidth(getDashStroke().getLineWidth());

		canvas.fillShape(getOutline(linePath));
		
		if (leaderPath != null) {
			canvas.fillShape(getOutline(leaderPath));
		}
		
        if (headPath != null) {
        	Shape path = getOutline(headPath);
        	// With an interior color, every style except index 4 is stroked; without one, every
        	// ending is filled.
        	if (getInteriorColor() != null && headStyle != 4) {
        		canvas.strokeShape(path);
        	} else {
        		canvas.fillShape(path);
        	}
        }
        if (tailPath != null) {
        	Shape path = getOutline(tailPath);
        	if (getInteriorColor() != null && tailStyle != 4) {
        		canvas.strokeShape(path);
        	} else {
        		canvas.fillShape(path);
        	}
        }
		
		if (isCaption() && getCaptionBody() != null) {
			drawCaption(canvas);
		}
	}

	/**
	 * Draws the caption text centered on the line.
	 * @param canvas
	 */
	private void drawCaption(AppearanceStreamBuilder canvas) throws PDFException {
		com.solvalio.pdf.font.cache.PDFFont fontResource = document.getFontCache().loadFont(FontKey.fromName("Helvetica"), "WinAnsiEncoding");
		canvas.setFont(fontResource);
		PDFFont font = fontResource.getFontProgramAtSize(10f);
		
		double captionLength = font.measureChars(getCaptionBody().toCharArray(), measureContext);
		double ascent = font.getLineHeight();
		Point2D.Double captionPosition = new Point2D.Double((adjustedStartX + adjustedEndX)/2 - bounds.getMinX(), (adjustedStartY + adjustedEndY)/2 - bounds.getMinY());
		Point2D.Double lineSafePos = new Point2D.Double(adjustedStartX - bounds.getMinX(), adjustedStartY - bounds.getMinY());
		
		// This vector is from the midpoint to the line-safe point. The vector is positioned along the line
		Point2D.Double lineParallelVector = new Point2D.Double();
		if (captionPosition.x != lineSafePos.x) {
			double sloop = (lineSafePos.y - captionPosition.y)/ (lineSafePos.x - captionPosition.x);
			// Make a vector with magnitude (captionLength/2)
			lineParallelVector.x = (float) (Math.sqrt(Math.pow(captionLength/2, 2)/(Math.pow(sloop, 2) + 1)) * sign(lineSafePos.x - captionPosition.x));
			lineParallelVector.y = sloop * lineParallelVector.x;
		} else {
			// Case of being exactly vertical
			lineParallelVector.x = 0;
			lineParallelVector.y = (float) ((captionLength/2 * sign(lineSafePos.y - captionPosition.y))); 
		}			

		// Vector along the line with a length of a third of the text height, turned below into the text offset
		Point2D.Double lineOrthogonalVector = new Point2D.Double();
		if (captionPosition.x != lineSafePos.x) {
			double sloop = (lineSafePos.y - captionPosition.y)/ (lineSafePos.x - captionPosition.x);
			// Make a vector with magnitude (1/3 the height of the text)
			lineOrthogonalVector.x = (float) (Math.sqrt(Math.pow(ascent/3, 2)/(Math.pow(sloop, 2) + 1)) * sign(lineSafePos.x - captionPosition.x));
			lineOrthogonalVector.y = sloop * lineOrthogonalVector.x;
		} else {
			// Case of being exactly vertical
			lineOrthogonalVector.x = 0;
			lineOrthogonalVector.y = (float) ((ascent/3 * sign(lineSafePos.y - captionPosition.y))); 
		}

		// Angle of the direction from the start toward the midpoint, which is the direction the
		// text runs.
		double rotation = computeAngle(lineSafePos.x, lineSafePos.y, captionPosition.x, captionPosition.y);

		// Rotate the vector by -90 degrees so it is orthogonal to the line
		AffineTransform reversalTransform = AffineTransform.getRotateInstance(-Math.PI / 2);
		reversalTransform.transform(lineOrthogonalVector, lineOrthogonalVector);
		
		// Offset the caption from the midpoint along and across the line
		captionPosition.x += lineParallelVector.x;
		captionPosition.y += lineParallelVector.y;
		captionPosition.x += lineOrthogonalVector.x;
		captionPosition.y += lineOrthogonalVector.y;
		
		drawCaptionText(canvas, captionPosition, rotation, fontResource, font);
	}

	private void drawCaptionText(AppearanceStreamBuilder canvas, Point2D.Double p, double rotation, com.solvalio.pdf.font.cache.PDFFont fontResource, PDFFont font) throws PDFException {
		ContentStream contentStream = canvas.getContentStream();
		contentStream.beginText();
		// Set the color of the text (this is always black)
		contentStream.writeOperator("G", new float[] { 0 });
		contentStream.writeOperator("g", new float[] { 0 });

		ContentStream.TextRun run = contentStream.new TextRun();
		run.fontName = canvas.getResourceName(fontResource);
		run.fontSize = font.getSize();
		run.text = fontResource.encodeText(getCaptionBody(), false);
		
		// Stream coordinates are flipped vertically, so translate appropriately
		new AffineTransform(1, 0, 0, -1, 0, bounds.getHeight()).transform(p, p);
		
		AffineTransform translationTransform = AffineTransform.getTranslateInstance(p.x, p.y);
		
		// The y flip above reverses the sense of rotation, so the angle is negated.
		translationTransform.rotate(-rotation);
		
		run.transform = translationTransform;
		
		// Write the text run operators
		List<ContentStream.TextRun> runs = new Vector<ContentStream.TextRun>(1);
		runs.add(run);
		contentStream.writeTextRuns(runs);
		contentStream.endText();
	}

	private Shape buildSegments(float x1, float y1, float x2, float y2, boolean setLineInsets) {
		Point2D.Float captionPoint = new Point2D.Float((x1 + x2)/2, (y1 + y2)/2); 
		
		// The line is drawn as two segments, leaving a gap around the midpoint
		// when a caption is shown. This vector is half of that gap, along the line.
		Point2D.Float lineColinearVector = new Point2D.Float();
		
		if (caption && getCaptionBody() != null) {
			// Half the text width plus 2, measured with the FontBase instance rather than the 10pt
			// Helvetica used when drawing. Text 40 wide with border width 1 gives a half gap of
			// 20+2+1 = 23 along the line.
			double captionLength = FontBase.getInstance().measureChars(getCaptionBody().toCharArray(), measureContext) / 2 + 2;
			
			if (x1 != x2) {
				float sloop = (y2 - y1)/ (x2 - x1);
				lineColinearVector.x = (float) (Math.sqrt(Math.pow(captionLength + getBorderWidth(), 2)/(Math.pow(sloop, 2) + 1)) * sign(x2 - x1));
				lineColinearVector.y = sloop * lineColinearVector.x;
			} else {
				// Case of being exactly vertical
				lineColinearVector.x = 0;
				lineColinearVector.y = (float) ((captionLength + getBorderWidth()) * sign(y2 - y1)); 
			}			
		}
		
		GeneralPath p = new GeneralPath();
		
		// The gap is longer than the line itself
		if (((Math.sqrt(Math.pow(lineColinearVector.x * 2, 2) + Math.pow(lineColinearVector.y * 2, 2))) > Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2))) && !setLineInsets) {
			return p;
		}
		// Draw the line from (x1,y1) to the start of the gap
		p.moveTo(x1, y1);
		p.lineTo(captionPoint.x - lineColinearVector.x, captionPoint.y - lineColinearVector.y);
		
		// Draw the line from the end of the gap to (x2,y2)
		p.moveTo(captionPoint.x + lineColinearVector.x, captionPoint.y + lineColinearVector.y);
		p.lineTo(x2, y2);
		return p;
	}
	
	/**
	 * Compute the angle of the line.
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @return The angle in radians.
	 */
	private double computeAngle(double startX, double startY, double endX, double endY) {
		// Result lies in [0, 2π): (0,0)->(1,1) gives π/4, (0,0)->(1,-1) gives 7π/4, and a
		// zero-length line gives 0.
		double lineAngle = 0;
		double lineWidth = endX - startX;
		double lineHeight = endY - startY;

		if (lineWidth == 0) {
			if (lineHeight == 0) {
				lineAngle = 0.0;
			} else if (lineHeight > 0) {
				lineAngle = Math.PI / 2;
			} else {
				lineAngle = 3 * Math.PI / 2;
			}
		} else if (lineHeight == 0) {
			if (lineWidth > 0) {
				lineAngle = 0.0;
			} else {
				lineAngle = Math.PI;
			}
		} else {
			if (lineWidth < 0) {
				lineAngle = Math.PI + Math.atan(lineHeight / lineWidth);
			} else {
				if (lineHeight < 0) {
					lineAngle = Math.PI * 2 + Math.atan(lineHeight / lineWidth);
				} else {
					lineAngle = Math.atan(lineHeight / lineWidth);
				}
			}
		}

		return lineAngle;
	}
	
	/**
	 * Builds one leader line at each end of the already shifted line. For (0,85)-(100,85),
	 * leaderLength 15 and leaderExtend 5 it draws x=0 from y=100, the unshifted end point, to
	 * y=80, which is 5 past the line; the same is drawn at x=100.
	 */
	private GeneralPath buildLeaderLines(float x1, float y1, float x2, float y2, double leaderLength, double leaderExtend) {
		// Vector with the leader length, built along the line and then rotated
		// to be orthogonal to it.
		Point2D.Float leaderStart = new Point2D.Float();
		if (x1 != x2) {
			float sloop = (y2 - y1)/ (x2 - x1);
			// Make a vector with magnitude (leaderLength)
			leaderStart.x = (float) (Math.sqrt(Math.pow(leaderLength, 2)/(Math.pow(sloop, 2) + 1)) * sign(x2 - x1));
			leaderStart.y = sloop * leaderStart.x;
		} else {
			// Case of being exactly vertical
			leaderStart.x = 0;
			// Multiplying by both signs gives |leaderLength| in the vertical case too, matching
			// the sloped case.
			leaderStart.y = (float) ((leaderLength * sign(y2 - y1) * sign(this.leaderLength))); 
		}
		// If the leader length is negative, the rotation is reversed
		Point2D leaderStartPoint = AffineTransform.getRotateInstance(this.sign(this.leaderLength) * Math.PI/2).transform(leaderStart, null);
		
		// Vector with the extension length, built along the line and then
		// rotated to point the other way from the leader line.
		Point2D.Float leaderEnd = new Point2D.Float();
		if (x1 != x2) {
			float sloop = (y2 - y1)/ (x2 - x1);
			// Make a vector with magnitude (leaderExtend)
			leaderEnd.x = (float) (Math.sqrt(Math.pow(leaderExtend, 2)/(Math.pow(sloop, 2) + 1)) * sign(x2 - x1));
			leaderEnd.y = sloop * leaderEnd.x;
		} else {
			// Case of being exactly vertical
			leaderEnd.x = 0;
			leaderEnd.y = (float) (leaderExtend * sign(y2 - y1)); 
		}
		// If the leader length is negative, the rotation is reversed
		
		int direction = sign(this.leaderLength);
		if (direction == 0) {
			direction = 1;
		}
		// Turns the extension the opposite way from the leader vector so it points past the
		// shifted line, away from the original end points.
		Point2D leaderStartEnd = AffineTransform.getRotateInstance(-direction * Math.PI/2).transform(leaderEnd, null);
		
		GeneralPath p = new GeneralPath();
		p.moveTo(((float)leaderStartPoint.getX() + x1), (float) leaderStartPoint.getY() + y1);
		p.lineTo(((float)leaderStartEnd.getX() + x1), ((float) leaderStartEnd.getY() + y1));

		p.moveTo(((float)leaderStartPoint.getX() + x2), (float) leaderStartPoint.getY() + y2);
		p.lineTo(((float)leaderStartEnd.getX() + x2), ((float) leaderStartEnd.getY() + y2));
		
		return p;
	}

	@Override
	public void translate(double translateX, double translateY) {
		super.translate(translateX, translateY);
		startX += translateX;
		endX += translateX;
		startY += translateY;
		endY += translateY;
		updateBounds();
		syncLinePoints();
	}

	/**
	 * Updates the bounds of the annotation from the shape of the line.
	 */
	public void updateBounds() {
		// Given the start and end Points of the line, compute the shape bounds
		double x = Math.min(startX, endX);
		double y = Math.min(startY, endY);
		
		Shape path = buildShape(x, y, true);

		Rectangle2D r = path.getBounds2D();

		// The rectangle is expanded by 2 * the border width in all directions.
		double border = getBorderWidth() * 2;

		setRect(x + r.getX() - border, y + r.getY() - border, 
				r.getWidth() + border * 2, r.getHeight() + border * 2);
		
		// The caption text is recomputed after the bounds so it reflects the new length.
		if (isDimension()) {
			updateCaptionText();
		}
	}

	/**
	 * Update the shape maintained by the annotation.
	 */
	public void updateShape() {
		// Built relative to the bounds origin, which includes the border padding, and with false
		// so a caption gap longer than the line leaves no line. This also replaces the paths
		// drawContent draws.
		hitShape = buildShape(bounds.getMinX(), bounds.getMinY(), false);
	}

	/**
	 * @return the intent used to identify what kind of line this is.
	 */
	@Override
	public String getIntent() {
		return intent;
	}

	/**
	 * @return <code>true</code> if this is an arrow.
	 */
	@Override
	public boolean isArrow() {
		return arrow;
	}

	/**
	 * @return <code>true</code> if this is a dimension.
	 */
	@Override
	public boolean isDimension() {
		return dimension;
	}
	
	public boolean isCaption() {
		return caption;
	}
	
	public void setCaption(boolean caption) {
		this.caption = caption;

		if (annotDict != null) {	
			annotDict.put("Cap", new PdfBoolean(caption));
		}
	}
	
	/**
	 * Builds a "line" element describing this annotation: its start and end
	 * points, line ending styles, caption flag, interior color and intent.
	 * 
	 * @return an object representing a snapshot of the geometry of the current
	 *         line annotation.
	 * @throws PDFException
	 */
	@Override
	protected RenderState buildXml() throws PDFException {
		RenderState info = new RenderState("line");
		
		// Reads the L entry, so start and end are in PDF coordinates with y flipped, not the
		// startY and endY fields.
		PdfArray l = (PdfArray) annotDict.getResolved("L");
		
		info.put("start", AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toDouble(l.getResolved(0))) + "," + AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toDouble(l.getResolved(1))));
		info.put("end", AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toDouble(l.getResolved(2))) + "," + AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toDouble(l.getResolved(3))));
		
		info.put("head", getHeadName());
		info.put("tail", getTailName());

		info.put("caption", "no");
		if (caption) {
			info.put("caption", "yes");
		}
		
		if (interiorColor != null) {
			AnnotationCodec.writeProperty(info, "interior-color", interiorColor);
		}

		if (isArrow()) {
			info.put("IT", "LineArrow");
		} else if (isDimension()) {
			info.put("IT", "LineDimension");
			// Leader values are recorded only for dimension lines.
			info.put("leaderLength", new Double(leaderLength));
			info.put("leaderExtend", new Double(leaderExtend));
		}
		
		return info;
	}
	
	/**
	 * Update the content string of a dimension line with the measured length
	 * of the line, keeping the caption header before the last line break.
	 */
	private void updateCaptionText() {
		// Length in scaled units: (0,0)-(30,40) at scale 1 gives 50.
		textLength = Point2D.distance(startX * getHorizontalScale(), startY * getVerticalScale(), endX * getHorizontalScale(), endY * getVerticalScale());

		Vector wrappedLines = getWrapLines();
		if (wrappedLines != null && wrappedLines.size() > 0) {
			// Contents are rewritten only when there are wrapped lines; an empty header adds no
			// line break. With contents "Label\nold" the header "Label" is kept and the last line
			// is replaced.
			setContents((CharUtils.isEmpty((Object) getCaptionHeader()) ? "": getCaptionHeader() + "\n") + formatWrappedLines(textLength, wrappedLines));			
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadProperties(PdfDictionary dict, PdfResources resources, NamedDestinations namedDestinations, double pageHeight) throws PDFException {
		super.loadProperties(dict, resources, namedDestinations, pageHeight);
		
		// Bounds are rebuilt only when no appearance stream exists.
		if (getAppearance() == null) {
			updateBounds();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPageHeight(double pageHeight) {
		// L is rebuilt so y is flipped against the new page height; LL and LLE are rewritten only
		// when either value is nonzero.
		if (pageHeight != this.pageHeight) {
			super.setPageHeight(pageHeight);
			PdfArray l = new PdfArray();
			l.add(new RealNumber(getStartX()));
			l.add(new RealNumber(pageHeight - getStartY()));
			l.add(new RealNumber(getEndX()));
			l.add(new RealNumber(pageHeight - getEndY()));
			annotDict.put("L", l);

			if (getLeaderLength() != 0 || getLeaderExtend() != 0) {
				annotDict.put("LL", new RealNumber(getLeaderLength()));
				annotDict.put("LLE", new RealNumber(getLeaderExtend()));
			}
		}
	}

	/**
	 * Write the line properties out to a dictionary.
	 * 
	 * @param info
	 *        the information describing the line.
	 * @param annotDict
	 *        the annotation dictionary that will be modified with the new
	 *        attributes.
	 * @throws PDFException
	 */
	protected static void writeProperties(RenderState info, PdfDictionary annotDict) throws PDFException {
		annotDict.put("Subtype", new PdfName("Line"));

		Point2D p1 = AnnotationCodec.parsePoint(info.getString("start"));
		Point2D p2 = AnnotationCodec.parsePoint(info.getString("end"));
		
		// Points are written unchanged, since they already hold PDF coordinates; without both of
		// them the rect string supplies L.
		if (p1 != null && p2 != null) {
			PdfArray lArray = new PdfArray();
			lArray.add(new RealNumber(p1.getX()));
			lArray.add(new RealNumber(p1.getY()));
			lArray.add(new RealNumber(p2.getX()));
			lArray.add(new RealNumber(p2.getY()));

			annotDict.put("L", lArray);
		} else {
			annotDict.put("L", AnnotationCodec.parseRect(info.getString("rect")));
		}
		
		String head = info.getString("head");
		String tail = info.getString("tail");

		if (head != null || tail != null) {
			PdfArray leArray = new PdfArray();
			// A side left out of the info becomes None so LE keeps two entries.
			if (head != null) {
				leArray.add(new PdfName(head));
			} else {
				leArray.add(new PdfName("None"));
			}

			if (tail != null) {
				leArray.add(new PdfName(tail));
			} else {
				leArray.add(new PdfName("None"));
			}

			annotDict.put("LE", leArray);
		}

		String intent = info.getString("IT");
		if (CharUtils.safeEquals((Object) intent, (Object) "LineArrow")) {
			annotDict.put("IT", new PdfName("LineArrow"));
		} else if (CharUtils.safeEquals((Object) intent, (Object) "LineDimension")) {
			annotDict.put("IT", new PdfName("LineDimension"));
			double leaderExtend = info.getDouble("leaderExtend");
			annotDict.put("LLE", new RealNumber(leaderExtend));
			double leaderLength = info.getDouble("leaderLength");
			annotDict.put("LL", new RealNumber(leaderLength));
		}
		
		// A caption value that cannot be parsed is reported and Cap is not written.
		try {
			boolean c = info.getBoolean("caption", "yes", "no", false);
			annotDict.put("Cap", new PdfBoolean(c));
		} catch (Throwable t) {
			Diagnostics.report(t);
		}
		
		if (info.getString("interior-color") != null) {
			annotDict.put("IC", AnnotationCodec.parseColor(info.getString("interior-color")));
		}
	}
	
	/**
	 * Get the display name of this annotation: Distance for a dimension,
	 * Arrow for an arrow and Line otherwise.
	 */
	@Override
	public final String getAnnotType() {
		if (isDimension())
			return Localizer.messages.getString("Distance");
		if (isArrow()) {
			return Localizer.messages.getString("Arrow");
		}
		return Localizer.messages.getString("Line");
	}
	
	/**
	 * Change the border width of this annotation and update its bounds.
	 * @param borderWidth the new border width
	 */
	@Override
	public void setBorderWidth(double borderWidth) {
		super.setBorderWidth(borderWidth);
		// The bounds padding is twice the border width, so the bounds are rebuilt.
		updateBounds();
	}
	
	/**
	 * Set the stroke.
	 */
	@Override
	public void setDashStroke(BasicStroke newStroke) {
		super.setDashStroke(newStroke);
		updateBounds();
	}
	
	@Override
	public Vector<AnnotationProperties.Type> getPropertyTypes() {
		// The shared static list is returned itself, so changes to it reach every instance.
		return propertyTypes;
	}
	
	@Override
	public String getIntentName() {
		if (intent != null) {
			return intent;
		}
		// A null intent falls back to the superclass name.
		return super.getIntentName();
	}
	
	public String getCaptionHeader() {
		if (isDimension() && getContents() != null) {
			// Text before the last '\n', or before the last '\r' when there is no '\n'; "A\nB\nC"
			// gives "A\nB". Without either break, or for a non-dimension line, the header is "".
			return (getContents().indexOf('\n') != -1) ? getContents().substring(0, getContents().lastIndexOf('\n')) : ((getContents().indexOf('\r') != -1) ? getContents().substring(0, getContents().lastIndexOf('\r')) : "");
		}
		return "";
	}

	public String getCaptionBody() {
		if (isDimension() && getContents() != null){
			// Text after the last '\n' when something follows it, otherwise after the last '\r',
			// otherwise all contents. "A\nB" gives "B", but "A\n" is returned whole.
			return (getContents().indexOf('\n') != -1 && getContents().length() > getContents().lastIndexOf('\n') + 1) ? getContents().substring(getContents().lastIndexOf('\n') + 1) : ((getContents().indexOf('\r') != -1 && getContents().length() > getContents().lastIndexOf('\r') + 1) ? getContents().substring(getContents().lastIndexOf('\r') + 1) : getContents());
		}
		return getContents();
	}
	
	@Override
	public boolean isPrintableValue() {
		return true;
	}
	
	@Override
	public Date getCreationDate() {
		return creationDate;
	}
	
	@Override
	protected void readFrom(PdfDictionary annotDict, PdfResources resources, NamedDestinations namedDestinations, double pageHeight) throws PDFException {

		// These fields are set before super.readFrom runs.
		PdfObject lastAct = annotDict.getResolved("LE");
		if (lastAct != null && lastAct instanceof PdfArray) {
			int[] styles = parseStyles((PdfArray) lastAct);
			headStyle = styles[0];
			tailStyle = styles[1];
		}
		
		Color ic = AnnotationCodec.decodeColor((PdfArray) annotDict.getResolved("IC"));
		if (ic != null) {
			interiorColor = ic;
		}
	
		leaderLength = CharUtils.toDouble(annotDict.getResolved("LL"));
		leaderExtend = CharUtils.toDouble(annotDict.getResolved("LLE"));
		caption = CharUtils.toBoolean(annotDict.getResolved("Cap"), false);
		
		super.readFrom(annotDict, resources, namedDestinations, pageHeight);
	}

	@Override
	public void applyTransform(AffineTransform at, double pageHeight) {
		Point2D start = new Point2D.Double(startX, startY);
		transformPoint(at, start, pageHeight);
		startX = start.getX();
		startY = start.getY();
		
		Point2D end = new Point2D.Double(endX, endY);
		transformPoint(at, end, pageHeight);
		endX = end.getX();
		endY = end.getY();
		syncLinePoints();

		// L is synced before the superclass transform; the hit shape is rebuilt last, from the new
		// bounds.
		super.applyTransform(at, pageHeight);
		updateShape();
	}
}
