/*
 * Answers whether the application allows a permission; any nonzero mode turns the check on.
 */
package com.solvalio.pdf.permissions;

/**
 * The restrictions the application puts on a document while it runs. With mode 0 there are
 * none; otherwise flags holds the permission bits it grants.
 */
public class RuntimePermissions {
	private int flags;
	private int mode;

	public RuntimePermissions(int flags, int mode) {
		this.flags = flags;
		this.mode = mode;
	}

	public boolean isAllowed(int permission) {
		// With a nonzero mode, every bit of permission must be present in flags.
		return mode == 0 || (flags & permission) == permission;
	}
}
