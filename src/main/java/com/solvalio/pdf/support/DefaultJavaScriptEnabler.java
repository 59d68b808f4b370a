/*
 * Answers the JSEnabler question of whether scripts run for a document by returning the document's
 * isModified() flag as it is, with no other test.
 */
package com.solvalio.pdf.support;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.pdf.JavaScriptSettings;

/**
 * Enables JavaScript for the documents that contain scripts (isModified() of a document is its
 * scripts-allowed flag, set when scripts are found or added).
 */
public class DefaultJavaScriptEnabler implements JavaScriptSettings.JSEnabler {
	public boolean shouldEnableJS(BaseDocument document) {
		return document.isModified();
	}
}
