/*
 * Converts between the XHTML rich text of free text annotations and a Swing text Document. read
 * buffers the whole stream as UTF-8, parses it, and walks the elements recursively. Each level
 * copies the inherited attributes, adds bold, italic and CSS styles, and puts a newline between
 * sibling paragraphs. write goes the other way: each paragraph element in the range becomes a p
 * carrying its alignment, and each leaf run becomes a span whose CSS comes from toCss. Alignment
 * names are indexed by the Swing alignment constants, so ALIGN must keep the order left, center,
 * right, justify.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.annotation.widgets.RichTextUtil;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.xml.RenderState;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Reads and writes the rich text of free text annotations (ISO 32000 12.7.3.4): an XHTML body of
 * p elements, with b, i and span elements whose CSS style gives font-family, font-size, color,
 * font-weight, font-style and text-align.
 */
public class RichTextIO {
	/**
	 * The index order matches StyleConstants.ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT and
	 * ALIGN_JUSTIFIED (0 to 3), and the table is used in both directions.
	 */
	private static final String[] ALIGN = {"left", "center", "right", "justify"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Inserts the rich text (UTF-8) at pos; text that is not rich text is inserted as it is.
	 */
	public static void read(InputStream in, Document doc, int pos) throws IOException, BadLocationException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until the end of the stream. The whole input is held in memory before parsing,
		// because the parser takes a string.
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		String text = bytes.toString("UTF-8"); //$NON-NLS-1$
		RenderState body = RichTextUtil.parseRichText(text);
		// Input that does not parse as rich text is inserted as plain, unstyled text.
		if (body == null)
			doc.insertString(pos, text, null);
		else
			insert(body, doc, pos, new SimpleAttributeSet());
	}

	private static int insert(RenderState element, Document doc, int pos, SimpleAttributeSet inherited) throws BadLocationException {
		// Each element gets a fresh set, so styles set here reach its children but not its
		// siblings.
		SimpleAttributeSet attr = new SimpleAttributeSet(inherited);
		String name = element.getName();
		if ("b".equals(name)) //$NON-NLS-1$
			StyleConstants.setBold(attr, true);
		else if ("i".equals(name)) //$NON-NLS-1$
			StyleConstants.setItalic(attr, true);
		applyCss(element.getAttribute("style"), attr); //$NON-NLS-1$
		int start = pos;
		boolean firstParagraph = true;
		// The content mixes text strings and child elements in document order. pos advances past
		// each insertion and is returned, so the caller continues after this element's text.
		for (Object o : element.getContent()) {
			if (o instanceof String) {
				doc.insertString(pos, (String) o, attr);
				pos += ((String) o).length();
			} else {
				RenderState child = (RenderState) o;
				if ("p".equals(child.getName())) { //$NON-NLS-1$
					// A newline goes before every p except the first in this element, so
					// paragraphs "a" and "b" become "a\nb" with no trailing newline.
					if (!firstParagraph)
						doc.insertString(pos++, "\n", attr); //$NON-NLS-1$
					firstParagraph = false;
				}
				pos = insert(child, doc, pos, attr);
			}
		}
		// Swing treats alignment as a paragraph attribute. It is applied over the inserted range
		// only for p elements that set text-align, and only on styled documents.
		if ("p".equals(name) && doc instanceof StyledDocument && attr.isDefined(StyleConstants.Alignment)) //$NON-NLS-1$
			((StyledDocument) doc).setParagraphAttributes(start, pos - start, attr, false);
		return pos;
	}

