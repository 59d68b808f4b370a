/*
 * Shared appearance building for widgets that show text. A subclass implements rebuildAppearance
 * by collecting content operators from createBackgroundOps and createTextOps and passing them to
 * setAppearanceOps. That method writes them into a Form XObject sized and turned like the widget
 * and installs it as the shown appearance; writeNormalAppearance then stores the form under AP N.
 * Every appearance update goes through rebuildAppearance.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.core.form.CatalogForm;
import com.solvalio.font.PDFFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.common.Appearance;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.operators.BeginMarkedContent;
import com.solvalio.pdf.content.operators.BeginText;
import com.solvalio.pdf.content.operators.PathOperator;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.EndMarkedContent;
import com.solvalio.pdf.content.operators.EndText;
import com.solvalio.pdf.content.operators.LineWidth;
import com.solvalio.pdf.content.operators.MoveTextPosition;
import com.solvalio.pdf.content.operators.PaintPath;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.SaveState;
import com.solvalio.pdf.content.operators.SetColorSpaceColor;
import com.solvalio.pdf.content.operators.SetFont;
import com.solvalio.pdf.content.operators.ShowText;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.TransformedPoint;
import com.solvalio.pdf.viewer.ViewContext;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Base of the widgets that show text: text, list box and combo box fields. Their appearance is
 * built from the field value with the font and color of the default appearance (DA).
 */
public abstract class FieldWidget extends WidgetAnnotation {

	public FieldWidget(double pageHeight, FormField field, FontLoader doc) {
		super(pageHeight, field, doc);
	}

	/** Builds the normal appearance from the field value. */
	public abstract void rebuildAppearance() throws PDFException;

	@Override
	public void updateAppearance2() throws PDFException {
		rebuildAppearance();
	}

	@Override
	public JComponent createComponent(Point2D pageTopLeft, ViewContext context) {
		return new AnnotationComponent(this, pageTopLeft, context);
	}

	/** The size of the appearance box: the bounds, turned by the widget rotation. */
	protected Point2D getBoxSize() {
		TransformedPoint tp = CharUtils.rotateRect(Math.toRadians(getRotationAngle()), getBounds());
		// The values are made absolute because turning can make a component negative: a turned
		// size of (-20, 100) gives a box 20 wide and 100 high.
		return new Point2D.Double(Math.abs(tp.point.getX()), Math.abs(tp.point.getY()));
	}

	/** The background fill and the border of a w by h box. */
	protected Vector<ContentOperator> createBackgroundOps(double w, double h) {
		Vector<ContentOperator> ops = new Vector<ContentOperator>();
		if (getBackground() != null) {
			ops.add(new SetColorSpaceColor(getBackground().getRGBColorComponents(null), null, true));
			ops.add(new PaintPath(new Rectangle2D.Double(0, 0, w, h), "f", null));
		}
		double b = getBorderWidth();
		if (getBorderColor() != null && b > 0) {
			ops.add(new SetColorSpaceColor(getBorderColor().getRGBColorComponents(null), null, false));
			ops.add(new LineWidth((float) b));
			// The stroke path is inset by half the width so the stroke's outer edge meets the box
			// edge: with w 100 and b 2 the path runs from 1 to 99, and the ink covers 0 to 100.
			ops.add(new PaintPath(new Rectangle2D.Double(b / 2, b / 2, w - b, h - b), "S", null));
		}
		return ops;
	}

