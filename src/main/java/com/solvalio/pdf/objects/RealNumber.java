package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.xml.RenderState;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A PDF 'real/float/double' value.
 * 
 */
public class RealNumber extends PdfObject {
	/**
	 * the value
	 */
	private double value;
	
	/**
	 * the default decimal formatter
	 */
	public static final DecimalFormat FORMATTER = new DecimalFormat("0.#####", new DecimalFormatSymbols(Locale.US)); //$NON-NLS-1$
	
	/**
	 * per-thread copies of the default decimal formatter
	 */
	private static final ThreadLocal<DecimalFormat> LOCAL_FORMATTER = new ThreadLocal<DecimalFormat>() {
		protected DecimalFormat initialValue() {
			return new DecimalFormat("0.#####", new DecimalFormatSymbols(Locale.US)); //$NON-NLS-1$
		}
	};
	
	/**
	 * Creates a new real/double/float object with the given value.
	 * @param value the value
	 */
	public RealNumber(double value) {
		this.value = value;
	}
	
	/**
	 * Gets the value of this real/double/float
	 * @return the value
	 */
	public double getValue() {
		return value;
	}
	
	//@inheritDoc
	public int intValue() {
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return (int) value;
	}
	
	//@inheritDoc
	public double doubleValue() {
		return value;
	}
	
	public String toString() {
		return Double.toString(value);
	}
	
	//@inheritDoc
	public void writeTo(PdfOutputStream output, CryptContext cryptContext, int objectNumber, int generation) throws IOException {
		// Formats with at most five fraction digits and US symbols, so the separator is always '.'
		// whatever the default locale; 1.234567 is written as "1.23457" and 2.0 as "2".
		output.writeString(LOCAL_FORMATTER.get().format(value));
	}
	
	/**
	 * Writes out the double value to the given output stream.
	 * @param output the output stream
	 * @param value the value to be written out
	 */
	public static void writeDouble(PdfWriter output, double value) {
		output.writeString(LOCAL_FORMATTER.get().format(value));
	}
	
	public static void writeFloat(PdfWriter output, float value) {
		output.writeString(LOCAL_FORMATTER.get().format(value));
	}
	
	//@inheritDoc
	public void write(PdfWriter output) {
		RealNumber.writeDouble(output, value);
	}
	
	//@inheritDoc
	public boolean isEqualTo(PdfObject o) {
		if (o instanceof RealNumber) {
			// Exact comparison with no tolerance, so values that differ only in the sixth decimal
			// place are unequal even though they are written out identically.
			if (value == ((RealNumber) o).value)
				return true;
			return false;
		}
		return false;
	}

	@Override
	public RenderState toTreeNode(String nodeLabel) throws PDFException {
		RenderState np = new RenderState("FIXED"); //$NON-NLS-1$
		if (!CharUtils.isEmpty((Object) nodeLabel))
			np.setAttribute("KEY", nodeLabel); //$NON-NLS-1$
		np.setAttribute("VAL", new Double(value)); //$NON-NLS-1$
		
		return np;
	}
}
