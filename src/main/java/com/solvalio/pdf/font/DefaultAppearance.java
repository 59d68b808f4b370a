/*
 * Reads a form field's default appearance string to get its font name, size, leading and fill and
 * stroke colors, then resolves that font to a PDFFont. The constructor takes the field's DA entry
 * or the supplied default, cuts out "x y Td" parts, decides whether a Btn field gets ZapfDingbats,
 * and then calls applyAppearance. applyAppearance scans the tokens with an operand stack. Values
 * pile up until Tf, TL or a color operator consumes them, and applyColorOperator updates the color
 * fields. If the named font cannot be found or loaded, a fallback font is used and its name is
 * written back into the DA string.
 */
package com.solvalio.pdf.font;

import com.solvalio.graphics.colorspace.DeviceCmykColorSpace;
import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.graphics.colorspace.DeviceGrayColorSpace;
import com.solvalio.graphics.colorspace.DeviceRgbColorSpace;
import com.solvalio.pdf.font.cache.FontRegistry;
import com.solvalio.font.PDFFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ContentOperators;
import com.solvalio.pdf.font.cache.FontBase;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.font.cache.ResourceNames;
import com.solvalio.pdf.objects.PdfEndToken;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfObjectParser;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfLexer;
import com.solvalio.util.Diagnostics;

import java.awt.Color;
import java.awt.Paint;
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Stack;

public class DefaultAppearance {
	/**
	 * Holds the DA string with Td parts removed. applyAppearance may rewrite it when it
	 * substitutes a font. It can be null, and then parsing is skipped.
	 */
	private String defaultAppearance;
	private PDFFont font;
	private String fontName;
	/**
	 * Stays 0 until a Tf operator sets it or the fallback path copies the default font's size.
	 */
	private float fontSize = 0;
	private float leading;
	private Paint fillColor = Color.black;
	private Paint strokeColor = Color.black;
	/**
	 * Components of the most recent color operator. The length follows that operator: 1 for gray,
	 * 3 for RGB, 4 for CMYK, and any count for sc/scn.
	 */
	private float[] colorComponents = new float[] {0, 0, 0};

	/**
	 * Both spaces start as DeviceRGB and change through the color operators or cs/CS.
	 */
	private DeviceColorSpace fillColorSpace = DeviceRgbColorSpace.getInstance();
	private DeviceColorSpace strokeColorSpace = DeviceRgbColorSpace.getInstance();

	public DefaultAppearance(PdfDictionary oriField, PdfResources resources, FontLoader fontLoader, String defaultAppearance) throws PDFException {
		PdfObject daObject = oriField.getResolved("DA");
		String da = null;
		if (daObject != null)
			da = daObject.asString();
		// The field's own DA wins. A missing entry, or one whose asString gives null, falls back
		// to the parameter, which may itself be null.
		if (da != null)
			this.defaultAppearance = da;
		else 
			this.defaultAppearance = defaultAppearance; // Use specified default instead
		
		this.defaultAppearance = stripTdOperators(this.defaultAppearance);
		boolean zapfDingbatFont = false;
		PdfName ft = (PdfName)oriField.getResolved("FT");
		if (ft != null && ft.equalsString("Btn")) {
			int ff = CharUtils.toInt(oriField.getResolved("Ff"));
			// Since 1 << 16 is positive, the masked value is either 0 or 65536. For example, Ff =
			// 0 gives true and ZapfDingbats, while Ff = 65536 gives false and the default font.
			boolean isCheckBox = (ff & (1 << 16)) <= 0;
			zapfDingbatFont = isCheckBox;
		}
		applyAppearance(resources, fontLoader, zapfDingbatFont);
	}

	public PDFFont getFont() {
		return this.font;
	}

