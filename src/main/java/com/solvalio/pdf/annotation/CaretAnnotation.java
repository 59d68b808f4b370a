/*
 * Models a caret markup annotation whose drawn shape is a CaretShape chosen by the integer
 * caretStyle. The style sets the size of the bounds (in setBounds, setCaretStyle and
 * loadProperties) and also the painted content (in applyAppearanceStream), so changing the style
 * resizes the annotation before it is next painted. Intent and creation date are written into the
 * annotation dictionary as they are set. hasPopupFlag treats the caret as part of a strike-out
 * text edit when the flag is set or when its single child is a highlight with that intent.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.markup.CaretAnnot;
import com.solvalio.pdf.markup.actions.CaretShape;
import com.solvalio.pdf.actions.FieldComponentEditor;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.viewer.ViewContext;
import com.solvalio.util.Diagnostics;
import com.solvalio.xml.RenderState;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;

public class CaretAnnotation extends MarkupAnnotation implements CaretAnnot {

	/**
	 * One shared instance is returned by getPropertyTypes, so every caret annotation hands out the
	 * same list object.
	 */
	private static final Vector<AnnotationProperties.Type> ALLOWED_SUBTYPES = new Vector<AnnotationProperties.Type>();
	static {
		ALLOWED_SUBTYPES.add(AnnotationProperties.GENERAL);
		ALLOWED_SUBTYPES.add(AnnotationProperties.CARET_STYLE);
	}
	
	private String intent = "";
	protected int caretStyle = 10;
	private boolean strikeOut = false;

	/**
	 * Passes a page height of 0 to the superclass and, unlike the other constructor, sets the
	 * contents; the creation date is kept in the field and also written as a PDF date string.
	 */
	public CaretAnnotation(String contents, String intent, int caretStyle, FontLoader layerSource) {
		super(0d, layerSource);
		creationDate = new Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		this.caretStyle = caretStyle;
		setBorderWidth(1.0);
		setContents(contents);
		setIntent(intent);
	}

	/**
	 * Leaves the contents unset; a null or empty intent keeps the empty default, because setIntent
	 * ignores it.
	 */
	public CaretAnnotation(double parentDocHeight, String intent, int caretStyle, FontLoader layerSource) {
		super(parentDocHeight, layerSource);
		creationDate = new Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		this.caretStyle = caretStyle;
		setBorderWidth(1.0);
		setIntent(intent);
	}

	@Override
	public JComponent createComponent(Point2D pageTopLeft, ViewContext th) {
		return new AnnotationComponent(this, pageTopLeft, th);
	}

	/**
	 * Returns the intent of this caret annotation.
	 */
	@Override
	public String getIntent() {
		return this.intent;
	}

	@Override
	public void updateAppearance() {

	}

	@Override
	public String getSubtypeName() {
		return "Caret";
	}

	/**
	 * Returns the caret shape for the current caret style.
	 * 
	 * @return the caret shape
	 */
	private CaretShape createCaretStyle() {
		return CaretShape.forStyle(caretStyle);
	}

	@Override
	protected RenderState buildXml() throws PDFException {
		return new RenderState("caret");
	}

	@Override
	public void paintContent(Graphics2D g) {
		try {
			// The appearance is built on the first paint and reused after that; a PDFException is
			// reported rather than thrown out of painting.
			if (getAppearance() == null) buildAppearance();
			paintAppearance(g);
		} catch (PDFException x) {
			Diagnostics.report(x);
		}
	}

	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder tg) throws PDFException {
		// The composite is changed only for translucent carets, so a fully opaque caret paints
		// with the builder's current composite.
		if (getOpacity() < 1.0f) {
			tg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		}
		createCaretStyle().paint(tg, color, new BasicStroke(0.0f), getBounds());
	}

	@Override
	public void setBounds(Rectangle2D bounds) {
		// Only the corner of the given rectangle is kept; width and height always come from the
		// shape of the current style.
		CaretShape caretStyle = createCaretStyle();
		super.setRect(bounds.getMinX(), bounds.getMinY(), caretStyle.getWidth(), caretStyle.getHeight());
	}

	public void setIntent(String intent) {
		// The dictionary entry and the field change together, so a null dictionary or an empty
		// intent leaves both unchanged.
		if (annotDict != null && !CharUtils.isEmpty((Object)intent)) {
			annotDict.put("IT", new PdfName(intent));
			this.intent = intent;
		}
	}

	protected static void applyCaretSubtype(RenderState e, PdfDictionary dict) {
		dict.put("Subtype", new PdfName("Caret"));
	}

	@Override
	public PdfAnnotation duplicate() {
		CaretAnnotation aDuplicate = (CaretAnnotation) super.duplicate();
		aDuplicate.setContents(getContents());
		return aDuplicate;
	}

	@Override
	public void setCaretStyle(int caretStyle) {
		this.caretStyle = caretStyle;
		setBounds(bounds); // update bounds to fit the new style.
		
		// After the resize, an editor component that is showing is refreshed so it matches the new
		// style.
		JComponent comp = getComponent();
		
		if (comp instanceof FieldComponentEditor) {
			((FieldComponentEditor) comp).updateFromAnnotation();
		}
	}

	@Override
	public int getCaretStyle() {
		return caretStyle;
	}

	@Override
	public PdfAnnotation getParentAnnot() {
		// The new caret copies the contents and the style but gets an empty intent, which
		// setIntent ignores, so no IT entry is written for it.
		CaretAnnotation replyTo = new CaretAnnotation(getContents(), "", getCaretStyle(), document);

		this.copyRelationsTo(replyTo);

		return replyTo;
	}

	/** 
	 * Returns a localized string representation of the annotation's type. 
	 */
	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("InsertText");
	}

	public void setStrikeOut(boolean strikeOut) {
		this.strikeOut = strikeOut;
	}
	
	/**
	 * Reports replies only when this caret is not part of a strikeout text edit.
	 */
	@Override
	public boolean hasReplies() {
		// The strike-out test is delegated to hasPopupFlag, so a caret marked by setStrikeOut
		// reports no replies even when the superclass finds some.
		if (super.hasReplies() && !hasPopupFlag()) {
			return true;
		}
	
		return false;
	}
	
	@Override
	public boolean hasPopupFlag() {
		boolean temp = strikeOut;
		
		// True when strikeOut is set, or when there is exactly one child that is a HighlightAnnotation
		// with edit intent "StrikeOutTextEdit".
		if (!temp && getChildren() != null && getChildren().size() == 1) {
			PdfAnnotation child = (PdfAnnotation) getChildren().get(0);
			
			if (child instanceof HighlightAnnotation && !CharUtils.isEmpty((Object)((HighlightAnnotation)child).getIntent()) &&
					((HighlightAnnotation)child).getIntent().equals("StrikeOutTextEdit")) {
				temp = true;
			}
		}
		
		return temp;
	}
	
	@Override
	public Vector<AnnotationProperties.Type> getPropertyTypes() {
		return ALLOWED_SUBTYPES;
	}

	@Override
	public boolean isPrintableValue() {
		return true;
	}
	
	@Override
	public Date getCreationDate() {
		return creationDate;
	}
	
	@Override
	protected void loadProperties(PdfDictionary aDict, PdfResources res, NamedDestinations namedDests, double pageHeight) throws PDFException {
		// The style is the integer part of the loaded bounds width; for example, a width of 10.7
		// gives style 10.
		this.caretStyle = (int) bounds.getWidth();
		
		// without an appearance, size the bounds to the caret style
		if(this.getAppearance() == null){
			CaretShape caretStyle = createCaretStyle();		    
			// Unlike setBounds, this adds two units to each dimension of the shape size.
			super.setRect(bounds.getX(), bounds.getY(), caretStyle.getWidth() + 2, caretStyle.getHeight() + 2);
		}		
	}
}
