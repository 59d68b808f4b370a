/*
 * Colour-key mask: each pixel's alpha comes from the image's own sample row passed to readAlpha.
 * The samples are compared against the Mask array's [min max] pairs per component, so this mask
 * has no sample stream of its own and looks the same at any scale.
 */
package com.solvalio.pdf.image;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.paint.PagePainter;
import com.solvalio.pdf.support.CharUtils;

import java.awt.Rectangle;

/**
 * Colour key masking (Mask given as an array): a pixel whose every component lies within its
 * [min max] pair is not painted.
 */
public class SoftMaskImage extends PdfImage implements AlphaMask {
	private int width;
	private int height;
	private int components;
	private int[] ranges;

	public SoftMaskImage(PdfStream imageDict, DeviceColorSpace colorSpace, PdfArray maskArray) throws PDFException {
		width = CharUtils.toInt(imageDict.getResolved("Width")); //$NON-NLS-1$
		height = CharUtils.toInt(imageDict.getResolved("Height")); //$NON-NLS-1$
		components = colorSpace.getComponentCount();
		// One int per array entry; component c uses ranges[2c] and ranges[2c+1].
		ranges = new int[maskArray.size()];
		for (int i = 0; i < ranges.length; i++) {
			ranges[i] = CharUtils.toInt(maskArray.getResolved(i));
		}
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/**
	 * The alpha comes from the samples of each row, so the mask is the same at every scale.
	 */
	@Override
	public AlphaMask render(PagePainter painter, Rectangle rect, float scaleX, float scaleY) {
		return this;
	}

	@Override
	public PixelSource openDataSource() throws PDFException {
		throw new PDFException("A colour key mask has no samples of its own."); //$NON-NLS-1$
	}

	@Override
	public void readAlpha(int[] srcRow, int srcOffset, int[] alphaRow, int alphaOffset) {
		// Every slot of alphaRow from alphaOffset on is filled, so srcRow must hold that many
		// pixels of components ints from srcOffset.
		int count = alphaRow.length - alphaOffset;
		for (int x = 0; x < count; x++) {
			boolean masked = true;
			// The loop stops at the first component outside its range. A component with no pair in
			// ranges counts as outside, so such a pixel is painted.
			for (int c = 0; c < components && masked; c++) {
				int v = srcRow[srcOffset + x * components + c];
				masked = 2 * c + 1 < ranges.length && v >= ranges[2 * c] && v <= ranges[2 * c + 1];
			}
			// With three components and ranges {0,10,0,10,0,10}, pixel (5,5,5) gets 0 and is
			// hidden, while (5,20,5) gets 255.
			alphaRow[alphaOffset + x] = masked ? 0 : 255;
		}
	}
}
