/*
 * Turns PDF color space objects, either a bare name or an array whose first element names the
 * family, into DeviceColorSpace objects. getColorSpace is the single entry point: names resolve to
 * shared device instances or are looked up in the page resources, and arrays go to
 * createColorSpace. Separation, DeviceN, Indexed and Pattern arrays call getColorSpace again for
 * their base or alternate space, so nested definitions resolve recursively. Tint transform
 * functions are loaded through the FontLoader given to the constructor. ICC profiles that pass a
 * test conversion are cached per profile stream, and a failing profile falls back to its Alternate
 * entry or to a device space chosen by its component count.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.graphics.colorspace.CalGrayColorSpace;
import com.solvalio.graphics.colorspace.CalRgbColorSpace;
import com.solvalio.graphics.colorspace.DeviceCmykColorSpace;
import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.graphics.colorspace.DeviceGrayColorSpace;
import com.solvalio.n.colorspace.DeviceNColorSpace;
import com.solvalio.graphics.colorspace.DeviceRgbColorSpace;
import com.solvalio.graphics.colorspace.IccColorSpace;
import com.solvalio.graphics.colorspace.IndexedColorSpace;
import com.solvalio.graphics.colorspace.LabColorSpace;
import com.solvalio.graphics.colorspace.PatternColorSpace;
import com.solvalio.n.colorspace.SeparationColorSpace;
import com.solvalio.n.function.PdfFunction;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.ObjectCache;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.IndexColorModel;

public class ColorSpaceFactory {
	private FontLoader fontSource;
	/**
	 * Keyed by the ICC profile stream object; only profiles that converted a test colour are
	 * stored, so a failing profile is parsed again on every request.
	 */
	private ObjectCache colorSpaceCache;

	public ColorSpaceFactory(FontLoader fontSource) {
		this.fontSource = fontSource;
		colorSpaceCache = new ObjectCache();
	}

	/**
	 * Returns null when a name is neither a device space nor found in the resources, or when
	 * resources is null; any object that is neither an array nor a name raises PDFException.
	 */
	DeviceColorSpace getColorSpace(PdfObject obj, PdfResources resources) throws PDFException {
		DeviceColorSpace colorSpace = null;
		if (obj instanceof PdfArray) {
			colorSpace = createColorSpace((PdfArray) obj, resources);
		} else if (obj instanceof PdfName) {
			colorSpace = resolveDeviceColorSpace((PdfName) obj);

			// Not a device color space: look the name up in the resources
			if (colorSpace == null && resources != null) {
				PdfObject obj2 = resources.findColorSpace(((PdfName) obj).getValue());
				if (obj2 != null) {
					// The resource entry may itself be a name or an array, so it goes through the
					// same dispatch.
					colorSpace = getColorSpace(obj2, resources);
				}
			}
		} else {
			throw new PDFException("Invalid color space: " + obj.toString());
		}
		return colorSpace;
	}

	/**
	 * Also accepts the short forms RGB, G and CMYK used by inline images; any other name gives
	 * null. A bare Pattern name gets no base color space.
	 */
	private DeviceColorSpace resolveDeviceColorSpace(PdfName name) {
		DeviceColorSpace colorSpace = null;
		String value = name.getValue();
		if (CharUtils.matches(value, "DeviceRGB") || CharUtils.matches(value, "RGB")) {
			colorSpace = DeviceRgbColorSpace.getInstance();
		} else if (CharUtils.matches(value, "DeviceGray") || CharUtils.matches(value, "G")) {
			colorSpace = DeviceGrayColorSpace.getInstance();
		} else if (CharUtils.matches(value, "DeviceCMYK") || CharUtils.matches(value, "CMYK")) {
			colorSpace = DeviceCmykColorSpace.getInstance();
		} else if (CharUtils.matches(value, "Pattern")) {
			colorSpace = new PatternColorSpace(null);
		}
		return colorSpace;
	}

	private DeviceColorSpace createColorSpace(PdfArray cs, PdfResources resources) throws PDFException {
		// Element 0 must resolve to a name; the family chosen from it decides how the remaining
		// elements are read.
		String strType = ((PdfName) cs.getResolved(0)).getValue();
		if (CharUtils.matches(strType, "CalGray")) {
			PdfDictionary dict = (PdfDictionary) cs.getResolved(1);
			PdfArray whitePoint = (PdfArray) dict.getResolved("whitepoint");
			PdfArray blackPoint = (PdfArray) dict.getResolved("blackpoint");
			PdfObject gamma = dict.getResolved("gamma");
			return new CalGrayColorSpace(whitePoint, blackPoint, gamma);
		} else if (CharUtils.matches(strType, "CalRGB")) {
			PdfDictionary dict = (PdfDictionary) cs.getResolved(1);
			PdfArray whitePoint = (PdfArray) dict.getResolved("whitepoint");
			PdfArray blackPoint = (PdfArray) dict.getResolved("blackpoint");
			PdfArray gamma = (PdfArray) dict.getResolved("gamma");
			PdfArray matrix = (PdfArray) dict.getResolved("Matrix");
			return new CalRgbColorSpace(whitePoint, blackPoint, gamma, matrix);
		} else if (CharUtils.matches(strType, "Lab")) {
			PdfDictionary dict = (PdfDictionary) cs.getResolved(1);
			PdfArray whitePointArray = (PdfArray) dict.getResolved("whitepoint");
			// Only the white point is required for Lab; the black point and range stay null when
			// absent.
			if (whitePointArray == null) {
				throw new PDFException("Missing white point in Lab color space.");
			}
			float[] whitePoint = CharUtils.toFloatArray(whitePointArray);
			float[] blackPoint = null;
			PdfArray blackPointArray = (PdfArray) dict.getResolved("blackpoint");
			if (blackPointArray != null) {
				blackPoint = CharUtils.toFloatArray(blackPointArray);
			}

			float[] rangeMin = null;
			float[] rangeMax = null;
			PdfArray range = (PdfArray) dict.getResolved("range");
			if (range != null) {
				// Range elements are taken in pairs: [-100 100 -50 50] gives rangeMin {-100, 100}
				// and rangeMax {-50, 50}.
				rangeMin = new float[] { CharUtils.toFloat(range.getResolved(0)), CharUtils.toFloat(range.getResolved(1)) };
				rangeMax = new float[] { CharUtils.toFloat(range.getResolved(2)), CharUtils.toFloat(range.getResolved(3)) };
			}

			return new LabColorSpace(whitePoint, blackPoint, rangeMin, rangeMax);

		} else if (CharUtils.matches(strType, "CalCMYK")) {
			// CalCMYK is read as plain DeviceCMYK; its dictionary is not consulted.
			return DeviceCmykColorSpace.getInstance();
		} else if (CharUtils.matches(strType, "Pattern")) {
			DeviceColorSpace baseCS;
			// With an underlying space, as in [/Pattern /DeviceGray], that space is resolved; a
			// one-element array defaults to DeviceRGB, unlike the bare name, which gives a null
			// base.
			if (cs.size() > 1) {
				baseCS = getColorSpace(cs.getResolved(1), resources);
			} else {
				baseCS = DeviceRgbColorSpace.getInstance();
			}
			return new PatternColorSpace(baseCS);
		} else if (CharUtils.matches(strType, "Separation")) {
			// Layout is [/Separation name alternate tintTransform]; DeviceN below uses the same
			// positions with an array of names at index 1.
			String name = ((PdfName) cs.getResolved(1)).getValue();
			DeviceColorSpace alternateSpace = getColorSpace(cs.getResolved(2), resources);
			PdfFunction colorTransform = fontSource.loadFunction(cs.getResolved(3));
			return new SeparationColorSpace(name, alternateSpace, colorTransform);
		} else if (CharUtils.matches(strType, "DeviceN")) {
			PdfArray namesArray = (PdfArray) cs.getResolved(1);
			DeviceColorSpace alternateSpace = getColorSpace(cs.getResolved(2), resources);
			PdfFunction colorTransform = fontSource.loadFunction(cs.getResolved(3));
			return new DeviceNColorSpace(namesArray, alternateSpace, colorTransform);
		} else if (CharUtils.matches(strType, "Indexed") || CharUtils.matches(strType, "I")) {
			return createIndexedColorSpace(cs, resources);
		} else if (CharUtils.matches(strType, "ICCBased")) {
			return createIccColorSpace(cs, resources);
		} else if (CharUtils.matches(strType, "DeviceRGB") || CharUtils.matches(strType, "RGB")) {
			return DeviceRgbColorSpace.getInstance();
		} else if (CharUtils.matches(strType, "DeviceGray") || CharUtils.matches(strType, "G")) {
			return DeviceGrayColorSpace.getInstance();
		} else if (CharUtils.matches(strType, "DeviceCMYK") || CharUtils.matches(strType, "CMYK")) {
			return DeviceCmykColorSpace.getInstance();
		} else {
			throw new PDFException("Unsupported color space: " + strType);
		}
	}

	private DeviceColorSpace createIccColorSpace(PdfArray cs, PdfResources resources) throws PDFException {
		IccColorSpace pdfcs = null;
		DeviceColorSpace ret = null;
		PdfStream profileStream = (PdfStream) cs.getResolved(1);
		pdfcs = (IccColorSpace) colorSpaceCache.get(profileStream);
		if (pdfcs == null) {
			// N is read before parsing so the fallback can still pick a device space when the
			// profile cannot be used.
			int nComp = CharUtils.toInt(profileStream.getResolved("n"));
			try {
				ICC_Profile profile = ICC_Profile.getInstance(profileStream.getDecodedStream());
				pdfcs = new IccColorSpace(profile);

				// test if the color space is supported by converting a sample color
				ICC_ColorSpace cps = pdfcs.getIccColorSpace();
				// Each component is set to the middle of its range, so a range from 0 to 1 gives
				// 0.5.
				float[] data = new float[profile.getNumComponents()];
				for (int n = 0; n < data.length; n++)
					data[n] = cps.getMinValue(n) + (cps.getMaxValue(n) - cps.getMinValue(n)) / 2;
				cps.toRGB(data); // throws if the profile cannot be used

				colorSpaceCache.put(profileStream, pdfcs);
				ret = pdfcs;
			} catch (java.lang.Throwable e) {
				PdfObject alternate = profileStream.getResolved("Alternate");
				if (alternate != null) {
					ret = getColorSpace(alternate, resources);
				} else {
					// Without Alternate, N of 1, 3 or 4 selects DeviceGray, DeviceRGB or
					// DeviceCMYK; any other N raises PDFException.
					switch (nComp) {
					case 1:
						ret = DeviceGrayColorSpace.getInstance();
						break;
					case 3:
						ret = DeviceRgbColorSpace.getInstance();
						break;
					case 4:
						ret = DeviceCmykColorSpace.getInstance();
						break;
					default:
						throw new PDFException("Invalid ICC based color space.");
					}
				}
			}
		} else {
			ret = pdfcs;
		}
		return ret;
	}

	/**
	 * Layout is [/Indexed base hival lookup]; the lookup table is either a stream or a byte string
	 * holding component bytes for each index.
	 */
	private IndexedColorSpace createIndexedColorSpace(PdfArray cs, PdfResources resources) throws PDFException {
		DeviceColorSpace baseColorSpace = getColorSpace(cs.getResolved(1), resources);
		int hival = CharUtils.toInt(cs.getResolved(2));
		if (hival < 0) {
			throw new PDFException("Invalid hival in indexed color space.");
		}
		// Capped at 255 because the 8-bit IndexColorModel built below holds at most 256 entries.
		hival = Math.min(hival, 255);
		PdfObject lookup = cs.getResolved(3);
		byte[] colorTable;
		if (lookup instanceof PdfStream) {
			PdfStream tableStream = (PdfStream) lookup;
			colorTable = tableStream.getDecodedData();
		} else if (lookup instanceof PdfByteString) {
			colorTable = ((PdfByteString) lookup).getBytes();
		} else {
			throw new PDFException("Invalid lookup table in indexed color space.");
		}
		// Only entries the table fully covers are converted: with hival 255, an RGB base and a
		// 300-byte table, nColors is min(256, 100) = 100, and entries 100 to 255 stay zero, that
		// is black.
		int nColors = Math.min(hival + 1, colorTable.length / baseColorSpace.getComponentCount());

		byte[] colors = new byte[3 * (hival + 1)];
		float[] comps = new float[baseColorSpace.getComponentCount()];
		for (int i = 0; i < nColors; i++) {
			// Each table byte becomes a component between 0 and 1; byte 255 gives 1.0.
			for (int n = 0; n < baseColorSpace.getComponentCount(); n++)
				comps[n] = (colorTable[i * baseColorSpace.getComponentCount() + n] & 0xff) / 255f;

			// Lab components are scaled into the color space's range
			if (baseColorSpace instanceof LabColorSpace) {
				// The 0 to 1 values are stretched over the range pairs: with range[0] = 0 and
				// range[1] = 100, a value of 0.5 becomes an L of 50.
				float[] range = ((LabColorSpace) baseColorSpace).getRange();
				comps[0] = range[0] + comps[0] * (range[1] - range[0]);
				comps[1] = range[2] + comps[1] * (range[3] - range[2]);
				comps[2] = range[4] + comps[2] * (range[5] - range[4]);
			}

			int color = baseColorSpace.toRgb(comps);
			// toRgb returns packed 0xRRGGBB, which is split into the three palette bytes for this
			// index.
			colors[i * 3] = (byte) ((color & 0x00ff0000) >> 16);
			colors[i * 3 + 1] = (byte) ((color & 0x0000ff00) >> 8);
			colors[i * 3 + 2] = (byte) ((color & 0x000000ff));
		}
		// The palette has hival + 1 entries and no alpha; the raw lookup table is kept with the
		// base space in the result.
		IndexColorModel colorModel = new IndexColorModel(8, hival + 1, colors, 0, false);
		return new IndexedColorSpace(colorModel, baseColorSpace, colorTable);
	}
}
