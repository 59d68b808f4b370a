/*
 * Turns the catalog's permission answers into exceptions. Each check asks the document's catalog
 * whether an operation is allowed. When the answer is no, it throws PDFPermissionException with a
 * localized message that getPermissionMessage builds. The two restriction getters always answer 0.
 */
package com.solvalio.pdf.support;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.pdf.PDFPermissionException;

import java.text.MessageFormat;

/**
 * Checks the permissions of a document (encryption, certification, usage rights) before an
 * operation, and throws PDFPermissionException when it is not allowed.
 */
public class PermissionUtil {
	public static void checkPrintPermission(BaseDocument doc) throws PDFPermissionException {
		// The localized name of the operation, looked up under the key given here, becomes the
		// argument of the message.
		if (!doc.getCatalog().isPrintAllowed(true))
			throw new PDFPermissionException(getPermissionMessage(Localizer.INSTANCE.getString("Printing")));
	}

	public static void checkChangePermission(BaseDocument doc) throws PDFPermissionException {
		if (!doc.getCatalog().isChangeAllowed(true))
			throw new PDFPermissionException(getPermissionMessage(Localizer.INSTANCE.getString("Changing")));
	}

	public static void checkExtractPermission(BaseDocument doc) throws PDFPermissionException {
		if (!doc.getCatalog().isExtractAllowed(true))
			throw new PDFPermissionException(getPermissionMessage(Localizer.INSTANCE.getString("Extracting")));
	}

	/**
	 * The text telling that the named operation is not permitted.
	 */
	public static String getPermissionMessage(String operation) {
		// The localized pattern receives the operation as argument 0. As in any MessageFormat
		// pattern, a single quote starts quoted text, so a literal apostrophe must be doubled.
		return MessageFormat.format(Localizer.INSTANCE.getString("PermissionDenied"), new Object[] { operation });
	}

	/**
	 * Restrictions set on the document while the program runs, on top of those in the file. The
	 * library sets none.
	 */
	public static int getRestrictionFlags(BaseDocument doc) {
		// No bit is ever set here, and the mode below is likewise always 0.
		return 0;
	}

	public static int getRestrictionMode(BaseDocument doc) {
		return 0;
	}
}
