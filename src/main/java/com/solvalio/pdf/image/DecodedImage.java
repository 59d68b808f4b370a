/*
 * Renders a RasterImage's samples: openDataSource wraps the raw PixelSource in per-component
 * lookup tables built from Decode, ScaledRaster fits it to the target rectangle, and
 * ColorImageRenderer converts through the colour space into the painter. A Mask or SMask of the
 * stream is rendered first as an AlphaMask, at a scale matched to its own size, and passed to the
 * renderer with the colour rows. Rendering with a null painter yields the image itself as a mask,
 * which is how a soft mask image serves its parent.
 */
package com.solvalio.pdf.image;

import com.solvalio.graphics.colorspace.IndexedColorSpace;
import com.solvalio.n.colorspace.SampleConverter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.paint.PagePainter;

import java.awt.Rectangle;

/**
 * A sampled image drawn from the samples of its RasterImage: Decode mapping, Mask or SMask, and
 * the colour space's conversion (ColorImageRenderer).
 */
public class DecodedImage extends PdfImage {
	protected RasterImage source;

	public DecodedImage(RasterImage source) {
		this.source = source;
	}

	@Override
	public int getWidth() {
		return source.width;
	}

	@Override
	public int getHeight() {
		return source.height;
	}

	/**
	 * Without a painter, the first component of the samples comes back as an alpha mask (soft mask
	 * use). Otherwise the image is drawn, with its own mask, and that mask is returned.
	 */
	@Override
	public AlphaMask render(PagePainter painter, Rectangle rect, float scaleX, float scaleY) throws PDFException {
		PixelSource src = ScaledRaster.create(openDataSource(), rect, scaleX, scaleY);
		if (painter == null) {
			// Samples become 8-bit alpha through the expansion table for the source depth, capped
			// at 8, so sources of more than 8 bits use the 8-bit table.
			return new SourceMask(src, SampleConverter.expansionTables[Math.min(src.getBitsPerComponent(), 8)], matte);
		}
		AlphaMask alpha = null;
		// Only a stream-backed source is checked for a mask; a null result from createMask means
		// no alpha is passed.
		if (source.stream != null) {
			PdfImage mask = PdfImage.createMask(source.stream, source.colorSpace, source.context, source.resources);
			if (mask != null) {
				// The mask may have its own resolution: a 100-pixel-wide image over a
				// 50-pixel-wide mask scales the mask by half as much in x, so both cover rect.
				alpha = mask.render(null, rect, scaleX * mask.getWidth() / getWidth(), scaleY * mask.getHeight() / getHeight());
			}
		}
		new ColorImageRenderer(source.colorSpace).drawImage(painter, rect, src, alpha);
		return alpha;
	}

	/**
	 * The samples with the Decode array applied.
	 */
	@Override
	public PixelSource openDataSource() throws PDFException {
		final PixelSource raw = source.openSource();
		float[] decode = source.getDecode();
		final int n = raw.getComponentCount();
		int bpc = raw.getBitsPerComponent();
		// No mapping without a full Decode pair per component, or above 16 bits, where no table of
		// 2^bpc entries per component is built.
		if (decode == null || decode.length < 2 * n || bpc > 16) {
			return raw;
		}
		int max = (1 << bpc) - 1;
		boolean indexed = source.colorSpace instanceof IndexedColorSpace;
		final int[][] tables = new int[n][];
		boolean identity = true;
		for (int c = 0; c < n; c++) {
			tables[c] = new int[max + 1];
			for (int s = 0; s <= max; s++) {
				// Linear map of sample s onto the component's Decode range; for an indexed space
				// the result is an index used as is, otherwise it is scaled back to sample range:
				// with 8 bits and Decode [1 0], 0 maps to 255 and 255 to 0.
				float v = decode[2 * c] + s * (decode[2 * c + 1] - decode[2 * c]) / max;
				int mapped = Math.round(indexed ? v : v * max);
				tables[c][s] = Math.min(Math.max(mapped, 0), max);
				// Tracks whether every entry maps a sample to itself.
				identity &= tables[c][s] == s;
			}
		}
		// An identity mapping, such as [0 1] on every component, returns the raw source with no
		// per-row work.
		if (identity) {
			return raw;
		}
		return new PixelSource() {
			@Override
			public void readRow(int[] data, int offset) throws PDFException {
				raw.readRow(data, offset);
				// Only the width times component count samples the raw source just wrote are
				// mapped.
				int end = offset + raw.getWidth() * n;
				// c cycles through the components so each interleaved sample uses its own table;
				// samples are clamped to the table range before lookup.
				for (int i = offset, c = 0; i < end; i++, c = (c + 1) % n) {
					data[i] = tables[c][Math.min(Math.max(data[i], 0), tables[c].length - 1)];
				}
			}

			@Override
			public int getWidth() {
				return raw.getWidth();
			}

			@Override
			public int getComponentCount() {
				return n;
			}

			@Override
			public int getBitsPerComponent() {
				return raw.getBitsPerComponent();
			}
		};
	}
}
