package com.solvalio.pdf.font.cache;

import com.solvalio.render.props.ImageProperties;
import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.graphics.colorspace.DeviceGrayColorSpace;
import com.solvalio.render.image.BlankImage;
import com.solvalio.render.image.CcittImageSource;
import com.solvalio.render.image.GenericImageSource;
import com.solvalio.render.image.Jbig2ImageSource;
import com.solvalio.render.image.JpxImageSource;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.image.DctImageSource;
import com.solvalio.pdf.image.MaskImage;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.ImageOptions;
import com.solvalio.pdf.support.ObjectCache;

/**
 * <p>
 * Utility class for conveniently generating {@link RasterImage}s from PDF
 * dictionaries.
 */
public class ImageFactory {

	/**
	 * Key for testing image masks.
	 */
	private static final String IMAGE_MASK = "imagemask"; //$NON-NLS-1$

	/**
	 * Cache of known images
	 */
	private ObjectCache cache = new ObjectCache<>();

	/**
	 * Owning context.
	 */
	private FontLoader context;

	/**
	 * Create an ImageFactory bound to a particular context.
	 * 
	 * @param context
	 */
	public ImageFactory(FontLoader context) {
		this.context = context;
	}

	/**
	 * Is this image already cached?
	 * 
	 * @param imageXObject
	 * @return
	 */
	public boolean isCached(PdfStream imageXObject) {
		PdfRef ref = imageXObject.getReference();

		if (cache.get(ref) != null)
			return true;

		return false;
	}

	/**
	 * Return the image generated from a PDF Image XObject.
	 * 
	 * @param imageXObject
	 * @return
	 */
	public RasterImage getImage(PdfStream imageXObject, PdfResources contextResources) throws PDFException {
		// if a direct object, won't be a reference and can't (reliably) cache.
		PdfRef ref = imageXObject.getReference();

		RasterImage image = (RasterImage) cache.get(ref);
		if (image != null) {
			return image;
		}

		PdfObject csObject;
		DeviceColorSpace cs = DeviceColorSpace.getDefault();
		if ((csObject = imageXObject.get("ColorSpace")) != null) { //$NON-NLS-1$
			cs = context.createColorSpace(csObject, contextResources);
		}

		image = decodeImage(imageXObject, cs, contextResources);

		if (ref != null)
			cache.put(ref, image);

		return image;
	}

	/**
	 * Generate and return an image from the specified stream without caching
	 * it. Entries are first copied to their standard keys.
	 * 
	 * @param imageXObject
	 *            the XObject containing the image data
	 * @return
	 */
	public RasterImage createImage(FontLoader context, PdfStream imageXObject, PdfResources contextResources,
			ImageOptions options) throws PDFException {
		copyEntry(imageXObject, "", "ColorSpace"); //$NON-NLS-1$ //$NON-NLS-2$
		copyEntry(imageXObject, "", "BitsPerComponent"); //$NON-NLS-1$ //$NON-NLS-2$
		copyEntry(imageXObject, "", "decode"); //$NON-NLS-1$ //$NON-NLS-2$
		copyEntry(imageXObject, "", "Filter"); //$NON-NLS-1$ //$NON-NLS-2$
		copyEntry(imageXObject, "", "Height"); //$NON-NLS-1$ //$NON-NLS-2$
		copyEntry(imageXObject, "", "imagemask"); //$NON-NLS-1$ //$NON-NLS-2$
		copyEntry(imageXObject, "", "Width"); //$NON-NLS-1$ //$NON-NLS-2$
		copyEntry(imageXObject, "", "DecodeParms"); //$NON-NLS-1$ //$NON-NLS-2$

		PdfObject csObject;

		DeviceColorSpace cs = DeviceColorSpace.getDefault();
		if ((csObject = imageXObject.get("ColorSpace")) != null) { //$NON-NLS-1$
			cs = context.createColorSpace(csObject, contextResources, options);
		}

		return decodeImage(imageXObject, cs, contextResources);
	}

	private void copyEntry(PdfStream imgStream, String fromName, String toName) throws PDFException {
		if (imgStream.get(fromName) != null) {
			imgStream.put(toName, imgStream.get(fromName));
		}
	}

	/**
	 * Generate and return an image from the specified stream, choosing the
	 * image type from the stream's filter. On failure a blank image of the
	 * stream's size is returned.
	 * 
	 * @param imageXObject
	 *            the XObject containing the data for the image.
	 * @return
	 */
	private RasterImage decodeImage(PdfStream imageXObject, DeviceColorSpace colorspace,
			PdfResources contextResources) throws PDFException {
		try {

			if (imageXObject.get(IMAGE_MASK) != null && CharUtils.isTrue(imageXObject.get(IMAGE_MASK))) {
				return new MaskImage(imageXObject, context, contextResources);
			}

			ImageProperties properties = null;

			PdfDictionary propertiesDict = (PdfDictionary) imageXObject.getResolved(""); //$NON-NLS-1$
			if (propertiesDict != null) {
				properties = new ImageProperties(propertiesDict, context.getDocument());
			}

			if (imageXObject.hasFilter("DCTDecode") || imageXObject.hasFilter("")) { //$NON-NLS-1$ //$NON-NLS-2$
				DctImageSource source = new DctImageSource(imageXObject, context, contextResources);
				source.setProperties(properties);
				return source;
			} else if (imageXObject.hasFilter("JPXDecode")) { //$NON-NLS-1$
				JpxImageSource source = new JpxImageSource(imageXObject, context, contextResources);
				source.setProperties(properties);
				return source;
			} else if (imageXObject.hasFilter("JBIG2Decode")) { //$NON-NLS-1$
				Jbig2ImageSource source = new Jbig2ImageSource(imageXObject, context, contextResources);
				source.setProperties(properties);
				return source;
			} else if (imageXObject.hasFilter("ccittfaxdecode") && colorspace instanceof DeviceGrayColorSpace) { //$NON-NLS-1$
				CcittImageSource source = new CcittImageSource(imageXObject, context, contextResources);
				source.setProperties(properties);
				return source;
			} else {
				GenericImageSource source = new GenericImageSource(imageXObject, context, contextResources);
				source.setProperties(properties);
				return source;
			}
		} catch (Throwable t) {
			PDFErrorHandling.addError(t, "Error creating image: "); //$NON-NLS-1$
			return BlankImage.create(CharUtils.toInt(imageXObject.get("Width")), //$NON-NLS-1$
					CharUtils.toInt(imageXObject.get("Height"))); //$NON-NLS-1$
		}
	}

	/**
	 * Flush any cached image associated with this reference.
	 * 
	 * @param ref
	 *            the reference of the image
	 */
	public void evict(PdfRef ref) {
		cache.remove(ref);
	}
}
