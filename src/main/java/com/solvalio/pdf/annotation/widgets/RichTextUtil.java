package com.solvalio.pdf.annotation.widgets;

import com.solvalio.xml.RenderState;

import java.io.ByteArrayInputStream;

/**
 * Rich text of form fields and annotations (ISO 32000 12.7.3.4): an XHTML body with one p
 * element per paragraph.
 */
public class RichTextUtil {
	private static final String XML_DECLARATION = "<?xml version=\"1.0\"?>";

	/** True for a body element, with or without an XML declaration before it. */
	public static boolean isRichText(String s) {
		if (s == null)
			return false;
		String t = s.trim();
		if (t.startsWith("<?xml") && t.indexOf("?>") > 0)
			t = t.substring(t.indexOf("?>") + 2).trim();
		return t.startsWith("<body");
	}

	/** Plain text as rich text: one paragraph per line, in the given CSS style. */
	public static String toRichText(String text, String css) {
		if (text == null)
			return null;
		RenderState body = new RenderState("body");
		body.setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
		body.setAttribute("xmlns:xfa", "http://www.xfa.org/schema/xfa-data/1.0/");
		body.setAttribute("xfa:APIVersion", "Acrobat:8.0.0");
		body.setAttribute("xfa:spec", "2.0.2");
		body.setAttribute("style", css);
		for (String line : text.split("\r\n|\r|\n", -1)) {
			RenderState p = new RenderState("p");
			p.setText(line);
			body.addChild(p);
		}
		return XML_DECLARATION + body;
	}

	/** The body element of rich text; null when it is not rich text or not well-formed. */
	public static RenderState parseRichText(String rich) {
		if (!isRichText(rich))
			return null;
		try {
			RenderState body = new RenderState();
			body.parse(new ByteArrayInputStream(rich.trim().getBytes("UTF-8")));
			return body;
		} catch (Exception e) {
			return null;
		}
	}

	/** Rich text written in one canonical form, so equal texts compare equal. */
	public static String normalize(String rich) {
		RenderState body = parseRichText(rich);
		return body == null ? rich : XML_DECLARATION + body;
	}

	/** The text of rich text, with a line break between paragraphs. */
	public static String toPlainText(String rich) {
		RenderState body = parseRichText(rich);
		if (body == null)
			return rich;
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object o : body.getContent()) {
			if (o instanceof RenderState && "p".equals(((RenderState) o).getName())) {
				if (!first)
					sb.append('\n');
				first = false;
			}
			appendText(o, sb);
		}
		return sb.toString();
	}

	private static void appendText(Object o, StringBuilder sb) {
		if (o instanceof String) {
			sb.append((String) o);
		} else {
			for (Object child : ((RenderState) o).getContent())
				appendText(child, sb);
		}
	}
}
