/*
 * Builds, stores and paints the on/off appearance of a two-state form widget. loadProperties takes
 * the on-state name from the first non-Off key of the AP /N dictionary and may regenerate the
 * streams. updateAppearance builds border operators (plain and highlighted) and caption operators.
 * writeStreams turns them into Off and on-state form XObjects under AP /N and /D, and storeContent
 * copies the same operators into the in-memory Appearance tables. The stateName field is the
 * on-state key shared by these steps, and setStateName renames that key in the PDF dictionaries
 * and the in-memory tables.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.core.form.CatalogForm;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.font.PDFFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.annotation.common.Appearance;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.BeginText;
import com.solvalio.pdf.content.operators.PathOperator;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.EndText;
import com.solvalio.pdf.content.operators.LineWidth;
import com.solvalio.pdf.content.operators.MoveTextPosition;
import com.solvalio.pdf.content.operators.PaintPath;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.SaveState;
import com.solvalio.pdf.content.operators.SetColorSpaceColor;
import com.solvalio.pdf.content.operators.SetDash;
import com.solvalio.pdf.content.operators.SetFont;
import com.solvalio.pdf.content.operators.ShowText;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.form.StateField;
import com.solvalio.pdf.actions.FieldComponent;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.TransformedPoint;
import com.solvalio.util.Diagnostics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public abstract class AbstractFieldAppearance extends WidgetAnnotation implements StateField {
	
	/**
	 * On-state name used when setStateName is given an empty name and when loadProperties finds no
	 * AP dictionary.
	 */
	protected abstract String defaultStateName();

	/**
	 * Key of the caption-bearing appearance in the N and D tables; the other key written is always
	 * "Off".
	 */
	private String stateName;
	

	public AbstractFieldAppearance(double rotationAngle, FormField field, FontLoader fl) {
		super(rotationAngle, field, fl);
	}

	
	@Override
	public String getStateName() {
		return stateName;
	}
	
	
	
	/**
	 * Moves the entries stored under the current name to the new name, then updates the field, the
	 * appearance state and the component. The renames must run before the assignment to
	 * this.stateName, because they look entries up by the old name.
	 */
	public void setStateName(String stateName) {
		if (CharUtils.isEmpty((Object) stateName))
			stateName = defaultStateName();

		PdfObject apo;

		try {
			//	Update the PDF dictionary.
			if (annotDict != null) {
				PdfDictionary pdAP = (PdfDictionary)annotDict.getResolved("AP");
				if (pdAP != null) {
					apo = pdAP.getResolved("N");
					if (apo != null && apo instanceof PdfDictionary) {
						PdfDictionary pdN = (PdfDictionary)apo;
						// The raw entry is moved rather than the resolved one, so an indirect
						// reference stays a reference under the new key.
						PdfObject rawN = pdN.getRaw(this.stateName);
						pdN.removeIgnoreCase(this.stateName);
						pdN.put(stateName, rawN);
					}

					apo = pdAP.getResolved("D");
					if (apo != null && apo instanceof PdfDictionary) {
						PdfDictionary pdD = (PdfDictionary)apo;
						PdfObject rawD = pdD.getRaw(this.stateName);
						pdD.removeIgnoreCase(this.stateName);
						pdD.put(stateName, rawD);
					}
				}
			}
		} catch (Exception e) {}

		//	Update appearance
		Appearance appearance = getAppearance();
		if (appearance != null) {
			Hashtable<String, CatalogForm> ht;
			CatalogForm formXO;

			//	Normal appearance
			ht = (Hashtable)appearance.getNormal();
			// An entry is re-inserted only if one existed under the old name, so an absent old
			// state adds nothing.
			formXO = ht != null ? ht.remove(this.stateName) : null;
			if (formXO != null)
				ht.put(stateName, formXO);

			//	Pressed appearance
			ht = (Hashtable)appearance.getDown();
			formXO = ht != null ? ht.remove(this.stateName) : null;
			if (formXO != null)
				ht.put(stateName, formXO);
		}

		this.stateName = stateName;

		// A widget currently showing Off stays Off; any other state follows the rename.
		if (!CharUtils.objectsEqual((Object) getAppearanceState(), (Object) "Off"))
			setAppearanceState(this.stateName);

		if (getComponent() != null)
			((FieldComponent)getComponent()).setStateName(this.stateName);
	}

	

	@Override
	public void paintContent(Graphics2D g2d) {
		Appearance appearance;
		CatalogForm formXO = null;
		Object appObj = null;

		// The component's pressed and rollover flags choose between the down, rollover and normal
		// appearances, checked in that order.
		FieldComponent fieldComp = (FieldComponent)getComponent();

		if ((appearance = (getAppearance())) != null) {
			if (fieldComp != null && fieldComp.isPressed()) {
				appObj = appearance.getDown();
			} else if (fieldComp != null && fieldComp.isRollover()) {
				appObj = appearance.getRollover();
			} else {
				appObj = (appearance.getNormal());
			}

			// An appearance is either a single CatalogForm or a table keyed by state name; with no
			// appearance state the table is not consulted and nothing is painted.
			if (appObj instanceof CatalogForm)
				formXO = (CatalogForm)appObj;
			else if (appObj instanceof Hashtable && getAppearanceState() != null)
				formXO = ((Hashtable<String, CatalogForm>)appObj).get(getAppearanceState());
			// The chosen form is painted into the widget bounds.
			if (formXO != null)
				formXO.paint(new RenderContext(g2d), bounds);

			//	Paint the focus rectangle if we have keyboard focus.
			if (fieldComp != null && fieldComp.hasFocus()) {
				// Dashed 0.25-unit outline drawn 2 units outside the widget: bounds of 20 by 10
				// give a rectangle from (-2,-2) of 24 by 14. The clip is cleared so the outline
				// can fall outside the widget, then stroke and clip are restored; the colour is
				// left as the border colour.
				Stroke oldStroke = g2d.getStroke();
				float focusDash[] = {0.25f, 0.5f, 0.25f, 0.5f};
				BasicStroke focusStroke = new BasicStroke(0.25f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1f, focusDash, 0);
				g2d.setStroke(focusStroke);
				g2d.setColor(getBorderColor());
				Rectangle2D.Double focusRect = new Rectangle2D.Double(-2, -2, bounds.width + 4, bounds.height + 4);
				Shape oldClip = g2d.getClip();
				g2d.setClip(null);
				g2d.draw(focusRect);
				g2d.setStroke(oldStroke);
				g2d.setClip(oldClip);
			}
		}
	}

	@Override
	protected void loadProperties(PdfDictionary dictionary, PdfResources pdResources, NamedDestinations namedDests, double pageHeight) throws PDFException {
		// The superclass loads the dictionary first, so getBounds, colours and border values are
		// ready before any appearance is built.
		super.loadProperties(dictionary, pdResources, namedDests, pageHeight);
		//	Determine the appearance state if present
		stateName = findOnState(dictionary);

		//	Check for an appearance stream
		PdfDictionary apDict = (PdfDictionary)dictionary.getResolved("AP");

		//	If we don't have an appearance dictionary, set the default state
		//	and rebuild the appearance.
		if (apDict == null) {
			stateName = defaultStateName();
			updateAppearance();
		}
		
		// Even when AP exists, the streams are regenerated if FieldSettings asks for rebuilt
		// appearances.
		if (!FieldSettings.getInstance().isRebuildAppearances()) {
			return;
		}
		rebuildAppearance(dictionary);
	}
	
	
	
	/**
	 * Writes freshly built streams into the given dictionary without touching the in-memory
	 * Appearance, unlike updateAppearance. The absolute x and y of the point from rotateRect serve
	 * as the form width and height.
	 */
	protected void rebuildAppearance(PdfDictionary dictionary) throws PDFException {
		TransformedPoint tRect = CharUtils.rotateRect(Math.toRadians(getRotationAngle()), getBounds());
		Vector<ContentOperator> borderOps = buildBorderOps(Math.abs(tRect.point.getX()), Math.abs(tRect.point.getY()), false);
		Vector<ContentOperator> borderDown = buildBorderOps(Math.abs(tRect.point.getX()), Math.abs(tRect.point.getY()), true);
		Vector<ContentOperator> captionOps = buildCaptionOps(Math.abs(tRect.point.getX()), Math.abs(tRect.point.getY()));
		writeStreams(dictionary, borderOps, borderDown, captionOps);
	}

	
	
	
	
	/**
	 * Returns the first normal appearance state name other than Off, or null.
	 */
	protected static String findOnState(PdfDictionary aDict) throws PDFException {
		Enumeration<String> enames;
		PdfObject apObj;
		PdfDictionary apDict;

		if (aDict != null) {
			apDict = (PdfDictionary)aDict.getResolved("AP");
			if (apDict != null) {
				apObj = apDict.getResolved("N");
				if (apObj == null || !(apObj instanceof PdfDictionary))
					return null;

				apDict = (PdfDictionary) apObj;
				// Example: N keys Off and Yes give "Yes"; N holding only Off, or N being a single
				// stream, gives null.
				for (enames = apDict.keys(); enames.hasMoreElements();) {
					String name = enames.nextElement();
					if (!CharUtils.namesEqual(name, "Off"))
						return name;
				}
			}

		}
		return null;
	}

	//	Make sure there is an AP dictionary and fix up the streams of the
	//	current state in the N and D dictionaries.
	@Override
	protected void updateNormalAppearance() {
		try {
			// Only the streams stored under getStateName in N and D get ensureFontResource; the
			// Off streams are left untouched.
			PdfDictionary dict = (PdfDictionary)getDictionary().getResolved("AP");
			if (dict == null) {
				dict = new PdfDictionary();
				getDictionary().put("AP", dict);
			}
			
			Object obj = dict.getResolved("N");
			if (obj != null && (obj instanceof PdfDictionary)) {
				obj = ((PdfDictionary)obj).getResolved( getStateName() );
				if (obj != null && (obj instanceof PdfStream)) {
					ensureFontResource( (PdfStream)obj );
				}
			}
			
			obj = dict.getResolved("D");
			if (obj != null && obj instanceof PdfDictionary) {
				obj = ((PdfDictionary)obj).getResolved( getStateName() );
				if (obj != null && obj instanceof PdfStream) {
					ensureFontResource( (PdfStream)obj );
				}
			}
			
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/** A new value keeps the state appearances the widget has; a missing one is made. */
	@Override
	public void updateAppearance2() throws PDFException {
		PdfObject n = getDictionary().getResolved("AP") instanceof PdfDictionary ? ((PdfDictionary) getDictionary().getResolved("AP")).getResolved("N") : null;
		// Example: N holding Off and Yes with state Yes rebuilds nothing; a missing AP, a stream
		// N, or no Yes entry triggers updateAppearance.
		if (!(n instanceof PdfDictionary) || ((PdfDictionary) n).getResolved(getStateName()) == null)
			updateAppearance();
	}

	@Override
	public void updateAppearance() {
		// Writes to annotDict first, then mirrors the same operator lists into memory so the
		// painted and saved appearances match. Failures are swallowed and printed only when
		// debugging is enabled.
		try {
			TransformedPoint tRect = CharUtils.rotateRect(Math.toRadians(getRotationAngle()), getBounds());
			Vector<ContentOperator> borderOps = buildBorderOps(Math.abs(tRect.point.getX()), Math.abs(tRect.point.getY()), false);
			Vector<ContentOperator> borderDown = buildBorderOps(Math.abs(tRect.point.getX()), Math.abs(tRect.point.getY()), true);
			Vector<ContentOperator> captionOps = buildCaptionOps(Math.abs(tRect.point.getX()), Math.abs(tRect.point.getY()));
			writeStreams(annotDict, borderOps, borderDown, captionOps);
			storeContent(borderOps, borderDown, captionOps);

		} catch (Exception e) {
			if (Diagnostics.isDebugEnabled())
				e.printStackTrace();
		}
	}

	/**
	 * Build the content ops for the border presentation (/Off or /N appearance
	 * state).
	 */
	protected Vector<ContentOperator> buildBorderOps(double width, double height, boolean highlite) throws PDFException {
		// Operators come in this order: background fill, the two bevel bands, then the stroked
		// border. highlite selects the pressed look used for the D appearance.
		Vector<ContentOperator> borderOps = new Vector<ContentOperator>();

		// Add background color if it's non-transparent
		if (getBackground() != null || highlite) {
			Color bgColor = (getBackground() == null) ? Color.white : getBackground();
			// The pressed background is white when none is set, and it is darkened except for
			// beveled and underline styles.
			if (highlite && getBorderStyle() != 'B' && getBorderStyle() != 'U') {
				bgColor = bgColor.darker();
			}

			// Components are scaled from 0–255 to 0–1: red 255, green 128, blue 0 become 1.0,
			// about 0.502 and 0.0.
			float[] bgCompArray = { bgColor.getRed() / 255.0f, bgColor.getGreen() / 255.0f, bgColor.getBlue() / 255.0f };
			borderOps.add(new SetColorSpaceColor(bgCompArray, null, true));

			GeneralPath gp = new GeneralPath(new Rectangle2D.Double(0, 0, width, height));
			ContentOperator fillOp = new PaintPath(gp, "f", null);
			borderOps.add(fillOp);
		}
		
		// Beveled (B) and inset (I) borders are drawn as two L-shaped bands between one and two
		// border widths in from the edge. With width 20, height 10 and border 1, the top-left band
		// runs (1,1)-(1,9)-(19,9)-(18,8)-(2,8)-(2,2) and the bottom-right band runs
		// (19,9)-(19,1)-(1,1)-(2,2)-(18,2)-(18,8).
		if (getBorderWidth() > 0) {
			// Handle beveled borders - note, this requires filling.
			if (getBorderStyle() == 'B' || getBorderStyle() == 'I') {
				boolean isBeveled = getBorderStyle() == 'B';
				Color topLeftColor = isBeveled ? Color.white : Color.gray;
				if (highlite) {
					Color onStateColor = (getBackground() == null) ? Color.gray.brighter() : getBackground().darker();
					topLeftColor = isBeveled ? onStateColor : Color.black;
				}
				float[] topLeftBgColorComps = { topLeftColor.getRed() / 255f, topLeftColor.getGreen() / 255f, topLeftColor.getBlue() / 255f };
				// A beveled widget with a background gets the darker background on the lower
				// right; other cases use a lighter gray, and the pressed look uses white.
				Color bottomRightColor = isBeveled && getBackground() != null ? getBackground().darker() : Color.gray.brighter();
				if (highlite) {
					bottomRightColor = Color.white;
				}
				float[] bottomRightBgColorComps = { bottomRightColor.getRed() / 255f, bottomRightColor.getGreen() / 255f, bottomRightColor.getBlue() / 255f };

				GeneralPath gpTL = new GeneralPath();
				gpTL.moveTo((float) getBorderWidth(), (float) getBorderWidth());
				gpTL.lineTo((float) getBorderWidth(), (float) (height - getBorderWidth()));
				gpTL.lineTo((float) (width - getBorderWidth()), (float) (height - getBorderWidth()));
				gpTL.lineTo((float) (width - 2 * getBorderWidth()), (float) (height - 2 * getBorderWidth()));
				gpTL.lineTo((float) getBorderWidth() * 2, (float) (height - 2 * getBorderWidth()));
				gpTL.lineTo((float) getBorderWidth() * 2, (float) getBorderWidth() * 2);
				gpTL.closePath();

				GeneralPath gpBR = new GeneralPath();
				gpBR.moveTo((float) (width - getBorderWidth()), (float) (height - getBorderWidth()));
				gpBR.lineTo((float) (width - getBorderWidth()), (float) getBorderWidth());
				gpBR.lineTo((float) getBorderWidth(), (float) getBorderWidth());
				gpBR.lineTo((float) getBorderWidth() * 2, (float) getBorderWidth() * 2);
				gpBR.lineTo((float) (width - 2 * getBorderWidth()), (float) getBorderWidth() * 2);
				gpBR.lineTo((float) (width - 2 * getBorderWidth()), (float) (height - 2 * getBorderWidth()));
				gpBR.closePath();

				borderOps.add(new SetColorSpaceColor(topLeftBgColorComps, null, true));

				ContentOperator paintingOp = new PaintPath(gpTL, "f", null);
				borderOps.add(paintingOp);

				borderOps.add(new SetColorSpaceColor(bottomRightBgColorComps, null, true));

				paintingOp = new PaintPath(gpBR, "f", null);
				borderOps.add(paintingOp);
			}

			// Border
			//	If the border width is larger than zero, draw it.
			if (getBorderColor() != null) {
				Shape shape = null;

				float[] borderRgb = { getBorderColor().getRed() / 255f, getBorderColor().getGreen() / 255f, getBorderColor().getBlue() / 255f };
				// The border color uses the flag false (stroking), unlike the fills above, because the border
				// is painted with "s" (close and stroke).
				borderOps.add(new SetColorSpaceColor(borderRgb, null, false));

				// A width of 1 is written as no operator at all.
				if (getBorderWidth() != 1.0)
					borderOps.add(new LineWidth((float) getBorderWidth()));

				// Set dash pattern
				if (getBorderStyle() == 'D') {
					// A default dash of 3 units is stored on the widget through setDashPattern, so
					// later builds reuse it.
					if (getDashPattern() == null) {
						setDashPattern(new float[] { 3.0f });
					}
					SetDash newDash = new SetDash(getDashPattern(), 0.0f);
					borderOps.add(newDash);
				}

				// Underline draws one line half a border width above the bottom (border 2 puts it
				// at y=1). Other styles stroke a rectangle inset by half the width so the stroke
				// stays inside the box: border 2 and width 20 give x=1 and width 18.
				if (getBorderStyle() == 'U') {
					shape = new GeneralPath(new Line2D.Double(0, (double) getBorderWidth() / 2, width, (double) getBorderWidth() / 2));
				} else {
					shape = new GeneralPath(new Rectangle2D.Double((double) getBorderWidth() / 2, (double) getBorderWidth() / 2, width - getBorderWidth(), height - getBorderWidth()));
				}

				ContentOperator paint = new PaintPath(shape, "s", null);
				borderOps.add(paint);
			}
		}

		return borderOps;
	}
	
	
	/**
	 * Caption operators sit between SaveState and RestoreState, so the font and colour they set do
	 * not leak into operators written after them.
	 */
	protected Vector<ContentOperator> buildCaptionOps(double width, double height) throws PDFException {
		Vector<ContentOperator> captionOps = new Vector<ContentOperator>();
		captionOps.add(new SaveState());
		captionOps.add(new PathOperator(new Rectangle2D.Double(0, 0, width, height)));
		
		captionOps.add(new BeginText());

		float size = getAppearance2().getTextSize();
		// A text size of 0 means auto size: 62% of the smaller bounds dimension, so bounds of 20
		// by 12 give 7.44. The size is also stored through setFontSize.
		if (size == 0)
			setFontSize(size = (float)Math.min(getBounds().getHeight() * .62, getBounds().getWidth() * .62));

		captionOps.add(new SetFont(getTextStyle().withSize(size), getAppearance2().getFontName()));
		captionOps.add(new SetColorSpaceColor(getAppearance2().getColorComponents(), getAppearance2().getColorSpace(), true));

		PDFFont captionFont = getTextStyle();
		// Example: height 12, ascent 7 and descent 2 give (12 - 7 + 2) / 2 = 3.5.
		double verticalOffset = (height - captionFont.getAscent() + captionFont.getDescent()) / 2;

		//	A caption of "8" is drawn as "5"
		String captionDesc = getCaption();
		if (CharUtils.namesEqual(getCaption(), "8"))
			captionDesc = "5";

		//	Encode the string; a caption the font has no Unicode for (ZapfDingbats "4") is its codes
		char[] captionChars = captionDesc.isEmpty() || getTextStyle().getEncoding().indexOf(captionDesc.charAt(0)) < 0 ? captionDesc.toCharArray() : encodeWithFont(captionDesc, getTextStyle());
		// Centered on the width of the first character of getCaption(), e.g. width 20 and glyph 6
		// gives 7. An empty caption is centered on zero width.
		double startHorizontalOffset = (width - (captionDesc.isEmpty() ? 0 : captionFont.getWidthOf(getCaption().charAt(0)))) / 2;

		captionOps.add(new MoveTextPosition(startHorizontalOffset, verticalOffset));

		// An empty caption still produces a BT/ET pair, just without ShowText.
		if (captionChars != null && captionChars.length > 0) {
			captionOps.add(new ShowText(captionChars, null));
		}
		captionOps.add(new EndText());
		captionOps.add(new RestoreState());

		return captionOps;
	}


	
	/**
	 * Write the Off and appearance state form xobjects using the caption ops
	 * per the arguments.
	 */
	private void writeStreams(PdfDictionary annotDict, Vector<ContentOperator> borderOps, Vector<ContentOperator> borderDown, Vector<ContentOperator> captionOps) throws PDFException {
		// Produces four forms: N/Off holds the border, N/state holds the border plus the caption,
		// and D/Off and D/state hold the same using borderDown. A null dictionary writes nothing.
		if (annotDict == null)
			return;

		syncDefaultAppearance();

		PdfDictionary pdAP;

		pdAP = (PdfDictionary)annotDict.getResolved("AP");
		if (pdAP == null) {
			pdAP = new PdfDictionary();
			annotDict.put("AP", pdAP);
		}

		// Normal state
		PdfDictionary pdN = (PdfDictionary)pdAP.getResolved("N");
		if (pdN == null) {
			pdN = new PdfDictionary();
			pdAP.put("N", pdN);
		}

		// Create a ContentStreamBuilder and set the border ops
		ContentStream csb = new ContentStream();
		int size = borderOps.size();
		for (int i = 0; i < size; i++) {
			ContentOperator op = (ContentOperator) borderOps.get(i);
			op.writeTo(csb);
		}
		
		// BBox is the rotated size, and Matrix lists the rotateRect transform in PDF order a b c d
		// e f. Each form receives deep copies so no array object is shared between streams.
		TransformedPoint tRect = CharUtils.rotateRect(Math.toRadians(getRotationAngle()), getBounds());
		PdfArray bbox = new PdfArray();
		bbox.add(new RealNumber(0.0));
		bbox.add(new RealNumber(0.0));
		bbox.add(new RealNumber(Math.abs(tRect.point.getX())));
		bbox.add(new RealNumber(Math.abs(tRect.point.getY())));
		PdfArray matrix = new PdfArray();
		matrix.add(new RealNumber(tRect.transform.getScaleX()));
		matrix.add(new RealNumber(tRect.transform.getShearY()));
		matrix.add(new RealNumber(tRect.transform.getShearX()));
		matrix.add(new RealNumber(tRect.transform.getScaleY()));
		matrix.add(new RealNumber(tRect.transform.getTranslateX()));
		matrix.add(new RealNumber(tRect.transform.getTranslateY()));
				
		// With no border operators N gets no Off form, while D/Off is always written.
		if (borderOps.size() == 0) {
			pdN.removeIgnoreCase("Off");
		} else {
		
			// Off state
			PdfStream formXO = newCatalogForm();
			pdN.addIndirect("Off", formXO);
			formXO.put("BBox", bbox.copyDeep());
			formXO.put("Matrix", matrix.copyDeep());
			// Add borderOps
			formXO.setFlateData(csb.getBytes());
		}

		// On state
		// Reuse the CSB, but add captionOps to its stream.
		size = captionOps.size();
		for (int i = 0; i < size; i++) {
			ContentOperator op = (ContentOperator) captionOps.get(i);
			op.writeTo(csb);
		}

		PdfStream formXO = newCatalogForm();
		pdN.addIndirect(getStateName(), formXO);
		formXO.put("BBox", bbox.copyDeep());
		formXO.put("Matrix", matrix.copyDeep());
		// Add border and caption ops
		formXO.setFlateData(csb.getBytes());
		
		PdfDictionary formResource = (PdfDictionary) formXO.getResolved("Resources");
		// A missing Font resource is added by updateNormalAppearance; the same check repeats after
		// D is written, since D's on-state stream does not exist yet at this point.
		if ((formResource == null) || (formResource != null && formResource.getResolved("Font") == null)) {
			updateNormalAppearance();
		}		

		// Down state
		PdfDictionary pdD = (PdfDictionary) pdAP.getResolved("D");
		if (pdD == null) {
			pdD = new PdfDictionary();
			pdAP.put("D", pdD);
		}

		// Reset the content stream stuff
		csb = new ContentStream();
		size = borderDown.size();
		for (int i = 0; i < size; i++) {
			ContentOperator op = (ContentOperator) borderDown.get(i);
			op.writeTo(csb);
		}

		formXO = newCatalogForm();
		pdD.addIndirect("Off", formXO);
		formXO.put("BBox", bbox.copyDeep());
		formXO.put("Matrix", matrix.copyDeep());
		// Add borderOps
		formXO.setFlateData(csb.getBytes());

		// On state
		// Reuse the CSB, but add captionOps to its stream.
		size = captionOps.size();
		for (int i = 0; i < size; i++) {
			ContentOperator op = (ContentOperator) captionOps.get(i);
			op.writeTo(csb);
		}

		formXO = newCatalogForm();
		pdD.addIndirect(getStateName(), formXO);
		formXO.put("BBox", bbox.copyDeep());
		formXO.put("Matrix", matrix.copyDeep());
		// Add border and caption ops
		formXO.setFlateData(csb.getBytes());
		
		formResource = (PdfDictionary) formXO.getResolved("Resources");
		if ((formResource == null) || (formResource != null && formResource.getResolved("Font") == null)) {
			updateNormalAppearance();
		}	
	}

	/**
	 * Return an initialized Form XObject Stream
	 * 
	 * @return a new Form XObject with correct Subtype, Type and FormType values
	 *         set.
	 */
	protected PdfStream newCatalogForm() {
		PdfStream formXO = new PdfStream();
		formXO.put("FormType", new PdfInteger(1));
		formXO.put("Subtype", new PdfName("Form"));
		formXO.put("Type", new PdfName("XObject"));
		return formXO;
	}

	/**
	 * Store the given content ops into the in-memory appearance streams.
	 * <p>
	 * Intended to be called after writing the ops to the PDF's Form XObject
	 * stream.
	 * 
	 * @param borderOps
	 * @param borderDown
	 * @param captionOps
	 */
	@SuppressWarnings("unchecked")
	private void storeContent(List<ContentOperator> borderOps, List<ContentOperator> borderDown, List<ContentOperator> captionOps) {
		// Replaces, in place, the operator lists of the in-memory forms in the normal and down
		// tables. The on-state lists receive the border operators followed by the caption
		// operators, matching the bytes writeStreams wrote.
		Appearance appearance;

		// Store the in-memory objects, too
		if ((appearance = getAppearance()) != null) {
			Hashtable<String, CatalogForm> normal = (Hashtable<String, CatalogForm>) appearance.getNormal();

			CatalogForm formXO = normal.get("Off");

			//	Without an in-memory Off state, rebuild the appearance instead
			if (formXO == null && borderOps.size() > 0) {
				try {
					setAppearance( AnnotationCodec.readAppearance(getAppearanceDictionary(), getDocument(), null) );
					setNeedsAppearance( false );
					return;
				} catch(Exception e) {
					if(Diagnostics.isDebugEnabled())
						e.printStackTrace();
				}
			}
			List<ContentOperator> contentOps = null;
			if (formXO != null) {
				contentOps = (formXO).getOperators();
				if (contentOps == null)
					contentOps = new Vector<ContentOperator>();
				contentOps.clear();
				CharUtils.insertAll(contentOps, borderOps, 0);
			}

			formXO = (CatalogForm) normal.get(getStateName());
			contentOps = formXO.getOperators();
			if (contentOps == null)
				contentOps = new Vector<ContentOperator>();
			contentOps.clear();
			CharUtils.insertAll(contentOps, borderOps, 0);
			// Caption operators are inserted at index borderOps.size(), directly after the border.
			CharUtils.insertAll(contentOps, captionOps, borderOps.size());

			Hashtable<String, CatalogForm> down = (Hashtable<String, CatalogForm>) appearance.getDown();

			formXO = down.get("Off");
			contentOps = formXO.getOperators();
			if (contentOps == null)
				contentOps = new Vector<ContentOperator>();
			contentOps.clear();
			CharUtils.insertAll(contentOps, borderDown, 0);

			formXO = down.get(getStateName());
			contentOps = formXO.getOperators();
			if (contentOps == null)
				contentOps = new Vector<ContentOperator>();
			contentOps.clear();
			CharUtils.insertAll(contentOps, borderDown, 0);
			CharUtils.insertAll(contentOps, captionOps, borderDown.size());
		} else {
			// With no in-memory appearance yet, one is read from the dictionary just written.
			try {
				setAppearance( AnnotationCodec.readAppearance(getAppearanceDictionary(), getDocument(), null) );
				setNeedsAppearance( false );
			} catch(Exception e) {
			}
		}

	}
}
