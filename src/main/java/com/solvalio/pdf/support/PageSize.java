/*
 * Builds a media box array from a width and height and keeps a rotation beside it, so pages can be
 * grouped by size.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.RealNumber;

/**
 * A page size as a media box array [0 0 width height], kept with the rotation of the pages that
 * use it. Two sizes are equal when width, height and rotation are.
 */
public class PageSize extends PdfArray {
	private double height;
	private double width;
	private String rotation;

	/**
	 * The arguments take height before width, while the array stores width before height.
	 */
	public PageSize(double height, double width, String rotation) {
		this.height = height;
		this.width = width;
		this.rotation = rotation;
		add(new RealNumber(0));
		add(new RealNumber(0));
		add(new RealNumber(width));
		add(new RealNumber(height));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PageSize))
			return false;
		PageSize other = (PageSize) o;
		return other.width == width && other.height == height && CharUtils.isEqual(other.rotation, rotation);
	}

	@Override
	public int hashCode() {
		// Rotation is left out, so sizes that differ only in rotation share a hash, which still
		// agrees with equals. Fractions are cut off by the int cast.
		return (int) (width * 31 + height);
	}
}
