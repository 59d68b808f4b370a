/*
 * Represents a node of the field tree that has no field type of its own and forwards each
 * operation to its children in order. XML filling and export walk the kids, the PDF body lists
 * each child's title inside a /Kids array, and URL-style values are joined with '&'. Operations
 * that would read or set a value of the group itself (binding, XFA values, descriptors, scripts)
 * do nothing.
 */
package com.solvalio.pdf.font;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.xml.RenderState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A field without a type of its own whose kids are fields: a node of the field name tree. Values,
 * imports and exports are those of its children.
 */
public class FieldGroup extends FormField {
	/** Name of the source a group was merged from, or null. */
	private String groupName;

	public FieldGroup(AcroForm form, FormField parent, PdfDictionary dict, PdfResources dr, int objNum, int gen, NamedDestinations dests) throws PDFException {
		super(form, parent, dict, dr, objNum, gen, dests);
	}

	/** Creates an empty group with the given partial name. */
	public static FieldGroup create(AcroForm form, FormField parent, String name) throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		dict.put("T", new PdfByteString(name)); //$NON-NLS-1$
		return new FieldGroup(form, parent, dict, form.getResources(), 0, 0, form.getNamedDestinations());
	}

	public String getGroupQualifier() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Override
	public String getFieldType() {
		// Null, since a group has no /FT; each child reports its own type.
		return null;
	}

	@Override
	public String getTypeName() {
		return "FieldGroup"; //$NON-NLS-1$
	}

	/** A group is empty when all its children are. */
	@Override
	protected boolean isDisplayable() {
		// A single child that is not displayable makes the whole group non-displayable; with no
		// children the loop is skipped and true is returned.
		for (int i = 0; i < children.size(); i++) {
			if (!((FormField) children.get(i)).isDisplayable())
				return false;
		}
		return true;
	}

	@Override
	protected void fillNode(RenderState n) {
		for (int i = 0; i < children.size(); i++) {
			((FormField) children.get(i)).fillNodeFields(n);
		}
	}

	@Override
	protected void writeBody(PdfOutputStream out) throws PDFException, IOException {
		// Each kid is written inline as a dictionary holding only what its writeTitle emits,
		// giving /Kids[<<...>><<...>>] followed by a newline.
		out.writeString("/Kids["); //$NON-NLS-1$
		for (int i = 0; i < children.size(); i++) {
			out.writeString("<<"); //$NON-NLS-1$
			((FormField) children.get(i)).writeTitle(out);
			out.writeString(">>"); //$NON-NLS-1$
		}
		out.writeString("]\n"); //$NON-NLS-1$
	}

	@Override
	protected void writeNode(RenderState n) throws PDFException {
		// XML field elements are matched to kids by their name attribute, so their order need not
		// follow the children; elements without a name or without a matching child are skipped.
		Vector<RenderState> kids = n.getChildren(AcroForm.FIELD_TAG);
		for (int i = 0; i < kids.size(); i++) {
			String name = kids.get(i).getAttribute(AcroForm.NAME_ATTR);
			FormField kid = name == null ? null : (FormField) findChild(name);
			if (kid != null)
				kid.exportNode(kids.get(i));
		}
	}

	@Override
	protected void applyRenderFlags(RenderState node, boolean hierarchical) {
		RenderState target = node;
		if (hierarchical) {
			// In hierarchical mode a new element named by getSafeName is added under node and the
			// children write into it, so the output nests like the name tree; otherwise all
			// children write flat into node.
			target = new RenderState(getSafeName());
			node.addChild(target);
		}
		for (int i = 0; i < children.size(); i++) {
			((FormField) children.get(i)).applyRenderFlags(target, hierarchical);
		}
	}

	@Override
	protected String getExportValue() {
		// Null, as the group has no value of its own; its children's values reach the output
		// through appendValue.
		return null;
	}

	@Override
	protected void appendValue(StringBuffer sb, boolean exportEmpty) throws UnsupportedEncodingException {
		for (int i = 0; i < children.size(); i++) {
			// A '&' is added before each child once sb is non-empty; if the child then appends
			// nothing, sb is exactly one longer and the separator is cut again. Example: sb is
			// "a=1" (length 3), '&' makes 4, the child adds nothing, 4 == 3 + 1, so sb goes back
			// to "a=1".
			int length = sb.length();
			if (length > 0)
				sb.append('&');
			((FormField) children.get(i)).appendValue(sb, exportEmpty);
			if (sb.length() == length + 1 && length > 0)
				sb.setLength(length);
		}
	}

	/** A group holds no value of its own. */
	@Override
	protected void clearBinding() {
	}

	@Override
	protected void writeValueAttribute(RenderState n, String value) {
	}

	@Override
	protected void readNodeValue(RenderState bindNode, RenderState root) {
	}

	@Override
	protected void readXfaValue(RenderState xfaValNode, RenderState bindNode, String vRef) {
	}

	@Override
	protected void initFromDescriptor(FormField parent, PdfDictionary fieldDesc) {
	}

	@Override
	protected void setValueFromScript(Object value) throws PDFException {
	}
}
