/*
 * Wraps a PDF real number as a double and writes it with US decimal symbols, so the separator
 * stays a point whatever the default locale; formatted output keeps fewer places as values grow.
 */
package com.solvalio.pdf.objects;

import com.solvalio.model.DictionaryEntry;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.crypto.CryptInfo;
import com.solvalio.pdf.util.OutputWriter;
import com.solvalio.pdf.util.StringUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PdfReal extends PdfObject {
	private double value;
	/**
	 * Up to five decimals with no trailing zeros: 2.0 writes as 2, 0.123456 as 0.12346.
	 */
	public static final DecimalFormat decimalFormat = new DecimalFormat("0.#####", new DecimalFormatSymbols(Locale.US));

	public PdfReal(double d) {
		value = d;
	}
	
	public double getValue() {
		return value;
	}
	
	public int intValue() {
		// Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return (int)value;
	}
	
	public double doubleValue() {
		return value;
	}
	
	public String toString()
	{
		return Double.toString(value);
	}
	
	@Override
	public void writeFormatted(OutputWriter writer, CryptInfo cryptInfo, int indent, int setLineWrapAt) throws IOException {
		// fewer decimal places are written for larger values
		DecimalFormat df = decimalFormat;
		// Values from 1000 up keep one place. Negatives and values below 1 skip every branch and
		// use the shared five-place format. Example: 123.456 takes the 0.0# branch and writes
		// 123.46.
		if (value >= 10000.0 || value >= 1000.0) {
			df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
		} else if (value >= 100.0) {
			df = new DecimalFormat("0.0#", new DecimalFormatSymbols(Locale.US));
		} else if (value >= 10.0) {
			df = new DecimalFormat("0.0##", new DecimalFormatSymbols(Locale.US));
		} else if (value >= 1.0) {
			df = new DecimalFormat("0.0###", new DecimalFormatSymbols(Locale.US));
		}
		
		writer.write(df.format(value));
	}
	
	public static void writeDouble(PdfWriter writer, double value) {
		writer.write(decimalFormat.format(value));
	}

	@Override
	public void write(PdfWriter writer) {
		writeDouble(writer, value);
	}

	@Override
	public boolean isSameValue(PdfObject obj) {
		if (obj instanceof PdfReal) {
			// Plain double comparison: 0.0 matches -0.0, and NaN matches nothing, not even itself.
			if (value == ((PdfReal)obj).value) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public DictionaryEntry toDictionaryEntry(String inKey) throws PDFException {
		DictionaryEntry outDE = new DictionaryEntry("FIXED");
		
		// KEY is set only for a non-empty key; VAL is always stored as a Double.
		if (!StringUtil.isEmpty((Object) inKey)) {
			outDE.setAttribute("KEY", inKey);							
		}
		outDE.setAttribute("VAL", new Double(value));			
		
		return outDE;
	}
}