	/**
	 * Text lines in the field font and color, clipped to the box inside a Tx marked-content
	 * section; one line is centered vertically, several run down from the top.
	 */
	protected Vector<ContentOperator> createTextOps(String[] lines, double w, double h, Color highlight, int highlighted) {
		Vector<ContentOperator> ops = new Vector<ContentOperator>();
		PDFFont font = getTextStyle();
		// Without a font (no DA anywhere) there is no text to show.
		if (font == null)
			return ops;
		// Text keeps 2 units from the border's inner edge; a negative border width counts as 0.
		double margin = 2 + Math.max(0, getBorderWidth());
		double lineHeight = font.getLineHeight();
		// A single line with no highlighted row is centered vertically: with h 20, ascent 10 and
		// descent -3 the baseline is (20 - 10 - 3) / 2 = 3.5. Several lines, or any highlighted
		// row, start one ascent below the top margin.
		double y = lines.length > 1 || highlighted >= 0 ? h - margin - font.getAscent() : (h - font.getAscent() + font.getDescent()) / 2;
		ops.add(new BeginMarkedContent("Tx"));
		ops.add(new SaveState());
		// The box inset by one unit on each side, with size floored at zero, is the clipping area
		// that keeps text inside the field.
		ops.add(new PathOperator(new Rectangle2D.Double(1, 1, Math.max(0, w - 2), Math.max(0, h - 2))));
		if (highlight != null && highlighted >= 0) {
			ops.add(new SetColorSpaceColor(highlight.getRGBColorComponents(null), null, true));
			// The highlighted row sits one line height per index below the first baseline, shifted
			// by the descent so the bar covers that row's glyphs.
			ops.add(new PaintPath(new Rectangle2D.Double(1, y + font.getDescent() - highlighted * lineHeight, w - 2, lineHeight), "f", null));
		}
		ops.add(new BeginText());
		ops.add(new SetFont(font, getAppearance2().getFontName()));
		ops.add(new SetColorSpaceColor(getAppearance2().getColorValues(), getAppearance2().getColorSpace(), true));
		double lastX = 0, lastY = 0;
		for (int i = 0; i < lines.length; i++, y -= lineHeight) {
			double tw = font.measureChars(lines[i].toCharArray(), new TextState());
			int q = resolveAlignment();
			// Centered text ignores the margin, while right-aligned text keeps it: with w 100,
			// margin 3 and tw 40, centered gives x 30 and right gives x 57.
			double x = q == 1 ? (w - tw) / 2 : q == 2 ? w - margin - tw : margin;
			// Text moves are relative to the previous line start, so the code writes the offset
			// from the last position, not x and y themselves.
			ops.add(new MoveTextPosition(x - lastX, y - lastY));
			ops.add(new ShowText(encodeWithFont(lines[i], font), null));
			lastX = x;
			lastY = y;
		}
		ops.add(new EndText());
		ops.add(new RestoreState());
		ops.add(new EndMarkedContent());
		return ops;
	}

	/**
	 * Makes the operators the appearance shown, as a form of the box size (turned by the widget
	 * rotation) with the form's default resources; returns that form.
	 */
	protected PdfStream setAppearanceOps(Vector<ContentOperator> ops) throws PDFException {
		ContentStream content = new ContentStream();
		for (int i = 0; i < ops.size(); i++)
			ops.get(i).writeTo(content);
		// This is the same turned box as getBoxSize; its transform becomes the form Matrix only
		// when the rotation is not 0.
		TransformedPoint tp = CharUtils.rotateRect(Math.toRadians(getRotationAngle()), getBounds());
		PdfStream form = new PdfStream();
		form.put("Type", new PdfName("XObject"));
		form.put("Subtype", new PdfName("Form"));
		PdfArray bbox = new PdfArray();
		bbox.add(new RealNumber(0));
		bbox.add(new RealNumber(0));
		bbox.add(new RealNumber(Math.abs(tp.point.getX())));
		bbox.add(new RealNumber(Math.abs(tp.point.getY())));
		form.put("BBox", bbox);
		if (getRotationAngle() != 0) {
			AffineTransform t = tp.transform;
			PdfArray m = new PdfArray();
			// The AffineTransform parts are listed in the PDF matrix order a b c d e f.
			double[] v = { t.getScaleX(), t.getShearY(), t.getShearX(), t.getScaleY(), t.getTranslateX(), t.getTranslateY() };
			for (int i = 0; i < v.length; i++)
				m.add(new RealNumber(v[i]));
			form.put("Matrix", m);
		}
		PdfDictionary dr = annotation.getForm().getDefaultResources();
		if (dr != null)
			form.put("Resources", dr.duplicate());
		// The font the default appearance names, even when the form's resources lack it.
		if (getAppearance2() != null && getAppearance2().getFont() != null)
			ensureFontResource(form);
		form.setFlateData(content.getBytes());
		// Besides returning the form, this installs it as the widget's current appearance.
		setAppearance(new Appearance(new CatalogForm(form, null, document)));
		return form;
	}

	/** Writes the form as the normal appearance (AP N). */
	protected void writeNormalAppearance(PdfStream form) throws PDFException {
		PdfDictionary ap = (PdfDictionary) annotDict.getResolved("AP");
		if (ap == null) {
			ap = new PdfDictionary();
			annotDict.put("AP", ap);
		}
		// An existing AP dictionary is reused so its other entries stay; only N is set, as an
		// indirect object.
		ap.addIndirect("N", form);
	}
}
