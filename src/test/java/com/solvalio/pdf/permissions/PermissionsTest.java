/*
 * Combines an encryption permission set, an optional DocMDP level, optional usage rights and
 * RuntimePermissions into a CatalogPermissions object, then checks the answer to each permission
 * query. The tests also cover the bits an EncryptionMethod grants by implication, and the DocMDP
 * levels that are rejected.
 */
package com.solvalio.pdf.permissions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

/**
 * How encryption, a certifying signature, usage rights and the application combine.
 */
public class PermissionsTest {
	/**
	 * RuntimePermissions(0, 0) restricts nothing, as the plain-document test shows.
	 */
	static final RuntimePermissions NONE = new RuntimePermissions(0, 0);

	@Test
	public void plainDocumentAllowsEverything() {
		CatalogPermissions p = new CatalogPermissions(new EncryptionMethod(), null, null, NONE);
		assertTrue(p.isPrintAllowed(true) && p.isChangeAllowed(true) && p.isExtractAllowed(true) && p.isAssembleAllowed(true)
				&& p.isPermitted(true) && p.usesXfa(true));
	}

	@Test
	public void certificationLimitsChanges() {
		// DocMDP level 2 still allows printing but forbids changing, assembling and annotating;
		// level 1 makes isPermitted false.
		CatalogPermissions p = new CatalogPermissions(new EncryptionMethod(), new DocMDPPermissions(2), null, NONE);
		assertTrue(p.isPermitted(true) && p.isPrintAllowed(true));
		assertFalse(p.isChangeAllowed(true) || p.isAssembleAllowed(true) || p.isAllowed(EncryptionMethod.ANNOTATE, true));
		assertFalse(new CatalogPermissions(new EncryptionMethod(), new DocMDPPermissions(1), null, NONE).isPermitted(true));
		try {
			// The constructor rejects level 4 with IllegalArgumentException.
			new DocMDPPermissions(4);
			fail("invalid DocMDP level taken");
		} catch (IllegalArgumentException e) {
			// BaseDocument ignores it
		}
	}

	@Test
	public void encryptionBitsImplyTheirExtensions() {
		// ANNOTATE plus MODIFY grants FILL_IN and ASSEMBLE by implication, but never PRINT.
		EncryptionMethod annotateOnly = new EncryptionMethod(EncryptionMethod.ANNOTATE | EncryptionMethod.MODIFY);
		assertTrue(annotateOnly.isAllowed(EncryptionMethod.FILL_IN));
		assertTrue(annotateOnly.isAllowed(EncryptionMethod.ASSEMBLE));
		assertFalse(annotateOnly.isAllowed(EncryptionMethod.PRINT));
		// Encryption denies print, and RuntimePermissions listing PRINT does not restore it, but
		// extraction stays allowed.
		CatalogPermissions p = new CatalogPermissions(new PermissionSettings().setAllowed(EncryptionMethod.PRINT, false), null,
				new UsageRights(false), new RuntimePermissions(EncryptionMethod.PRINT | EncryptionMethod.COPY, 1));
		assertFalse(p.isPrintAllowed(true));
		assertFalse(p.isPermitted(false));
		assertTrue(p.isExtractAllowed(true));
		// RuntimePermissions with PRINT and second argument 1 denies change even without
		// encryption.
		assertFalse(new CatalogPermissions(new EncryptionMethod(), null, null, new RuntimePermissions(EncryptionMethod.PRINT, 1))
				.isChangeAllowed(true));
	}
}
