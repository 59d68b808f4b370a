/*
 * A mutable holder read when a file is embedded. Every field starts as null or false, and the
 * setters only store the value.
 */
package com.solvalio.pdf;

/**
 * Options for embedding a file: its description, its relationship to the document (the
 * AFRelationship name) and whether it is a ZUGFeRD invoice, which is listed in the catalog's AF
 * array.
 */
public class EmbedFileOptions {
	private String description;
	private String relationship;
	/**
	 * Starts false, so a file is marked as an invoice only when this is set.
	 */
	private boolean zugferdInvoice;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public boolean isZugferdInvoice() {
		return zugferdInvoice;
	}

	public void setZugferdInvoice(boolean zugferdInvoice) {
		this.zugferdInvoice = zugferdInvoice;
	}
}
