/*
 * Adds setting and clearing of bits to EncryptionMethod, for building the P value.
 */
package com.solvalio.pdf.permissions;

/**
 * The permissions to give an encrypted document, set by the one who encrypts it. A new one grants
 * every permission.
 */
public class PermissionSettings extends EncryptionMethod {

	/**
	 * Grants or denies a permission, one of the constants of EncryptionMethod.
	 */
	public PermissionSettings setAllowed(int permission, boolean allowed) {
		// setAllowed(COPY, false) on -1 clears bit 16; returning this lets calls be chained.
		if (allowed)
			permissions |= permission;
		else
			permissions &= ~permission;
		return this;
	}
}
