/*
 * Maps each element of the edited text to a Swing view by its element name: sections become a
 * vertical box of paragraphs, paragraphs wrap their runs, and components and icons get views of
 * their own.
 */
package com.solvalio.pdf.annotation;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The views of free text being edited: wrapped paragraphs of styled runs in a vertical box.
 */
public class FreeTextViewFactory implements ViewFactory {

	public View create(Element elem) {
		String kind = elem.getName();
		if (AbstractDocument.ParagraphElementName.equals(kind))
			return new ParagraphView(elem);
		if (AbstractDocument.SectionElementName.equals(kind))
			return new BoxView(elem, View.Y_AXIS);
		if (StyleConstants.ComponentElementName.equals(kind))
			return new ComponentView(elem);
		if (StyleConstants.IconElementName.equals(kind))
			return new IconView(elem);
		// Content runs, and any element with another name, are drawn as styled text labels.
		return new LabelView(elem);
	}
}
