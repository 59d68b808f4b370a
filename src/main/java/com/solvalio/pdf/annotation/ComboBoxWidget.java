/*
 * Builds and stores the appearance of a combo box form field from the display text of its selected
 * value. rebuildAppearance and readFrom both pass that text through the format script and turn it
 * into content operators with buildTextOps: background first, then a clipped, marked text block.
 * writeAppearance then writes those operators into the normal appearance stream together with a
 * bounding box, an optional rotation matrix and font resources. When the appearance font size is
 * zero, fitFontSize chooses a size from the field height and from the width left beside the
 * drop-down arrow before the operators are built.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.font.PDFFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.operators.BeginMarkedContent;
import com.solvalio.pdf.content.operators.BeginText;
import com.solvalio.pdf.content.operators.PathOperator;
import com.solvalio.pdf.content.operators.EndMarkedContent;
import com.solvalio.pdf.content.operators.EndText;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.MoveTextPosition;
import com.solvalio.pdf.content.operators.SetColorSpaceColor;
import com.solvalio.pdf.content.operators.SetFont;
import com.solvalio.pdf.content.operators.ShowText;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.font.ComboBoxField;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.markup.ComboBoxAnnot;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.TransformedPoint;
import com.solvalio.pdf.viewer.ViewContext;
import com.solvalio.xml.RenderState;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

public class ComboBoxWidget extends FieldWidget implements ComboBoxAnnot {
	public ComboBoxWidget(double parentDocHeight, FormField fontSource, FontLoader layerSource) {
		super(parentDocHeight, fontSource, layerSource);
		setBorderWidth(1.0);
	}

	@Override
	public JComponent createComponent(Point2D pageTopLeft, ViewContext th) {
		return new AnnotationComponent(this, pageTopLeft, th);
	}

	/**
	 * Appends the text operators required to represent the given string.
	 * 
	 * @param text
	 *            The text to represent
	 * @param w
	 *            The width of the field.
	 * @param h
	 *            The height of the field.
	 * @param ops
	 *            The list of operators to add to.
	 * @return The list of operators with this string added.
	 */
	protected Vector<ContentOperator> appendTextOps(String text, double w, double h, Vector<ContentOperator> ops) {
		if (ops == null)
			ops = new Vector<ContentOperator>();

		// A zero size in the appearance means automatic sizing, so the size of the current text
		// style is copied into it first.
		if (getAppearance2().getFontSize() == 0) {
			setFontSize(getTextStyle().getSize());
		}

		ops.add(new BeginMarkedContent("Tx"));
		// The clip rectangle starts one unit in from the origin and spans the full width and
		// height passed in.
		ops.add(new PathOperator(new Rectangle2D.Double(1.0, 1.0, w, h)));
		ops.add(new BeginText());
		ops.add(new SetFont(getTextStyle(), getAppearance2().getFontName()));
		ops.add(new SetColorSpaceColor(getAppearance2().getColorValues(), getAppearance2().getColorSpace(), true));
		// For null or empty text, the BT/ET pair is still written with font and color, but no text
		// is positioned or shown.
		if (!CharUtils.isEmpty((Object)text)) {
			Point2D textOrigin = computeTextOrigin(text, getTextStyle(), w, h, getAlignment());
			ops.add(new MoveTextPosition(textOrigin.getX(), textOrigin.getY()));
			ops.add(new ShowText(encodeWithFont(text, getTextStyle()), null));
		}
		ops.add(new EndText());
		ops.add(new EndMarkedContent());
		return ops;
	}

	public ComboBoxField getFormField() {
		// Assumes the wrapped field is a ComboBoxField; any other type makes this cast throw.
		return (ComboBoxField) annotation;
	}

	@Override
	public void updateAppearance2() throws PDFException {
		rebuildAppearance();
	}

	@Override
	public void rebuildAppearance() throws PDFException {

		ComboBoxField field = getFormField();

		String text = runFormatScript(field.getDisplayText(field.getSelectedValue()));

		// The font is refitted only when the appearance asks for automatic size, so a fixed size
		// set by the user is kept.
		if (getAppearance2().getFontSize() == 0) {
			fitFontSize(text);
		}

		Vector<ContentOperator> ops = buildTextOps(text);
		// The operators are cached through setAppearanceOps even when there is no dictionary to
		// write them into.
		if (annotDict != null)
			writeAppearance(annotDict, field.getForm().getDefaultResources(), ops);

		setAppearanceOps(ops);
	}
	
	private Vector<ContentOperator> buildTextOps(String text) throws PDFException {

		// The absolute x and y of the rotated point serve as the width and height of the box, so
		// background and text both use the rotated size.
		TransformedPoint transformedPoint = CharUtils.rotateRect(Math.toRadians(getRotationAngle()), getBounds());

		Vector<ContentOperator> ops = createBackgroundOps(Math.abs(transformedPoint.point.getX()), Math.abs(transformedPoint.point.getY()));

		return appendTextOps(text, Math.abs(transformedPoint.point.getX()), Math.abs(transformedPoint.point.getY()), ops);
	}
	
	private Point2D computeTextOrigin(String text, PDFFont codec, double w, double h, int justification) {
		double textWidth = codec.measureChars(CharUtils.asString((Object)text).toCharArray(), new TextState());

		double x = 2.0;
		// The padding is 2 plus a border allowance: max(2, width) for dashed or solid borders, and
		// max(2, 2×width) for beveled or inset borders; a solid border of width 1 gives 2 + 2 = 4.
		if (getBorderStyle() == 'D' || getBorderStyle() == 'S') {
			x += Math.max(2.0, getBorderWidth());
		}
		if (getBorderStyle() == 'B' || getBorderStyle() == 'I') {
			x += Math.max(2.0, 2 * getBorderWidth());
		}

		// 2 = right aligned, 1 = centered
		if (justification == 2) {
			x = w - textWidth - x;
		} else if (justification == 1) {
			x = ((w - textWidth) / 2.0d);
		}

		// The baseline is placed at half of the height minus the ascent plus the descent, using
		// the font's metrics.
		double y = (h - codec.getAscent() + codec.getDescent()) / 2.0d;
		return new Point2D.Double(x, y);
	}
	
	public void writeAppearance(PdfDictionary annotDict, PdfDictionary formDict, Vector<ContentOperator> writeOps) throws PDFException {

		if (annotDict == null)
			return;

		// syncDefaultAppearance runs before anything is written.
		syncDefaultAppearance();

		// An existing AP dictionary is reused, so only its N entry is set here.
		PdfDictionary apDict = (PdfDictionary) annotDict.getResolved("AP");

		if (apDict == null) {
			apDict = new PdfDictionary();
			annotDict.put("AP", apDict);
		}

		TransformedPoint transformedPoint = CharUtils.rotateRect(Math.toRadians(getRotationAngle()), getBounds());

		ContentStream buffer = new ContentStream();
		// Each operator writes itself into the buffer in list order, which keeps the background
		// before the marked text block.
		for (int i = 0; i < writeOps.size(); i++)
			writeOps.get(i).writeTo(buffer);

		PdfStream apStream = new PdfStream();

		PdfArray bbox = new PdfArray();
		bbox.add(new RealNumber(0.0));
		bbox.add(new RealNumber(0.0));
		bbox.add(new RealNumber(Math.abs(transformedPoint.point.getX())));
		bbox.add(new RealNumber(Math.abs(transformedPoint.point.getY())));
		apStream.put("BBox", bbox);

		// The matrix is written only for rotated fields, in PDF order a b c d e f taken from the
		// rotation transform.
		if (getRotationAngle() != 0) {
			PdfArray matrix = new PdfArray();
			matrix.add(new RealNumber(transformedPoint.transform.getScaleX()));
			matrix.add(new RealNumber(transformedPoint.transform.getShearY()));
			matrix.add(new RealNumber(transformedPoint.transform.getShearX()));
			matrix.add(new RealNumber(transformedPoint.transform.getScaleY()));
			matrix.add(new RealNumber(transformedPoint.transform.getTranslateX()));
			matrix.add(new RealNumber(transformedPoint.transform.getTranslateY()));
			apStream.put("Matrix", matrix);
		}

		if (formDict != null) {
			// A copy of the form's default resources is stored, so later edits to the stream's
			// resources do not reach the form dictionary.
			apStream.put("Resources", formDict.duplicate());
		} else {
			// Without form resources, a single Type1 font with WinAnsiEncoding is declared under
			// the appearance font name, with its base font taken from the text style.
			PdfDictionary baseResources = new PdfDictionary();
			baseResources.put("Type", new PdfName("Font"));
			baseResources.put("Subtype", new PdfName("Type1"));
			baseResources.put("Name", new PdfName(getAppearance2().getFontName()));
			baseResources.put("BaseFont", new PdfName(getTextStyle().getName()));
			baseResources.put("Encoding", new PdfName("WinAnsiEncoding"));
			PdfDictionary font = new PdfDictionary();
			font.addIndirect(getAppearance2().getFontName(), baseResources);
			PdfDictionary resources = new PdfDictionary();
			resources.put("Font", font);
			apStream.put("Resources", resources);
		}

		apStream.setFlateData(buffer.getBytes());

		apDict.addIndirect("N", apStream);
	}

	@Override
	protected void readFrom(PdfDictionary aDict, PdfResources res, NamedDestinations namedDests, double pageHeight) throws PDFException {
		super.readFrom(aDict, res, namedDests, pageHeight);

		PdfDictionary formDict = null;

		// ensureResources is called only when page resources are given; otherwise the fallback
		// font resources are used.
		if (res != null)
			formDict = res.ensureResources(false);

		// This runs only when the form asks for appearances. Like rebuildAppearance, it formats
		// the display text of the selected value.
		if (annotation.getForm().needsAppearances()) {
			ComboBoxField comboField = (ComboBoxField)getAnnotation();
			String text = runFormatScript(comboField.getDisplayText(comboField.getSelectedValue()));
			Vector<ContentOperator> ops = buildTextOps(text);
			writeAppearance(aDict, formDict, ops);
		}
	}

	@Override
	protected void updateFontSize() {
		String defaultDisplayText = null;
		try {
			// If the format script throws any exception, the raw display text of the selected
			// value is used instead.
			defaultDisplayText = runFormatScript(getFormField().getDisplayText(getFormField().getSelectedValue()));
		} catch (Exception e) {
			defaultDisplayText = getFormField().getDisplayText(getFormField().getSelectedValue());
		}

		fitFontSize(defaultDisplayText);
	}

	private void fitFontSize(String defaultDisplayText) {
		double bboxW = getBounds().getWidth();
		double bboxH = getBounds().getHeight();
		// At 90 or 270 degrees, width and height are swapped so that fitting works on the box as
		// the text sees it.
		if (getRotationAngle() % 180 != 0) {
			bboxW = getBounds().getHeight();
			bboxH = getBounds().getWidth();
		}

		// The starting size is 62% of the height, capped at 42: a height of 20 gives 12.4, and a
		// height of 100 gives 42.
		float newSize = (float) Math.min(42.0, bboxH * 0.62);
		// The height-based size is applied only when the text style has no size yet.
		if (getTextStyle().getSize() == 0) {
			setFont(getTextStyle().withSize(newSize));
		}

		if (defaultDisplayText == null) {
			return;
		}
		PDFFont currentPdfFont = getTextStyle();

		double margin = 2.0;
		if (getBorderStyle() == 'D' || getBorderStyle() == 'S') {
			margin += Math.max(2.0, getBorderWidth());
		}
		if (getBorderStyle() == 'B' || getBorderStyle() == 'I') {
			margin += Math.max(2.0, 2 * getBorderWidth());
		}

		// make room for drop down arrow
		double arrowW = 7;
		// The width left after both margins and the 7-unit arrow is divided by the measured text
		// width and scaled by the current size, with a floor of 4. With width 100 and margin 2, 89
		// remains; a measurement of 178 at size 12 gives 6, which is below 12.4, so 6 is used. An
		// empty string measures zero, which gives an infinite ratio, so the height-based size is
		// kept.
		newSize = Math.min(newSize, Math.max(4.0f, (float) ((bboxW - 2 * margin - arrowW) / currentPdfFont.measureChars(defaultDisplayText.toCharArray(), new TextState())) * currentPdfFont.getSize()));
		setFont(currentPdfFont.withSize(newSize));
	}
	
	/**
	 * Returns a localized string representation of the annotation's type. 
	 */
	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("ComboBox");
	}
	
	@Override
	public RenderState describe() throws PDFException {
		RenderState e = super.describe();
		e.setAttribute("type", "combobox");

		// fontSize is added only when a text style is set.
		if (getTextStyle() != null)
			e.setAttribute("fontSize", Float.toString(getTextStyle().getSize()));
		return e;
	}

}
