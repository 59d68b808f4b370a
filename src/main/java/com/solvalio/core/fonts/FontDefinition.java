/*
 * Describes a font by the three things needed to place it in a resource dictionary; StandardFont
 * is one implementation.
 */
package com.solvalio.core.fonts;

import com.solvalio.pdf.objects.PdfDictionary;

/**
 * A font that can be added to a document's resources: its base font name, the resource name it
 * prefers, and its font dictionary.
 */
public interface FontDefinition {

	String getBaseFont();

	String getResourceName();

	PdfDictionary toDictionary();
}
