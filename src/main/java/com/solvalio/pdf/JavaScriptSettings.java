/*
 * Static settings shared by the whole process, held in plain fields with no synchronization.
 * shouldEnableJS delegates to the enabler, so setting the enabler to null turns JavaScript off for
 * every document.
 */
package com.solvalio.pdf;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.pdf.support.DefaultJavaScriptEnabler;

import java.util.Properties;

/**
 * Process-wide JavaScript settings: the enabler that decides whether a document gets a
 * JavaScript engine, the identity the scripts see, and whether script errors are silenced.
 */
public class JavaScriptSettings {
	/**
	 * Decides whether JavaScript runs for a document.
	 */
	public interface JSEnabler {
		public boolean shouldEnableJS(BaseDocument document);
	}

	/**
	 * Starts as a DefaultJavaScriptEnabler until setJSEnabler replaces it.
	 */
	private static JSEnabler enabler = new DefaultJavaScriptEnabler();
	private static Properties identityProperties;
	/**
	 * Starts false, so script errors are not silenced by default.
	 */
	private static boolean silenceErrors;

	public static JSEnabler getJSEnabler() {
		return enabler;
	}

	public static void setJSEnabler(JSEnabler jsEnabler) {
		enabler = jsEnabler;
	}

	public static boolean shouldEnableJS(BaseDocument document) {
		// With a null enabler the result is false, and nothing is called.
		return enabler != null && enabler.shouldEnableJS(document);
	}

	/**
	 * The identity (name, organization, email...) scripts read through identity, or null.
	 */
	public static Properties getIdentityProperties() {
		return identityProperties;
	}

	public static void setIdentityProperties(Properties properties) {
		identityProperties = properties;
	}

	public static boolean isSilenceErrors() {
		return silenceErrors;
	}

	public static void setSilenceErrors(boolean b) {
		silenceErrors = b;
	}
}
