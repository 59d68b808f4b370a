/*
 * Wraps the signature handler's own dictionary, so the references inside it are remapped in place
 * and the handler signs the very dictionary that is written.
 */
package com.solvalio.writer.model;

import com.solvalio.document.sign.SignatureHandler;

/**
 * The signature dictionary being made. Its content is the handler itself, which signs the
 * written file, so it is remapped in place rather than copied.
 */
public class SignatureObject extends LayoutObject {

	public SignatureObject(int number, SignatureHandler signature, ObjectFactory factory) {
		super(number, new RemappableContent(signature), factory);
	}
}
