/*
 * Connects a form field's widget annotation dictionary to the object model that edits and paints
 * it. The static create method chooses the widget kind from the field's class and reads the
 * dictionary. It then initializes the widget, loads its appearance streams and marks the widget as
 * not needing a new appearance. Setters keep fields and dictionary entries in step: colours and
 * rotation go to MK, border settings to BS, highlight mode to H, alignment to Q, and font and
 * colour to the DA string. The DefaultAppearance held in appearance2, or the field's own when none
 * is set, is the shared source for font name, size and colour. moveFieldAttributes, cloneWith and
 * duplicate split or copy the field-level keys so that a widget and its field can live in separate
 * dictionaries.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.core.form.CatalogForm;
import com.solvalio.catalog.BaseDocument;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.catalog.PageInfo;
import com.solvalio.graphics.colorspace.DeviceCmykColorSpace;
import com.solvalio.graphics.colorspace.DeviceGrayColorSpace;
import com.solvalio.graphics.colorspace.DeviceRgbColorSpace;
import com.solvalio.engine.font.FontFactory;
import com.solvalio.core.fonts.FontDefinition;
import com.solvalio.font.PDFFont;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.text.font.encoding.ExtendedEncoding;
import com.solvalio.xml.RenderState;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.FieldActions;
import com.solvalio.pdf.actions.JavaScriptAction;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.BeginMarkedContent;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.EndMarkedContent;
import com.solvalio.pdf.content.operators.SetFont;
import com.solvalio.pdf.document.PdfDocument;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.font.AcroForm;
import com.solvalio.pdf.font.CheckBoxField;
import com.solvalio.pdf.font.ComboBoxField;
import com.solvalio.pdf.font.DefaultAppearance;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.ListBoxField;
import com.solvalio.pdf.font.PushButtonField;
import com.solvalio.pdf.font.RadioButtonField;
import com.solvalio.pdf.font.SignatureField;
import com.solvalio.pdf.font.TextFormField;
import com.solvalio.pdf.javascript.Event;
import com.solvalio.pdf.javascript.JavaScriptEngine;
import com.solvalio.pdf.markup.FormWidget;
import com.solvalio.pdf.markup.WidgetListener;
import com.solvalio.pdf.actions.ActionUtil;
import com.solvalio.pdf.annotations.components.WidgetComponent;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.LayerManager;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.util.Diagnostics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;

public abstract class WidgetAnnotation extends PdfAnnotation implements FormWidget, PageSpaceAnnotation {

	/**
	 * Button label read from MK/CA in loadProperties; setCaption changes only this field and
	 * writes nothing to MK.
	 */
	protected String caption;

	/**
	 * The field this widget belongs to; setAnnotation only accepts FormField instances, so a
	 * widget built from any other node keeps its old value.
	 */
	protected FormField annotation;

	/**
	 * Multiplier from widget height (or width when turned 90 or 270 degrees) to an automatic font
	 * size, e.g. a 20-point-high box gives 12.4.
	 */
	protected static final double AUTO_FONT_RATIO = 0.62;

	/**
	 * 0 none, 1 invert, 2 outline, 3 push, 4 toggle, mapped to and from the H entry by
	 * setHighlightMode and loadProperties.
	 */
	private int highlightMode = 0;

	/**
	 * -1 means no quadding of its own, so resolveAlignment falls back to the field's alignment.
	 */
	private int alignment = -1;
	private Color background;
	private int rotation = 0;
	private float[] dashPattern = null;
	private Color borderColor;

	/**
	 * The font with its actual size; for an automatic (size 0) font it holds the computed size
	 * instead of 0.
	 */
	private PDFFont textStyle;
	/**
	 * DA text built by setFontSize, or copied from appearance2 when the font size is fixed; it is
	 * held here and not written back to the dictionary.
	 */
	private String defaultAppearance;
	/**
	 * Parsed default appearance for this widget; while null, getAppearance2 uses the field's
	 * shared one.
	 */
	private DefaultAppearance appearance2 = null;
	/**
	 * True when the DA regenerated by DefaultAppearance differs from the stored DA string;
	 * syncDefaultAppearance writes the DA back only then.
	 */
	private boolean appearanceChanged = false;

	/**
	 * Object and generation numbers of the widget dictionary; findPageIndex matches page
	 * annotations against both.
	 */
	private int objectNumber;
	private int generation;

	private WidgetListener listener;
	private boolean selected;
	/**
	 * Locale.US keeps '.' as the decimal separator for any default locale; the pattern writes at
	 * least one and at most seven decimals, so 12 gives "12.0" and 9.25 gives "9.25".
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0######", new DecimalFormatSymbols(Locale.US));//$NON-NLS-1$
	/**
	 * One shared list that getPropertyTypes returns directly, so callers see the same instance.
	 */
	private static final Vector<AnnotationProperties.Type> supportedTypes;

	static {
		supportedTypes = new Vector<AnnotationProperties.Type>();
		supportedTypes.add(AnnotationProperties.GENERAL);
		supportedTypes.add(AnnotationProperties.APPEARANCE);
		supportedTypes.add(AnnotationProperties.ACTIONS);
		supportedTypes.add(AnnotationProperties.OPTIONS);
	}

	/**
	 * Widgets start with no border; loadProperties raises the width only when MK/BC or BS/W supply
	 * one.
	 */
	public WidgetAnnotation(double pageHeight, FormField an, FontLoader fontLoader) {
		super(pageHeight, fontLoader);
		borderWidth = 0;
		setAnnotation(an);
	}

	@Override
	public boolean isValid() {
		// A widget with no owning document counts as valid; otherwise the catalog's permission
		// check decides.
		PdfDocument pdfDoc = annotation.getForm().getDocument();
		if (pdfDoc != null && !pdfDoc.getCatalog().isPermitted(true)) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the rotation of the annotation
	 */
	@Override
	public int getRotationAngle() {
		// The raw value from MK/R or setRotation is kept as is; only the returned value is
		// normalized by CharUtils.
		return CharUtils.normalizeAngle(rotation);
	}

	/**
	 * sets the rotation of the annotation
	 */
	@Override
	public void setRotation(int rotation) {
		this.rotation = rotation;

		// The cached appearance must be rebuilt because the content is drawn turned.
		invalidateAppearance();

		// A zero rotation removes R from MK rather than writing 0, since
		// setAppearanceCharacteristic treats null as removal.
		if (this.rotation == 0)
			setAppearanceCharacteristic("R", null); //$NON-NLS-1$
		else
			setAppearanceCharacteristic("R", new PdfInteger(this.rotation)); //$NON-NLS-1$
	}

	/**
	 * Returns the background color
	 * 
	 * @return the background color of the widget
	 */
	@Override
	public Color getBackground() {
		return background;
	}

	/**
	 * Gets the caption for this field
	 * 
	 * @return the caption
	 */
	@Override
	public String getCaption() {
		return caption;
	}

	/**
	 * Returns the border color
	 * 
	 * @return the border color of the widget
	 */
	@Override
	public Color getBorderColor() {
		return borderColor;
	}

	@Override
	public int getHighlightMode() {
		return highlightMode;
	}

	@Override
	public FormNode getAnnotation() {
		return annotation;
	}

	@Override
	public String getSubtypeName() {
		return "Widget";//$NON-NLS-1$
	}

	@Override
	public void setHighlightMode(int highlightMode) {
		// Values outside 0 to 4 change the field but leave any existing H entry as it was.
		this.highlightMode = highlightMode;
		// Modes: 0 none, 1 invert (the default, not written), 2 outline, 3 push, 4 toggle
		if (this.highlightMode == 1) {
			annotDict.removeIgnoreCase("H");//$NON-NLS-1$
		} else if (this.highlightMode == 0) {
			annotDict.put("H", new PdfName("N"));//$NON-NLS-1$ //$NON-NLS-2$
		} else if (this.highlightMode == 2) {
			annotDict.put("H", new PdfName("O"));//$NON-NLS-1$ //$NON-NLS-2$
		} else if (this.highlightMode == 3) {
			annotDict.put("H", new PdfName("P"));//$NON-NLS-1$ //$NON-NLS-2$
		} else if (this.highlightMode == 4) {
			annotDict.put("H", new PdfName("T"));//$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void setBackground(Color background) {
		this.background = background;
		// A null colour removes BG from MK, so readers see no background rather than an empty one.
		if (background != null)
			setAppearanceCharacteristic("BG", AnnotationCodec.encodeColor(background));//$NON-NLS-1$
		else
			setAppearanceCharacteristic("BG", null);//$NON-NLS-1$
	}

	@Override
	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
		// As with the background, null removes BC from MK instead of storing an empty colour.
		if (borderColor != null)
			setAppearanceCharacteristic("BC", AnnotationCodec.encodeColor(borderColor));//$NON-NLS-1$
		else
			setAppearanceCharacteristic("BC", null);//$NON-NLS-1$
	}

	@Override
	public void setBorderStyle(char borderStyle) {
		super.setBorderStyle(borderStyle);
		// The style character becomes a one-letter name in BS, e.g. 'D' is written as /D.
		setBorderStyleEntry("S", new PdfName(String.valueOf(borderStyle)));//$NON-NLS-1$
	}

	@Override
	public void setBorderWidth(double borderWidth) {
		super.setBorderWidth(borderWidth);
		// The width goes to BS/W; the superclass call keeps the in-memory width used for painting
		// in step.
		setBorderStyleEntry("W", new RealNumber(borderWidth)); //$NON-NLS-1$
	}

	/**
	 * @param dashPattern
	 *            the dashPattern to set
	 */
	public void setDashPattern(float[] dashPattern) {
		// The caller's array is stored as given, so later changes to it alter getDashPattern but
		// not the BS/D array already written.
		this.dashPattern = dashPattern;
		if (dashPattern != null) {
			PdfArray pattern = new PdfArray();
			// Each dash length becomes a real number, e.g. {3, 2} is written as [3.0 2.0].
			for (int i = 0; i < dashPattern.length; i++)
				pattern.add(new RealNumber(dashPattern[i]));
			setBorderStyleEntry("D", pattern); //$NON-NLS-1$
		} else {
			// Passing null removes D from BS, leaving a solid border.
			setBorderStyleEntry("D", null); //$NON-NLS-1$
		}

	}

	/**
	 * @return the dashPattern
	 */
	public float[] getDashPattern() {
		return dashPattern;

	}

	@Override
	public void setCaption(String caption) {
		this.caption = caption;
	}

	@Override
	public abstract void updateAppearance2() throws PDFException;

	@Override
	public boolean isVisible() {
		// A widget counts as visible exactly when its field is not flagged NoZoom.
		return !isNoZoom();
	}

	@Override
	public boolean isNoZoom() {
		return annotation.isNoZoom();
	}

	@Override
	public void setNoZoom(boolean noZoom) {
		annotation.setNoZoom(noZoom);
	}

	public int getGeneration() {
		return generation;
	}

	public void setGeneration(int generation) {
		this.generation = generation;
	}

	/**
	 * Retrieves the indexes of the last BMC and EMC operators in the content stream. When the content is null, both
	 * indexes are -1; when no EMC is found, its index is the size of the content.
	 * 
	 * @param content
	 *            the content stream operators
	 * @return Hashtable with bmcIndex=index and emcIndex=index
	 */
	public Hashtable<String, Integer> getMarkedContentIndexes(List<ContentOperator> content) {
		// Only the last BMC and the last EMC are kept; e.g. [BMC, Tf, Tj, EMC] gives 0 and 3, and
		// without an EMC, emcIndex stays at the size, 4.
		int bmcIndex = -1;
		int emcIndex = -1;
		if (content != null) {
			// Starting at the size lets callers insert before emcIndex and still append at the end
			// when no EMC exists.
			emcIndex = content.size();
			ContentOperator operator = null;
			for (int i = 0; i < content.size(); i++) {
				operator = content.get(i);

				if (operator instanceof BeginMarkedContent) {
					bmcIndex = i;
				}
				if (operator instanceof EndMarkedContent) {
					emcIndex = i;
				}
			}
		}
		Hashtable<String, Integer> idxs = new Hashtable<String, Integer>();
		idxs.put("bmcIndex", new Integer(bmcIndex)); //$NON-NLS-1$
		idxs.put("emcIndex", new Integer(emcIndex)); //$NON-NLS-1$
		return idxs;
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	public void setObjectNumber(int objectNumber) {
		this.objectNumber = objectNumber;
	}

	@Override
	public void setAnnotation(FormNode a) {

		// Any other node type is ignored silently, leaving the previous field in place.
		if (a instanceof FormField)
			annotation = (FormField) a;
	}

	@Override
	public void paintContent(Graphics2D g2) {
		// Nothing is painted until an appearance has been loaded or built.
		if (getAppearance() != null) {
			Object o = getAppearance().getNormal();
			CatalogForm pdfObj = null;
			// The normal appearance is either one form or a table keyed by appearance state (e.g.
			// On/Off for check boxes); a table with no current state paints nothing.
			if (o instanceof CatalogForm) {// single appearance stream
				pdfObj = (CatalogForm) o;
			} else if (o instanceof Hashtable<?, ?> && getAppearanceState() != null) {
				pdfObj = (CatalogForm) ((Hashtable<?, ?>) o).get(getAppearanceState());
			}
			if (pdfObj != null) {
				// The form is drawn into the widget's bounds through a fresh render context for
				// this graphics object.
				pdfObj.paint(new RenderContext(g2), bounds);
			}
		}
	}

	@Override
	public void updateAppearance() {
	}

	public PDFFont getTextStyle() {
		return textStyle;
	}

	@Override
	public JComponent getComponent2() {
		// The component is assumed to be a WidgetComponent, and the inner editor is returned
		// rather than the wrapper.
		if (getComponent() != null)
			return ((WidgetComponent) getComponent()).getEditorComponent();
		return null;
	}

	@Override
	public int getAlignment() {
		return resolveAlignment();
	}

	@Override
	public int resolveAlignment() {
		// -1 marks an unset alignment, which is inherited from the field's quadding.
		if (alignment == -1)
			return annotation.getAlignment();
		else
			return alignment;
	}

	@Override
	public void setAlignment(int alignment) {

		// Setting the current value again returns early, so Q is not rewritten.
		if (this.alignment == alignment)
			return;

		this.alignment = alignment;
		// Q is only written once a dictionary is attached; before that only the field holds the
		// value.
		if (annotDict != null)
			annotDict.put("Q", new PdfInteger(alignment)); //$NON-NLS-1$
	}

	public void setTextStyle(PDFFont textStyle) {
		this.textStyle = textStyle;
	}

	@Override
	public Color getTextColor() {
		// The fill colour is assumed to be an AWT Color.
		return (Color) getAppearance2().getFillColor();
	}

	@Override
	public void setTextColor(Color textColor) {

		// Appearance might not have been initialized
		if (appearance2 == null) {
			// Builds the appearance from the field's dictionary, the form's resources and the
			// form-wide DA; a failure leaves appearance2 null and getAppearance2 then uses the
			// field's own.
			try {
				appearance2 = new DefaultAppearance(annotation.getDict(), annotation.getForm().getResourceContext(),
						document, annotation.getForm().getDefaultAppearance());
			} catch (Exception e) {
				// Ignore
			}
		}

		// Color.getComponents returns the colour components followed by alpha, so dropping the
		// last entry removes alpha: RGB gives 3 values, CMYK 4 and gray 1.
		float[] cComps = textColor.getComponents(null);

		float[] compsNo3 = new float[cComps.length - 1];
		for (int a = 0; a < compsNo3.length; a++) {
			compsNo3[a] = cComps[a];
		}

		getAppearance2().setColorComponents(compsNo3);
		getAppearance2().setFillColor(textColor);

		StringBuffer colorAppearance = new StringBuffer();
		for (int i = 0; i < compsNo3.length; i++) {
			colorAppearance.append(compsNo3[i] + " "); //$NON-NLS-1$
		}

		// The number of components picks the operator: 4 means CMYK "k", 1 means gray "g",
		// anything else RGB "rg".
		if (compsNo3.length == 4) {
			getAppearance2().setFillColorSpace(DeviceCmykColorSpace.getInstance());
			colorAppearance.append("k"); //$NON-NLS-1$
		} else if (compsNo3.length == 1) {
			getAppearance2().setFillColorSpace(DeviceGrayColorSpace.getInstance());
			colorAppearance.append("g"); //$NON-NLS-1$
		} else {
			getAppearance2().setFillColorSpace(DeviceRgbColorSpace.getInstance());
			colorAppearance.append("rg"); //$NON-NLS-1$
		}

		// The DA is rebuilt from scratch, e.g. font Helv at 12 in red gives "/Helv 12.0 Tf 1.0 0.0
		// 0.0 rg"; any other operators in the old DA are dropped.
		String da = "/" + getAppearance2().getFontName() + " " //$NON-NLS-1$ //$NON-NLS-2$
				+ DECIMAL_FORMAT.format(getAppearance2().getFontSize()) + " Tf " //$NON-NLS-1$
				+ colorAppearance.toString();

		// The widget dictionary gets the new DA directly, so the flag below can be cleared.
		getDictionary().put("DA", new PdfByteString(da)); //$NON-NLS-1$

		// Appearance no longer stale.
		appearanceChanged = false;
		getAppearance2().setDefaultAppearance(da);
	}

	public void setFont(PDFFont font) {

		// Appearance might not have been initialized
		if (appearance2 == null) {
			try {
				// Same lazy initialisation as setTextColor, so the widget gets its own appearance
				// to change instead of the field's.
				appearance2 = new DefaultAppearance(annotation.getDict(), annotation.getForm().getResourceContext(),
						document, annotation.getForm().getDefaultAppearance());
			} catch (Exception e) {
				// Ignore
			}
		}

		// Used when the resource lookup below fails: the font's name with spaces removed.
		String AcroFontName = font.getName().replace(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$;
		try {
			// Asks the form's resources for the key under which this font dictionary is
			// registered, so DA names a resource that exists.
			AcroFontName = annotation.getForm().getResourceContext().getFontName(font.getFontDict(), null);
		} catch (PDFException e) {
			Diagnostics.handleException(e);
		}

		getAppearance2().setFont(font);
		getAppearance2().setFontName(AcroFontName);
		getAppearance2().setFontSize(font.getSize());

		String da = getAppearance2().getDefaultAppearance();

		int indexOfSecondTwoDots = da.indexOf(" Tf"); //$NON-NLS-1$
		// what stands before the old font name (a colour) stays
		da = da.substring(0, Math.max(0, da.lastIndexOf('/', indexOfSecondTwoDots))) + "/" + getAppearance2().getFontName() + " " //$NON-NLS-1$ //$NON-NLS-2$
				+ DECIMAL_FORMAT.format(getAppearance2().getFontSize()) + da.substring(indexOfSecondTwoDots);

		getDictionary().put("DA", new PdfByteString(da)); //$NON-NLS-1$

		// Appearance no longer stale.
		appearanceChanged = false;
		getAppearance2().setDefaultAppearance(da);

		// Size 0 means automatic; the size is computed from the bounds the same way as in
		// updateFontSize.
		if (font.getSize() == 0) {
			// font is automatic size, need to compute
			float fontSize = (float) (getBounds().getHeight() * AUTO_FONT_RATIO);

			// At 90 or 270 degrees the text runs along the height, so the width gives the size.
			if (((getRotationAngle() % 90) == 0) && ((getRotationAngle() % 180) != 0)) {
				fontSize = (float) (getBounds().getWidth() * AUTO_FONT_RATIO);
			}

			float fntSize;

			// Multiline text is capped at 12 and single-line text at 42; e.g. a 100-point-high box
			// gives 62, used as 42 for one line and as 12 for several lines.
			if (annotation instanceof TextFormField && ((TextFormField) annotation).isMultiline()) {
				fntSize = (float) Math.min(12, fontSize);
			} else {
				fntSize = (float) Math.min(42, fontSize);
			}

			textStyle = font.withSize(fntSize);

			// Writes the computed size into the stored DA text and textStyle; the DA written to
			// the dictionary above keeps size 0.
			setFontSize(fntSize);
		} else {
			textStyle = font;
		}

		// The normal appearance stream must list the new font in its resources, or its content
		// would name an unknown font.
		updateNormalAppearance();
	}

	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	public void setTop(double top) {

		// Flips the y origin against the new top: y 100 with height 20 and top 792 becomes 672. A
		// repeated call with the same top does nothing, so the flip is never applied twice.
		if (pageHeight != top) {
			bounds.y = top - (bounds.y + bounds.height);
			pageHeight = top;
		}
	}

	@Override
	public void setFocus(boolean focus) {
		JComponent comp = getComponent();
		// Only WidgetComponent editors track focus; other components are left alone.
		if (comp instanceof WidgetComponent) {
			((WidgetComponent) comp).setFocused(focus);
		}
	}

	/** Enables or disables the widget's component in a viewer. */
	public void setActive(boolean active) {
		if (getComponent() != null)
			getComponent().setEnabled(active);
	}

	public boolean isSelected() {
		return selected;
	}

	/** Marks the widget as selected, as a viewer shows it. */
	public void setSelected(boolean selected) {
		this.selected = selected;
		if (getComponent() != null)
			getComponent().repaint();
	}

	/** Takes the widget off its page: out of the page's annotation list and Annots array. */
	public void removeFromPage() throws PDFException {
		// The in-memory page list and the PDF Annots array are both updated, so viewers and saved
		// output agree.
		if (pageInfo != null)
			pageInfo.getAnnotationList().remove(this);
		PdfObject page = annotDict.getResolved("P");
		PdfObject annots = page instanceof PdfDictionary ? ((PdfDictionary) page).getResolved("Annots") : null;
		// Identity comparison finds this exact dictionary; only the first match is removed.
		for (int i = 0; annots instanceof PdfArray && i < ((PdfArray) annots).size(); i++) {
			if (((PdfArray) annots).getResolved(i) == annotDict) {
				((PdfArray) annots).remove2(i);
				break;
			}
		}
		// Dropping P and pageInfo makes a later removeFromPage skip the page step and find no page
		// to change.
		annotDict.removeIgnoreCase("P");
		pageInfo = null;
	}

	/**
	 * A widget of the same field and kind on the given dictionary, which receives the annotation
	 * entries of this widget (not the field entries).
	 */
	public WidgetAnnotation cloneWith(PdfDictionary target) throws PDFException {
		// Works on a copy so this widget's own dictionary keeps its field keys.
		PdfDictionary entries = (PdfDictionary) annotDict.duplicate();
		// Field-level keys that belong to the field and not to each widget; removing them keeps
		// the target a pure widget.
		String[] fieldKeys = { "FT", "T", "Parent", "TU", "TM", "Ff", "V", "DV", "RV", "MaxLen", "Opt", "I", "TI", "Kids" };
		for (int i = 0; i < fieldKeys.length; i++)
			entries.removeIgnoreCase(fieldKeys[i]);
		for (Enumeration<String> keys = entries.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			// Raw values are copied, so indirect references stay shared and are not resolved into
			// copies.
			target.put(key, entries.getRaw(key));
		}
		// The new widget is read from the target with this widget's object and generation numbers.
		return create(annotation, target, document, null, null, objectNumber, generation);
	}

	@Override
	protected void loadProperties(PdfDictionary annot, PdfResources fontPool, NamedDestinations namedDestinations,
			double pageHeight) throws PDFException {

		// An absent or unknown H value means invert, the default highlight.
		int hMode = 1;
		PdfObject hModeObj = annot.getResolved("H");//$NON-NLS-1$
		if (hModeObj != null) {
			String hStr = hModeObj.stringValue();
			if ("I".equalsIgnoreCase(hStr)) { //$NON-NLS-1$
				hMode = 1;
			} else if ("O".equalsIgnoreCase(hStr)) { //$NON-NLS-1$
				hMode = 2;
			} else if ("P".equalsIgnoreCase(hStr)) { //$NON-NLS-1$
				hMode = 3;
			} else if ("T".equalsIgnoreCase(hStr)) { //$NON-NLS-1$
				hMode = 4;
			} else if ("N".equalsIgnoreCase(hStr)) { //$NON-NLS-1$
				hMode = 0;
			}

		}
		highlightMode = hMode;

		// Reading Q here means alignment is -1 only when getQuadding returns -1 for a widget
		// without Q.
		alignment = FormField.getQuadding(annot);

		PdfDictionary MK = (PdfDictionary) annot.getDirectResolved("MK");//$NON-NLS-1$
		if (MK != null) {
			PdfArray BC = (PdfArray) MK.getDirectResolved("BC");//$NON-NLS-1$
			Color col = null;
			col = AnnotationCodec.decodeColor(BC);

			if (col != null) {
				borderColor = col;
				// A border colour implies a visible border, so the width becomes 1 until BS/W
				// gives a positive value below.
				borderWidth = 1;// A default width, will be set properly from BS
			}

			PdfArray BG = (PdfArray) MK.getDirectResolved("BG");//$NON-NLS-1$
			col = AnnotationCodec.decodeColor(BG);

			if (col != null)
				background = col;

			if (MK.getDirectResolved("CA") != null)//$NON-NLS-1$
				caption = ((PdfByteString) MK.getDirectResolved("CA")).getText();//$NON-NLS-1$

			if (MK.getDirectResolved("R") != null)//$NON-NLS-1$
				rotation = ((PdfInteger) MK.getDirectResolved("R")).getValue();//$NON-NLS-1$

		}

		PdfDictionary BS = (PdfDictionary) annot.getResolved("BS");//$NON-NLS-1$
		if (BS != null) {
			if (BS.getResolved("W") != null && CharUtils.getFloat(BS.getResolved("W")) > 0)//$NON-NLS-1$ //$NON-NLS-2$
				borderWidth = CharUtils.getFloat(BS.getResolved("W"));//$NON-NLS-1$

			// When the first element is itself an array its numbers are used; otherwise only the
			// first number is kept, e.g. [3 2] gives {3}.
			PdfArray DArray = (PdfArray) BS.getResolved("D");//$NON-NLS-1$
			if (DArray != null && DArray.size() > 0) {
				PdfObject DObj = DArray.getResolved(0);
				if (DObj instanceof PdfArray) {
					DArray = (PdfArray) DObj;
					dashPattern = new float[DArray.size()];
					for (int i = 0; i < DArray.size(); i++) {
						dashPattern[i] = (float) DArray.getResolved(i).doubleValue();
					}
				} else {
					dashPattern = new float[1];
					dashPattern[0] = (float) DObj.doubleValue();
				}
			}
		}

		PdfObject DA = annot.getResolved("DA"); //$NON-NLS-1$
		if (DA != null) {
			PdfResources res = null;

			if (getAppearance() != null) {
				// Searches the appearance forms in order for the first one whose resources hold
				// fonts, so DA names are resolved against the fonts the content really uses.
				List ps = getAppearanceComponents();

				while (res == null && !ps.isEmpty()) {
					Object pdfObj = ps.remove(0);
					if (pdfObj != null && pdfObj instanceof CatalogForm && ((CatalogForm) pdfObj).getResources() != null
							&& ((CatalogForm) pdfObj).getResources().getResources() != null
							&& !((CatalogForm) pdfObj).getResources().getFonts().getResources().isEmpty()) {
						res = ((CatalogForm) pdfObj).getResources();
					}
				}
			}

			// Without such a form, names resolve against the shared font pool.
			if (res == null)
				res = fontPool;

			appearance2 = new DefaultAppearance(annot, res, document, null);

			// compare the DA string to make sure nothing change
			appearanceChanged = !CharUtils.stringsEqual(DA.stringValue(),
					appearance2.getDefaultAppearance());
		}

		textStyle = getAppearance2().getFont();

		// A zero size from DA means automatic; the computed size is stored in textStyle and the
		// stored DA text.
		if (textStyle.getSize() == 0) {
			updateFontSize();
			setFontSize(textStyle.getSize());
		} else {
			defaultAppearance = getAppearance2().getDefaultAppearance();
		}
	}

	protected void updateFontSize() {
		// Same rule as in setFont: 0.62 of the height (or width at 90 or 270 degrees), capped at
		// 12 for multiline text and 42 otherwise.
		float fontSize = (float) (getBounds().getHeight() * AUTO_FONT_RATIO);

		if (((getRotationAngle() % 90) == 0) && ((getRotationAngle() % 180) != 0)) {
			fontSize = (float) (getBounds().getWidth() * AUTO_FONT_RATIO);
		}

		float fntSize;

		if (annotation instanceof TextFormField && ((TextFormField) annotation).isMultiline()) {
			fntSize = (float) Math.min(12, fontSize);
		} else {
			fntSize = (float) Math.min(42, fontSize);
		}

		// Only textStyle changes; the DefaultAppearance keeps its own size.
		textStyle = getAppearance2().getFont().withSize(fntSize);
	}

	public static WidgetAnnotation create(FormField fld, PdfDictionary annot, FontLoader fontLoader,
			NamedDestinations namedDestinations, PdfResources fontPool, int objNum, int generation)
					throws PDFException {
		// A missing dictionary or a field without a type gives null rather than a widget.
		if (annot == null)
			return null;

		WidgetAnnotation formAnnot = null;

		if (fld.getFieldType() != null) {

			// Each field class maps to one widget class here, and duplicate uses the same pairs in
			// reverse when it recreates the field.
			if (fld instanceof RadioButtonField)
				formAnnot = new ButtonWidget(0, fld, fontLoader);
			else if (fld instanceof CheckBoxField)
				formAnnot = new ChoiceWidget(0, fld, fontLoader);
			else if (fld instanceof PushButtonField)
				formAnnot = new ListWidget(0, fld, fontLoader);
			else if (fld instanceof TextFormField)
				formAnnot = new TextWidget(0, fld, fontLoader);
			else if (fld instanceof ComboBoxField)
				formAnnot = new ComboBoxWidget(0, fld, fontLoader);
			else if (fld instanceof ListBoxField)
				formAnnot = new SignatureWidget(0, fld, fontLoader);
			else if (fld instanceof SignatureField)
				formAnnot = new ComboWidget(0, fld, fontLoader);
			else
				formAnnot = new GenericWidget(0, fld, fontLoader);
		}

		if (formAnnot == null)
			return null;

		// The dictionary is attached before reading, so setters called while reading write into it
		// instead of skipping it.
		formAnnot.annotDict = annot;

		formAnnot.readFrom(annot, fontPool, namedDestinations, 0);

		formAnnot.setObjectNumber(objNum);
		formAnnot.setGeneration(generation);
		// Object numbers are set before initialize so subclasses can use them there.
		formAnnot.initialize();

		PdfDictionary APDict = (PdfDictionary) annot.getResolved("AP");//$NON-NLS-1$
		if (APDict != null) {
			try {
				// A broken AP dictionary leaves the widget without an appearance instead of
				// failing the whole field.
				formAnnot.appearance = AnnotationCodec.readAppearance(APDict, fontLoader, fontPool);
			} catch (PDFException e) {
				if (Diagnostics.isDebugEnabled())
					e.printStackTrace();
			}
		}

		// A freshly loaded widget is taken to have a usable appearance.
		formAnnot.needsAppearance = false;

		// Button state is set last, after the appearance table it may depend on has been read.
		if (formAnnot instanceof ButtonWidget) {
			((ButtonWidget) formAnnot).initializeState();
		}
		return formAnnot;
	}

	protected void initialize() {
	}

	@Override
	protected RenderState buildXml() throws PDFException {
		return null;
	}

	public void notifyChanged() throws PDFException {

		// Without a listener, load the annotations of the page referenced by /P
		if (listener == null) {
			// With no listener, the annotations of the page referenced by P are loaded.
			PdfObject pObj = annotDict.getRaw("P"); //$NON-NLS-1$
			if (pObj instanceof PdfRef) {
				PageInfo page = ((BaseDocument) annotation.getForm().getDocument())
						.findPageByRef((PdfRef) pObj);
				if (page != null) {
					page.getAnnotations();
				}
			}
		}

		// The listener is read again after that load rather than in an else branch, so it is
		// notified if one has been set by then.
		if (listener != null)
			listener.widgetChanged(this);
	}

	public void setListener(WidgetListener listener) {
		this.listener = listener;
	}

	protected void mergeResources(PdfStream stream, PdfDictionary newRes) throws PDFException {

		if (newRes != null) {
			PdfDictionary oldRes = (PdfDictionary) stream.getResolved("Resources");

			if (oldRes == null) {
				// A duplicate is stored so later changes to the stream's resources do not alter
				// newRes.
				stream.put("Resources", newRes.duplicate());
			} else {
				// An existing dictionary is merged in place, keeping the entries already there.
				PdfDictionary.merge(oldRes, newRes);
			}
		}
	}

	protected void mergeFontResources(PdfStream stream, PdfDictionary res, Vector<ContentOperator> parsedCommands)
			throws PDFException {

		// Without a Font dictionary in res there is nothing to copy.
		if (res == null || res.getResolved("Font") == null)//$NON-NLS-1$
			return;

		PdfDictionary fontDict = (PdfDictionary) res.getResolved("Font"); //$NON-NLS-1$
		PdfDictionary rDict = (PdfDictionary) stream.getResolved("Resources"); //$NON-NLS-1$

		if (rDict == null) {
			rDict = new PdfDictionary();
			stream.put("Resources", rDict); //$NON-NLS-1$
		}
		PdfDictionary rDictFontDict = (PdfDictionary) rDict.getResolved("Font"); //$NON-NLS-1$
		if (rDictFontDict == null) {
			rDictFontDict = new PdfDictionary();
			rDict.put("Font", rDictFontDict); //$NON-NLS-1$
		}
		String fontName = ""; //$NON-NLS-1$
		PdfObject fontObj = null;
		// Only fonts named by a SetFont operator in the parsed content are copied, so unused fonts
		// stay out of the stream's resources.
		for (int i = 0; i < parsedCommands.size(); i++) {
			if (parsedCommands.get(i) instanceof SetFont) {
				fontName = ((SetFont) parsedCommands.get(i)).getFontName();
				fontObj = fontDict.getRaw(fontName);
				// A direct font dictionary is first added to the cross-reference table so both
				// resource dictionaries can point to one object.
				if (fontObj instanceof PdfRef)
					// When the font resource is a reference, just copy the reference
					rDictFontDict.put(fontName, fontObj);
				else if (fontObj instanceof PdfDictionary) {
					// if font is not a ref, need to add create a new entry in the xref table
					PdfRef fontRef = res.getXref().addObject(fontObj);
					// put the font to the resources
					res.put(fontName, fontRef);
					// Put the font reference
					rDictFontDict.put(fontName, fontRef);
				}
			}
		}
	}

	@Override
	public void updateVisibility(boolean annotIsVisible) {
		// widgets are always updated as visible, whatever is passed in
		super.updateVisibility(true);

	}

	@Override
	public void setSubject(String subject) {
		// nothing to do here, Widget annotations cannot set their subject
	}

	protected void setFontSize(float size) {

		DefaultAppearance da = getAppearance2();
		// Builds the stored DA text with the new size, replacing any size already there.
		String defaultAppearance = da.getDefaultAppearance();

		if (defaultAppearance == null) {
			this.defaultAppearance = "/" + da.getFontName() + " " + DECIMAL_FORMAT.format(size); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// Trace for "/Helv 0 Tf 0 g" with Helv at 10: the name is at 1 and " Tf" at 7, giving
			// "/" + "Helv 10.0" + " Tf 0 g".
			int fontAndSize = defaultAppearance.indexOf(getAppearance2().getFontName());
			int indexOfSecondTwoDots = defaultAppearance.indexOf(" Tf"); //$NON-NLS-1$
			// If the DA does not name the font, "/Name size" is put in front, with " Tf " added
			// when the DA has no Tf.
			if (fontAndSize == -1) {
				// No font name in the DA yet: prepend one, adding the Tf operator if it is missing
				this.defaultAppearance = "/" + da.getFontName() + " " + DECIMAL_FORMAT.format(size)
				+ (indexOfSecondTwoDots == -1 ? " Tf " : "")
				+ defaultAppearance.substring(Math.max(0, indexOfSecondTwoDots));
			} else {
				this.defaultAppearance = defaultAppearance.substring(0, fontAndSize) + getAppearance2().getFontName()
				+ " " + DECIMAL_FORMAT.format(size) + defaultAppearance.substring(indexOfSecondTwoDots);
			}
		}
		// textStyle must already be set, because the new size is applied to its font.
		this.textStyle = textStyle.withSize(size);
	}

	/**
	 * Encodes the string specified using the font encoding specified
	 * 
	 * @param textOriginal
	 *            the string to be encoded. This method will also override the passed in font with a new encoding, if
	 *            the passed in font is a simple font and the current encoding does not fully map the string
	 * @param font
	 *            the font to use in encoding the string, this method will override the passed in font with a new
	 *            encoding, if the passed in font is a simple font and the current encoding does not fully map the
	 *            string
	 * @return returns the encoded chars.
	 */
	protected char[] encodeWithFont(String textOriginal, PDFFont font) {

		// Empty or null text encodes to an empty array, never null.
		if (textOriginal == null || textOriginal.length() == 0)
			return new char[0];

		// For simple fonts the flag passed to encodeString is true; null means some character
		// could not be encoded.
		byte[] enc = font.encodeString(textOriginal, font.isSimpleFont());
		char[] encChars = null;
		if (enc == null) {
			// A simple font gets an ExtendedEncoding built on its old one and the text is returned
			// as raw chars; a composite font that fails returns null.
			if (font.isSimpleFont()) {
				font.setEncoding(new ExtendedEncoding((Encoding) font.getEncoding()));
				encChars = textOriginal.toCharArray();
			}
		} else {
			encChars = PdfByteString.toChars(enc);
		}

		return encChars;
	}

	/**
	 * Encodes the string specified using the encoding specified.
	 * 
	 * @param textOriginal
	 *            the string to be encoded.
	 * @param encoding
	 *            the encoding of the string being encoded.
	 * @return returns the encoded chars.
	 */
	protected char[] encodeWithEncoding(String textOriginal, Encoding encoding) {

		// As in encodeWithFont, empty input gives an empty array, but text the encoding cannot map
		// gives null.
		if (textOriginal == null || textOriginal.length() == 0)
			return new char[0];

		byte[] enc = encoding.encode(textOriginal, true);
		char[] encChars = null;
		if (enc != null) {
			encChars = PdfByteString.toChars(enc);
		}
		return encChars;
	}

	protected String runFormatScript(String value) throws PDFException {
		// Runs the field's format action through the document's engine; without an engine or a
		// format action the value passes through unchanged.
		JavaScriptEngine jsEngine = ((BaseDocument) annotation.getForm().getDocument()).getJavaScriptEngine();
		JavaScriptAction fa = annotation.getFormatAction();

		if (jsEngine != null && fa != null) {
			// The engine gives no event while JavaScript is inactive; the value then stays.
			Event e = jsEngine.executeAction(fa, jsEngine.getField(getAnnotation()), new Integer(0),
					getAnnotation().getFullName(), Boolean.FALSE, value);
			if (e != null)
				value = CharUtils.toStringValue(e.jsGet_value());
		}

		return value;
	}

	@Override
	protected void readActions(PdfDictionary annotDict, Vector<? super Action> actions,
			NamedDestinations namedDestinations, LayerManager layerManager) throws PDFException {

		// The layer manager comes from the document and not from the parameter; any collected
		// action makes the widget and the document report scripting.
		if (ActionUtil.collectActions(annotDict, actions, namedDestinations,
				document.getLayerManager())) {
			hasAction = true;

			// Actions encountered, ensure scripting is enabled.
			((BaseDocument) annotation.getForm().getDocument()).setHasJavaScript(true);
		}
	}

	@Override
	public boolean hasActionFlag() {

		// True when either the widget itself or its field carries actions.
		if (hasAction == false && !annotation.hasActions())
			return false;
		return true;
	}

	public DefaultAppearance getAppearance2() {
		// Falls back to the field's appearance until this widget has its own, so setters before
		// setTextColor or setFont change the field's object.
		if (appearance2 != null)
			return appearance2;
		else
			return annotation.getResources();
	}

	protected void setAppearanceCharacteristic(String key, PdfObject value) {

		// Without a dictionary the call does nothing; MK is created on first use and a null value
		// removes the key.
		if (annotDict != null) {
			try {
				PdfDictionary MK = (PdfDictionary) annotDict.getResolved("MK"); //$NON-NLS-1$
				if (MK == null) {
					MK = new PdfDictionary();
					annotDict.put("MK", MK); //$NON-NLS-1$
				}

				if (value != null)
					MK.put(key, value);
				else
					MK.removeExact(key);
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	}

	protected void setBorderStyleEntry(String key, PdfObject value) {
		// Mirrors setAppearanceCharacteristic for BS; a failed lookup is printed and a new BS
		// replaces it.
		if (annotDict != null) {
			PdfDictionary BS = null;
			try {
				BS = (PdfDictionary) annotDict.getResolved("BS");//$NON-NLS-1$
			} catch (PDFException e) {
				e.printStackTrace();
			}

			if (BS == null) {
				BS = new PdfDictionary();
				annotDict.put("BS", BS);//$NON-NLS-1$
			}

			if (value != null)
				BS.put(key, value);
			else
				BS.removeExact(key);
		}
	}

	public void setWidget(FormField fld) {

		try {
			// Only when widget and field share one dictionary are the field keys moved into a new
			// one, which becomes the field's dictionary.
			if (getDictionary() == annotation.getDict()) {
				// Create a new dictionary only with the field data fields and
				// keep
				// this dictionary for the annotation dictionary.
				annotation.setDict(moveFieldAttributes(new PdfDictionary()));
			}

			// The new field is applied even when no split was needed; any failure is printed and
			// swallowed.
			setAnnotation(fld);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PdfDictionary moveFieldAttributes(PdfDictionary targetDict) throws PDFException {

		// Each field key found is removed from the widget dictionary and put in the target; a null
		// target discards them.
		PdfDictionary srcDict = getDictionary();
		PdfObject obj;

		// A series of tests to remove the field data from the source dictionary
		// and place it in the target dictionary. If no target dictionary is
		// provided,
		// the attributes are removed from the source and discarded.

		// Field type
		if ((obj = srcDict.getResolved("FT")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("FT"); //$NON-NLS-1$
			if (targetDict != null)
				targetDict.put("FT", obj); //$NON-NLS-1$
		}

		// Field name
		if ((obj = srcDict.getResolved("T")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("T"); //$NON-NLS-1$
			if (targetDict != null)
				targetDict.put("T", obj); //$NON-NLS-1$
		}

		// Parent form field
		if ((obj = srcDict.getResolved("Parent")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("Parent"); //$NON-NLS-1$
			// Parent is stored as a reference to the parent dictionary, not as the resolved
			// dictionary.
			if (targetDict != null)
				targetDict.put("Parent", ((PdfDictionary) obj).getReference()); //$NON-NLS-1$
		}

		// Alternate Text Description
		if ((obj = srcDict.getResolved("TU")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("TU"); //$NON-NLS-1$
			if (targetDict != null)
				targetDict.put("TU", obj); //$NON-NLS-1$
		}

		// Mapping name of field for form submission
		if ((obj = srcDict.getResolved("TM")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("TM"); //$NON-NLS-1$
			if (targetDict != null)
				targetDict.put("TM", obj); //$NON-NLS-1$
		}

		// Field behavior flags
		if ((obj = srcDict.getResolved("Ff")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("Ff"); //$NON-NLS-1$
			if (targetDict != null)
				targetDict.put("Ff", obj); //$NON-NLS-1$
		}

		// Field value
		if ((obj = srcDict.getResolved("V")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("V"); //$NON-NLS-1$
			if (targetDict != null)
				targetDict.put("V", obj); //$NON-NLS-1$
		}

		// Field default value
		if ((obj = srcDict.getResolved("DV")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("DV"); //$NON-NLS-1$
			if (targetDict != null)
				targetDict.put("DV", obj); //$NON-NLS-1$

		}

		// Default appearance string
		if ((obj = srcDict.getResolved("DA")) != null) { //$NON-NLS-1$
			// Copied but kept in the source dictionary
			if (targetDict != null) {
				targetDict.put("DA", obj); //$NON-NLS-1$
			}
		}

		// Rich text value
		if ((obj = srcDict.getResolved("RV")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("RV"); //$NON-NLS-1$
			if (targetDict != null)
				targetDict.put("RV", obj); //$NON-NLS-1$
		}

		// Rich text styles
		if ((obj = srcDict.getResolved("DS")) != null) { //$NON-NLS-1$
			// Copied but kept in the source dictionary
			if (targetDict != null) {
				targetDict.put("DS", obj); //$NON-NLS-1$
			}
		}

		// Maximum field size
		if ((obj = srcDict.getResolved("MaxLen")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("MaxLen"); //$NON-NLS-1$
			if (targetDict != null)
				targetDict.put("MaxLen", obj); //$NON-NLS-1$
		}

		// Options
		if ((obj = srcDict.getResolved("Opt")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("Opt"); //$NON-NLS-1$
			if (targetDict != null)
				targetDict.put("Opt", obj); //$NON-NLS-1$
		}

		// Selected indices
		if ((obj = srcDict.getResolved("I")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("I"); //$NON-NLS-1$
			if (targetDict != null)
				targetDict.put("I", obj); //$NON-NLS-1$
		}

		// Top index
		if ((obj = srcDict.getResolved("TI")) != null) { //$NON-NLS-1$
			srcDict.removeIgnoreCase("TI"); //$NON-NLS-1$
			if (targetDict != null)
				targetDict.put("TI", obj); //$NON-NLS-1$
		}

		// Only the field actions (keystroke, format, validate, calculate) leave AA; widget actions
		// such as mouse events stay on the widget.
		if ((obj = srcDict.getResolved("AA")) != null) { //$NON-NLS-1$
			PdfDictionary srcAADict = (PdfDictionary) obj;
			PdfDictionary targetAADict = new PdfDictionary();
			boolean foundFieldAction = false;

			PdfObject tempObj;
			if ((tempObj = srcAADict.getResolved(FieldActions.KEYSTROKE)) != null) {
				foundFieldAction = true;
				srcAADict.removeIgnoreCase(FieldActions.KEYSTROKE);
				((PdfDictionary) tempObj).setParent(null);
				targetAADict.put(FieldActions.KEYSTROKE, tempObj);
			}

			if ((tempObj = srcAADict.getResolved(FieldActions.FORMAT)) != null) {
				foundFieldAction = true;

				srcAADict.removeIgnoreCase(FieldActions.FORMAT);
				((PdfDictionary) tempObj).setParent(null);
				targetAADict.put(FieldActions.FORMAT, tempObj);
			}

			if ((tempObj = srcAADict.getResolved(FieldActions.VALIDATE)) != null) {
				foundFieldAction = true;

				srcAADict.removeIgnoreCase(FieldActions.VALIDATE);
				((PdfDictionary) tempObj).setParent(null);
				targetAADict.put(FieldActions.VALIDATE, tempObj);
			}

			if ((tempObj = srcAADict.getResolved(FieldActions.CALCULATE)) != null) {
				foundFieldAction = true;

				srcAADict.removeIgnoreCase(FieldActions.CALCULATE);
				((PdfDictionary) tempObj).setParent(null);
				targetAADict.put(FieldActions.CALCULATE, tempObj);
			}

			// AA is removed from the widget only when field actions were moved and nothing else is
			// left in it.
			if (foundFieldAction) {
				if (targetDict != null)
					targetDict.put("AA", targetAADict); //$NON-NLS-1$

				// only when field related actions were moved, remove the AA
				// from the source dict, and only if it is now empty.
				if (srcAADict.size() == 0)
					srcDict.removeIgnoreCase("AA"); //$NON-NLS-1$
			}
		}
		return targetDict;
	}

	protected void updateNormalAppearance() {
		try {
			// AP is created when missing; only a normal appearance that is a single stream gets
			// its font resource checked.
			PdfDictionary ap = (PdfDictionary) getDictionary().getResolved("AP");//$NON-NLS-1$
			if (ap == null) {
				ap = new PdfDictionary();
				getDictionary().put("AP", ap);//$NON-NLS-1$
			}
			PdfObject n = ap.getResolved("N");//$NON-NLS-1$
			if (n != null && n instanceof PdfStream) {
				ensureFontResource((PdfStream) n);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void ensureFontResource(PdfStream xqObj) throws PDFException {
		// The stream gets a Resources dictionary when it has none, so the font can be registered
		// in it.
		PdfDictionary resources = (PdfDictionary) xqObj.getResolved("Resources");//$NON-NLS-1$
		if (resources == null) {
			resources = new PdfDictionary();
			xqObj.put("Resources", resources);//$NON-NLS-1$
		}

		// fonts the appearance content already uses stay
		PdfObject fonts = resources.getResolved("Font");//$NON-NLS-1$
		// An existing Font dictionary is changed in place; a new one is attached only at the end.
		PdfDictionary fontDict = fonts instanceof PdfDictionary ? (PdfDictionary) fonts : new PdfDictionary();
		// The font is stored under the DA font name so the name used in the content matches the
		// resource key.
		if (getAppearance2().getFont().getFontDict() != null) {
			fontDict.put(getAppearance2().getFontName(), getAppearance2().getFont().getFontDict());
		} else {
			// A font the document has no dictionary for yet (a standard font) gets one in the form.
			FontDefinition fontReq = FontFactory.createRequest(getAppearance2().getFont().getName());
			// Asks the form to find or create a dictionary for the font, and stores its reference
			// back on the font so later calls reuse it.
			PdfDictionary fd = annotation.getForm().findOrCreateFont(fontReq, true);
			fontDict.put(getAppearance2().getFontName(), fd.getReference());
			getAppearance2().getFont().setFontDict(fd.getReference());
		}
		// Only a newly created Font dictionary needs attaching; an existing one has already been
		// changed.
		if (fontDict != fonts)
			resources.put("Font", fontDict);//$NON-NLS-1$
	}

	@Override
	public PdfAnnotation duplicate() {

		PdfAnnotation duplicate = null;
		// Starts from a resolved copy of the field dictionary, so the new field does not share
		// objects with this one.
		PdfDictionary fieldDict = (PdfDictionary) annotation.getDict().resolvedCopy();
		// With several widgets the field and widget dictionaries are separate, so this widget's
		// entries are merged with the field's, minus Parent.
		if (getAnnotation().getWidgets().size() > 1) {
			// remove dictionary object instance for the sibling, merge with the
			// dictionary of the child field
			try {
				PdfDictionary dictCopy = (PdfDictionary) getDictionary().resolvedCopy();
				dictCopy.removeIgnoreCase("Parent"); //$NON-NLS-1$
				dictCopy.mergeFrom(fieldDict, new Hashtable<PdfObject, PdfRef>());
				fieldDict = dictCopy;
			} catch (Exception e) {
				// Ignore
			}
		}

		// Page link and kids are dropped and AP emptied, so the copy starts with no page and no
		// appearance.
		fieldDict.removeIgnoreCase("P"); //$NON-NLS-1$
		fieldDict.removeIgnoreCase("Kids"); //$NON-NLS-1$
		fieldDict.put("AP", new PdfDictionary()); //$NON-NLS-1$
		AcroForm parentForm = annotation.getForm();
		// The copy keeps this field's partial name as its T.
		String newName = getAnnotation().getPartialName();
		fieldDict.put("T", new PdfByteString(newName)); //$NON-NLS-1$

		try {
			// Each widget class is recreated through its field class; a widget class not listed
			// here, or a failure, gives null.
			if (this instanceof ChoiceWidget) {
				duplicate = (PdfAnnotation) CheckBoxField.create(parentForm, annotation.getParent(), fieldDict,
						newName, null, 0, 0).getWidgets().get(0);
				((ChoiceWidget) duplicate).setExportValue(((ChoiceWidget) this).getExportValue());
			} else if (this instanceof ListWidget) {
				PushButtonField field = PushButtonField.create(parentForm, annotation.getParent(),
						fieldDict, newName, null, 0, 0);
				((WidgetAnnotation) field.getWidgets().get(0)).setNeedsAppearance(true);
				duplicate = (PdfAnnotation) field.getWidgets().get(0);
			} else if (this instanceof ButtonWidget) {
				duplicate = (PdfAnnotation) RadioButtonField.create(parentForm, annotation.getParent(),
						fieldDict, newName, null, 0, 0).getWidgets().get(0);
				((ButtonWidget) duplicate).setNeedsAppearance(((ButtonWidget) this).isAppearanceNeeded());
				((ButtonWidget) duplicate).setExportValue(((ButtonWidget) this).getExportValue());
			} else if (this instanceof ComboBoxWidget) {
				duplicate = (PdfAnnotation) ComboBoxField.create(parentForm, annotation.getParent(), fieldDict,
						newName, null, 0, 0).getWidgets().get(0);
			} else if (this instanceof SignatureWidget) {
				duplicate = (PdfAnnotation) ListBoxField.create(parentForm, annotation.getParent(), fieldDict,
						newName, null, 0, 0).getWidgets().get(0);
			} else if (this instanceof TextWidget) {
				duplicate = (PdfAnnotation) TextFormField.create(parentForm, annotation.getParent(), fieldDict,
						newName, null, 0, 0).getWidgets().get(0);
			} else if (this instanceof ComboWidget) {
				duplicate = (PdfAnnotation) SignatureField.create(parentForm, annotation.getParent(),
						fieldDict, newName, null, 0, 0).getWidgets().get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (duplicate != null) {
			// Marking the action lists modified makes the copied actions count as changed.
			if (duplicate.actions != null)
				duplicate.actions.setModified(true);

			if (duplicate.additionalActions != null)
				duplicate.additionalActions.setModified(true);

			// Bounds are cloned so moving the copy does not move this widget.
			if (bounds != null)
				duplicate.setBounds((Rectangle2D) bounds.clone());
			else
				duplicate.setBounds(bounds);

		}

		return duplicate;
	}

	@Override
	public void setTitle(String title) {
		// not enabled
	}

	@Override
	public Vector<AnnotationProperties.Type> getPropertyTypes() {
		return supportedTypes;
	}

	@Override
	public String toString() {
		return getAnnotation().getFullName();
	}

	@Override
	protected boolean supportsAdditionalActions() {

		// Additional actions are allowed when the widget has its own dictionary or the field has
		// no field actions.
		if (getDictionary() != annotation.getDict() || getAnnotation().getFieldActions() == null
				|| getAnnotation().getFieldActions().isEmpty())
			return true;

		return false;
	}

	public JavaScriptEngine getScriptHandler() {
		// Assumes the form's document is a BaseDocument; the engine may be null.
		return ((BaseDocument) annotation.getForm().getDocument()).getJavaScriptEngine();
	}

	@Override
	public void buildAppearance() throws PDFException {
	}

	public void releaseResources() throws PDFException {
		// Runs the inherited appearance build that this class's own buildAppearance override
		// skips.
		super.buildAppearance();
	}

	@Override
	public boolean isVisibleByDefault() {
		// Widgets are not visible by default, whatever their flags.
		return false;
	}

	protected void syncDefaultAppearance() {
		// DA is only written back when the parsed appearance no longer matches the stored text.
		if (appearanceChanged) {
			getDictionary().put("DA", new PdfByteString(getAppearance2().getDefaultAppearance()));//$NON-NLS-1$
		}
	}

	public RenderState describe() throws PDFException {
		RenderState desc = new RenderState("widget");

		// Rect is assumed to hold at least four numbers in the order left, bottom, right, top.
		PdfArray rectArray = (PdfArray) annotDict.getResolved("Rect");
		String left = AnnotationCodec.NUMBER_FORMAT.format(rectArray.getResolved(0).doubleValue());
		String bottom = AnnotationCodec.NUMBER_FORMAT.format(rectArray.getResolved(1).doubleValue());
		String right = AnnotationCodec.NUMBER_FORMAT.format(rectArray.getResolved(2).doubleValue());
		String top = AnnotationCodec.NUMBER_FORMAT.format(rectArray.getResolved(3).doubleValue());
		desc.setAttribute("rect", left + "," + bottom + "," + right + "," + top);

		// the page number is only added when the page was found
		int pageIndex = findPageIndex();
		if (pageIndex >= 0) {
			// The page attribute counts from 1, so the first page is 1.
			desc.setAttribute("page", pageIndex + 1);
		}

		// Name and rotation are always written, with the rotation normalized.
		desc.setAttribute("name", getName());

		desc.setAttribute("rotation", getRotationAngle());

		return desc;
	}

	/**
	 * Searches through the pages to determine the page index of this annotation based on the {@link #objectNumber}
	 * and {@link #generation}
	 * 
	 * @return index of the page, or -1 if not found
	 * @throws PDFException
	 */
	private int findPageIndex() throws PDFException {
		// loop through each page
		BaseDocument doc = (BaseDocument) (((FormField) getAnnotation()).getForm()).getDocument();
		// Loads every page's annotations in turn until one matches, so the cost grows with the
		// page count.
		for (int i = 0; i < doc.getPageCount(); i++) {
			PageInfo pageInfo = (PageInfo) doc.getPage(i);
			List annotations = pageInfo.getAnnotations();
			// loop through the annotations on the page
			for (int j = 0; j < annotations.size(); j++) {
				// compare the object number
				PdfRef pdfRef = ((PdfAnnotation) annotations.get(j)).getDictionary().getReference();
				// Both the object and generation numbers must match, so an object number reused
				// with another generation is not taken.
				if (pdfRef.getObjectNumber() == objectNumber) {
					// also compare the generation and return the index if matched
					if (pdfRef.getGeneration() == generation) {
						return i;
					}
				}
			}
		}
		// not found
		return -1;
	}

}
