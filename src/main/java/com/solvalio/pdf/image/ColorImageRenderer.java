/*
 * Renders decoded PDF image rows onto a PagePainter in bands of rows, choosing a path from the
 * image colorspace held by the DeviceColorSpace and the painter's colorspace. drawImage dispatches
 * to drawDirect, drawIcc, drawRgb or drawDeviceSpace, and drawManaged is a separate entry point.
 * Each path sizes a reusable band buffer from PDFRenderHints' memory budget and fills it one
 * source row at a time, interleaving alpha from the AlphaMask and unmatting when a Matte is
 * present. It then converts the band if needed and draws it at its y position. Rows are pulled
 * from the PixelSource strictly in order, once each, and ColorConvertOp instances are shared by
 * all renderers through a synchronized static pool.
 */
package com.solvalio.pdf.image;

import com.solvalio.imaging.colorspace.ColorSpaces;
import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.paint.PagePainter;
import com.solvalio.pdf.support.PrintSettings;
import com.solvalio.util.Diagnostics;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.CMMException;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.print.PrinterGraphics;
import java.util.LinkedList;

public class ColorImageRenderer extends BaseImageRenderer {
	/**
	 * Supplies both the image colorspace that picks the drawing path and the conversions that turn
	 * each raw source row into band bytes or packed RGB ints.
	 */
	private DeviceColorSpace imageSource;
	/**
	 * Shared by every instance and guarded by synchronizing on the list itself; acquireOp takes
	 * from the head and releaseOp appends, so ops are reused across calls and threads.
	 */
	private static LinkedList<ColorConvertOp> opPool = new LinkedList<ColorConvertOp>();

	public ColorImageRenderer(DeviceColorSpace imageSource) {
		this.imageSource = imageSource;
	}

	@Override
	public void drawImage(PagePainter painter, Rectangle imageRect, PixelSource src, AlphaMask alpha) throws PDFException {
		// A zero or negative size draws nothing; this also keeps the band-height division by
		// imageRect.width in the helpers from dividing by zero.
		if (imageRect.width <= 0 || imageRect.height <= 0) {
			return;
		}
		ColorSpace csViewer = painter.getColorSpace();
		ColorSpace csImage = imageSource.getColorSpace();

		// Branch order matters: after the printing case, an identical or pass-through image
		// colorspace is drawn unconverted, ICC images get a ColorConvertOp, an sRGB viewer takes
		// the packed-int path, and anything else is converted through the base device colorspace.
		if (painter.graphics instanceof PrinterGraphics && PrintSettings.isRgbPrinting()) { // this branch
																				// forces the use of the RGB
																				// path when printing
			drawRgb(painter, imageRect, src, alpha);
		} else if (csViewer.equals(csImage) || csImage == ColorSpaces.PASS_THROUGH) {
			drawDirect(painter, imageRect, src, alpha);
		} else if (csImage instanceof java.awt.color.ICC_ColorSpace) {
			drawIcc(painter, imageRect, src, alpha);
		} else if (csViewer.isCS_sRGB()) {
			drawRgb(painter, imageRect, src, alpha);
		} else {
			// Convert using the color table on the base device colorspace
			drawDeviceSpace(painter, imageRect, src, alpha);
		}
	}
	
	/**
	 * Converts each row to DeviceColorSpace.BASE_COLOR_SPACE bytes, then runs a pooled
	 * ColorConvertOp per band into a second raster in the painter's colorspace before drawing it.
	 */
	private void drawDeviceSpace(PagePainter painter, Rectangle imageRect, PixelSource src, AlphaMask alpha) throws PDFException {
		ColorSpace csDevice = DeviceColorSpace.BASE_COLOR_SPACE;
		int numBands = csDevice.getNumComponents() + (alpha == null ? 0 : 1);
		int alphaBits = (alpha == null ? Transparency.OPAQUE : Transparency.TRANSLUCENT);
		// Band height is the memory budget divided by bytes per row; e.g. 4 MB with 3 bands at
		// width 1000 gives 4194304 / 3 = 1398101, then / 1000 = 1398 rows, clamped to the image
		// height and to at least one row for very wide images.
		int maxRows = (PDFRenderHints.getImagePaintingMemoryMB() * 1024 * 1024 / numBands) / imageRect.width;
		if (maxRows > imageRect.height) {
			maxRows = imageRect.height;
		}
		if (maxRows < 1) {
			maxRows = 1;
		}
		// workRaster holds the components in the base device colorspace, opWorkRaster
		// receives the converted components in the viewer colorspace.
		WritableRaster workRaster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, imageRect.width, maxRows,
				numBands, null);
		// workData is the raster's own backing array, so bytes written here are what workImage and
		// the op see, with no copy.
		byte[] workData = ((DataBufferByte) workRaster.getDataBuffer()).getData();

