/*
 * Holds the P permission bits and answers whether one permission, or a mask of several, is
 * granted.
 */
package com.solvalio.pdf.permissions;

/**
 * The permissions an encrypted document grants, as the bits of the P entry of its encryption
 * dictionary. A new one grants every permission.
 */
public class EncryptionMethod {
	/** Print the document. */
	public static final int PRINT = 4;
	/** Change the document other than by the permissions below. */
	public static final int MODIFY = 8;
	/** Copy or extract text and graphics. */
	public static final int COPY = 16;
	/** Add or change annotations and fill in form fields. */
	public static final int ANNOTATE = 32;
	/** Fill in form fields and sign, even without ANNOTATE. */
	public static final int FILL_IN = 256;
	/** Extract text and graphics for accessibility. */
	public static final int ACCESSIBILITY = 512;
	/** Insert, rotate or delete pages and make bookmarks. */
	public static final int ASSEMBLE = 1024;
	/** Print at full quality; without it, PRINT gives low quality printing. */
	public static final int PRINT_HIGH = 2048;

	/**
	 * -1 sets every bit, so a default instance grants everything.
	 */
	protected int permissions;

	public EncryptionMethod() {
		this(-1);
	}

	public EncryptionMethod(int permissions) {
		this.permissions = permissions;
	}

	/**
	 * @return the permission bits, as written to P
	 */
	public int getPermissions() {
		return permissions;
	}

	/**
	 * Whether the permission is granted. FILL_IN is also granted by ANNOTATE, ASSEMBLE by MODIFY.
	 */
	public boolean isAllowed(int permission) {
		// && binds tighter than ||, so these are two separate implications: permissions 32 grant
		// FILL_IN even though bit 256 is clear.
		if (permission == FILL_IN && (permissions & ANNOTATE) != 0 || permission == ASSEMBLE && (permissions & MODIFY) != 0)
			return true;
		// Every bit of the mask must be set: asking for PRINT | PRINT_HIGH (2052) with only bit 4
		// set gives false.
		return (permissions & permission) == permission;
	}
}
