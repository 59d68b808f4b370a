/*
 * Declares the editable properties of an annotation behind getters and setters, plus the Type
 * groups an editor asks for through getPropertyTypes; Entry carries one pending name and value
 * change. Type does not override equals, so groups compare as objects and callers must use the
 * shared constants rather than new instances with the same name.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.FieldActions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * The editable properties of an annotation, and the groups of properties (Type) a property
 * editor offers for it.
 */
public interface AnnotationProperties {
	/** A group of properties that an editor shows together. */
	class Type {
		/**
		 * The label of the group; toString returns it, so a Type shows its label in a Swing list
		 * or combo box without a custom renderer.
		 */
		private final String name;

		public Type(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** A property change waiting to be applied. */
	class Entry {
		/**
		 * Both fields are final, so an Entry cannot change once it is built; a null value is not
		 * checked here.
		 */
		public final String name;
		public final Object value;

		public Entry(String name, Object value) {
			this.name = name;
			this.value = value;
		}
	}

	Type GENERAL = new Type("General");
	Type APPEARANCE = new Type("Appearance");
	Type ACTIONS = new Type("Actions");
	Type OPTIONS = new Type("Options");
	Type CARET_STYLE = new Type("CaretStyle");
	Type COLOR = new Type("Color");
	Type CONTENTS = new Type("Contents");
	Type OPACITY = new Type("Opacity");
	Type BORDER_WIDTH = new Type("BorderWidth");
	Type BORDER_STYLE = new Type("BorderStyle");
	Type NAME = new Type("Name");
	Type FLAGS = new Type("Flags");
	/**
	 * Constant names and labels differ: STANDARD_A, STANDARD_B and STANDARD_C show as FillColor,
	 * OverlayText and OverlayFont, and EXTRA_A and EXTRA_B show as RepeatOverlay and Alignment.
	 */
	Type STANDARD_A = new Type("FillColor");
	Type STANDARD_B = new Type("OverlayText");
	Type STANDARD_C = new Type("OverlayFont");
	Type EXTRA_A = new Type("RepeatOverlay");
	Type EXTRA_B = new Type("Alignment");

	Vector<Type> getPropertyTypes();

	int getFlags();

	void setFlags(int flags);

	boolean isInvisible();

	void setInvisible(boolean invisible);

	void setHidden(boolean hidden);

	void setPrintableFlag(boolean print);

	boolean isNoView();

	void setNoView(boolean noView);

	boolean isReadOnly();

	void setReadOnly(boolean readOnly);

	boolean isLocked();

	void setLocked(boolean locked);

	boolean isNoZoom();

	void setNoZoom(boolean noZoom);

	boolean isNoRotate();

	void setNoRotate(boolean noRotate);

	boolean isLockedContents();

	void setLockedContents(boolean locked);

	Color getColor();

	void setColor(Color color);

	Color getInteriorColor();

	void setInteriorColor(Color color);

	Color getBorderColor();

	void setBorderColor(Color color);

	Color getTextColor();

	void setTextColor(Color color);

	float getOpacity();

	void setOpacity(float opacity);

	double getBorderWidth();

	void setBorderWidth(double width);

	char getBorderStyle();

	void setBorderStyle(char style);

	void setBorderVisible(boolean visible);

	void setIntensity(double intensity);

	BasicStroke getDashStroke();

	void setDashStroke(BasicStroke stroke);

	double getLineWidth();

	void setLineWidth(double width);

	String getTitle();

	void setTitle(String title);

	String getSubject();

	void setSubject(String subject);

	Date getModificationDate();

	void setModificationDate(Date date);

	List<Action> getActions();

	void setActions(List<? extends Action> actions);

	FieldActions getAdditionalActions();

	void setAdditionalActions(FieldActions actions);

	/**
	 * FreeTextAnnotation implements this with 0 left, 1 centered and 2 right, and stores the value
	 * as Q.
	 */
	int getAlignment();

	void setAlignment(int alignment);

	int getTextAlignment();

	void setRotation(int rotation);

	int getHighlightMode();

	void setHighlightMode(int mode);

	int getFontWeight();

	void setFontWeight(int weight);

	Font getFont();

	void setFont(Font font);
}
