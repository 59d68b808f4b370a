/*
 * Renders a Coons or tensor-product patch mesh as a pattern image. The mesh data held by the
 * superclass is rasterized into per-pixel color components and coverage bytes. These are then
 * converted to RGB and merged into one ARGB buffer.
 */
package com.solvalio.pattern;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.n.function.FunctionEvaluator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfDictionary;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class PatchMeshShading extends MeshShading {
	private int patchType = ShadingFactory.SHADING_COONS_PATCH;

	public PatchMeshShading(PdfDictionary dict, FontLoader fontLoader, DeviceColorSpace colorSpace, int patchType) throws PDFException {
		super(dict, fontLoader, colorSpace, patchType);
		this.patchType = patchType;
	}

	@Override
	public BufferedImage render(Rectangle patternRect, AffineTransform pageTransform, AffineTransform imageTransform) throws NoninvertibleTransformException, PDFException {
		Rectangle r = patternRect;
		// Holds one slot per color component per pixel, pixel after pixel; e.g. a 10x10 rectangle
		// in a 3-component space needs 300 ints.
		int[] colors = new int[r.width * r.height * colorSpace.getComponentCount()];
		byte[] alphas = new byte[r.width * r.height];

		FunctionEvaluator evaluator = null;
		// With no function the evaluator stays null and is passed on to the rasterizer as null.
		if (function != null)
			evaluator = function.createEvaluator();

		MeshRasterizer.rasterize(colors, alphas, colorSpace.getComponentCount(), r, new PatchSampler(meshData, pageTransform), evaluator);
		
		BufferedImage image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		int[] binaryImage = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		colorSpace.convertToRgb(colors, r.width, r.height, 8, binaryImage, 0);

		for (int i=0; i<alphas.length; i++) {
			// Shifting the byte left by 24 keeps exactly its low 8 bits as the top byte, so
			// (byte)255 becomes alpha 0xFF despite sign extension.
			binaryImage[i] = (binaryImage[i] & 0xFFFFFF) | ((alphas[i]) << 24);
		}

		return image;
	}

	@Override
	public String getShadingName() {
		// Any patch type other than the Coons one is reported as tensor-product.
		return (patchType == ShadingFactory.SHADING_COONS_PATCH ? "Coons patch mesh" : "Tensor-product patch mesh");
	}

}
