/*
 * Models a PDF text form field, keeping a plain value and, when the rich-text flag is set, a
 * rich-text value, and mirrors both into the field dictionary's V and RV entries, into a bound XFA
 * node and into the widgets' editing components. Values set from code, from user edits, from
 * scripts, from XFA data or by reset all go through applyValue. applyValue runs keystroke and
 * validate scripts for plain fields, stores the result, and then refreshes widgets and notifies
 * the document. Layout data is read from the XFA node found in init: insets, line height, vertical
 * alignment, date and picture formats. Export, XML and stream output pass the effective value
 * through getLimitedValue, which in evaluation mode counts values and may substitute a marker.
 */
package com.solvalio.pdf.font;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.core.document.DocumentUtil;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.font.PDFFont;
import com.solvalio.core.text.encoding.TextEncoder;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.JavaScriptAction;
import com.solvalio.pdf.annotation.ui.FieldEditor;
import com.solvalio.pdf.annotation.ui.RichTextComponent;
import com.solvalio.pdf.annotation.ui.TextFieldComponent;
import com.solvalio.pdf.annotation.widgets.RichTextUtil;
import com.solvalio.pdf.annotation.TextWidget;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.form.EditableTextField;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.javascript.Event;
import com.solvalio.pdf.javascript.QJSUtil;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.support.ScriptEnvironment;
import com.solvalio.util.Diagnostics;
import com.solvalio.xml.RenderState;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class TextFormField extends FormField implements EditableTextField {
	/**
	 * Regular text string value
	 */
	private String value;
	/**
	 * Rich text string value
	 */
	private String richValue;

	/**
	 * Style used by getCssStyle when the field has no default appearance; it is public, static and
	 * mutable, so a change affects every field that has not yet cached its style.
	 */
	public static String defaultStyle = "font-family:Helvetica; font-size:12pt; font-weight:normal; font-style:normal; color:#000000; text-align:left; text-valign:top"; //$NON-NLS-1$

	/**
	 * Cached result of getCssStyle, or a DS string from initFromDescriptor; once non-null it is
	 * never rebuilt from the default appearance.
	 */
	private String cssStyle;

	/**
	 * Zero means no limit, as setMaxLength only truncates when this is non-zero.
	 */
	private int maxLength;
	/**
	 * Set only in init from an XFA barcode element; when non-null, isBarcode is true and
	 * readNodeValue may refuse values through acceptsValue.
	 */
	private BarcodeHandler barcodeHandler;

	/**
	 * Created lazily by addListener; notified by setDoNotScroll and setMaxLength.
	 */
	private Vector<TextFieldListener> listeners3;
	/**
	 * Both formats are set only for XFA dateTimeEdit fields, starting as "MMM d, yyyy" and
	 * replaced from picture strings; keystrokeDateFormat comes from an AFDate_Keystroke script
	 * instead.
	 */
	private SimpleDateFormat valueDateFormat;
	private SimpleDateFormat bindDateFormat;
	private SimpleDateFormat keystrokeDateFormat;
	/**
	 * Built in init only when a format element exists and no value date format was set.
	 */
	private PictureFormatter formatter;

	public static final String TYPE_Tx = "Tx"; //$NON-NLS-1$
	public static final String TYPE_TEXTFIELD = "TextField"; //$NON-NLS-1$
	public static final String TYPE_BARCODE = "Barcode"; //$NON-NLS-1$

	public TextFormField(AcroForm form, FormField parent, PdfDictionary dict, PdfResources inheritedResources, int inheritedFlags, int quadding, NamedDestinations namedDests) throws PDFException {
		super(form, parent, dict, inheritedResources, inheritedFlags, quadding, namedDests);

		// These fields have no initializers, so anything assigned to them by overridden methods
		// during the superclass constructor is kept; otherwise both values start as empty strings
		// rather than null.
		if (value == null) {
			value = "";
			richValue = "";
		}

	}

	public BarcodeHandler getBarcodeHandler() {
		return barcodeHandler;
	}

	@Override
	public String getFieldType() {
		return TYPE_Tx;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Get the rich text value, or null if not in rich text mode.
	 */
	@Override
	public String getRichTextValue() {
		if (isRichText()) {
			return richValue;
		} else {
			return null;
		}
	}

	/**
	 * Get the current effective value, which may be the rich text value.
	 */
	public String getEffectiveValue() {
		if (isRichText()) {
			return richValue;
		} else {
			return value;
		}
	}

	/**
	 * Return the CSS style string for this field.
	 */
	public String getCssStyle() {
		// The first call builds the style from the default appearance and caches it, so later font
		// or alignment changes are not reflected unless cssStyle is replaced.
		if (cssStyle == null) {
			DefaultAppearance da = getResources();
			if (da == null) {
				cssStyle = defaultStyle;
			} else {
				cssStyle = "";
				if (da.getFont() != null) {
					PDFFont f = da.getFont();

					cssStyle += String.format("font-family:%s", f.getResolvedName());
					cssStyle += String.format(";font-size:%.1f", f.getSize());
					int fontFlags = f.getStyle();
					// bit 1: bold, bit 2: italic
					if ((fontFlags & 1) != 0) {
						cssStyle += ";font-weight:bold";
					}
					if ((fontFlags & 2) != 0) {
						cssStyle += ";font-style:italic";
					}
				}

				// Only a non-black fill adds a colour, written as six hex digits; for example,
				// pure red (255,0,0) gives FF0000.
				Color fontColor = (Color) da.getFillColor();
				if (!fontColor.equals(Color.BLACK)) {
					cssStyle += String.format(";color=%02X%02X%02X", fontColor.getRed(), fontColor.getGreen(), fontColor.getBlue()); //$NON-NLS-1$
				}

				// Quadding: 1 is centered, 2 is right aligned.
				if (getAlignment() == 1) {
					cssStyle += ";text-align:center"; //$NON-NLS-1$
				} else if (getAlignment() == 2) {
					cssStyle += ";text-align:right"; //$NON-NLS-1$
				}

			} // end if da not null.
		}
		return cssStyle;
	}


	/**
	 * Appends the URL-encoded name=value pair of this field.
	 */
	@Override
	protected void appendValue(StringBuffer str, boolean exportEmpty) throws UnsupportedEncodingException {
		// isDisplayable is true for an empty value, so empty fields are skipped unless exportEmpty
		// is set, and are then exported as an empty value. For example, full name "a b" with value
		// "x&y" appends "a+b=x%26y".
		if (!exportEmpty && isDisplayable()) return;
		String value = isDisplayable() ? "" : getEffectiveValue();
		str.append(URLEncoder.encode(getFullName(), "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public double getLineHeight(double defValue) {
		if (node != null) {
			RenderState para = node.getElement("para"); //$NON-NLS-1$
			if (para != null) {
				String lineHeight = para.getAttribute("lineHeight"); //$NON-NLS-1$
				if (lineHeight != null) {
					// Converts millimetres to points; for example, a 10mm line height gives 10 /
					// 25.4 * 72 ≈ 28.35pt.
					return XfaMeasurement.toMillimeters(lineHeight) / 25.4 * 72.0;
				}
			}
		}
		return defValue;
	}


	public boolean hasLineHeight() {
		if (node != null) {
			RenderState para = node.getElement("para"); //$NON-NLS-1$
			if (para != null) {
				String lineHeight = para.getAttribute("lineHeight"); //$NON-NLS-1$
				if (lineHeight != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With an XFA node, the result is CENTER for "middle", BOTTOM for "bottom" and TOP otherwise;
	 * the align argument is returned only when there is no node.
	 */
	public int getVerticalAlignment(int align) {
		if (node != null) {
			RenderState para = node.getElement("para"); //$NON-NLS-1$
			if (para != null) {
				String vAlign = para.getAttribute("vAlign"); //$NON-NLS-1$
				if (vAlign != null) {
					if (vAlign.equalsIgnoreCase("middle")) { //$NON-NLS-1$
						return SwingConstants.CENTER;
					} else if (vAlign.equalsIgnoreCase("bottom")) { //$NON-NLS-1$
						return SwingConstants.BOTTOM;
					}
				}
			}
			// Top is the default.
			return SwingConstants.TOP;
		}
		return align;
	}

	/**
	 * The names are tried in array order, so the first listed name that exists wins, not the first
	 * child in the document.
	 */
	private RenderState findFirstChild(RenderState parent, String[] names) {
		for (int idx = 0; idx < names.length; ++idx) {
			RenderState result = parent.getElement(names[idx]);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Search order for the child of the ui element whose margin and border give the insets.
	 */
	private static final String UI_NAMES[] = {
		"textEdit",
		"numericEdit",
		"dateTimeEdit",
		"passwordEdit",
		"barcode",
		"button",
		"checkButton",
		"choiceList",
		"defaultUi",
		"imageEdit",
		"signature"
	};

	private RenderState getUiNode() {
		if (node != null) {
			RenderState result = node.getElement("ui"); //$NON-NLS-1$
			if (result != null) {
				return findFirstChild(result, UI_NAMES);
			}
		}

		return null;
	}

	/**
	 * Without a ui child the default is returned. A ui child with no margin gives 0. An explicit
	 * margin attribute wins. Otherwise the visible border's edge for this side sets the inset, and
	 * a hidden border or edge gives 0.
	 */
	private double computeInset(double def, String name, int defSide) {
		double result = 0.0;
		RenderState ui = getUiNode();

		if (ui != null) {
			RenderState margin = ui.getElement("margin"); //$NON-NLS-1$
			if (margin != null) {
				String val = margin.getAttribute(name);
				if (val != null) {
					// Margin values are converted from millimetres to points, so "2mm" gives about
					// 5.67pt.
					result = XfaMeasurement.toMillimeters(val) / 25.4 * 72.0;
				} else {
					RenderState border = ui.getElement("border"); //$NON-NLS-1$
					if (border != null && !CharUtils.isEqual(border.getAttribute("presence"), "hidden")) { //$NON-NLS-1$ //$NON-NLS-2$
						double borderWidth = 0.17638888888888887; // 0.5pt in millimetres
						Vector<RenderState> edges = border.getElements("edge"); //$NON-NLS-1$
						if (edges != null && edges.size() > 0) {
							RenderState edge;
							// defSide indexes the edge list as top 0, right 1, bottom 2, left 3;
							// when fewer edges are listed, the last is used, so a single edge
							// serves all four sides.
							if (defSide < edges.size()) {
								edge = edges.get(defSide);
							} else {
								edge = edges.get(edges.size() - 1);
							}

							if (CharUtils.isEqual(edge.getAttribute("presence"), "hidden")) { //$NON-NLS-1$ //$NON-NLS-2$
								return 0.0;
							}

							val = edge.getAttributeOrDefault("thickness", "0.5pt"); //$NON-NLS-1$ //$NON-NLS-2$
							borderWidth = XfaMeasurement.toMillimeters(val);
							String style = edge.getAttributeOrDefault("stroke", "solid"); //$NON-NLS-1$ //$NON-NLS-2$
							if (style.equalsIgnoreCase("embossed") || style.equalsIgnoreCase("etched") ||  //$NON-NLS-1$ //$NON-NLS-2$
									style.equalsIgnoreCase("lowered") || style.equalsIgnoreCase("raised")) { //$NON-NLS-1$ //$NON-NLS-2$
								// Three-dimensional stroke styles count as twice the stated
								// thickness.
								borderWidth *= 2.0;
							}

						} // end if edges exist.
						result = borderWidth / 25.4 * 72.0; // Convert the border to points.
						// Example: a default 0.5pt solid edge is 0.17639mm, which gives 0.5pt and
						// then a 1.0pt inset; an embossed edge gives 2.0pt.
						result *= 2.0; // The inset covers the border twice.
					} else {
						result = 0.0;
					}
				}
			} else {
				result = 0.0;
			}

		} else {
			result = def;
		}

		return result;
	}

	/**
	 * The side index passed here picks the left edge, the fourth entry of an XFA border's edge
	 * list.
	 */
	public double getLeftInset(double defInset) {
		return computeInset(defInset, "leftInset", 3); //$NON-NLS-1$
	}

	public double getRightInset(double defInset) {
		return computeInset(defInset, "rightInset", 1); //$NON-NLS-1$
	}

	public double getBottomInset(double defInset) {
		return computeInset(defInset, "bottomInset", 2); //$NON-NLS-1$
	}

	public double getTopInset(double defInset) {
		return computeInset(defInset, "topInset", 0); //$NON-NLS-1$
	}

	@Override
	protected boolean isDisplayable() {
		// True when the plain value is null or empty; isEmpty, appendValue and clearBinding rely
		// on this meaning.
		return CharUtils.isEmpty(getValue());
	}

	@Override
	public boolean isMultiline() {
		// Field flag bit 13 (0x1000) is the standard PDF multiline flag; the other flag accessors
		// below test bits 14, 21, 23, 24, 25 and 26 in the same way.
		if ((getFlags() & 0x1000) > 0) {
			return true;
		}
		return false;
	}

	public void setMultiline(boolean b) {
		if (b) {
			setFlags(getFlags() | 0x1000);
		} else {
			setFlags(getFlags() & ~0x1000);
		}
	}

	public boolean isPassword() {
		if ((getFlags() & 0x2000) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Turning password mode on also drops the stored V value and every widget's AP appearance
	 * stream, so the old text is no longer kept in the file.
	 */
	public void setPassword(boolean b) {
		if (b) {
			setFlags(getFlags() | 0x2000);
			if (dict != null) {
				dict.removeIgnoreCase("V"); //$NON-NLS-1$
			}
		} else {
			setFlags(getFlags() & ~0x2000);
		}

		// Every widget's appearance is invalidated in both directions so it is redrawn in the new
		// mode.
		for (int i = 0; i < getWidgets().size(); i++) {
			((WidgetAnnotation) getWidgets().get(i)).invalidateAppearance();
			if (b) {
				PdfDictionary widgetDict = ((WidgetAnnotation) getWidgets().get(i)).getDictionary();
				if (widgetDict != null) {
					widgetDict.removeIgnoreCase("AP"); //$NON-NLS-1$
				}
			}
		}
	}

	public boolean isComb() {
		if ((getFlags() & 0x1000000) > 0) {
			return true;
		}
		return false;
	}

	public void setComb(boolean b) {
		if (b) {
			setFlags(getFlags() | 0x1000000);
		} else {
			setFlags(getFlags() & ~0x1000000);
		}
	}

	public boolean isDoNotScroll() {
		if ((getFlags() & 0x800000) > 0) {
			return true;
		}
		return false;
	}

	public void setDoNotScroll(boolean b) {
		if (b) {
			setFlags(getFlags() | 0x800000);
		} else {
			setFlags(getFlags() & ~0x800000);
		}
		// Of the flag setters, only this one and setMaxLength notify listeners.
		notifyListeners();
	}

	public boolean isDoNotSpellCheck() {
		if ((getFlags() & 0x400000) > 0) {
			return true;
		}
		return false;
	}

	public void setDoNotSpellCheck(boolean b) {
		if (b) {
			setFlags(getFlags() | 0x400000);
		} else {
			setFlags(getFlags() & ~0x400000);
		}
	}

	public boolean isFileSelect() {
		if ((getFlags() & 0x100000) > 0) {
			return true;
		}
		return false;
	}

	public void setFileSelect(boolean b) {
		if (b) {
			setFlags(getFlags() | 0x100000);
		} else {
			setFlags(getFlags() & ~0x100000);
		}
	}

	@Override
	public boolean isRichText() {
		if ((getFlags() & 0x2000000) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Set the rich text mode for the field.
	 */
	public void setRichText(boolean b) {
		// Switching rich text on builds richValue from the plain value only when none exists yet;
		// switching it off clears richValue and removes RV.
		if (b) {
			setFlags(getFlags() | 0x2000000);
		} else {
			setFlags(getFlags() & ~0x2000000);
		}

		if (isRichText() && richValue == null) {
			richValue = RichTextUtil.toRichText(value, getCssStyle());
		} else if (!isRichText()) {
			richValue = "";
			dict.removeIgnoreCase("RV"); //$NON-NLS-1$
		}

		updateComponents(true);
	}

	@Override
	protected void loadFromDict(PdfDictionary dict) throws PDFException {
		// Before the base class loads the dictionary, a rich field that has V but no RV gets an
		// RV: V is used as is if it is already rich markup, otherwise it is wrapped using the
		// current CSS style, for example V "Hi" becomes rich text for "Hi".
		if (this.isRichText() && dict.getRaw("RV") == null && dict.getRaw("V") != null) { //$NON-NLS-1$ //$NON-NLS-2$
			PdfObject v = dict.getResolved("V"); //$NON-NLS-1$
			String richStr = RichTextUtil.isRichText(v.getString()) ? v.getString() : RichTextUtil.toRichText(v.getString(), this.getCssStyle());
			dict.put("RV", new PdfByteString(richStr)); //$NON-NLS-1$
		}
		super.loadFromDict(dict);
	}

	@Override
	protected void initFromDescriptor(FormField fld, PdfDictionary dict) throws PDFException {
		if (dict != null) {
			PdfObject oValue = dict.getResolved("V"); //$NON-NLS-1$
			if (oValue != null) {
				// V seeds the plain value; for rich fields, the RV handling below may overwrite
				// it.
				value = oValue.getString();
			}
			if (this.isRichText()) {
				PdfObject v = dict.getResolved("RV"); //$NON-NLS-1$
				if (v != null) {
					richValue = RichTextUtil.isRichText(v.getString()) ? v.getString() : RichTextUtil.toRichText(v.getString(), this.getCssStyle());
					// When RV exists, it wins: the plain value is derived from it and written back
					// to V so that V and RV agree.
					value = RichTextUtil.isRichText(richValue) ? RichTextUtil.toPlainText(richValue) : richValue;
					dict.put("V", new PdfByteString(value)); //$NON-NLS-1$
				} else if (value != null) {
					richValue = RichTextUtil.toRichText(value, this.getCssStyle());
					dict.put("RV", new PdfByteString(richValue)); //$NON-NLS-1$
				}
			}

			// DS is read after the RV conversions above, which therefore used the style derived
			// from the default appearance; DS then replaces the cached style for later
			// conversions.
			PdfObject oCssStyle = dict.getResolved("DS"); //$NON-NLS-1$
			if (oCssStyle != null) {
				this.cssStyle = oCssStyle.getString();
			}

			// Any remaining non-markup rich value is wrapped once more, using the DS style if one
			// was present.
			if ((!CharUtils.isEmpty(richValue) && !RichTextUtil.isRichText(richValue))) {
				richValue = RichTextUtil.toRichText(richValue, this.getCssStyle());
			}

			oValue = dict.getResolved("DV"); //$NON-NLS-1$
			if (oValue != null) {
				defaultValue = oValue.getString();
			}

			PdfObject oMaxLen = dict.getResolved("MaxLen"); //$NON-NLS-1$
			if (oMaxLen != null) {
				maxLength = CharUtils.toInt(oMaxLen);
			}
		}

		// Runs even without a dictionary so that the keystroke date format always reflects the
		// current actions.
		updateKeystrokeFormat();
	}

	private void updateKeystrokeFormat() {
		SimpleDateFormat dteFrmt = null;
		// Only an AFDate_Keystroke call produces a format; a time picture (containing h or H) or
		// any other script leaves the format null.
		JavaScriptAction keystrokeScript = getSecondJsAction();
		if (keystrokeScript != null) {
			try {
				String js = keystrokeScript.getScript();
				if (js.indexOf("AFDate_Keystroke") != -1) { //$NON-NLS-1$
					String frmt = extractPictureArgs(js);
					if (frmt.indexOf("h") != -1 || extractPictureArgs(js).indexOf("H") != -1) //$NON-NLS-1$ //$NON-NLS-2$
						dteFrmt = null;
					else {
						// The picture is mapped to SimpleDateFormat letters: m becomes M and t
						// becomes a. For example, "mm/dd/yyyy" gives "MM/dd/yyyy".
						frmt = frmt.replace("m", "M"); //$NON-NLS-1$ //$NON-NLS-2$
						frmt = frmt.replace("t", "a"); //$NON-NLS-1$ //$NON-NLS-2$
						dteFrmt = new SimpleDateFormat(frmt);
					}
				}
			} catch (RuntimeException e) {
				// A malformed picture leaves no keystroke date format.
				Diagnostics.log(e);
			}
		}
		keystrokeDateFormat = dteFrmt;
	}

	private String extractPictureArgs(String js) {
		// Takes the text between the first "(" and the first ")", stripping one character at each
		// end if the script contains any double quote; for example, AFDate_Keystroke("mm/dd")
		// gives mm/dd. A missing parenthesis makes substring throw, which the caller catches.
		int ps = js.indexOf("(") + 1; //$NON-NLS-1$
		int pe = js.indexOf(")"); //$NON-NLS-1$
		if (js.indexOf("\"") > -1) { //$NON-NLS-1$
			ps++;
			pe--;
		}

		String frmt = js.substring(ps, pe);
		return frmt;
	}

	public void setValue(String val) throws PDFException {
		// Programmatic set: marks the document modified and refreshes widgets even when the value
		// is unchanged, but leaves any open editor running.
		applyValue(val, false, true, true);
	}

	/**
	 * updateAppearance stops open editors; setDirty reports the change to the document;
	 * updateAppNode refreshes widgets only on the unchanged-value path, because the changed path
	 * always refreshes.
	 */
	private void applyValue(String val, boolean updateAppearance, boolean setDirty, boolean updateAppNode) throws PDFException {
		// Quick check to see if there's any difference.

		String compVal = this.isRichText() && RichTextUtil.isRichText(val) ? getEffectiveValue() : value;

		// For an unchanged value, only the editors, widgets and dictionary are synchronised; no
		// scripts run and no change event fires.
		if (CharUtils.stringsEqual(val, compVal)) {
			if (updateAppearance) {
				for (int idx = 0; idx < widgets.size(); ++idx) {
					WidgetAnnotation w = (WidgetAnnotation) widgets.get(idx);
					if (w.getComponent() != null) {
						((FieldEditor) w.getComponent()).stopEditing();
					}
				}
			}
			if (updateAppNode) {
				refreshWidgets();
			}

			if (this.isRichText()) {
				String rValue = RichTextUtil.isRichText(val) ? val : RichTextUtil.normalize(RichTextUtil.toRichText(val, getCssStyle()));
				// The dictionary is rewritten only when the stored RV differs, and never for
				// password fields; a null value removes both RV and V.
				if (dict != null && !isPassword() && !CharUtils.isSame(rValue, dict.getResolved("RV") == null ? null : dict.getResolved("RV").getString())) { //$NON-NLS-1$ //$NON-NLS-2$
					String pValue = RichTextUtil.isRichText(val) ? RichTextUtil.toPlainText(val) : val;
					if (pValue == null) {
						rValue = null;
					}
					if (pValue != null) {
						dict.put("RV", new PdfByteString(rValue)); //$NON-NLS-1$
						dict.put("V", new PdfByteString(pValue)); //$NON-NLS-1$
					} else {
						dict.removeIgnoreCase("RV"); //$NON-NLS-1$
						dict.removeIgnoreCase("V"); //$NON-NLS-1$
					}
				}
			} else {
				if (dict != null && !isPassword() && !CharUtils.isSame(val, dict.getResolved("V") == null ? null : dict.getResolved("V").getString())) { //$NON-NLS-1$ //$NON-NLS-2$
					dict.removeIgnoreCase("RV"); //$NON-NLS-1$
					if (val != null) {
						dict.put("V", new PdfByteString(val)); //$NON-NLS-1$
					} else {
						dict.removeIgnoreCase("V"); //$NON-NLS-1$
					}
				}

			}
			return;
		}

		// The script environment must be prepared for this document before the keystroke and
		// validate scripts below run.
		ScriptEnvironment.prepare(getForm().getDocument());
		String valToSet = val;

		if (this.isRichText()) {
			// Don't call keystroke or validate scripts in rich text edit.

		} else {
			// Each script can rewrite the value through event.value, and validation sees the
			// keystroke result, so both changes apply in that order.
			Event keystrokeEvent = runKeyStroke(valToSet);
			if (keystrokeEvent != null) {
				valToSet = keystrokeEvent.jsGet_value().toString();
			}
			Event validateEvent = runValidation(valToSet);
			if (validateEvent != null) {
				valToSet = validateEvent.jsGet_value().toString();
			}

			// If either of the edit events return false, then don't allow the edit to update the field.
			boolean bKsValid = keystrokeEvent == null || keystrokeEvent.jsGet_rc().booleanValue();
			boolean bValidateValid = validateEvent == null || validateEvent.jsGet_rc().booleanValue();
			// If either script sets rc to false, nothing is stored or fired; focus returns to the
			// widget with the originally requested text.
			if (!bKsValid || !bValidateValid) {
				focusWidget(val);
				return;
			}
		}

		if (updateAppearance) {
			for (int idx = 0; idx < widgets.size(); ++idx) {
				WidgetAnnotation w = (WidgetAnnotation) widgets.get(idx);
				if (w.getComponent() != null) {
					((FieldEditor) w.getComponent()).stopEditing();
				}
			}
		}
		// Captured before assignment so that the change event carries both the old and the new
		// effective values.
		String oldString = getEffectiveValue();
		if (this.isRichText()) {
			String pValue = RichTextUtil.isRichText(val) ? RichTextUtil.toPlainText(val) : val;

			if (pValue == null) {
				value = null;
				richValue = null;
			} else {

				// In rich mode valToSet equals val, so markup input keeps the markup as richValue
				// and stores its plain text; plain input is stored as is and also wrapped and
				// normalised into markup.
				value = RichTextUtil.isRichText(valToSet) ? pValue : valToSet;
				richValue = RichTextUtil.isRichText(valToSet) ? valToSet : RichTextUtil.normalize(RichTextUtil.toRichText(valToSet, getCssStyle()));
			}
		} else {
			richValue = null;
			value = valToSet;
		}

		// Password values are kept only in memory and are never written to V or RV.
		if (dict != null && !isPassword()) {
			if (this.isRichText()) {
				if (valToSet != null) {
					dict.put("RV", new PdfByteString(richValue)); //$NON-NLS-1$
					dict.put("V", new PdfByteString(value)); //$NON-NLS-1$
				} else {
					dict.removeIgnoreCase("RV"); //$NON-NLS-1$
					dict.removeIgnoreCase("V"); //$NON-NLS-1$
				}
			} else {
				dict.removeIgnoreCase("RV"); //$NON-NLS-1$
				if (valToSet != null) {
					dict.put("V", new PdfByteString(valToSet)); //$NON-NLS-1$
				} else {
					dict.removeIgnoreCase("V"); //$NON-NLS-1$
				}
			}

		}

		// The XFA data node also skips password values but is updated before the widgets refresh,
		// so bound fields see the new text.
		if (!isPassword()) {
			writeValueAttribute(appearanceNode, scriptRef);
		}
		refreshWidgets();

		// Script and reset paths pass false here, so those changes do not mark the document as
		// modified.
		if (setDirty) {
			((BaseDocument) this.getForm().getDocument()).fieldModified(this);
		}

		// Listeners receive the effective value, which is the rich markup in rich mode.
		fireValueChanged(oldString, this.getEffectiveValue());
	}

	// Set the value for this form field as a user edit.
	@Override
	public void setUserValue(String val) throws PDFException {
		// User edits stop the editors and mark the document modified, but skip the widget refresh
		// when the value is unchanged.
		applyValue(val, true, true, false);
	}

	// Set a rich text value for this form field. This method checks the "isRichText" state for the field and
	// does nothing if the field is not rich text enabled.
	@Override
	public void setRichValue(String val) throws PDFException {
		if (isRichText()) {
			applyValue(val, true, true, false);
		}
	}

	/**
	 * Write the effective value into the XFA data node.
	 */
	@Override
	protected void writeValueAttribute(RenderState node, String namespace) {
		if (node != null) {
			if (namespace != null) {
				node.setAttributeValue(namespace, getEffectiveValue());
			} else {
				node.setText(getEffectiveValue());
			}
			if (hasGlobalBinding()) {
				doc.refreshAppearances();
			}
		}
	}

	/**
	 * XFA Node has text input. Use it for the value.
	 */
	@Override
	protected void readNodeValue(RenderState node, RenderState data) throws PDFException {
		// A barcode handler that refuses values blocks the XFA import entirely.
		if (node != null && (barcodeHandler == null || barcodeHandler.acceptsValue())) {
			String nodeText = node.getText();
			// A single rich text child is used as the value.
			if (node.getContent().size() == 1 && RichTextUtil.isRichText(node.getContentAt(0).toString())) {
				// When the node's single content item is rich markup, it replaces the flattened
				// text so that formatting survives.
				nodeText = node.getContentAt(0).toString();
			}
			// The comparison is with the plain value, so re-reading the same data does not run
			// scripts or mark the document modified.
			if (CharUtils.isEqual(value, nodeText)) {
				return;
			}
			setUserValue(nodeText);
		}
	}

	/**
	 * XFA Attribute has text input. Use it for the value.
	 */
	@Override
	protected void readXfaValue(RenderState nodeValue, RenderState data, String namespace) throws PDFException {
		if (nodeValue != null && namespace != null) {
			// Rich text from an attribute is imported as ordinary text after the warning.
			String nodeText = nodeValue.getAttributeValue(namespace).toString();
			if (RichTextUtil.isRichText(nodeText)) {
				Diagnostics.warn("WARNING - rich text value from XFA import (2)."); //$NON-NLS-1$
			}
			if (CharUtils.isEqual(value, nodeText)) {
				return;
			}
			setUserValue(nodeText);
		}
	}

	/**
	 * Init the XFA Field Node for XFA forms
	 */
	@Override
	protected void init(FieldFinder ff) {
		// Found the node - set the scripting reference
		if (ff != null) {
			// The binding supplies three things: the template node used for layout, the data node
			// written by writeValueAttribute, and the attribute name, if any, that holds the value
			// there.
			FieldBinding pair = findBinding(this, ff);
			if (pair != null) {
				node = pair.getBindNode();
				appearanceNode = pair.getValueNode();
				scriptRef = pair.getScriptRef();
			}
		}

		if (node != null) {

			// Check for fields formatters.
			RenderState ui = node.getElement("ui"); //$NON-NLS-1$
			if (ui != null) {
				if (ui.getElement("barcode") != null) { //$NON-NLS-1$
					// If the barcode handler cannot be built, a NullBarcodeHandler is used
					// instead, so the field still reports itself as a barcode.
					try {
						barcodeHandler = new XfaBarcodeHandler(ui.getElement("barcode")); //$NON-NLS-1$
					} catch (Throwable e) {
						// turn off the barcode handling.
						barcodeHandler = new NullBarcodeHandler();
					}
				}

				// The value format comes from the first picture found through getPictureString,
				// and the bind format only from the bind picture; either one may become null for
				// time pictures.
				if (ui.getElement("dateTimeEdit") != null) { //$NON-NLS-1$
					valueDateFormat = new SimpleDateFormat("MMM d, yyyy"); //$NON-NLS-1$
					bindDateFormat = new SimpleDateFormat("MMM d, yyyy"); //$NON-NLS-1$

					// Initialize from picture string.
					String valueFormatString = this.getPictureString();

					if (!CharUtils.isEmpty(valueFormatString)) {
						valueDateFormat = buildDateFormat(valueDateFormat, valueFormatString);
					}

					valueFormatString = getPictureText(node.getElement("bind")); //$NON-NLS-1$
					if (!CharUtils.isEmpty(valueFormatString)) {
						bindDateFormat = buildDateFormat(bindDateFormat, valueFormatString);
					}
				}
			}

			// If we have a formatter, then set up a new PictureFormatter with the appropriate picture string.
			if (node.getElement("format") != null) { //$NON-NLS-1$
				// A date field with a usable date format gets no PictureFormatter; a time picture
				// leaves valueDateFormat null and so falls through to one.
				if (valueDateFormat == null) {
					formatter = new PictureFormatter(getPictureString());
				}
			}
		}

	}

	private SimpleDateFormat buildDateFormat(SimpleDateFormat format, String pictureText) {
		// Only the part before the first "|" is used, so for alternative pictures the first one is
		// taken.
		if (pictureText.contains("|")) { //$NON-NLS-1$
			pictureText = pictureText.substring(0, pictureText.indexOf('|'));
		}

		// "date.medium{}" and "date.default{}" keep the format passed in, which is "MMM d, yyyy"
		// in init.
		if (pictureText.equals("date.short{}")) { //$NON-NLS-1$
			return new SimpleDateFormat("MM/dd/yy"); //$NON-NLS-1$
		} else if (pictureText.equals("date.medium{}")) { //$NON-NLS-1$
			return format;
		} else if (pictureText.equals("date.default{}")) { //$NON-NLS-1$
			return format;
		} else if (pictureText.equals("date.long{}")) { //$NON-NLS-1$
			return new SimpleDateFormat("MMMM dd, yyyy"); //$NON-NLS-1$
		} else if (pictureText.equals("date.full{}")) { //$NON-NLS-1$
			return new SimpleDateFormat("EEEE, MMMM dd, yyyy"); //$NON-NLS-1$
		} else if (pictureText.indexOf("time") != -1 ) { //$NON-NLS-1$
			// Not handling time fields yet.
			return null;
		} else {
			// Custom pictures are converted letter by letter; for example, "date{MM/DD/YYYY}"
			// becomes "MM/DD/YYYY" and then "MM/dd/yyyy". The "h.MM" replacement is a regular
			// expression, so its dot matches any character.
			pictureText = pictureText.replaceAll("date", "").replaceAll("[{}]", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			pictureText = pictureText.replaceAll("Y", "y"); //$NON-NLS-1$ //$NON-NLS-2$
			pictureText = pictureText.replaceAll("D", "d"); //$NON-NLS-1$ //$NON-NLS-2$
			pictureText = pictureText.replaceAll("h.MM", "h.mm"); //$NON-NLS-1$ //$NON-NLS-2$
			pictureText = pictureText.replaceAll("A", "a"); //$NON-NLS-1$ //$NON-NLS-2$

			try {
				return new SimpleDateFormat(pictureText);
			} catch (Throwable t) {
				System.out.printf("Exception building date format from picture string: %s\n", pictureText); //$NON-NLS-1$
				t.printStackTrace();
				return new SimpleDateFormat("MMM d, yyyy"); //$NON-NLS-1$
			}
		}
	}

	public PictureFormatter getFormatter() {
		return formatter;
	}

	/**
	 * Provide the default picture string to initialize the DateTime edit.
	 */
	private String getPictureString() {
		String valueFormatString = "";
		// node must be non-null; init calls this only after checking it.
		String formatStr = getPictureText(node.getElement("format")); //$NON-NLS-1$
		String validateStr = getPictureText(node.getElement("validate")); //$NON-NLS-1$
		String bindStr = getPictureText(node.getElement("bind")); //$NON-NLS-1$
		String uiStr = this.getPictureText(node.getElement("ui")); //$NON-NLS-1$

		// The first picture found in this order is used.
		if (formatStr != null) {
			valueFormatString = formatStr;
		} else if (validateStr != null) {
			valueFormatString = validateStr;
		} else if (bindStr != null) {
			valueFormatString = bindStr;
		} else if (uiStr != null) {
			valueFormatString = uiStr;
		}


		return valueFormatString;
	}

	private String getPictureText(RenderState formatNode) {
		if (formatNode != null) {
			RenderState pNode = formatNode.getElement("picture"); //$NON-NLS-1$
			if (pNode != null) {
				return pNode.getText();
			}
		}
		return null;
	}

	@Override
	protected void clearBinding() throws PDFException {
		// This applies only while the field is empty, and the first child of the Value element
		// then supplies the value as a user edit.
		if (node != null && isDisplayable()) {
			RenderState vNode = node.getElement("Value"); //$NON-NLS-1$
			if (vNode != null && vNode.getElementCount() > 0) {
				RenderState val = (RenderState) vNode.getElementList().get(0);

				String value = val.getText();
				// Rich text values are only reported.
				if (RichTextUtil.isRichText(value)) {
					Diagnostics.warn("WARNING - rich text value from XFA import (3)."); //$NON-NLS-1$
				}

				if (CharUtils.isEqual(this.value, value))
					return;

				setUserValue(value);
			}
		}
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public void setMaxLength(int leng) {
		maxLength = leng;
		// Example: value "abcdef" with a limit of 4 becomes "abcd", and a rich value is rebuilt
		// from the cut text; a limit of 0 never truncates.
		if (value != null && maxLength != 0 && value.length() > maxLength) {
			value = value.substring(0, leng);
			if (this.isRichText()) {
				richValue = RichTextUtil.toRichText(value, this.getCssStyle());
			}
		}

		if (dict != null) {
			// MaxLen is written even for 0.
			dict.put("MaxLen", new PdfInteger(leng)); //$NON-NLS-1$
		}
		notifyListeners();
	}

	@Override
	protected void applyRenderFlags(RenderState valueNode, boolean rewrite) {
		// TODO Rich Text?
		RenderState text = new RenderState(getSafeName());
		// getLimitedValue may advance the form's evaluation counter each time it is called.
		text.setText(getLimitedValue());
		valueNode.addElement(text);
	}

	@Override
	protected String getExportValue() {
		return getLimitedValue();
	}

	@Override
	protected void fillNode(RenderState node) {
		if (isRichText()) {
			RenderState vrt = new RenderState("value-richtext"); //$NON-NLS-1$
			// A rich value that does not parse adds no element at all.
			RenderState RV = RichTextUtil.parseRichText(richValue);
			if (RV != null) {
				vrt.addElement(RV);
				node.addElement(vrt);
			}
		} else {
			RenderState vn = new RenderState("value"); //$NON-NLS-1$
			vn.setText(getLimitedValue());
			node.addElement(vn);
		}
	}

	@Override
	protected void writeNode(RenderState node) throws PDFException {

		RenderState val = node.getElement("value"); //$NON-NLS-1$
		RenderState rVal = node.getElement("value-richtext"); //$NON-NLS-1$

		// When a plain value and a rich child are both present, the field's current mode picks
		// which one is used.
		if (val != null && rVal == null) {
			setUserValue(CharUtils.toText(val.getText()));
		} else if (val == null && rVal != null) {
			// The rich child is given an XML declaration before being applied, and is applied
			// whether or not it is recognised as rich text.
			String rtValue = CharUtils.toText("<?xml version=\"1.0\"?>" + rVal.getContentAt(0)); //$NON-NLS-1$
			if (RichTextUtil.isRichText(rtValue)) {
				setUserValue(rtValue);
			} else {
				setUserValue(rtValue);
			}
		} else if (val != null && rVal != null) {
			if (isRichText()) {
				setUserValue(CharUtils.toText(rVal.getText()));
			} else {
				setUserValue(CharUtils.toText(val.getText()));
			}
		}

	}

	@Override
	protected void writeBody(PdfOutputStream out) throws IOException {
		// Read once so the evaluation counter advances only once per write; a null value writes
		// neither key.
		String sVal = getLimitedValue();
		if (sVal == null)
			return;

		if (isRichText()) {
			writeStream(out, sVal, "/RV"); //$NON-NLS-1$
		}

		// In rich mode, V gets the plain value unless the evaluation marker replaced it, in which
		// case the marker is written to V as well as RV.
		writeStream(out, isRichText() && !CharUtils.stringsEqual(sVal, "Demo") && !CharUtils.stringsEqual(sVal, "Demo Version") ? value : sVal, "/V"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	}

	/**
	 * Write stream that uses unicode encoding when necessary.
	 */
	private void writeStream(PdfOutputStream out, String sValue, String key) throws IOException {
		out.writeToken(key);
		// Falls back to Java's UTF-16 encoding, which is big-endian with a byte-order mark, when
		// the text encoder returns null.
		byte[] strVal = TextEncoder.getInstance().encode(sValue, true);
		if (strVal == null)
			strVal = sValue.getBytes(Charset.forName("UTF-16")); //$NON-NLS-1$
		out.write(PdfByteString.toPdfBytes(strVal, true, false));
	}

	@Override
	public void reset() throws PDFException {
		super.reset();
		if (getDefaultValue() != null) {
			// reset goes through applyValue with setDirty false, so scripts and change events
			// still run but the document is not reported modified.
			applyValue(defaultValue, true, false, false);
		} else {
			applyValue(null, true, false, false);
		}
	}

	@Override
	public String getTypeName() {
		// A barcode handler or a PMD entry on any widget makes the field report the barcode type.
		return (isBarcode() ? TYPE_BARCODE : TYPE_TEXTFIELD);
	}

	@Override
	public boolean isEmpty() {
		return isDisplayable();
	}

	@Override
	protected void setValueFromScript(Object val) throws PDFException {
		applyValue(QJSUtil.toString(val), true, false, true);
	}

	public boolean isBarcode() {
		return getBarcodeHandler() != null || hasBarcodeMarker();
	}

	private boolean hasBarcodeMarker() {
		for (int idx = 0; idx < getWidgets().size(); ++idx) {
			PdfDictionary widgetDict = ((WidgetAnnotation) getWidgets().get(idx)).getDictionary();
			try {
				// A failed lookup on one widget is printed and the remaining widgets are still
				// checked.
				if (widgetDict != null && widgetDict.getResolved("PMD") != null) //$NON-NLS-1$
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void addListener(TextFieldListener l) {
		// Duplicates are not filtered, so a listener added twice is notified twice.
		if (listeners3 == null)
			listeners3 = new Vector<TextFieldListener>();
		listeners3.add(l);
	}

	public void notifyListeners() {
		if (listeners3 == null)
			return;

		for (int i = 0; i < listeners3.size(); i++) {
			TextFieldListener l = listeners3.get(i);
			l.textFieldChanged();
		}
	}


	/**
	 * When no dictionary is given, a new widget dictionary is built with a Helvetica 12 default
	 * appearance; an existing dictionary is used unchanged.
	 */
	public static TextFormField create(AcroForm form, FormField parent, PdfDictionary fieldDict, String name, Rectangle2D fieldRect, double defaultFontSize, int pageObjNumber)
			throws PDFException {

		if (fieldDict == null) {
			fieldDict = new PdfDictionary();
			FormField.initWidget(fieldDict, name, TYPE_Tx, fieldRect, defaultFontSize, new PdfDictionary(), pageObjNumber, "/Helvetica 12 Tf 0 g");  //$NON-NLS-1$

			// An all-zero rectangle is stored explicitly as the Rect entry.
			if (fieldRect.getX() == 0 && fieldRect.getY() == 0 && fieldRect.getWidth() == 0 && fieldRect.getHeight() == 0) {
				fieldDict.put("Rect", PdfUtils.toPdfArray(fieldRect)); //$NON-NLS-1$
			}

			// 4194304 is 0x400000, so new fields start with only the do-not-spell-check flag set.
			fieldDict.put("Ff", new PdfInteger(4194304)); //$NON-NLS-1$
		}

		return new TextFormField(form, parent, fieldDict, form.getResources(), 0, 0, form.getNamedDestinations());
	}

	public SimpleDateFormat getValueDateFormat() {
		return valueDateFormat;
	}

	public SimpleDateFormat getBindDateFormat() {
		return bindDateFormat;
	}

	public SimpleDateFormat getKeystrokeDateFormat() {
		return keystrokeDateFormat;
	}



	@Override
	public void updateHasActions() {
		super.updateHasActions();
		// The keystroke date format is recomputed first, so components see it when told that the
		// actions have changed.
		updateKeystrokeFormat();
		updateComponents(false);
	}

	/**
	 * Update the appropriate components when the actions flags change.
	 */
	private void updateComponents(boolean updateEditable) {
		// Text field components always refresh their actions; rich-text components update only
		// their editable state, and only when requested.
		Vector<TextWidget> wlist = (Vector) getWidgets();
		for (int idx = 0; idx < wlist.size(); ++idx) {
			TextWidget w = wlist.get(idx);
			JComponent comp = w.getComponent();
			if (comp instanceof TextFieldComponent) {
				((TextFieldComponent) comp).actionsChanged();
			} else if (updateEditable) {
				if (comp instanceof RichTextComponent) {
					((RichTextComponent) comp).updateEditable();
				}
			}
		}
	}

	/**
	 * Just refresh the components
	 */
	public void refreshComponents() {
		Vector<TextWidget> wlist = (Vector) getWidgets();
		for (int idx = 0; idx < wlist.size(); ++idx) {
			TextWidget w = wlist.get(idx);
			JComponent comp = w.getComponent();
			if (comp instanceof TextFieldComponent) {
				((TextFieldComponent) comp).refreshComponent();
			} else if (comp instanceof RichTextComponent) {
				((RichTextComponent) comp).refreshComponent();
			}
		}
	}

	/**
	 * Another field of the form bound to the same XFA data node, or null.
	 */
	private FormField getLinkedField() {
		// Fields are matched by identity of the bound data node, so two fields bound to the same
		// node are linked.
		if (appearanceNode != null) {
			Vector<FormNode> fields = getForm().getFieldList();
			for (int i = 0; i < fields.size(); i++) {
				FormField f = (FormField) fields.get(i);
				if (f != this && f.appearanceNode == appearanceNode)
					return f;
			}
		}
		return null;
	}

	/**
	 * Value to export; in evaluation mode it may be replaced by a demo marker.
	 */
	private String getLimitedValue() {
		// In evaluation mode, each non-empty value is counted on the form. Once five have been
		// counted and the field is not linked, a value of 12 or more characters becomes "Demo
		// Version" and one of 4 to 11 becomes "Demo", which resets the count. Example: count 5,
		// "Hello world!" gives "Demo Version" and a count of 0.
		String sVal = this.getEffectiveValue();
		if (DocumentUtil.isDemo((BaseDocument) getForm().getDocument())) {
			boolean hasTextFields = getForm().getDocument().getContentInfo().hasTextFields(true);
			if (!CharUtils.isEmpty(sVal) && hasTextFields) {
				// Values shorter than 4 characters at this point are returned unchanged and do not
				// reset or advance the count.
				if (getForm().getValueCount() >= 5 && getLinkedField() == null) {
					if (sVal.length() >= 12) {
						sVal = "Demo Version"; //$NON-NLS-1$
						getForm().setValueCount(0);
					} else if (sVal.length() >= 4) {
						sVal = "Demo"; //$NON-NLS-1$
						getForm().setValueCount(0);
					}
				} else {
					getForm().setValueCount(getForm().getValueCount() + 1);
				}
			}
		}
		return sVal;
	}

	/**
	 * Override value if demo mode
	 */
	void enforceDemoLimit() {
		String sVal = this.getEffectiveValue();
		// Follows the same counting rules as getLimitedValue, but writes the marker into the bound
		// XFA data node instead of returning it, and only when a data node exists.
		if (DocumentUtil.isDemo((BaseDocument) getForm().getDocument()) && appearanceNode != null) {
			boolean hasTextFields = getForm().getDocument().getContentInfo().hasTextFields(true);
			if (!CharUtils.isEmpty(sVal) && hasTextFields) {
				if (getForm().getValueCount() >= 5 && getLinkedField() == null) {
					if (sVal.length() >= 12) {
						sVal = "Demo Version"; //$NON-NLS-1$
						getForm().setValueCount(0);
					} else if (sVal.length() >= 4) {
						sVal = "Demo"; //$NON-NLS-1$
						getForm().setValueCount(0);
					}
					else return;
					
					// The marker goes into the binding's attribute when one is named, otherwise
					// into the node text, as in writeValueAttribute.
					if (scriptRef != null) {
						appearanceNode.setAttributeValue(scriptRef, sVal);
					} else {
						appearanceNode.setText(sVal);
					}

					if (hasGlobalBinding()) {
						doc.refreshAppearances();

					}
				} else {
					getForm().setValueCount(getForm().getValueCount() + 1);
				}
			}
		}
	}

	/**
	 * Get this field as XML
	 */
	@Override
	public RenderState toXml() throws PDFException {
		// A value element holding the effective value is added to the base XML, so rich fields
		// export their markup.
		RenderState fieldRoot = super.toXml();

		RenderState rsValue = new RenderState("value");
		rsValue.setText(getEffectiveValue());
		
		fieldRoot.addElement(rsValue);
		
		return fieldRoot;
	}

}