	public void setFont(PDFFont font) {
		this.font = font;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public float getFontSize() {
		return fontSize;
	}

	/** The font size, as getFontSize. */
	public float getTextSize() {
		return fontSize;
	}

	/** The fill color space, as getFillColorSpace. */
	public DeviceColorSpace getColorSpace() {
		return fillColorSpace;
	}

	/** The components of the last color operator, as getColorComponents. */
	public float[] getColorValues() {
		return colorComponents;
	}

	public Paint getFillColor() {
		return fillColor;
	}

	public float[] getColorComponents() {
		return colorComponents;
	}

	public void setFillColor(Paint fillColor) {
		this.fillColor = fillColor;
	}

	public Paint getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(Paint strokeColor) {
		this.strokeColor = strokeColor;
	}

	public DeviceColorSpace getFillColorSpace() {
		return fillColorSpace;
	}

	public void setFillColorSpace(DeviceColorSpace fillColorSpace) {
		this.fillColorSpace = fillColorSpace;
	}

	public DeviceColorSpace getStrokeColorSpace() {
		return strokeColorSpace;
	}

	public void setStrokeColorSpace(DeviceColorSpace strokeColorSpace) {
		this.strokeColorSpace = strokeColorSpace;
	}

	public String getDefaultAppearance() {
		return defaultAppearance;
	}
	
	public float getLeading() {
		return leading;
	}
	
	public void setLeading(float leading) {
		this.leading = leading;
	}
	
	

	public void setDefaultAppearance(String defaultAppearance) {
		this.defaultAppearance = defaultAppearance;
	}

	public void applyAppearance(PdfResources resources, FontLoader fontLoader, boolean isZapfDingbats) throws PDFException {

		String fontName = null;

		if (defaultAppearance != null) {
			// getBytes uses the platform default charset to turn the string back into bytes for
			// the lexer.
			PdfLexer tokenizer = new PdfLexer(new ByteArrayInputStream(defaultAppearance.getBytes()));
			PdfObject token = PdfObjectParser.readToken(tokenizer);

			Stack<PdfObject> operands = new Stack<PdfObject>();
			// Only a PdfEndToken token ends the scan. Any token not handled below is pushed as an
			// operand.
			while (!(token instanceof PdfEndToken)) {
				// Tf expects the size on top and the name below it. For "/Helv 12 Tf", Helv is
				// pushed first, so the first pop gives 12. If the operand below is neither a name
				// nor a string, it stays on the stack and fontName keeps its earlier value.
				if (token.isOperator("Tf")) {
					setFontSize((float) operands.pop().floatValue());
					if (operands.peek() instanceof PdfName) {
						fontName = ((PdfName) operands.pop()).getValue();
					} else if (operands.peek() instanceof PdfByteString) {
						fontName = ((PdfByteString) operands.pop()).toString();
					}
					setFontName(fontName);
				} else if (token instanceof PdfKeyword && ContentOperators.COLOR_OPERATORS.contains(((PdfKeyword) token).getValue())) {
					// Every color operator is delegated here and pops its own operands from the
					// shared stack.
					applyColorOperator((PdfKeyword) token, operands, resources, fontLoader);
				} else if (token.isOperator("TL")) {
					setLeading((float) operands.pop().floatValue());
				} else {
					// Numbers, names and any operator not handled above pile up here until a later
					// operator consumes them.
					operands.push(token);
				}

				token = PdfObjectParser.readToken(tokenizer);
			}
		}

		// Built before resolution so it serves as the fallback result. With no font name parsed,
		// it also supplies the name and size.
		PDFFont font = createFont(isZapfDingbats);

		if (CharUtils.isEmpty((Object) fontName)) {
			setFontName(font.getName());
			setFontSize(font.getSize());
		} else {
			PdfDictionary fontDict = null;
			// Lookup order: the name in the resources, then its standard-font alias in the
			// resources, then the global FontRegistry.
			if (resources != null) {
				fontDict = resources.findFont(fontName);
				if (fontDict == null) {
					String fontNameAlias = FontBase.standardFontNames.get(fontName);
					if (fontNameAlias != null)
						fontDict = resources.findFont(fontNameAlias);
				}
				if (fontDict == null) {
					com.solvalio.pdf.font.cache.PDFFont registeredFont = FontRegistry.lookup(fontName);
					if (registeredFont != null) {
						fontDict = registeredFont.getDictionary();
					}
				}

			}

			if (fontDict == null) {
				// With no dictionary, a standard font is tried first, then the loader's cache with
				// WinAnsiEncoding. Both use the size from Tf.
				PDFFont standardFont = FontBase.findStandardFont(fontName, getFontSize());
				if (standardFont != null)
					font = standardFont;
				else {
					try {
						font = fontLoader.getFontCache().loadFont(fontName, "WinAnsiEncoding").createFont(getFontSize());
					} catch (PDFException pe) {
						if (resources != null) {
							// The font is missing: use the first font in the resources, or the default font if there is none.
							ResourceNames resourceNames = resources.getFonts();
							Enumeration names = resourceNames.getNames();
							if (names != null && names.hasMoreElements()) {
								String availableFontName = CharUtils.toString(names.nextElement());
								// Takes whatever font the resources enumerate first, not one
								// matched by name.
								font = fontLoader.loadFont(resourceNames.getSubdictionary(availableFontName), getFontSize(), resources);

								// replaceAll changes every match of the old name in the DA string,
								// so getDefaultAppearance then names the substituted font.
								defaultAppearance = defaultAppearance.replaceAll(fontName, availableFontName);
								setFontName(availableFontName);
							} else {
								font = FontBase.defaultFont();
								defaultAppearance = defaultAppearance.replaceAll(fontName, font.getName());
								setFontName(font.getName());
							}
						} else {
							font = FontBase.defaultFont();
							defaultAppearance = defaultAppearance.replaceAll(fontName, font.getName());
							setFontName(font.getName());
						}
					}
				}
			} else {
				try {
					// Any Throwable from loading, not only PDFException, falls back to the default
					// font and is logged.
					font = fontLoader.loadFont(fontDict, getFontSize(), resources);
				} catch (Throwable t) {
					font = FontBase.defaultFont();
					defaultAppearance = defaultAppearance.replaceAll(fontName, font.getName());
					setFontName(font.getName());

					Diagnostics.logError(t);
				}

			}

		}
		// font is never null here unless a loader returns null. It is the loaded font, a standard
		// font or a fallback.
		setFont(font);
	}

	private String stripTdOperators(String da) {
		if (da == null)
			return da;
		
		// Example: "0 g /Helv 12 Tf 5 10 Td" finds Td at 21. The space before "10" is at 17 and
		// the space before "5" is at 15, so the cut keeps "0 g /Helv 12 Tf".
		int tdIndex = da.indexOf("Td");
		
		// Start of the removed "x y Td" part; keeps its last value when no space precedes Td
		int prevSpaceIndex = 0;
		// Repeats until no "Td" remains anywhere in the string, including any that occur inside
		// other tokens.
		while (tdIndex >= 0) {
			int spaceIndex = da.substring(0, tdIndex - 1).lastIndexOf(" ");
			if (spaceIndex >= 0)
				prevSpaceIndex = Math.max(0, da.substring(0, spaceIndex).lastIndexOf(" "));
			
			// The +3 skips "Td" and the character after it. Math.min keeps the index in range when
			// Td ends the string.
			da = da.substring(0, prevSpaceIndex) + da.substring(Math.min(tdIndex + 3, da.length()));
			tdIndex = da.indexOf("Td");
		}
		return da;
	}

	private void applyColorOperator(PdfKeyword token, Stack<PdfObject> operands, PdfResources resources, FontLoader fontLoader)
			throws PDFException {

		// Operands pop in reverse, so "1 0.5 0 rg" gives b = 0, g = 0.5 and r = 1. Each value is
		// clamped to 0..1 before building the Color.
		if (token.isOperator("RG") || token.isOperator("rg")) {
			Color color = Color.black;
			try {
				float b = Math.max(0, Math.min(1, (CharUtils.toFloat(operands.pop()))));
				float g = Math.max(0, Math.min(1, (CharUtils.toFloat(operands.pop()))));
				float r = Math.max(0, Math.min(1, (CharUtils.toFloat(operands.pop()))));

				color = new Color(r, g, b);
				colorComponents = new float[]{r, g, b};
			} catch (Exception pe) {
				Diagnostics.logError("Error getting color command: " + pe.getMessage());
			}

			if (token.isOperator("rg")) {
				setFillColor(color);
				setFillColorSpace(DeviceRgbColorSpace.getInstance());
			} else {
				setStrokeColor(color);
				setStrokeColorSpace(DeviceRgbColorSpace.getInstance());
			}
		} else if (token.isOperator("K") || token.isOperator("k")) {
			Color color = Color.black;

			try {
				// CMYK values are not clamped. They are converted to RGB through the CMYK space's
				// toRGB.
				float k = CharUtils.toFloat(operands.pop());
				float y = CharUtils.toFloat(operands.pop());
				float m = CharUtils.toFloat(operands.pop());
				float c = CharUtils.toFloat(operands.pop());

				DeviceColorSpace colorSpace = DeviceCmykColorSpace.getInstance();
				colorComponents = new float[]{c, m, y, k};
				color = new Color(colorSpace.toRGB(colorComponents));
			} catch (Exception pe) {
				Diagnostics.logError("Error getting color command: " + pe.getMessage());
			}

			if (token.isOperator("k")) {
				setFillColor(color);
				setFillColorSpace(DeviceCmykColorSpace.getInstance());
			} else {
				setStrokeColor(color);
				setStrokeColorSpace(DeviceCmykColorSpace.getInstance());
			}
		} else if (token.isOperator("G") || token.isOperator("g")) {
			// Color Component - set color
			float gray = Math.max(0, Math.min(1, CharUtils.toFloat(operands.pop())));
			// Gray is clamped to 0..1, so Color does not throw IllegalArgumentException.
			Color color = new Color(gray, gray, gray);
			if (token.isOperator("g")) {
				setFillColor(color);
				setFillColorSpace(DeviceGrayColorSpace.getInstance());
			} else {
				setStrokeColor(color);
				setStrokeColorSpace(DeviceGrayColorSpace.getInstance());
			}
			// Set after the color, unlike the other branches. There is no try block here, so a
			// failed pop propagates to the caller.
			colorComponents = new float[]{gray};
		} else if (token.isOperator("sc") || token.isOperator("SC") || token.isOperator("scn") || token.isOperator("SCN")) {
			// The space is the one chosen by an earlier cs/CS, or RGB by default. sc/scn does not
			// change it.
			DeviceColorSpace colorSpace = (token.isOperator("sc") || token
					.isOperator("scn") ? getFillColorSpace() : getStrokeColorSpace());

			PdfName pattern = null;
			if ((token.isOperator("scn") || token.isOperator("SCN"))
					&& operands.peek() instanceof PdfName) {
				pattern = (PdfName) operands.pop();
			}

			// Every operand left on the stack becomes a component, from bottom to top. For "0.2
			// 0.4 0.6 sc" in RGB this gives {0.2, 0.4, 0.6}.
			float[] colorVals = new float[operands.size()];
			for (int colorIndx = 0; colorIndx < operands.size(); colorIndx++) {
				colorVals[colorIndx] = CharUtils.toFloat(operands.elementAt(colorIndx));
			}
			// Unlike the other branches, this one empties the whole stack rather than popping a
			// fixed count.
			operands.clear();
			colorComponents = colorVals;

			Color color = null;
			if (pattern != null) {
				// Patterns are not applied; black is used instead
				color = Color.black;
			} else {
				color = new Color(colorSpace.toRGB(colorVals));
			}

			if (token.isOperator("sc") || token.isOperator("scn")) {
				setFillColor(color);
			} else {
				setStrokeColor(color);
			}
		} else if (token.isOperator("CS") || token.isOperator("cs")) {
			// Color Space - set color space to be used
			DeviceColorSpace colorSpace = fontLoader.loadColorSpace(operands.pop(), resources);

			// Only the space changes here. The current fill or stroke color stays as it was until
			// a later color operator.
			if (token.isOperator("CS")) // stroke
				setStrokeColorSpace(colorSpace);
			else
				setFillColorSpace(colorSpace);
		} else
			throw new PDFException("Unsupported color operation: " + token);
	}

	public void setColorComponents(float[] colorComponents) {
		this.colorComponents = colorComponents;
	}
	
	/**
	 * Static, so callers can get the same fallback font without an instance. ZapfDingbats is
	 * created at size 0 with its built-in encoding.
	 */
	public static PDFFont createFont(boolean isZapfDingbats) {

		if (isZapfDingbats)
			return FontRegistry.createFont("ZapfDingbats", 0, null, com.solvalio.text.font.encoding.BuiltInEncoding.forName("ZapfDingbats"));
		else
			return FontBase.defaultFont();
	}
}
