/*
 * Free text annotation that keeps font size, text color and alignment as fields mirrored into the
 * dictionary. The setters rewrite DA (always in Helv) or Q and invalidate the appearance.
 * loadProperties parses these values back from DA and Q, and applyAppearanceStream draws the box
 * and the contents line by line from the fields. buildXml and writeProperties map the alignment to
 * and from a justification attribute.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.xml.RenderState;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Free text annotation: its contents shown as text in a box, in the font size and color of its
 * default appearance (DA) and aligned by Q.
 */
public class FreeTextAnnotation extends MarkupAnnotation {
	/**
	 * The number before Tf is the font size. The number pattern accepts any run of digits and
	 * dots, so a run such as 1.2.3 makes Float.parseFloat throw NumberFormatException.
	 */
	private static final Pattern SIZE = Pattern.compile("([0-9.]+)\\s+Tf");
	private static final Pattern RGB = Pattern.compile("([0-9.]+)\\s+([0-9.]+)\\s+([0-9.]+)\\s+rg");
	/**
	 * Gray needs whitespace or the end of the string after g, so it does not match inside a longer
	 * operator name.
	 */
	private static final Pattern GRAY = Pattern.compile("([0-9.]+)\\s+g(\\s|$)");

	private float fontSize = 12f;
	private Color textColor = Color.black;
	private int alignment;

	public FreeTextAnnotation(double pageHeight, FontLoader doc) {
		super(pageHeight, doc);
		setBorderWidth(0);
		writeDefaultAppearance();
	}

	/** A free text annotation for the given dictionary, with the intent it names. */
	public static FreeTextAnnotation create(double pageHeight, PdfDictionary dict, FontLoader doc) {
		FreeTextAnnotation a = new FreeTextAnnotation(pageHeight, doc);
		PdfObject it = dict.getRaw("IT");
		if (it instanceof PdfName)
			a.annotDict.put("IT", it);
		return a;
	}

	@Override
	public String getSubtypeName() {
		return "FreeText";
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("FreeText");
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float size) {
		fontSize = size;
		writeDefaultAppearance();
	}

	@Override
	public Color getTextColor() {
		return textColor;
	}

	@Override
	public void setTextColor(Color c) {
		textColor = c;
		writeDefaultAppearance();
	}

	/** 0 left, 1 centered, 2 right. */
	@Override
	public int getAlignment() {
		return alignment;
	}

	@Override
	public void setAlignment(int q) {
		alignment = q;
		annotDict.put("Q", new PdfInteger(q));
		invalidateAppearance();
	}

	private void writeDefaultAppearance() {
		float[] c = textColor.getRGBColorComponents(null);
		// Example: size 12 and red text give a DA ending in 1.0 0.0 0.0 rg. The size is formatted
		// by AnnotationCodec.NUMBER_FORMAT, and the color components by float string
		// concatenation.
		annotDict.put("DA", new PdfByteString("/Helv " + AnnotationCodec.NUMBER_FORMAT.format(fontSize) + " Tf " + c[0] + " " + c[1] + " " + c[2] + " rg"));
		invalidateAppearance();
	}

	@Override
	protected void loadProperties(PdfDictionary dict, PdfResources res, NamedDestinations dests, double pageHeight) throws PDFException {
		super.loadProperties(dict, res, dests, pageHeight);
		alignment = CharUtils.getInt(dict.getResolved("Q"), 0);
		PdfObject da = dict.getResolved("DA");
		if (da instanceof PdfByteString) {
			String s = ((PdfByteString) da).getText();
			Matcher m = SIZE.matcher(s);
			if (m.find())
				fontSize = Float.parseFloat(m.group(1));
			m = RGB.matcher(s);
			Matcher g = GRAY.matcher(s);
			// An rg color wins over a g gray when both appear; with neither, the black default or
			// the earlier value stays. The float Color constructor throws IllegalArgumentException
			// for a component above 1.
			if (m.find())
				textColor = new Color(Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)));
			else if (g.find())
				textColor = new Color(Float.parseFloat(g.group(1)), Float.parseFloat(g.group(1)), Float.parseFloat(g.group(1)));
		}
	}

	/**
	 * The box (interior color and border) and each line of the contents in Helvetica, from the
	 * top, cut at the bottom of the box.
	 */
	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder builder) throws PDFException {
		if (getOpacity() < 1.0f)
			builder.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		// Fill and stroke share one rectangle inset by half the border width; with a border width
		// of 0, no stroke color is set.
		double w = bounds.width, h = bounds.height, bw = getBorderWidth();
		builder.setFillColor(getInteriorColor());
		builder.setColor(bw > 0 ? getColor() : null);
		builder.setStroke(getDashStroke());
		builder.fillShape(new Rectangle2D.Double(bw / 2, bw / 2, Math.max(0, w - bw), Math.max(0, h - bw)));
		if (CharUtils.isEmpty((Object) getContents()))
			return;
		builder.addFont("Helv", "Helvetica");
		String[] lines = getContents().split("\r\n|\r|\n");
		// The first baseline sits one font size below the top border and a 2-unit pad. Lines then
		// step down 1.15 font sizes and stop once a baseline would fall below 0: with h 100,
		// border 1 and size 12, baselines are 85, 71.2, 57.4 and so on.
		double y = h - bw - 2 - fontSize;
		for (int i = 0; i < lines.length && y >= 0; i++, y -= fontSize * 1.15) {
			// Helvetica is about half as wide as it is high on average.
			double tw = lines[i].length() * fontSize * 0.5;
			// With w 200, a 10-character line at size 12 is estimated at 60 wide, so centered text
			// starts at 70.
			double x = alignment == 1 ? (w - tw) / 2 : alignment == 2 ? w - bw - 2 - tw : bw + 2;
			builder.drawText(lines[i], "Helv", fontSize, textColor, x, y);
		}
	}

	@Override
	protected RenderState buildXml() throws PDFException {
		RenderState e = new RenderState("freetext");
		e.setAttribute("justification", alignment == 1 ? "centered" : alignment == 2 ? "right" : "left");
		return e;
	}

	protected static void writeProperties(RenderState e, PdfDictionary dict) {
		dict.put("Subtype", new PdfName("FreeText"));
		String j = e.getAttribute("justification");
		dict.put("Q", new PdfInteger("centered".equals(j) ? 1 : "right".equals(j) ? 2 : 0));
	}
}
