/*
 * Holds one number-format entry and converts between lists of entries and PDF arrays of
 * dictionaries keyed by short names. parseFormats builds entries from an array through the private
 * constructor, filling defaults for missing keys. writeFormats writes entries back by position,
 * reusing dictionaries already in the array where it can and appending where it cannot.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.RealNumber;

import java.util.Vector;

public class NumberFormatSpec {
	
	private static final String TYPE_NUMBER_FORMAT = "NumberFormat";

	public static final String KEY_UNIT = "U";
	public static final String KEY_CONVERSION = "C";
	public static final String KEY_FORMAT = "F";
	public static final String KEY_DECIMALS = "D";
	public static final String KEY_FRACTION_DISPLAY = "FD";
	public static final String KEY_PREFIX = "PS";
	public static final String KEY_SUFFIX = "SS";

	private String unit;
	private double factor = 1;
	private String formatSpec;
	/**
	 * Kept by parseFormats when the entry has no integer D value.
	 */
	private int decimals = 100;
	private boolean fractionDisplay;
	private String prefix;
	private String suffix;
	private String type = TYPE_NUMBER_FORMAT;
	
	private NumberFormatSpec() {
		
	}
	
	public NumberFormatSpec(String unit, double factor, String formatSpec, int decimals, String prefix, String suffix) {
		this.unit = unit;
		this.factor = factor;
		this.formatSpec = formatSpec;
		this.decimals = decimals;
		// Fraction display is off only when the unit is exactly a double-quote character, and on
		// for any other unit.
		this.fractionDisplay = !CharUtils.isEqual(unit, "\""); //default state for inches
		this.prefix = prefix;
		this.suffix = suffix;
	}

	public static Vector<NumberFormatSpec> parseFormats(PdfArray formats) throws PDFException {
		Vector<NumberFormatSpec> specs = new Vector<NumberFormatSpec>();
		// Each element is cast directly, so an element that is not a dictionary throws
		// ClassCastException.
		for (int i=0;  i<formats.size(); i++) {
			PdfDictionary specDict = (PdfDictionary)formats.get(i);
			NumberFormatSpec spec = new NumberFormatSpec();
			PdfObject pdfo = specDict.getResolved("Type");
			// Entries whose Type is present but not NumberFormat are skipped, so the result can be
			// shorter than the array and its indices need not match the array's.
			if (pdfo == null || (pdfo != null && pdfo.equalsName(TYPE_NUMBER_FORMAT))) {
				spec.type = TYPE_NUMBER_FORMAT;
				pdfo = specDict.getResolved(KEY_UNIT);
				if (pdfo != null && pdfo instanceof PdfByteString)
					spec.unit = ((PdfByteString)pdfo).getText();
				// Unlike the other keys, C is read without a presence or type check.
				spec.factor = CharUtils.toDouble(specDict.getResolved(KEY_CONVERSION));
				pdfo = specDict.getResolved(KEY_FORMAT);
				if (pdfo != null && pdfo instanceof PdfName)
					spec.formatSpec = pdfo.toString();
				pdfo = specDict.getResolved(KEY_DECIMALS);
				if (pdfo != null && pdfo instanceof PdfInteger)
					spec.decimals = CharUtils.toInt(pdfo);
				pdfo = specDict.getResolved(KEY_FRACTION_DISPLAY);
				if (pdfo != null && pdfo instanceof PdfBoolean)
					spec.fractionDisplay = CharUtils.toBoolean(pdfo, false);
				// Prefix and suffix fall back to a single space when missing or not a string,
				// while unit and format stay null.
				pdfo = specDict.getResolved(KEY_PREFIX);
				if (pdfo != null && pdfo instanceof PdfByteString) 
					spec.prefix = ((PdfByteString)pdfo).getText();
				else
					spec.prefix = " ";
				pdfo = specDict.getResolved(KEY_SUFFIX);
				if (pdfo != null && pdfo instanceof PdfByteString)
					spec.suffix = ((PdfByteString)pdfo).getText();
				else
					spec.suffix = " ";
				
				specs.add(spec);
			}
		}
		
		return specs;
	}
	
	public static PdfObject writeFormats(Vector<NumberFormatSpec> formats, PdfObject pdfo) throws PDFException {
		PdfDictionary specDict;
		// A null or non-array argument is replaced by a new array, so callers must use the
		// returned object.
		if (pdfo == null || !(pdfo instanceof PdfArray))
			pdfo = new PdfArray();  //we are creating a new format array
		for (int i=0; i<formats.size(); i++) {
			PdfObject objectToReplace = null;
			// Entries are matched by index. If the element at index i is not a dictionary, it
			// stays in place and the new dictionary is appended at the end instead. Array elements
			// beyond the list's size are kept.
			if (((PdfArray)pdfo).size() > i) {
				objectToReplace = ((PdfArray)pdfo).get(i);
				if (objectToReplace instanceof PdfDictionary)
					specDict = ((PdfDictionary)objectToReplace);
				else {
					specDict = new PdfDictionary();
					objectToReplace = null;  //nothing to replace
				}
			} else {
				specDict = new PdfDictionary();
			}
			NumberFormatSpec spec = formats.get(i);
			specDict.put("Type", new PdfName(TYPE_NUMBER_FORMAT));
			// Null values are not written, so an older value under that key survives in a reused
			// dictionary.
			if (spec.getUnit() != null)
				specDict.put(KEY_UNIT, new PdfByteString(spec.getUnit()));
			specDict.put(KEY_CONVERSION, new RealNumber(spec.getFactor()));
			if (spec.getFormat() != null)
				specDict.put(KEY_FORMAT, new PdfName(spec.getFormat()));
			specDict.put(KEY_DECIMALS, new PdfInteger(spec.getDecimals()));
			specDict.put(KEY_FRACTION_DISPLAY, new PdfBoolean(spec.isFractionDisplay()));
			if (spec.getPrefix() != null)
				specDict.put(KEY_PREFIX, new PdfByteString(spec.getPrefix()));
			if (spec.getSuffix() != null)
				specDict.put(KEY_SUFFIX, new PdfByteString(spec.getSuffix()));
			if (objectToReplace == null)
				((PdfArray)pdfo).add(specDict);
		}
		
		return pdfo;
	}

	public String getType() {
		return type;
	}

	public String getUnit() {
		return unit;
	}

	public double getFactor() {
		return factor;
	}

	public String getFormat() {
		return formatSpec;
	}

	public int getDecimals() {
		return decimals;
	}

	public boolean isFractionDisplay() {
		return fractionDisplay;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}

}
