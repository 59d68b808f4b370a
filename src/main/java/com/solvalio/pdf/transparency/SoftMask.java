/*
 * Reads an ExtGState soft mask dictionary once. It keeps the group to render, the mask type, the
 * backdrop colour and, for a non-identity /TR, a 256-entry table sampled from the function. A
 * caller fills an image with getBackdrop, renders getGroup into it and passes the result to
 * toAlpha, which turns each pixel into a mask alpha through that table.
 */
package com.solvalio.pdf.transparency;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.n.function.FunctionEvaluator;
import com.solvalio.n.function.PdfFunction;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;

import java.awt.image.BufferedImage;

/**
 * A soft mask of the graphics state (ExtGState /SMask dictionary): the group /G is rendered,
 * and its luminosity (/S /Luminosity, over the backdrop /BC) or its alpha (/S /Alpha), put
 * through the transfer function /TR, is the alpha of what is painted under the mask.
 */
public class SoftMask {
	private PdfStream group;
	private boolean luminosity;
	private int backdrop;
	private int[] transfer;

	public SoftMask(PdfDictionary dict, FontLoader fontLoader, PdfResources resources) throws PDFException {
		PdfObject g = dict.getResolved("G"); //$NON-NLS-1$
		if (!(g instanceof PdfStream)) {
			throw new PDFException("Soft mask without a transparency group."); //$NON-NLS-1$
		}
		group = (PdfStream) g;
		// Any /S other than Luminosity, a missing one included, gives an alpha mask, whose
		// backdrop stays 0 (fully transparent).
		luminosity = CharUtils.matches(dict.getResolved("S"), "Luminosity"); //$NON-NLS-1$ //$NON-NLS-2$
		if (luminosity) {
			// Opaque black is kept when /BC is missing, the group has no /CS, or the colour space
			// cannot be loaded.
			backdrop = 0xFF000000;
			PdfArray bc = (PdfArray) dict.getResolved("BC"); //$NON-NLS-1$
			PdfDictionary groupDict = (PdfDictionary) group.getResolved("Group"); //$NON-NLS-1$
			PdfObject cs = groupDict == null ? null : groupDict.getResolved("CS"); //$NON-NLS-1$
			if (bc != null && cs != null) {
				DeviceColorSpace space = fontLoader.loadColorSpace(cs, resources);
				if (space != null) {
					backdrop = space.toRgb(CharUtils.toFloatArray(bc));
				}
			}
		}
		PdfObject tr = dict.getResolved("TR"); //$NON-NLS-1$
		// With no /TR, or /TR Identity, transfer stays null and values pass through unchanged.
		if (tr != null && !tr.isName("Identity")) { //$NON-NLS-1$
			PdfFunction function = fontLoader.loadFunction(tr);
			FunctionEvaluator eval = function.createEvaluator();
			transfer = new int[256];
			float[] in = new float[1];
			float[] out = null;
			for (int i = 0; i < 256; i++) {
				in[0] = i / 255f;
				out = eval.evaluate(in, out);
				// Clamps the function output to 0..1 and scales it to a byte: an output of 0.5
				// becomes 128.
				transfer[i] = Math.round(Math.min(Math.max(out[0], 0), 1) * 255);
			}
		}
	}

	/**
	 * The transparency group form XObject to render for the mask.
	 */
	public PdfStream getGroup() {
		return group;
	}

	public boolean isLuminosity() {
		return luminosity;
	}

	/**
	 * The ARGB colour to fill before rendering the group: the backdrop colour for a luminosity
	 * mask (black by default), transparent for an alpha mask.
	 */
	public int getBackdrop() {
		return backdrop;
	}

	/**
	 * Turns the rendered group into a TYPE_INT_ARGB image of the same size whose alpha is the
	 * mask (black colour).
	 */
	public BufferedImage toAlpha(BufferedImage renderedGroup) {
		int w = renderedGroup.getWidth();
		int h = renderedGroup.getHeight();
		BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			renderedGroup.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				int p = row[x];
				int v;
				if (luminosity) {
					// The weights sum to 1, so v stays within 0..255, a valid transfer index:
					// white gives 255, black gives 0.
					v = Math.round(0.3f * ((p >> 16) & 0xFF) + 0.59f * ((p >> 8) & 0xFF) + 0.11f * (p & 0xFF));
				} else {
					v = p >>> 24;
				}
				if (transfer != null) {
					v = transfer[v];
				}
				// The colour bits stay 0, so each mask pixel is black with alpha v.
				row[x] = v << 24;
			}
			mask.setRGB(0, y, w, 1, row, 0, w);
		}
		return mask;
	}
}
