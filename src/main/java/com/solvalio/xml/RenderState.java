/*
 * Keeps an XML element in memory: attributes in a LinkedHashMap, so they are written in the order
 * first set, and one mixed content vector of Strings and child elements. parse fills it from a
 * stream through the JDK DOM parser, the getters read it, setBoundText writes along a dotted path,
 * and toString serializes it back, escaping text and attribute values. Many methods are aliases
 * that forward to one implementation, so a change belongs in the method they call.
 */
package com.solvalio.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * An XML element: a name, attributes in the order they were set, and content made of text and
 * child elements. It describes PDF objects and carries FDF, XFDF and XDP data.
 */
public class RenderState {
	private String name;
	/**
	 * Setting a key again keeps its first position.
	 */
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private Vector<Object> content = new Vector<Object>();

	public RenderState() {
	}

	public RenderState(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * A null value removes the attribute; any other value is stored as its toString().
	 */
	public void setAttribute(String key, Object value) {
		if (value == null)
			attributes.remove(key);
		else
			attributes.put(key, value.toString());
	}

	public void set(String key, Object value) {
		setAttribute(key, value);
	}

	public void put(String key, Object value) {
		setAttribute(key, value);
	}

	public void setAttributeValue(String key, String value) {
		setAttribute(key, value);
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public String get(String key) {
		return getAttribute(key);
	}

	public String getString(String key) {
		return getAttribute(key);
	}

	public String getAttributeValue(String key) {
		return getAttribute(key);
	}

	public String getAttributeOrDefault(String key, String defaultValue) {
		String value = getAttribute(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * The attribute as a number; 0 when it is absent or not a number.
	 */
	public double getAttributeDouble(String key) {
		try {
			// A missing attribute makes getAttribute return null and trim throw, which the catch
			// turns into 0, the same as for text that is not a number. For example, " 2.5 " gives
			// 2.5.
			return Double.parseDouble(getAttribute(key).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public double getDouble(String key) {
		return getAttributeDouble(key);
	}

	/**
	 * True when the attribute equals trueValue, false when it equals falseValue, and
	 * defaultValue otherwise.
	 */
	public boolean getBoolean(String key, String trueValue, String falseValue, boolean defaultValue) {
		String value = getAttribute(key);
		// The call is made on trueValue, so a null attribute simply matches neither value and
		// gives defaultValue; case is ignored.
		if (trueValue.equalsIgnoreCase(value))
			return true;
		if (falseValue.equalsIgnoreCase(value))
			return false;
		return defaultValue;
	}

	public void addChild(RenderState child) {
		content.add(child);
	}

	public void add(RenderState child) {
		addChild(child);
	}

	public void addElement(RenderState child) {
		addChild(child);
	}

	public void removeChild(RenderState child) {
		// Removes the first content entry equal to the child.
		content.remove(child);
	}

	/**
	 * The child elements, in order.
	 */
	public Vector<RenderState> getChildren() {
		// Built anew on each call, so changing the returned vector does not change this element.
		// The count and index methods rebuild it as well.
		Vector<RenderState> children = new Vector<RenderState>();
		for (Object o : content)
			if (o instanceof RenderState)
				children.add((RenderState) o);
		return children;
	}

	public Vector<RenderState> getElementList() {
		return getChildren();
	}

	public Vector<RenderState> getChildren(String childName) {
		Vector<RenderState> children = new Vector<RenderState>();
		for (RenderState child : getChildren())
			if (child.name != null && child.name.equals(childName))
				children.add(child);
		return children;
	}

	public Vector<RenderState> getChildrenNamed(String childName) {
		return getChildren(childName);
	}

	public Vector<RenderState> getElements(String childName) {
		return getChildren(childName);
	}

	public int getChildCount() {
		return getChildren().size();
	}

	public int childCount() {
		return getChildCount();
	}

	public int getElementCount() {
		return getChildCount();
	}

	public RenderState getChildAt(int index) {
		// The index counts child elements only and skips text; an index out of range throws.
		return getChildren().get(index);
	}

	/**
	 * The first child element with the given name, or null.
	 */
	public RenderState getChild(String childName) {
		Vector<RenderState> children = getChildren(childName);
		return children.isEmpty() ? null : children.get(0);
	}

	public RenderState getElement(String childName) {
		return getChild(childName);
	}

	/**
	 * The first element with the given name at any depth below this one, or null.
	 */
	public RenderState findChild(String childName) {
		// Depth first: a child's whole subtree is searched before its next sibling, so a deep
		// match in an earlier child beats a shallow one in a later child.
		for (RenderState child : getChildren()) {
			if (childName.equals(child.name))
				return child;
			RenderState found = child.findChild(childName);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The mixed content: strings for text and elements for children.
	 */
	public Vector<Object> getContent() {
		// Returns the live vector, unlike getChildren, so changes here change the element.
		return content;
	}

	public Object getContentAt(int index) {
		return content.get(index);
	}

	/**
	 * The text directly inside this element, or null when it holds none.
	 */
	public String getText() {
		StringBuilder sb = null;
		for (Object o : content) {
			if (o instanceof String) {
				if (sb == null)
					sb = new StringBuilder();
				// Adjacent text pieces are joined with nothing between them.
				sb.append((String) o);
			}
		}
		return sb == null ? null : sb.toString();
	}

	/**
	 * Replaces the text of this element; its child elements stay.
	 */
	public void setText(String text) {
		for (Iterator<Object> it = content.iterator(); it.hasNext();)
			if (it.next() instanceof String)
				it.remove();
		if (text != null)
			content.add(0, text);
	}

	public void appendText(String text) {
		content.add(text);
	}

	/**
	 * Sets the text of the element a data binding such as "$record.address.city" names, a path
	 * of element names below this one; without such an element this element takes the text.
	 */
	public void setBoundText(String binding, String text) {
		RenderState target = this;
		// A leading $ and the first segment are dropped, so "$record.address.city" becomes
		// "address.city". A $-binding with no dot stays whole, $ included, because indexOf gives
		// -1 and substring(0) keeps everything.
		String path = binding.startsWith("$") ? binding.substring(binding.indexOf('.') + 1) : binding;
		for (String part : path.split("\\.")) {
			RenderState next = target == null ? null : target.getChild(part);
			// The walk stops at the first missing name and sets the text of the deepest element
			// found. For example, if only address exists, address takes the city text.
			if (next == null)
				break;
			target = next;
		}
		target.setText(text);
	}

	/**
	 * Reads an XML document into this element: it takes the name, attributes and content of the
	 * root element.
	 */
	public void parse(InputStream in) throws IOException, XmlParseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are kept unexpanded, and the Xerces feature below makes any
			// DOCTYPE declaration fail as a SAXException, which is reported as XmlParseException.
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(in);
			Element root = doc.getDocumentElement();
			name = root.getNodeName();
			// The old attributes and content are cleared only after a successful parse, so an
			// input that fails to parse leaves this element unchanged.
			attributes.clear();
			content.clear();
			fill(this, root);
		} catch (SAXException e) {
			throw new XmlParseException(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new XmlParseException(e.getMessage(), e);
		}
	}

	public void parseFile(File file) throws IOException, XmlParseException {
		InputStream in = new FileInputStream(file);
		try {
			parse(in);
		} finally {
			in.close();
		}
	}

	private static void fill(RenderState target, Element element) {
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			target.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				RenderState child = new RenderState(node.getNodeName());
				fill(child, (Element) node);
				target.content.add(child);
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				String text = node.getNodeValue();
				// Whitespace-only text, such as indentation between elements, is dropped; other
				// text keeps its surrounding spaces.
				if (text.trim().length() > 0)
					target.content.add(text);
			}
		}
	}

	/**
	 * Writes this element as a UTF-8 XML document.
	 */
	public void write(OutputStream out) throws IOException {
		// The writer is flushed but not closed, so the caller still owns the stream and closes it.
		Writer w = new OutputStreamWriter(out, "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		w.write(toString());
		w.write("\n");
		w.flush();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(name);
		for (Map.Entry<String, String> e : attributes.entrySet())
			sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue(), true)).append('"');
		// An element with no content is written self-closed, e.g. <field name="a"/>.
		if (content.isEmpty())
			return sb.append("/>").toString();
		sb.append('>');
		for (Object o : content)
			sb.append(o instanceof String ? escape((String) o, false) : o.toString());
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String s, boolean attribute) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			// A quote needs escaping only inside the double-quoted attribute value. Newlines in
			// attributes become references so that attribute-value normalization does not turn
			// them into spaces.
			case '"': sb.append(attribute ? "&quot;" : "\""); break;
			// Carriage return is always written as a reference, since parsers normalize a raw CR
			// to LF.
			case '\r': sb.append("&#13;"); break;
			case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
			default:
				// XML 1.0 cannot hold the other control characters, not even as references
				if (c >= 0x20 || c == '\t')
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
