/*
 * Answers which changes leave a usage rights signature valid.
 */
package com.solvalio.pdf.permissions;

/**
 * The usage rights signature (UR or UR3) of a document. While it is kept, only the changes it
 * grants leave it valid: filling in forms when it has form rights.
 */
public class UsageRights {
	private boolean formRights;

	public UsageRights(boolean formRights) {
		this.formRights = formRights;
	}

	public boolean isAllowed(int permission) {
		// Only FILL_IN can be granted, and only with form rights; MODIFY, ANNOTATE and ASSEMBLE
		// are always refused, and everything else passes.
		switch (permission) {
		case EncryptionMethod.FILL_IN:
			return formRights;
		case EncryptionMethod.MODIFY:
		case EncryptionMethod.ANNOTATE:
		case EncryptionMethod.ASSEMBLE:
			return false;
		default:
			return true;
		}
	}
}