	private static void applyCss(String css, SimpleAttributeSet attr) {
		if (css == null)
			return;
		// Declarations without a colon are skipped. Keys are lowercased but values are only
		// trimmed, so value matches are case-sensitive.
		for (String declaration : css.split(";")) { //$NON-NLS-1$
			int colon = declaration.indexOf(':');
			if (colon < 0)
				continue;
			String key = declaration.substring(0, colon).trim().toLowerCase();
			String value = declaration.substring(colon + 1).trim();
			// Only the first family in a list is used, with its quotes removed: "'Arial',
			// sans-serif" gives Arial.
			if (key.equals("font-family")) //$NON-NLS-1$
				StyleConstants.setFontFamily(attr, value.split(",")[0].replace("'", "").replace("\"", "").trim()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			else if (key.equals("font-size")) //$NON-NLS-1$
				FreeTextStyles.setFontSize(attr, (float) CharUtils.parseNumber(value));
			else if (key.equals("color") && value.startsWith("#")) //$NON-NLS-1$ //$NON-NLS-2$
				StyleConstants.setForeground(attr, Color.decode(value));
			else if (key.equals("font-weight")) //$NON-NLS-1$
				StyleConstants.setBold(attr, value.equals("bold") || CharUtils.parseNumber(value) >= 600); //$NON-NLS-1$
			else if (key.equals("font-style")) //$NON-NLS-1$
				StyleConstants.setItalic(attr, value.equals("italic") || value.equals("oblique")); //$NON-NLS-1$ //$NON-NLS-2$
			else if (key.equals("text-align")) //$NON-NLS-1$
				for (int i = 0; i < ALIGN.length; i++)
					if (ALIGN[i].equals(value))
						StyleConstants.setAlignment(attr, i);
		}
	}

	/**
	 * Writes the text from pos to pos + len as rich text: one p per paragraph, one span per run
	 * of equally styled text.
	 */
	public static void write(Writer out, Document doc, int pos, int len) throws IOException, BadLocationException {
		RenderState body = new RenderState("body"); //$NON-NLS-1$
		// Declares the XHTML namespace on the body element.
		body.setAttribute("xmlns", "http://www.w3.org/1999/xhtml"); //$NON-NLS-1$ //$NON-NLS-2$
		int end = pos + len;
		Element root = doc.getDefaultRootElement();
		// Using end - 1 picks the paragraph that holds the last character, so a range ending
		// exactly at a paragraph boundary adds no empty p. For an empty range pos is used instead,
		// which gives one paragraph.
		int last = root.getElementIndex(Math.max(pos, end - 1));
		for (int i = root.getElementIndex(pos); i <= last; i++) {
			Element paragraph = root.getElement(i);
			RenderState p = new RenderState("p"); //$NON-NLS-1$
			int align = StyleConstants.getAlignment(paragraph.getAttributes());
			// Alignment values outside the table fall back to left.
			p.setAttribute("style", "text-align:" + ALIGN[align >= 0 && align < ALIGN.length ? align : 0]); //$NON-NLS-1$ //$NON-NLS-2$
			// A leaf paragraph is treated as a single run.
			int runs = paragraph.isLeaf() ? 1 : paragraph.getElementCount();
			for (int j = 0; j < runs; j++) {
				Element run = paragraph.isLeaf() ? paragraph : paragraph.getElement(j);
				// Clips each run to the requested range; runs that lie wholly outside it are
				// skipped.
				int from = Math.max(run.getStartOffset(), pos);
				int to = Math.min(run.getEndOffset(), end);
				if (to <= from)
					continue;
				// Newlines are dropped because the p elements already express paragraph breaks, so
				// a run that held only a newline produces no span.
				String text = doc.getText(from, to - from).replace("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (text.length() == 0)
					continue;
				RenderState span = new RenderState("span"); //$NON-NLS-1$
				span.setAttribute("style", toCss(run.getAttributes())); //$NON-NLS-1$
				span.setText(text);
				p.addChild(span);
			}
			body.addChild(p);
		}
		// The XML declaration is put in front of the body's string form.
		out.write("<?xml version=\"1.0\"?>" + body); //$NON-NLS-1$
	}

	private static String toCss(AttributeSet run) {
		Color c = StyleConstants.getForeground(run);
		StringBuilder css = new StringBuilder();
		css.append("font-family:'").append(StyleConstants.getFontFamily(run)).append("';"); //$NON-NLS-1$ //$NON-NLS-2$
		css.append("font-size:").append(FreeTextStyles.getFontSize(run)).append("pt;"); //$NON-NLS-1$ //$NON-NLS-2$
		// The color is written as lowercase hex, for example 255,0,0 as #ff0000, and the alpha
		// channel is dropped.
		css.append("color:").append(String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue())).append(';'); //$NON-NLS-1$ //$NON-NLS-2$
		css.append("font-weight:").append(StyleConstants.isBold(run) ? "bold" : "normal").append(';'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		css.append("font-style:").append(StyleConstants.isItalic(run) ? "italic" : "normal"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return css.toString();
	}
}
