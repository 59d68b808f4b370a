package com.solvalio.pdf.annotations;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.AnnotationPaintable;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * A redaction: the area it covers (quads or bounds), the fill shown after the content under it
 * is removed, and the overlay text drawn on top.
 */
public interface Redaction extends AnnotationPaintable {
	Shape getShape();

	Shape getBorderShape();

	Vector<Point2D[]> getQuadPointArray();

	Color getFillColor();

	void setFillColor(Color c);

	String getOverlayText();

	void setOverlayText(String text);

	boolean isRepeatOverlay();

	void setRepeatOverlay(boolean repeat);

	Color getFontColor();

	void setFontColor(Color c);

	Color getDefaultFontColor();

	String getFontName();

	float getDefaultFontSize();

	void setDefaultAppearance(String fontName, float fontSize) throws PDFException;

	/** 0 left, 1 centered, 2 right. */
	void setJustification(int justification);

	int getAlignmentValue();
}
