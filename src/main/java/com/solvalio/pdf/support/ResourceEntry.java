/*
 * Wraps one resource object, set by the constructor and never replaced, since no setter exists.
 */
package com.solvalio.pdf.support;

/**
 * A resource shared by the objects of one document, kept under its name.
 */
public class ResourceEntry {
	private Object resource;

	public ResourceEntry(Object resource) {
		this.resource = resource;
	}

	public Object getResource() {
		return resource;
	}
}
