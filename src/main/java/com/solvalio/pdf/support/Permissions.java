/*
 * Maps each page, annotation, extraction or form edit to an EncryptionMethod permission constant
 * and asks the document's catalog about it through one private check. A refusal throws
 * PDFPermissionException carrying the message that PermissionUtil builds.
 */
package com.solvalio.pdf.support;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.document.PdfDocument;
import com.solvalio.pdf.permissions.EncryptionMethod;

/**
 * Permission checks of page and annotation edits: each throws PDFPermissionException when the
 * document's permissions (encryption, certification, usage rights) do not allow the operation.
 */
public class Permissions {
	/**
	 * Only static checks exist, so no instance is ever made.
	 */
	private Permissions() {
	}

	/**
	 * Changing page content.
	 */
	public static void checkModify(PdfDocument doc) throws PDFPermissionException {
		check(doc, EncryptionMethod.MODIFY, "Changing");
	}

	/**
	 * Adding, changing or removing annotations.
	 */
	public static void checkAnnotate(PdfDocument doc) throws PDFPermissionException {
		check(doc, EncryptionMethod.ANNOTATE, "Annotating");
	}

	/**
	 * Copying or rendering out content.
	 */
	public static void checkExtract(PdfDocument doc) throws PDFPermissionException {
		check(doc, EncryptionMethod.COPY, "Extracting");
	}

	/**
	 * Adding or filling in form fields.
	 */
	public static void checkFormEdit(PdfDocument doc) throws PDFPermissionException {
		check(doc, EncryptionMethod.FILL_IN, "FillingForms");
	}

	/**
	 * The operation string is also a Localizer key, so a new check needs a matching entry. The
	 * cast requires the document to be a BaseDocument as well; any other PdfDocument ends in
	 * ClassCastException.
	 */
	private static void check(PdfDocument doc, int permission, String operation) throws PDFPermissionException {
		if (!((BaseDocument) doc).getCatalog().isAllowed(permission, true)) {
			throw new PDFPermissionException(PermissionUtil.getPermissionMessage(Localizer.INSTANCE.getString(operation)));
		}
	}
}
