/*
 * A Do operator for a form XObject: it writes its resource name and, when painted, runs the form's
 * content through the render context unless an optional content membership hides it. The layers
 * list may hold any objects, and only OptionalContentMembership entries are checked. The resource
 * name can be replaced through XObjectOperator without changing the form content.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.catalog.OptionalContentMembership;
import com.solvalio.core.form.CatalogForm;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;

import java.util.List;

/**
 * Do naming a form XObject.
 */
public class FormXObject extends ContentOperator implements ContentElement, XObjectOperator {
	private CatalogForm content;
	private String name;
	private List<?> layers;

	/**
	 * @param layers
	 *            optional content memberships (OptionalContentMembership) that must all be visible
	 *            for the form to paint; other entries, and null, add no condition
	 */
	public FormXObject(CatalogForm content, String name, List<?> layers) {
		this.content = content;
		this.name = name;
		this.layers = layers;
	}

	public CatalogForm getContent() {
		return content;
	}

	@Override
	public int getXObjectType() {
		return FORM;
	}

	@Override
	public String getResourceName() {
		return name;
	}

	@Override
	public void setResourceName(String name) {
		// This changes only the name that writeTo writes; the form content stays the same.
		this.name = name;
	}

	/**
	 * False when one of the form's memberships is hidden.
	 */
	public boolean isVisible() {
		// The null check sits in the loop condition, so a null list runs zero iterations and the
		// form counts as visible, just like an empty list.
		for (int i = 0; layers != null && i < layers.size(); i++) {
			// A single hidden membership hides the form, so every membership must be visible for
			// it to paint.
			if (layers.get(i) instanceof OptionalContentMembership && !((OptionalContentMembership) layers.get(i)).isVisible())
				return false;
		}
		return true;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeName(name);
		out.writeOperator("Do");
	}

	@Override
	public void paint(RenderContext ctx) {
		// the form runs while nothing paints too, so that text collection sees its text
		if (isVisible())
			ctx.paintForm(content);
	}
}
