/*
 * Declares what a page needs from an annotation: painting on screen and in print, its page index,
 * bounds and movement, its Swing component, names and text, the annotation it replies to with its
 * review entries, and the layer it belongs to.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.Layer;

import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * An annotation as a page holds it: it paints and prints itself, has bounds on the page and may
 * have a Swing component in a viewer.
 */
public interface AnnotationPaintable {
	int getPageIndex();

	void paintIfVisible(Graphics g);

	void printIfAllowed(Graphics g);

	void updateAppearance();

	String getSubtypeName();

	JComponent getComponent();

	void setComponent(JComponent component);

	AnnotationComponent getPdfComponent();

	void setVisible2(boolean visible);

	boolean isHidden();

	boolean isPrintableFlag();

	Rectangle2D getBounds();

	void setBounds(Rectangle2D bounds);

	void moveBy(double dx, double dy);

	String getName();

	void setName(String name);

	String getContentsText();

	PdfAnnotation getInReplyTo();

	boolean isGroupReplyFlag();

	Vector<ReviewInfo> getReviews();

	MarkedInfo getMarkedInfo();

	void setLayer(Layer layer);
}
