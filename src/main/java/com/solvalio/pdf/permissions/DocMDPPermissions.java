/*
 * Turns a DocMDP level into an answer per permission; any level outside 1 to 3 is rejected when
 * the object is built.
 */
package com.solvalio.pdf.permissions;

/**
 * The changes a certifying signature allows (the P of its DocMDP transform): 1 none, 2 filling
 * in forms and signing, 3 also annotating.
 */
public class DocMDPPermissions {
	private int level;

	public DocMDPPermissions(int level) {
		if (level < 1 || level > 3)
			throw new IllegalArgumentException("Invalid DocMDP permissions: " + level);
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public boolean isAllowed(int permission) {
		// Level 1 denies FILL_IN and ANNOTATE, and level 2 allows FILL_IN only; MODIFY and
		// ASSEMBLE are denied at every level, and other permissions such as PRINT always pass.
		switch (permission) {
		case EncryptionMethod.FILL_IN:
			return level >= 2;
		case EncryptionMethod.ANNOTATE:
			return level == 3;
		case EncryptionMethod.MODIFY:
		case EncryptionMethod.ASSEMBLE:
			return false;
		default:
			return true;
		}
	}
}
