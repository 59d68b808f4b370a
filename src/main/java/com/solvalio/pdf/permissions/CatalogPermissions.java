/*
 * Combines four separate sources of permission with a logical AND, so any one of them can deny a
 * permission. The named methods are shortcuts that ask about single EncryptionMethod constants.
 */
package com.solvalio.pdf.permissions;

/**
 * The permissions in force on a document: a permission is granted when its encryption, its
 * certifying signature, its usage rights and, when asked, the application all grant it.
 */
public class CatalogPermissions implements PermissionInfo {
	private EncryptionMethod encryption;
	private DocMDPPermissions certification;
	private UsageRights usageRights;
	private RuntimePermissions runtime;

	/**
	 * @param certification
	 *            null without a certifying signature
	 * @param usageRights
	 *            null without usage rights
	 */
	public CatalogPermissions(EncryptionMethod encryption, DocMDPPermissions certification, UsageRights usageRights,
			RuntimePermissions runtime) {
		// encryption and runtime must not be null: isAllowed always uses encryption, and uses
		// runtime whenever it is asked to.
		this.encryption = encryption;
		this.certification = certification;
		this.usageRights = usageRights;
		this.runtime = runtime;
	}

	public boolean isAllowed(int permission, boolean runtime) {
		// The runtime parameter hides the field, hence this.runtime. Under a certifying signature
		// MODIFY is always false whatever the encryption grants, while PRINT passes DocMDP and
		// usage rights and depends only on encryption and, when asked, runtime.
		return encryption.isAllowed(permission) && (certification == null || certification.isAllowed(permission))
				&& (usageRights == null || usageRights.isAllowed(permission)) && (!runtime || this.runtime.isAllowed(permission));
	}

	public boolean isPrintAllowed(boolean runtime) {
		return isAllowed(EncryptionMethod.PRINT, runtime);
	}

	public boolean isChangeAllowed(boolean runtime) {
		return isAllowed(EncryptionMethod.MODIFY, runtime);
	}

	public boolean isExtractAllowed(boolean runtime) {
		return isAllowed(EncryptionMethod.COPY, runtime);
	}

	public boolean isAssembleAllowed(boolean runtime) {
		return isAllowed(EncryptionMethod.ASSEMBLE, runtime);
	}

	/**
	 * Whether form fields may be filled in.
	 */
	public boolean isPermitted(boolean runtime) {
		return isAllowed(EncryptionMethod.FILL_IN, runtime);
	}

	/**
	 * Whether the fields may be bound to the XFA form data, which changes it along with them: as
	 * for filling in forms.
	 */
	public boolean usesXfa(boolean runtime) {
		// Gives the same answer as isPermitted for the same argument.
		return isPermitted(runtime);
	}

	/**
	 * @return the permissions of the certifying signature, or null
	 */
	public DocMDPPermissions getCertification() {
		return certification;
	}
}
