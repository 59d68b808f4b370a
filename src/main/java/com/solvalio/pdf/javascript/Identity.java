/*
 * Exposes configured identity properties to scripts as read-only values; the engine builds one
 * instance per document and passes the settings' Properties object to the constructor.
 */
package com.solvalio.pdf.javascript;

import java.util.Properties;

import org.mozilla.javascript.ScriptableObject;

/**
 * The script object "identity": the user's name, login name, organization and email, from the
 * identity properties of JavaScriptSettings ("name", "loginName", "corporation", "email").
 */
public class Identity extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	private Properties properties = new Properties();

	/**
	 * Rhino needs this no-argument constructor to define the class; the instance starts with empty
	 * properties.
	 */
	public Identity() {
	}

	public void jsConstructor(Object properties) {
		if (properties instanceof Properties)
			this.properties = (Properties) properties;
	}

	@Override
	public String getClassName() {
		return "Identity"; //$NON-NLS-1$
	}

	public String jsGet_name() {
		return properties.getProperty("name"); //$NON-NLS-1$
	}

	public String jsGet_loginName() {
		// Unlike the other getters, which return null for a missing key, loginName falls back to
		// the JVM's user.name system property.
		return properties.getProperty("loginName", System.getProperty("user.name")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String jsGet_corporation() {
		return properties.getProperty("corporation"); //$NON-NLS-1$
	}

	public String jsGet_email() {
		return properties.getProperty("email"); //$NON-NLS-1$
	}
}
