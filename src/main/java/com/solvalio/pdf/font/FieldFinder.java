/*
 * Parses the XFA entry of an AcroForm dictionary into one RenderState tree and resolves form
 * fields to their template and data elements. create joins the XFA stream, or every stream in the
 * packet array, and parses the result. The constructor finds the template and the data sets,
 * adding an empty xfa:datasets with an xfa:data child when there is none. Lookups walk the
 * template by the parts of a field's full name while stepping through the data tree alongside,
 * then apply the field's bind rules. save writes the tree or just the data sets back, so
 * importDatasets must come before save for imported data to be stored.
 */
package com.solvalio.pdf.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.util.Diagnostics;
import com.solvalio.xml.RenderState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The XFA form of an AcroForm (its XFA entry): the template and the data sets, and the binding
 * of form fields to their template and data nodes.
 */
public class FieldFinder {
	private static final String DATASETS = "xfa:datasets"; //$NON-NLS-1$
	private static final String DATA = "xfa:data"; //$NON-NLS-1$

	private final PdfDictionary form;
	/**
	 * The whole parsed XFA document; datasets is one of its children, so importDatasets replaces
	 * it in both places.
	 */
	private final RenderState root;
	/**
	 * Null when the XFA has no template; every lookup then returns null.
	 */
	private RenderState template;
	private RenderState datasets;

	private FieldFinder(PdfDictionary form, RenderState root) {
		this.form = form;
		this.root = root;
		template = root.findChild("template"); //$NON-NLS-1$
		datasets = root.findChild(DATASETS);
		// A new data sets element lets lookups and save work on a form that had no data; save
		// later writes it into the XFA entry.
		if (datasets == null) {
			datasets = new RenderState(DATASETS);
			datasets.setAttribute("xmlns:xfa", "http://www.xfa.org/schema/xfa-data/1.0/"); //$NON-NLS-1$ //$NON-NLS-2$
			datasets.addChild(new RenderState(DATA));
			root.addChild(datasets);
		}
	}

