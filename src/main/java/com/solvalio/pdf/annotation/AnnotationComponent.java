/*
 * Shows one annotation in a viewer as a transparent Swing child, placed at the annotation's bounds
 * moved by the page's top-left corner. It paints by shifting the graphics back into the
 * annotation's own coordinates. The constructor reads the bounds and links the annotation back to
 * this component, so the annotation must already have its bounds.
 */
package com.solvalio.pdf.annotation;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * The Swing component that shows one annotation on a page view. It covers the annotation's
 * bounds, offset by the page's top-left corner, and paints the annotation.
 */
public class AnnotationComponent extends JComponent {
	private static final long serialVersionUID = 1L;
	private final PdfAnnotation annotation;
	private final Object context;

	/**
	 * @param context the viewer that shows the page; kept for the viewer's own use
	 */
	public AnnotationComponent(PdfAnnotation annotation, Point2D pageTopLeft, Object context) {
		this.annotation = annotation;
		this.context = context;
		Rectangle2D b = annotation.getBounds();
		// Flooring the origin and taking the ceiling of the size plus one keeps fractional edges
		// inside: x 10.6 and width 20.2 give left 10 and width 22, which reaches 32 and so covers
		// the true right edge at 30.8.
		setBounds((int) Math.floor(pageTopLeft.getX() + b.getX()), (int) Math.floor(pageTopLeft.getY() + b.getY()), (int) Math.ceil(b.getWidth()) + 1, (int) Math.ceil(b.getHeight()) + 1);
		setOpaque(false);
		annotation.setComponent(this);
	}

	public PdfAnnotation getAnnotation() {
		return annotation;
	}

	public Object getContext() {
		return context;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Works on a copy that is disposed at the end, so the translation never reaches Swing's
		// own graphics context.
		Graphics2D g2 = (Graphics2D) g.create();
		Rectangle2D b = annotation.getBounds();
		g2.translate(-b.getX(), -b.getY());
		annotation.paintIfVisible(g2);
		g2.dispose();
	}
}
