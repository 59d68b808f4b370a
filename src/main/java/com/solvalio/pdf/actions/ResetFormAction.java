/*
 * Holds the field list and flags of a reset-form action. Both are filled through setters and start
 * as null and 0; with flags 1, the listed fields are excluded and every other field is reset.
 */
package com.solvalio.pdf.actions;

import java.util.List;

/**
 * Resets form fields to their default values: the listed ones, or all others when bit 1 of the
 * flags is set.
 */
public class ResetFormAction extends Action {
	private List<String> fieldNames;
	private int flags;

	public List<String> getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(List<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	@Override
	public String getTypeName() {
		return "ResetForm";
	}
}