	/**
	 * Reads the XFA entry of the form dictionary; null when there is none or it cannot be read.
	 */
	public static FieldFinder create(PdfDictionary form) throws PDFException {
		PdfObject xfa = form.getResolved("XFA"); //$NON-NLS-1$
		if (xfa == null)
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// A single stream holds the whole XDP document.
			if (xfa instanceof PdfStream) {
				bytes.write(((PdfStream) xfa).getDecodedData());
			} else if (xfa instanceof PdfArray) {
				PdfArray packets = (PdfArray) xfa;
				// A packet array alternates names and streams, so only odd indices are read;
				// values that are not streams are skipped and the streams are joined in order.
				for (int i = 1; i < packets.size(); i += 2) {
					PdfObject packet = packets.getResolved(i);
					if (packet instanceof PdfStream)
						bytes.write(((PdfStream) packet).getDecodedData());
				}
			} else {
				// Any other kind of XFA value is treated as if there were no XFA.
				return null;
			}
			RenderState root = new RenderState();
			root.parse(new ByteArrayInputStream(bytes.toByteArray()));
			return new FieldFinder(form, root);
		} catch (Exception e) {
			Diagnostics.logWarning("Unreadable XFA form: " + e.getMessage()); //$NON-NLS-1$
			return null;
		}
	}

	/** The data sets element (xfa:datasets). */
	public RenderState getXdpRoot() {
		return datasets;
	}

	/** Replaces the data sets with imported ones. */
	public void importDatasets(RenderState newDatasets) {
		// The replacement takes the old element's place in root's content, keeping the packet
		// order, or is appended when the old one is not found there.
		Vector<Object> content = root.getContent();
		int i = content.indexOf(datasets);
		if (i >= 0)
			content.set(i, newDatasets);
		else
			content.add(newDatasets);
		datasets = newDatasets;
	}

	/** Writes the data sets back into the XFA entry of the form. */
	public void save() throws PDFException {
		PdfObject xfa = form.getResolved("XFA"); //$NON-NLS-1$
		// For a single stream, the whole tree is serialized and flate-compressed, template
		// included.
		if (xfa instanceof PdfStream) {
			((PdfStream) xfa).setFlateData(utf8(root.toString()));
		} else if (xfa instanceof PdfArray) {
			PdfArray packets = (PdfArray) xfa;
			// Looks for the datasets packet by name at even indices and replaces only that stream.
			for (int i = 0; i + 1 < packets.size(); i += 2) {
				if ("datasets".equals(packets.getResolved(i).getStringValue())) { //$NON-NLS-1$
					PdfObject packet = packets.getResolved(i + 1);
					if (packet instanceof PdfStream) {
						((PdfStream) packet).setFlateData(utf8(datasets.toString()));
						return;
					}
				}
			}
			PdfStream stream = new PdfStream();
			stream.setFlateData(utf8(datasets.toString()));
			// A missing datasets packet goes before the last name and stream pair, or at 0 with
			// fewer than two elements. Example: a 6-element array gets the new pair at 4 and 5,
			// before the final pair.
			int at = Math.max(0, packets.size() - 2);
			packets.insert(new PdfByteString("datasets"), at); //$NON-NLS-1$
			packets.insertRefAt(stream, at + 1);
		}
	}

	private static byte[] utf8(String s) {
		try {
			// Every Java platform supports UTF-8, so the catch only satisfies the checked
			// exception.
			return s.getBytes("UTF-8"); //$NON-NLS-1$
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Finds the template and data nodes of a field by its full name, such as
	 * "form1[0].page1[0].name[0]".
	 */
	public FieldBinding findBindingForField(FormField ff) {
		if (template == null || ff.getFullName() == null)
			return null;
		// Each dotted part names a container with an optional [n] occurrence index; the template
		// walk and the data walk advance one part at a time.
		String[] parts = ff.getFullName().split("\\."); //$NON-NLS-1$
		RenderState node = template;
		RenderState dataNode = getData();
		for (int p = 0; p < parts.length && node != null; p++) {
			String name = baseName(parts[p]);
			Vector<RenderState> found = new Vector<RenderState>();
			// Unnamed subforms, subform sets and areas are searched through, so a part matches
			// containers at any depth of unnamed nesting. index then picks among the matches, and
			// a missing occurrence makes node null and ends the walk.
			collectContainers(node, name, found);
			int index = index(parts[p]);
			node = index < found.size() ? found.get(index) : null;
			// The data node moves only for named, non-last parts whose bind match is not none;
			// parts such as #subform do not move it. Example: form1[0].page1[0].name[0] moves it
			// to form1, then page1, and bind then looks for name under page1.
			if (node != null && p < parts.length - 1 && dataNode != null && !name.startsWith("#")) { //$NON-NLS-1$
				String match = bindAttribute(node, "match"); //$NON-NLS-1$
				if (!"none".equals(match)) //$NON-NLS-1$
					dataNode = child(dataNode, name, index);
			}
		}
		// Only a field element is bound; a name that ends at a subform or exclusion group gives
		// null.
		if (node == null || !"field".equals(node.getName())) //$NON-NLS-1$
			return null;
		return bind(node, dataNode, index(parts[parts.length - 1]));
	}

	/** Finds a field of the given name anywhere in the template, with its data node. */
	public FieldBinding findBindingByName(String name) {
		if (template == null)
			return null;
		String base = baseName(name);
		// The search is depth-first and the first match wins, so duplicate names resolve to the
		// earliest field in document order. The data node is the first element anywhere under
		// xfa:data with that element name.
		RenderState node = findNamed(template, "field", base); //$NON-NLS-1$
		if (node == null)
			return null;
		RenderState data = getData();
		return new FieldBinding(node, data == null ? null : findNamed(data, null, base), null);
	}

	private FieldBinding bind(RenderState field, RenderState context, int index) {
		String name = field.getAttribute("name"); //$NON-NLS-1$
		String match = bindAttribute(field, "match"); //$NON-NLS-1$
		RenderState data = getData();
		// Match none, missing data or an unnamed field each give a binding without a data node.
		if ("none".equals(match) || data == null || name == null) //$NON-NLS-1$
			return new FieldBinding(field, null, null);
		// Global matching binds to the first data element of the same name anywhere in the data.
		if ("global".equals(match)) //$NON-NLS-1$
			return new FieldBinding(field, findNamed(data, null, name), null);
		String ref = bindAttribute(field, "ref"); //$NON-NLS-1$
		if ("dataRef".equals(match) && ref != null) { //$NON-NLS-1$
			String[] steps = ref.split("\\."); //$NON-NLS-1$
			// The first step of ref picks the start. $ is the data node reached by the name walk,
			// $record is the first child of xfa:data when it has one, and anything else means
			// xfa:data itself.
			RenderState target = steps[0].equals("$") ? context : data.getChildCount() > 0 && steps[0].equals("$record") ? data.getChildAt(0) : data; //$NON-NLS-1$ //$NON-NLS-2$
			for (int i = 1; i < steps.length && target != null; i++) {
				// A step starting with @ or # ends the walk, keeping the element reached so far
				// and the step without its prefix as the value attribute. Example: $.addr.@zip
				// gives the context's addr child with scriptRef zip.
				if (steps[i].startsWith("@") || steps[i].startsWith("#")) //$NON-NLS-1$ //$NON-NLS-2$
					return new FieldBinding(field, target, steps[i].substring(1));
				// Each step may carry an index; a missing child makes target null, ends the loop
				// and leaves a binding with no data node.
				target = child(target, baseName(steps[i]), index(steps[i]));
			}
			return new FieldBinding(field, target, null);
		}
		// Any other match takes the context's child named like the field, at the field's index.
		return new FieldBinding(field, context == null ? null : child(context, name, index), null);
	}

	private RenderState getData() {
		return datasets.getChild(DATA);
	}

	private static String bindAttribute(RenderState node, String key) {
		RenderState bind = node.getChild("bind"); //$NON-NLS-1$
		return bind == null ? null : bind.getAttribute(key);
	}

	/**
	 * Collects the subforms, fields and exclusion groups named name below node; unnamed
	 * containers are looked through unless name is "#subform".
	 */
	private static void collectContainers(RenderState node, String name, Vector<RenderState> found) {
		// Children are checked in document order, so occurrence indexes count matches in that
		// order, with nested matches placed where their unnamed parent stands.
		for (RenderState child : node.getChildren()) {
			String kind = child.getName();
			String childName = child.getAttribute("name"); //$NON-NLS-1$
			boolean container = "subform".equals(kind) || "field".equals(kind) || "exclGroup".equals(kind); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (container && name.equals(childName)) {
				found.add(child);
			} else if (container && childName == null && name.equals("#" + kind)) { //$NON-NLS-1$
				found.add(child);
			} else if (childName == null && ("subform".equals(kind) || "subformSet".equals(kind) || "area".equals(kind))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				collectContainers(child, name, found);
			}
		}
	}

	private static RenderState child(RenderState node, String name, int index) {
		// An index past the matching children gives null.
		Vector<RenderState> children = node.getChildren(name);
		return index < children.size() ? children.get(index) : null;
	}

	/** The first element below node with the given element name (any when null) and name. */
	private static RenderState findNamed(RenderState node, String kind, String name) {
		for (RenderState child : node.getChildren()) {
			// With kind null, element names are compared with name; otherwise the element name
			// must equal kind and its name attribute must equal name.
			if (kind == null ? name.equals(child.getName()) : kind.equals(child.getName()) && name.equals(child.getAttribute("name"))) //$NON-NLS-1$
				return child;
			RenderState found = findNamed(child, kind, name);
			if (found != null)
				return found;
		}
		return null;
	}

	private static String baseName(String part) {
		int i = part.indexOf('[');
		// Example: "name[2]" gives "name".
		return i < 0 ? part : part.substring(0, i);
	}

	private static int index(String part) {
		int i = part.indexOf('[');
		// A part without a well-formed [n] suffix, or with a non-number inside it, counts as index
		// 0. Example: "name[2]" gives 2, while "name" and "name[x]" give 0.
		if (i < 0 || !part.endsWith("]")) //$NON-NLS-1$
			return 0;
		try {
			return Integer.parseInt(part.substring(i + 1, part.length() - 1).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
