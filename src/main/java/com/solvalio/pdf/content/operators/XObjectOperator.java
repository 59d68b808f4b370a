/*
 * Lets an operator that paints a named XObject tell whether it is an image or a form, and rename
 * its resource.
 */
package com.solvalio.pdf.content.operators;

/**
 * The Do operator: paints a named XObject resource.
 */
public interface XObjectOperator {
	int IMAGE = 1;
	int FORM = 2;

	/**
	 * IMAGE or FORM.
	 */
	int getXObjectType();

	/**
	 * The name of the XObject in the resources of the content.
	 */
	String getResourceName();

	void setResourceName(String name);
}
