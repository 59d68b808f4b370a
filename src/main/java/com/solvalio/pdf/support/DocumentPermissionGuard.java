/*
 * Turns catalog permission flags into exceptions. Each check method asks the document's catalog
 * one or more permission questions. When the answer is no, it throws PDFPermissionException with a
 * message built from the localized operation name. The true argument is passed on every query.
 */
package com.solvalio.pdf.support;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.permissions.CatalogPermissions;

/**
 * The permission checks of the PdfDocument operations.
 */
public class DocumentPermissionGuard {
	/**
	 * Inserting, removing, moving and rotating pages.
	 */
	public static void checkAppendable(PdfDocument doc) throws PDFPermissionException {
		check(doc.getCatalog().isAssembleAllowed(true), "Assembling");
	}

	public static void checkEditable(PdfDocument doc) throws PDFPermissionException {
		check(doc.getCatalog().isChangeAllowed(true), "Changing");
	}

	public static void checkExportable(PdfDocument doc) throws PDFPermissionException {
		check(doc.getCatalog().isExtractAllowed(true), "Extracting");
	}

	public static void checkPrintable(PdfDocument doc) throws PDFPermissionException {
		check(doc.getCatalog().isPrintAllowed(true), "Printing");
	}

	/**
	 * Writing the document out again: allowed when any kind of change is.
	 */
	public static void checkSaveable(PdfDocument doc) throws PDFPermissionException {
		CatalogPermissions p = doc.getCatalog();
		// Saving passes when any one of change, assemble or isPermitted allows it, so a document
		// that allows only form filling can still be saved.
		check(p.isChangeAllowed(true) || p.isAssembleAllowed(true) || p.isPermitted(true), "Saving");
	}

	/**
	 * Signing: filling in form fields must be allowed.
	 */
	public static void checkSignable(PdfDocument doc) throws PDFPermissionException {
		check(doc.getCatalog().isPermitted(true), "Signing");
	}

	/**
	 * The operation text is used as a localizer key; a key missing from the bundle appears as is,
	 * for example "Printing".
	 */
	private static void check(boolean allowed, String operation) throws PDFPermissionException {
		if (!allowed)
			throw new PDFPermissionException(PermissionUtil.getPermissionMessage(Localizer.INSTANCE.getString(operation)));
	}
}