		ComponentColorModel cmImage = new ComponentColorModel(csDevice, alpha != null, false, alphaBits,
				DataBuffer.TYPE_BYTE);
		BufferedImage workImage = new BufferedImage(cmImage, workRaster, false, null);

		ColorSpace csViewer = painter.getColorSpace();
		int maxChannels = csViewer.getNumComponents();
		// Sized like the work raster so a full band converts in one filter call; the extra band
		// holds alpha when a mask exists.
		WritableRaster opWorkRaster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, workImage.getWidth(), workImage.getHeight(), 
				maxChannels + (alpha == null ? 0 : 1), null);
		ComponentColorModel opCM = new ComponentColorModel(csViewer, alpha != null, false, alphaBits, DataBuffer.TYPE_BYTE);
		BufferedImage opWorkImage = new BufferedImage(opCM, opWorkRaster, false, null);

		int y = imageRect.y;
		int yEnd = imageRect.y + imageRect.height;
		// One row of source samples, getComponentCount ints per pixel, reused for every row read.
		int[] srcRow = new int[imageRect.width * src.getComponentCount()];
		int[] alphaRow = null;
		int[] mattes = null;
		if (alpha != null) {
			alphaRow = new int[imageRect.width];
			mattes = alpha.getMatte();
		}
		// Taken from the shared pool and handed back by releaseOp after the last band.
		ColorConvertOp op = acquireOp();
		int rowsRendered;
		while (y < yEnd) {
			// The last band may be shorter; e.g. height 2500 with maxRows 1398 gives bands of 1398
			// and 1102 rows.
			rowsRendered = Math.min(maxRows, yEnd - y);

			int workDataIndex = 0;
			for (int row = 0; row < rowsRendered; row++) {
				src.readRow(srcRow, 0);
				// Writes one row of base-colorspace components at workDataIndex; the alpha flag
				// matches the extra band reserved in numBands.
				imageSource.convertToBase(srcRow, imageRect.width, 1, src.getBitsPerComponent(), workData, workDataIndex, alpha != null);

				if (alpha != null) {
					alpha.readAlpha(srcRow, 0, alphaRow, 0);
					// Alpha sits after the colour components of each pixel, so with 3 components
					// plus alpha, pixel x's alpha byte is at workDataIndex + 3 + 4x.
					int alphaIndex = workDataIndex + csDevice.getNumComponents();
					for (int x = 0; x < imageRect.width; x++) {
						workData[alphaIndex] = (byte) alphaRow[x];
						alphaIndex += numBands;
					}
					if (mattes != null) {
						// Unmatting must follow the alpha write because it reads alphaRow to undo
						// the matte blend of the colour bytes.
						unmatte(workData, workDataIndex, csDevice.getNumComponents(), alphaRow, mattes);
					}
				}

				// Advances one full interleaved row of width times numBands bytes.
				workDataIndex += (imageRect.width * numBands);
			}

			// A full band uses the whole images; a shorter last band uses subimages of the first
			// rowsRendered rows, which share the same rasters, so stale rows left from the
			// previous band are neither converted nor drawn.
			if (rowsRendered == maxRows) {
				op.filter(workImage, opWorkImage);
				painter.drawImage(opWorkImage, imageRect.x, y);
			} else {
				BufferedImage partialWorkImage = workImage.getSubimage(0, 0, workImage.getWidth(), rowsRendered);
				BufferedImage partialOpWorkImage = opWorkImage.getSubimage(0, 0, workImage.getWidth(), rowsRendered);
				op.filter(partialWorkImage, partialOpWorkImage);
				painter.drawImage(partialOpWorkImage, imageRect.x, y);
			}

			y += rowsRendered;
		}
		releaseOp(op);
	}

	/**
	 * Used when the image colorspace already matches the painter's: rows go through
	 * convertToNative into a byte raster in the image colorspace and each band is drawn as is,
	 * with no ColorConvertOp taken from the pool.
	 */
	private void drawDirect(PagePainter painter, Rectangle imageRect, PixelSource src, AlphaMask alpha) throws PDFException {
		ColorSpace csImage = imageSource.getColorSpace();
		int numBands = csImage.getNumComponents() + (alpha == null ? 0 : 1);
		int alphaBits = (alpha == null ? Transparency.OPAQUE : Transparency.TRANSLUCENT);
		int maxRows = (PDFRenderHints.getImagePaintingMemoryMB() * 1024 * 1024 / numBands) / imageRect.width;
		if (maxRows > imageRect.height) {
			maxRows = imageRect.height;
		}
		if (maxRows < 1) {
			maxRows = 1;
		}
		WritableRaster workRaster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, imageRect.width, maxRows,
				numBands, null);
		byte[] workData = ((DataBufferByte) workRaster.getDataBuffer()).getData();

		ComponentColorModel cmImage = new ComponentColorModel(csImage, alpha != null, false, alphaBits,
				DataBuffer.TYPE_BYTE);
		BufferedImage workImage = new BufferedImage(cmImage, workRaster, false, null);

		int[] srcRow = new int[imageRect.width * src.getComponentCount()];
		int[] alphaRow = null;
		int[] mattes = null;
		if (alpha != null) {
			alphaRow = new int[imageRect.width];
			mattes = alpha.getMatte();
		}

		int y = imageRect.y;
		int yEnd = imageRect.y + imageRect.height;
		int rowsRendered = 0;
		while (y < yEnd) {
			rowsRendered = Math.min(maxRows, yEnd - y);
			int workDataIndex = 0;
			for (int row = 0; row < rowsRendered; row++) {
				src.readRow(srcRow, 0);
				imageSource.convertToNative(srcRow, imageRect.width, 1, src.getBitsPerComponent(), workData, workDataIndex, alpha != null);

				if (alpha != null) {
					alpha.readAlpha(srcRow, 0, alphaRow, 0);
					int alphaIndex = workDataIndex + csImage.getNumComponents();
					for (int x = 0; x < imageRect.width; x++) {
						workData[alphaIndex] = (byte) alphaRow[x];
						alphaIndex += numBands;
					}
					if (mattes != null) {
						unmatte(workData, workDataIndex, csImage.getNumComponents(), alphaRow, mattes);
					}
				}

				workDataIndex += (imageRect.width * numBands);
			}

			if (rowsRendered == maxRows) {
				painter.drawImage(workImage, imageRect.x, y);
			} else {
				BufferedImage partialWorkImage = workImage.getSubimage(0, 0, workImage.getWidth(), rowsRendered);
				painter.drawImage(partialWorkImage, imageRect.x, y);
			}

			y += rowsRendered;
		}
	}

	/**
	 * Builds an 8-bit component model that has an alpha channel whenever transparency is not
	 * OPAQUE, matching the numBands layout of the callers' interleaved rasters.
	 */
	private ColorModel createColorModel(ColorSpace cs, int transparency) {
		// ComponentColorModel may throw a CMMException for some color spaces,
		// in that case a fallback color model is used.

		try {
			return new ComponentColorModel(cs, transparency != Transparency.OPAQUE, false, transparency,
					DataBuffer.TYPE_BYTE);
		} catch (CMMException er) {
			Diagnostics.debug("CMM error caught on CM, retrying...");
			return new FallbackColorModel(cs, transparency);
		}
	}

	/**
	 * Converts ICC based images to the viewer colorspace. When the conversion
	 * fails, bytes 64 and 65 of the profile header are cleared and the
	 * conversion is retried.
	 */

	private void drawIcc(PagePainter painter, Rectangle imageRect, PixelSource src, AlphaMask alpha) throws PDFException {
		// Band buffers and the per-row fill match drawDirect, but the work image is built through
		// createColorModel and every band is converted to the painter's colorspace before drawing.
		ColorSpace csImage = imageSource.getColorSpace();
		int numBands = csImage.getNumComponents() + (alpha == null ? 0 : 1);
		int alphaBits = (alpha == null ? Transparency.OPAQUE : Transparency.TRANSLUCENT);
		int maxRows = (PDFRenderHints.getImagePaintingMemoryMB() * 1024 * 1024 / numBands) / imageRect.width;
		if (maxRows > imageRect.height) {
			maxRows = imageRect.height;
		}
		if (maxRows < 1) {
			maxRows = 1;
		}
		WritableRaster workRaster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, imageRect.width, maxRows,
				numBands, null);
		byte[] workData = ((DataBufferByte) workRaster.getDataBuffer()).getData();

		ColorModel cmImage = createColorModel(csImage, alphaBits);
		BufferedImage workImage = new BufferedImage(cmImage, workRaster, false, null);

		ColorSpace csViewer = painter.getColorSpace();
		int maxChannels = csViewer.getNumComponents();
		WritableRaster opWorkRaster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, workImage.getWidth(),
				workImage.getHeight(), maxChannels + (alpha == null ? 0 : 1), null);
		ComponentColorModel opCM = new ComponentColorModel(csViewer, alpha != null, false, alphaBits,
				DataBuffer.TYPE_BYTE);
		BufferedImage opWorkImage = new BufferedImage(opCM, opWorkRaster, false, null);

		int y = imageRect.y;
		int yEnd = imageRect.y + imageRect.height;
		int[] srcRow = new int[imageRect.width * src.getComponentCount()];
		int[] alphaRow = null;
		int[] mattes = null;
		if (alpha != null) {
			alphaRow = new int[imageRect.width];
			mattes = alpha.getMatte();
		}
		int rowsRendered;
		ColorConvertOp cmOp = acquireOp();

		while (y < yEnd) {
			rowsRendered = Math.min(maxRows, yEnd - y);

			int workDataIndex = 0;
			for (int row = 0; row < rowsRendered; row++) {
				src.readRow(srcRow, 0);
				imageSource.convertToNative(srcRow, imageRect.width, 1, src.getBitsPerComponent(), workData, workDataIndex, alpha != null);

				if (alpha != null) {
					alpha.readAlpha(srcRow, 0, alphaRow, 0);
					int alphaIndex = workDataIndex + csImage.getNumComponents();
					for (int x = 0; x < imageRect.width; x++) {
						workData[alphaIndex] = (byte) alphaRow[x];
						alphaIndex += numBands;
					}
					if (mattes != null) {
						unmatte(workData, workDataIndex, csImage.getNumComponents(), alphaRow, mattes);
					}
				}

				workDataIndex += (imageRect.width * numBands);
			}
			if (rowsRendered == maxRows) {
				// On CMMException there are three outcomes: a message containing CMM_ERROR_528
				// waits and retries once, an ICC image colorspace gets its profile header cleared
				// and is retried, and anything else becomes a PDFException.
				try {
					cmOp.filter(workImage, opWorkImage);
				} catch (CMMException er) {
					if (er.getMessage().indexOf(CMM_ERROR_528) != -1) {
						Diagnostics.warn("CMM error 528 caught, retrying.");

						// Wait briefly before retrying
						try {
							// The pause is 100 ms; if sleeping throws, the thread yields instead.
							// A failure on the retry is not caught and propagates as CMMException.
							Thread.sleep(100);
						} catch (Throwable t) {
							Thread.yield();
						}

						// Retry
						cmOp.filter(workImage, opWorkImage);

						Diagnostics.warn("CMM error 528 handled.");
					} else {
						if (csImage instanceof ICC_ColorSpace) {
							// Manual nuke of reserved bytes
							ICC_ColorSpace iccCS = (ICC_ColorSpace) csImage;
							byte[] data = iccCS.getProfile().getData(ICC_Profile.icSigHead);
							int offset = 64;
							// If both header bytes are already zero, clearing them cannot change
							// anything, so the error is logged and rethrown as PDFException
							// instead of being retried.
							if (data[offset] == 0 && data[offset + 1] == 0) {
								Diagnostics.logException(er);
								throw new PDFException("Error converting image colors.", er);
							}
							data[offset + 1] = 0;
							data[offset] = 0;
							// setData writes the header back into the profile of the image
							// colorspace, so the cleared bytes persist for later bands and later
							// draws with this imageSource.
							iccCS.getProfile().setData(ICC_Profile.icSigHead, data);
							ColorModel cm = createColorModel(csImage, alphaBits);
							// The new model wraps the same workRaster, so workData keeps feeding
							// workImage in the following bands.
							workImage = new BufferedImage(cm, workRaster, false, null);
							cmOp.filter(workImage, opWorkImage);
							Diagnostics.warn("CMM ICC header error, handled.");
						} else {
							Diagnostics.logException(er);
							throw new PDFException("Error converting image colors.", er);
						}
					}
				}
				painter.drawImage(opWorkImage, imageRect.x, y);
			} else {
				BufferedImage partialWorkImage = workImage.getSubimage(0, 0, workImage.getWidth(), rowsRendered);
				BufferedImage partialOpWorkImage = opWorkImage.getSubimage(0, 0, workImage.getWidth(), rowsRendered);
				try {
					cmOp.filter(partialWorkImage, partialOpWorkImage);
				} catch (CMMException er) {
					if (er.getMessage().indexOf(CMM_ERROR_528) != -1) {
						Diagnostics.warn("CMM error 528 caught, retrying.");
						
						// Wait briefly before retrying
						try {
							Thread.sleep(100);
						} catch (Throwable t) {
							Thread.yield();
						}
						
						// Retry
						cmOp.filter(partialWorkImage, partialOpWorkImage);
						
						Diagnostics.warn("CMM error 528 handled.");
					} else {
						if (csImage instanceof ICC_ColorSpace) {
							// Manual nuke of reserved bytes
							ICC_ColorSpace iccCS = (ICC_ColorSpace) csImage;
							byte[] data = iccCS.getProfile().getData(ICC_Profile.icSigHead);
							int offset = 64;
							if (data[offset] == 0 && data[offset + 1] == 0) {
								Diagnostics.logException(er);
								throw new PDFException("Error converting image colors.", er);
							}
							data[offset + 1] = 0;
							data[offset] = 0;
							iccCS.getProfile().setData(ICC_Profile.icSigHead, data);
							ColorModel cm = createColorModel(csImage, alphaBits);
							// The retry converts the whole band images; partialOpWorkImage shares
							// opWorkImage's raster, so the rows drawn below carry the converted
							// data.
							workImage = new BufferedImage(cm, workRaster, false, null);
							cmOp.filter(workImage, opWorkImage);
							Diagnostics.warn("CMM ICC header error, handled.");
						} else {
							Diagnostics.logException(er);
							throw new PDFException("Error converting image colors.", er);
						}
					}
				}
				painter.drawImage(partialOpWorkImage, imageRect.x, y);
			}

			y += rowsRendered;
		}
		releaseOp(cmOp);
	}

	/**
	 * Packs each row into 32-bit RGB or ARGB ints through convertToRgb and draws the bands without
	 * a ColorConvertOp; this is the path for an sRGB viewer and for RGB printing.
	 */
	private void drawRgb(PagePainter painter, Rectangle imageRect, PixelSource src, AlphaMask alpha) throws PDFException {
		// 4 bytes per pixel
		int maxRows = (PDFRenderHints.getImagePaintingMemoryMB() * 1024 * 1024 / 4) / imageRect.width;
		// E.g. 4 MB at width 2000 gives 1048576 / 2000 = 524 rows, then clamped to the image
		// height and to at least one row.
		if (maxRows > imageRect.height) {
			maxRows = imageRect.height;
		}
		if (maxRows < 1) {
			maxRows = 1;
		}

		int imageType = BufferedImage.TYPE_INT_RGB;
		if (alpha != null) {
			imageType = BufferedImage.TYPE_INT_ARGB;
		}
		BufferedImage workImage = new BufferedImage(imageRect.width, maxRows, imageType);
		// Holds one int per pixel, so workDataIndex advances by the width per row rather than by
		// width times bands.
		int[] workData = ((DataBufferInt) workImage.getRaster().getDataBuffer()).getData();

		int y = imageRect.y;
		int yEnd = imageRect.y + imageRect.height;

		int[] srcRow = new int[imageRect.width * src.getComponentCount()];
		int[] alphaRow = null;
		int[] mattes = null;
		if (alpha != null) {
			alphaRow = new int[imageRect.width];
			mattes = alpha.getMatte();
		}
		int rowsRendered = 0;
		while (y < yEnd) {
			rowsRendered = Math.min(maxRows, yEnd - y);
			int workDataIndex = 0;
			for (int row = 0; row < rowsRendered; row++) {
				src.readRow(srcRow, 0);
				imageSource.convertToRgb(srcRow, imageRect.width, 1, src.getBitsPerComponent(), workData, workDataIndex);

				if (alpha != null) {
					alpha.readAlpha(srcRow, 0, alphaRow, 0);

					// set alpha
					if (mattes == null) {
						for (int i = 0; i < imageRect.width; i++) {
							// Keeps the low 24 colour bits and puts the alpha value in the top
							// byte; alpha 128 on 0x00FF0000 gives 0x80FF0000, which needs alphaRow
							// values within 0 to 255.
							workData[workDataIndex + i] = (workData[workDataIndex + i] & 0x00ffffff)
									| ((alphaRow[i]) << 24);
						}
					} else {
						unmatte(workData, workDataIndex, alphaRow, mattes);
					}
				}

				workDataIndex += imageRect.width;
			}

			if (rowsRendered == maxRows) {
				painter.drawImage(workImage, imageRect.x, y);

				// In this print mode every band is drawn from a new image
				if (painter.graphics instanceof PrinterGraphics && PrintSettings.isRgbPrinting() 
						&& PrintSettings.getPrintMode() == 6) {
					// Only a full band triggers the reallocation, and workData is fetched again
					// because convertToRgb must write into the array of the current workImage.
					workImage = new BufferedImage(imageRect.width, maxRows, imageType);
					workData = ((DataBufferInt) workImage.getRaster().getDataBuffer()).getData();
				}
				
			} else {
				// The subimage shares workImage's raster, so only the first rowsRendered rows of
				// the last band are drawn.
				painter.drawImage(workImage.getSubimage(0, 0, workImage.getWidth(), rowsRendered), imageRect.x, y);
			}

			y += rowsRendered;
		}
	}

	/**
	 * Draws the image in its own colorspace and converts it to the colorspace
	 * of the painter's device only when needed.
	 */
	public void drawManaged(PagePainter painter, Rectangle imageRect, PixelSource src, AlphaMask alpha) throws PDFException {
		// Empty rectangles draw nothing, before any band buffer is sized.
		if (imageRect.width <= 0 || imageRect.height <= 0) {
			return;
		}
		ColorSpace csImage = imageSource.getColorSpace();
		int numBands = csImage.getNumComponents() + (alpha == null ? 0 : 1);
		int maxRows = (PDFRenderHints.getImagePaintingMemoryMB() * 1024 * 1024 / numBands) / imageRect.width;
		if (maxRows > imageRect.height) {
			maxRows = imageRect.height;
		}
		if (maxRows < 1) {
			maxRows = 1;
		}
		int alphaBits = (alpha == null ? Transparency.OPAQUE : Transparency.TRANSLUCENT);
		// workRaster holds the components in the space of the image colors (RGB/CMYK/etc),
		// without conversion.
		WritableRaster workRaster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, imageRect.width, maxRows,
				numBands, null);
		byte[] workData = ((DataBufferByte) workRaster.getDataBuffer()).getData();

		// cm defines how to interpret workRaster bytes as colors of the image colorspace.
		ComponentColorModel cm = new ComponentColorModel(csImage, alpha != null, false, alphaBits, DataBuffer.TYPE_BYTE);
		BufferedImage workImage = new BufferedImage(cm, workRaster, false, null);

		// Determine target colorspace so that we can decide if we even need to convert.
		ColorSpace csViewer = painter.getColorSpace();
		BufferedImage opWorkImage = null;
		// Equal colorspaces and gray images skip conversion; then no opWorkImage is created and
		// workImage is drawn directly.
		boolean needConvert = needsConversion(csImage, csViewer, workRaster.getWidth() * workRaster.getHeight());
		if (needConvert) {
			// The destination comes from the device configuration, so its colour model is the
			// device's own and the op converts into it; its transparency follows alphaBits.
			opWorkImage = painter.graphics.getDeviceConfiguration().createCompatibleImage(workImage.getWidth(),
					workImage.getHeight(), alphaBits);
		}

		int y = imageRect.y;
		int yEnd = imageRect.y + imageRect.height;
		int[] srcRow = new int[imageRect.width * src.getComponentCount()];
		int[] alphaRow = null;
		int[] mattes = null;
		if (alpha != null) {
			alphaRow = new int[imageRect.width];
			mattes = alpha.getMatte();
		}
		int rowsRendered;
		ColorConvertOp cmOp = acquireOp();

		while (y < yEnd) {
			rowsRendered = Math.min(maxRows, yEnd - y);

			int workDataIndex = 0;
			for (int row = 0; row < rowsRendered; row++) {
				src.readRow(srcRow, 0);
				imageSource.convertToNative(srcRow, imageRect.width, 1, src.getBitsPerComponent(), workData, workDataIndex, alpha != null);

				if (alpha != null) {
					alpha.readAlpha(srcRow, 0, alphaRow, 0);
					int alphaIndex = workDataIndex + csImage.getNumComponents();
					for (int x = 0; x < imageRect.width; x++) {
						workData[alphaIndex] = (byte) alphaRow[x];
						alphaIndex += numBands;
					}
					if (mattes != null) {
						unmatte(workData, workDataIndex, csImage.getNumComponents(), alphaRow, mattes);
					}
				}

				workDataIndex += (imageRect.width * numBands);
			}
			if (rowsRendered == maxRows) {
				// opWorkImage is in the color space of the painter's device.
				// Filter uses that colorspace for dest.
				if (needConvert) {
					try {
						cmOp.filter(workImage, opWorkImage);
					} catch (CMMException er) {
						// Only an ICC image colorspace is handled here: the header bytes are
						// cleared, the component model is rebuilt on the same workRaster and the
						// band is converted again, while bytes that were already cleared end in
						// PDFException.
						if (csImage instanceof ICC_ColorSpace) {
							// Manual nuke of reserved bytes
							ICC_ColorSpace iccCS = (ICC_ColorSpace) csImage;
							byte[] data = iccCS.getProfile().getData(ICC_Profile.icSigHead);
							int offset = 64;
							if (data[offset] == 0 && data[offset + 1] == 0) {
								Diagnostics.logException(er);
								throw new PDFException("Error converting image colors.", er);
							}
							data[offset + 1] = 0;
							data[offset] = 0;
							iccCS.getProfile().setData(ICC_Profile.icSigHead, data);
							cm = new ComponentColorModel(iccCS, alpha != null, false, alphaBits,
									DataBuffer.TYPE_BYTE);
							workImage = new BufferedImage(cm, workRaster, false, null);
							cmOp.filter(workImage, opWorkImage);
							Diagnostics.warn("CMM Reserved bytes issue, resolved.");
						}
					}
					painter.drawImage(opWorkImage, imageRect.x, y);
				} else {
					painter.drawImage(workImage, imageRect.x, y);
				}
			} else {
				BufferedImage partialWorkImage = workImage.getSubimage(0, 0, workImage.getWidth(), rowsRendered);
				if (needConvert) {
					BufferedImage partialOpWorkImage = opWorkImage.getSubimage(0, 0, workImage.getWidth(), rowsRendered);
					try {
						cmOp.filter(partialWorkImage, partialOpWorkImage);
					} catch (CMMException er) {
						Diagnostics.logException(er);
						if (csImage instanceof ICC_ColorSpace) {
							// Manual nuke of reserved bytes
							ICC_ColorSpace iccCS = (ICC_ColorSpace) csImage;
							byte[] data = iccCS.getProfile().getData(ICC_Profile.icSigHead);
							int offset = 64;
							if (data[offset] == 0 && data[offset + 1] == 0) {
								throw new PDFException("Error converting image colors.", er);
							}
							data[offset + 1] = 0;
							data[offset] = 0;
							iccCS.getProfile().setData(ICC_Profile.icSigHead, data);
							cm = new ComponentColorModel(iccCS, alpha != null, false, alphaBits,
									DataBuffer.TYPE_BYTE);
							workImage = new BufferedImage(cm, workRaster, false, null);
							// The retry converts the full band images; partialOpWorkImage shares
							// opWorkImage's raster, so the partial view drawn next shows the
							// result.
							cmOp.filter(workImage, opWorkImage);
						}
					}
					painter.drawImage(partialOpWorkImage, imageRect.x, y);
				} else {
					painter.drawImage(partialWorkImage, imageRect.x, y);
				}
			}
			y += rowsRendered;
		}
		releaseOp(cmOp);
	}

	/**
	 * Reverses the blend of colour bytes against the matte colour, c = (c' - m) / a + m, for each
	 * pixel of one interleaved row in which a single alpha byte follows the numComponents colour
	 * bytes.
	 */
	private void unmatte(byte[] data, int offset, int numComponents, int alpha[], int[] mattes) {
		// Only as many components as both the colorspace and the Matte array supply are corrected;
		// extra matte entries are ignored.
		int matteComponents = Math.min(numComponents, mattes.length);
		for (int i = 0; i < alpha.length; i++) {
			// Alpha 128 gives a = 0.502; with m = 0 and c' = 64 the result is 64 / 0.502 = 127.5,
			// stored as 127.
			float alfa = alpha[i] / 255.0f;
			// A fully transparent pixel would divide by zero and an opaque one is left unchanged
			// by the formula, so both are skipped.
			if ((alfa > 0) && (alfa < 1)) {// only partially transparent pixels are changed
				for (int j = 0; j < matteComponents; j++) {
					float temp = (((data[offset + j] & 0xFF) - mattes[j]) / alfa) + mattes[j];
					temp = temp < 0 ? 0 : temp;
					// Results are clamped to 0..255 before the byte cast so overshoot does not
					// wrap around.
					data[offset + j] = (byte) (temp > 255 ? 255 : temp);
				}
			}
			// Steps over the colour bytes and the alpha byte of every pixel, skipped ones
			// included.
			offset += numComponents + 1;
		}
	}

	/**
	 * Reports whether drawManaged must convert band images to the painter's colorspace; only
	 * colorspace equality and the gray type decide it.
	 */
	private boolean needsConversion(ColorSpace csImage, ColorSpace csViewer, int area) {
		// no conversion between equal colorspaces
		if (csImage.equals(csViewer)) {
			return false;
		}

		// gray images are drawn without conversion
		if (csImage.getType() == ColorSpace.TYPE_GRAY) {
			return false;
		}

		return true;
	}

	/**
	 * Acquires an instance of a color convert op for color conversions
	 */
	private static ColorConvertOp acquireOp() {
		// Locking on the shared list makes take-or-create atomic, so two threads never receive the
		// same op.
		synchronized (opPool) {
			if (opPool.size() == 0) {
				// An op with null hints is created whenever the pool is empty, so the pool grows
				// to the largest number of ops in use at once.
				return new ColorConvertOp(null);
			} else {
				return opPool.removeFirst();
			}
		}
	}

	/**
	 * Releases a color convert op to the pool
	 */
	private static void releaseOp(ColorConvertOp op) {
		// Ops are never discarded, so each acquired op should be released exactly once.
		synchronized (opPool) {
			opPool.add(op);
		}
	}

	/**
	 * Matched as a substring of CMMException messages in drawIcc to choose the wait-and-retry
	 * branch.
	 */
	private static final String CMM_ERROR_528 = "error" + 528;
}
