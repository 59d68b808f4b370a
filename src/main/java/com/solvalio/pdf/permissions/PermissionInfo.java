package com.solvalio.pdf.permissions;

/**
 * The permissions in force on a document.
 */
public interface PermissionInfo {
	/**
	 * Whether the permission, one of the constants of EncryptionMethod, is granted; with runtime
	 * true the restrictions the application sets count as well.
	 */
	boolean isAllowed(int permission, boolean runtime);
}
