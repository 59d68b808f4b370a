/*
 * Plain data filled in by the code that adds an image; it has no behaviour.
 */
package com.solvalio.document.content;

import com.solvalio.pdf.objects.PdfRef;

/**
 * An image XObject added to a page: its resource name, pixel size and reference.
 */
public class ImageInfo {
	public String name;
	public int width;
	public int height;
	public PdfRef ref;
}
