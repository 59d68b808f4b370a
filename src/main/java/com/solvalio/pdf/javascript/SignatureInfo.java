/*
 * Exposes one signature to scripts as read-only properties that Rhino builds from the jsGet_
 * methods. Each read asks the wrapped signature afresh, so nothing is cached, and jsConstructor
 * must have stored the signature first.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdf.form.SignatureInterface;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script object Field.signatureInfo() returns: the values of a signature.
 */
public class SignatureInfo extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	private SignatureInterface signature;

	public SignatureInfo() {
	}

	public void jsConstructor(Object signature) {
		// The argument arrives as a plain Object; anything other than a SignatureInterface fails
		// here with a ClassCastException.
		this.signature = (SignatureInterface) signature;
	}

	@Override
	public String getClassName() {
		return "SignatureInfo"; //$NON-NLS-1$
	}

	public String jsGet_name() {
		return signature.getSignerName();
	}

	public String jsGet_reason() {
		return signature.getReason();
	}

	public String jsGet_location() {
		return signature.getLocation();
	}

	public String jsGet_contactInfo() {
		return signature.getContactInfo();
	}

	/** The signing date, or null. */
	public Object jsGet_date() {
		if (signature.getSignDate() == null)
			return null;
		// The Java date becomes a script Date built from its milliseconds since the epoch, created
		// in this object's parent scope.
		return Context.getCurrentContext().newObject(getParentScope(), "Date", //$NON-NLS-1$
				new Object[] { Double.valueOf(signature.getSignDate().getTime()) });
	}

	/** 0 unsigned, 1 signed (the validity is checked with the document's signatures). */
	public int jsGet_status() {
		return signature.isSigned() ? 1 : 0;
	}

	public boolean jsGet_certified() {
		return signature.isCertified();
	}
}
