/*
 * Maps a shading dictionary's ShadingType to the matching Shading subclass. createPatternShading
 * unwraps a shading pattern: it reads the inner Shading dictionary and the optional six-number
 * Matrix. It then builds the shading through createShading and attaches the matrix. createShading
 * resolves the ColorSpace through the font loader and resources before it looks at the type, so
 * this happens for every type.
 */
package com.solvalio.pattern;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PaintSource;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.util.Diagnostics;

import java.awt.geom.AffineTransform;

/**
 * Provides methods for creating different types of shadings.
 */
public abstract class ShadingFactory {
	/**
	 * The key for the shading type of a shading.
	 */
	protected static final String SHADING_TYPE_KEY = "ShadingType";
	
	/**
	 * Defines the number for a function-based shading.
	 */
	protected static final int SHADING_FUNCTION_BASED = 1;

	/**
	 * Defines the number for an axial shading.
	 */
	protected static final int SHADING_AXIAL = 2;
	
	/**
	 * Defines the number for a radial shading.
	 */
	protected static final int SHADING_RADIAL = 3;
	
	/**
	 * Defines the number for a free-form Gouraud-shaded triangle meshes.
	 */
	protected static final int SHADING_FREE_FORM_GOURAUD = 4;
	
	/**
	 * Defines the number for a lattice-form Gouraud-shaded triangle meshes.
	 */
	protected static final int SHADING_LATTICE_FORM = 5;
	
	/**
	 * Defines the number for a Coons patch meshes.
	 */
	protected static final int SHADING_COONS_PATCH = 6;
	
	/**
	 * Defines the number for a tensor-product patch meshes 
	 */
	protected static final int SHADING_TENSOR_PATCH = 7;
	
	/**
	 * The key for the colorspace of a shading dict.
	 */
	protected static final String COLOR_SPACE_KEY = "ColorSpace";

	/**
	 * Creates a pattern shading with the given dictionary.
	 * 
	 * @param shadingDict The shading pattern dictionary.
	 * @return The requested shading.
	 * @throws PDFException
	 */
	public static PaintSource createPatternShading(PdfDictionary shadingDict, FontLoader fontLoader, PdfResources resources) throws PDFException {
		PdfDictionary shadingDictionary = (PdfDictionary)shadingDict.getResolved("Shading");
		// Stays null when the pattern has no Matrix entry, and is still handed to setMatrix in
		// that case.
		AffineTransform matrix = null;
		PdfArray matrixArray = (PdfArray)shadingDict.getResolved("Matrix");
		
		if (matrixArray != null) {
			// Entries are taken in the order a b c d e f, which matches the AffineTransform
			// constructor order m00 m10 m01 m11 m02 m12; e.g. [1 0 0 1 10 20] is a translation by
			// (10, 20).
			matrix = new AffineTransform(CharUtils.toDouble(matrixArray.getResolved(0)),
					CharUtils.toDouble(matrixArray.getResolved(1)),
					CharUtils.toDouble(matrixArray.getResolved(2)),
					CharUtils.toDouble(matrixArray.getResolved(3)),
					CharUtils.toDouble(matrixArray.getResolved(4)),
					CharUtils.toDouble(matrixArray.getResolved(5)));
		}

		// The shading is built from the inner dictionary, not from the pattern dictionary that
		// holds the matrix.
		Shading shading = createShading(shadingDictionary, fontLoader, resources);
		shading.setMatrix(matrix);
		
		return shading;
	}

	/**
	 * Creates a shading using the given dictionary.
	 * 
	 * @param dict The shading dictionary.
	 * @return The appropriate shading object.
	 * @throws PDFException
	 */
	public static Shading createShading(PdfDictionary dict, FontLoader fontLoader, PdfResources resources) throws PDFException {
		// ShadingType picks the branch below; types 6 and 7 both build PatchMeshShading and differ
		// only by the type passed along.
		int shadingType = CharUtils.toInt(dict.getResolved(SHADING_TYPE_KEY));
	
		// Get the colorspace associated with this shading:
		DeviceColorSpace colorSpace = fontLoader.loadColorSpace(dict.getResolved(COLOR_SPACE_KEY), resources);

		if (shadingType == SHADING_FUNCTION_BASED) {
			return new FunctionBasedShading(dict, fontLoader, colorSpace);
		} else if (shadingType == SHADING_AXIAL) {
			return new AxialShading(dict, fontLoader, colorSpace);
		} else if (shadingType == SHADING_RADIAL) {
			return new RadialShading(dict, fontLoader, colorSpace);
		} else if (shadingType == SHADING_FREE_FORM_GOURAUD) {
			return new FreeFormGouraudShading(dict, fontLoader, colorSpace);
		} else if (shadingType == SHADING_LATTICE_FORM) {
			return new LatticeFormShading(dict, fontLoader, colorSpace);
		} else if (shadingType == SHADING_COONS_PATCH) {
			return new PatchMeshShading(dict, fontLoader, colorSpace, SHADING_COONS_PATCH);
		} else if (shadingType == SHADING_TENSOR_PATCH) {
			return new PatchMeshShading(dict, fontLoader, colorSpace, SHADING_TENSOR_PATCH);
		}
		
		
		// If we have diagnostics on, throw an exception stating that we encountered an unimplemented shading type.
		if(Diagnostics.isEnabled()){
			throw new PDFException("Shading type not implemented: " + shadingType);
		}
	
		return new UnsupportedShading(dict, shadingType);
	}
}
