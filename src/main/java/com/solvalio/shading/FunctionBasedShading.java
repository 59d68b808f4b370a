package com.solvalio.shading;

import com.solvalio.graphics.color.ColorSpace;
import com.solvalio.graphics.function.FunctionCalculator;
import com.solvalio.graphics.function.PdfFunction;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.document.resource.Resources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.render.RenderContext;
import com.solvalio.pdf.util.Numbers;
import com.solvalio.pdf.util.ObjectNotFoundException;
import com.solvalio.pdf.util.Rectangles;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Shading Handler for shading type #1
 */
public class FunctionBasedShading extends ShadingBase {

	private ColorSpace colorSpace;
	private PdfFunction function;
	/**
	 * The default domain is [0 1 0 1]. It is replaced only when Domain has at least four entries.
	 */
	private double[] domain = new double[] { 0.0, 1.0, 0.0, 1.0 };
	private Rectangle2D bounds2;
	/**
	 * inverseMatrix stays identity when Matrix is missing, has fewer than six entries, or cannot
	 * be inverted.
	 */
	private AffineTransform matrix = RenderContext.IDENTITY, inverseMatrix = matrix;

	public FunctionBasedShading(PdfDictionary shading, Resources resources, ColorSpace colorSpace) throws PDFException {
		super(shading);

		this.colorSpace = colorSpace;

		function = resources.getFunction(shading.get("Function"), 0);

		PdfArray domainObj = (PdfArray) shading.get("Domain");
		if (domainObj != null && domainObj.size() >= 4) {
			domain[0] = Numbers.getDouble(domainObj.get(0));
			domain[1] = Numbers.getDouble(domainObj.get(1));
			domain[2] = Numbers.getDouble(domainObj.get(2));
			domain[3] = Numbers.getDouble(domainObj.get(3));
		}

		PdfArray mObj;
		try {
			mObj = shading.get("Matrix", PdfArray.class);
			if (mObj != null && mObj.size() >= 6) {
				matrix = new AffineTransform(Numbers.getDouble(mObj.get(0)), Numbers.getDouble(mObj.get(1)), Numbers.getDouble(mObj.get(2)), Numbers.getDouble(mObj.get(3)),
						Numbers.getDouble(mObj.get(4)), Numbers.getDouble(mObj.get(5)));
				inverseMatrix = matrix.createInverse();
			}
		} catch (ObjectNotFoundException e) {
		} catch (NoninvertibleTransformException e) {
		}
		
		bounds2 = Rectangles.toRectangle2D((PdfArray) shading.get("BBox"));
	}

	@Override
	public BufferedImage renderImage(Rectangle patch, AffineTransform matrix, AffineTransform inverse) throws NoninvertibleTransformException,
			PDFException {

		FunctionCalculator fc = function.createCalculator();
		int[] toneData = new int[patch.width * patch.height * colorSpace.getComponentCount()];
		byte[] alphaData = new byte[patch.width * patch.height];
		int tones = colorSpace.getComponentCount();

		int t = 0, a = 0;
		float[] pout = null, p = new float[2], in = new float[2];

		for (int y = 0; y < patch.height; y++) {
			for (int x = 0; x < patch.width; x++) {
				p[0] = x + patch.x;
				p[1] = y + patch.y;
				
				// Maps the device pixel back into the shading's target space.
				inverse.transform(p, 0, in, 0, 1);

				// BBox is tested before Matrix is applied. Pixels outside it stay transparent, but
				// both indices still advance.
				if (bounds2 != null && !bounds2.contains(in[0], in[1])) {
					t += tones;
					a++;
					continue;
				}
					
				// Map into the shading's own coordinate space
				inverseMatrix.transform(in, 0, in, 0, 1);

				// Points outside the domain are left transparent.
				if (in[0] < domain[0] || in[0] > domain[1] || in[1] < domain[2] || in[1] > domain[3]) {
					t += tones;
					a++;
					continue;
				}

				pout = fc.calculate(in, pout);

				for (int i = 0; i < pout.length; i++) {
					// Truncates instead of rounding, so 0.999 becomes 254.
					toneData[t + i] = (int) (pout[i] * 255);
				}

				alphaData[a++] = (byte) 0xff;
				t += tones;
			}
		}

		BufferedImage img = new BufferedImage(patch.width, patch.height, BufferedImage.TYPE_INT_ARGB);

		int[] target = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		colorSpace.toRgb(toneData, patch.width, patch.height, 8, target, 0);

		for (int i = 0; i < alphaData.length; i++) {
			target[i] = (target[i] & 0xFFFFFF) | ((0xFF & alphaData[i]) << 24);
		}

		return img;
	}

	@Override
	public ColorSpace getColorSpace() {
		return colorSpace;
	}

	@Override
	public String getDescription() {
		return "Function-based shading";
	}

}
