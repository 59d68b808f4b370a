package com.solvalio.pdf.font.cache;

import com.solvalio.pdf.PDFException;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/** A Java Font that has an associated transformation.  Most methods defer to
 *  the Java Font used for this font.  Some methods use attributes of the Java
 *  Font, but apply the transformation.
 */
public class TransformedFont extends Font {
	private PDFFont descriptor;
	private AffineTransform transform;
	
	/**
	 * No transform is given, so the base Font's transform is taken.
	 */
	public TransformedFont (PDFFont descriptor, float size) throws PDFException {
		// Font's constructor takes an int size, so a size of 10.5 is set on pointSize after it.
		super (descriptor.getFamilyName(), descriptor.getFlags(), (int) size);
		this.pointSize = size;
		
		this.descriptor = descriptor;
		transform = super.getTransform();
	}
	
	public TransformedFont (PDFFont descriptor, float size, AffineTransform transform) throws PDFException {
		super (descriptor.getFamilyName(), descriptor.getFlags(), (int) size);
		this.pointSize = size;
		
		this.descriptor = descriptor;
		this.transform = transform;
	}
	
	
	/** Two transformed fonts are only equal if they refer to the
	 *  same base descriptor, have the same transformation, and the same size.
	 */
	public boolean equals(Object other) {
		if (other == null)
			return false;

		if (other instanceof TransformedFont) {
			TransformedFont otherFont = (TransformedFont) other;
			
			PDFFont selfDescriptor = getDescriptor();
			PDFFont otherDescriptor = otherFont.getDescriptor();
			// A descriptor whose name cannot be read makes the fonts unequal rather than throwing.
			try {
				if (!selfDescriptor.getBaseFontName().equals(otherDescriptor.getBaseFontName()))
					return false;
				
				if (!getTransform().equals(otherFont.getTransform()))
					return false;

				if (getSize2D() != otherFont.getSize2D())
					return false;

				return true;
				
			} catch (PDFException pex) {}
			
		}
		
		return false;
	}

	
	public PDFFont getDescriptor() {
		return descriptor;
	}
	
	/**
	 * Falls back to the base Font's transform when none was set, and keeps it for later calls.
	 */
	public AffineTransform getTransform() {
		if (transform == null)
			transform = super.getTransform();
		
		return transform;
	}
	
	public Font deriveFont(AffineTransform trans) {
		if (trans == null)
			throw new IllegalArgumentException();
		
		try {
			// Cloned so this font keeps its own transform. With concatenate, trans is applied to
			// glyph coordinates first, then the current transform.
			AffineTransform newTrans = (AffineTransform) getTransform().clone();
			newTrans.concatenate(trans);
			return new TransformedFont (descriptor, getSize2D(), newTrans); 
		} catch (Exception ex) {
			return null;
		}
	}
	
	
	/** Creates the metrics object for this font at its size and transformation.
	 */
	public PdfFontMetrics createFont() {
		return new PdfFontMetrics (descriptor, getSize2D(), transform, this);
	}

	/**
	 * Bounds come from the PDF font metrics. The render context passed in is not used.
	 */
	public Rectangle2D getStringBounds(String str, FontRenderContext frc) {
		return createFont().getStringBounds(str, null);
	}

	
}
