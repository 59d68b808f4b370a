/*
 * Wraps a DctImageSource so that the DecodedImage drawing path renders JPEG samples.
 */
package com.solvalio.pdf.image;

/**
 * A JPEG (DCTDecode) image, drawn from the samples its DctImageSource decodes.
 */
public class DctImage extends DecodedImage {
	public DctImage(DctImageSource source) {
		super(source);
	}
}
