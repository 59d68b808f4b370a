/*
 * Defines the shared protocol of PDF values: resolving, numeric and string accessors, matching by
 * name or keyword, two writing paths, comparison, tree description and decryption. The defaults
 * answer as for a value of none of these kinds. Many methods are aliases leading to one method a
 * subclass overrides, such as getInt to intValue and encryptStrings to encrypt.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.xml.RenderState;

import java.io.IOException;

/**
 * The base of every PDF value. Numbers, names, strings and keywords override the accessors that
 * apply to them; the defaults describe a value of no such kind.
 */
public abstract class PdfObject {

	/**
	 * Returns the value this object stands for: a reference gives its target, any other object
	 * itself.
	 */
	public PdfObject resolve() throws PDFException {
		return this;
	}

	/**
	 * Resolves a reference before its target is shared; a direct value is already loaded.
	 */
	public void load() throws PDFException {
		// The resolved value is discarded; only the effect of resolving remains.
		resolve();
	}

	/**
	 * The document whose cross reference table holds this value, or null for a value that is not
	 * bound to a document.
	 */
	public XrefParser getDocument() {
		return null;
	}

	public int intValue() {
		// For a non-number, NaN casts to 0, so intValue is 0 while doubleValue and floatValue stay
		// NaN.
		return (int) doubleValue();
	}

	public double doubleValue() {
		return Double.NaN;
	}

	public float floatValue() {
		return (float) doubleValue();
	}

	public int getIntValue() {
		return intValue();
	}

	public int getInt() {
		return intValue();
	}

	public double getNumber() {
		return doubleValue();
	}

	/**
	 * The text of a name or string; for any other value its PDF syntax.
	 */
	public String asString() {
		return toString();
	}

	public String getString() {
		return asString();
	}

	public String getStringValue() {
		return asString();
	}

	public String stringValue() {
		return asString();
	}

	public String getValueString() {
		return asString();
	}

	/**
	 * Whether this is a name or string whose text is exactly the given one.
	 */
	public boolean equalsString(String str) {
		// PdfByteString overrides this to compare its decoded text.
		return false;
	}

	public boolean equalsName(String name) {
		return equalsString(name);
	}

	public boolean nameEquals(String name) {
		return equalsString(name);
	}

	public boolean matches(String name) {
		return equalsString(name);
	}

	/**
	 * Whether this is a name with the given text, ignoring case.
	 */
	public boolean isName(String name) {
		return false;
	}

	/**
	 * Whether this is the given keyword or operator token.
	 */
	public boolean isKeyword(String keyword) {
		return false;
	}

	public boolean isToken(String token) {
		return isKeyword(token);
	}

	public boolean isOperator(String operator) {
		return isKeyword(operator);
	}

	/**
	 * Writes the syntax to the output stream; when cryptContext is not null, objectNumber and
	 * generation select the key, as PdfByteString shows.
	 */
	public abstract void writeTo(PdfOutputStream os, CryptContext cryptContext, int objectNumber, int generation) throws IOException, PDFException;

	/**
	 * Writes the syntax into a buffer, as ContentWriter and ObjectStream use it; the shown
	 * implementations encrypt nothing here.
	 */
	public abstract void write(PdfWriter writer) throws PDFException;

	/**
	 * Compares values; references on either side are resolved.
	 */
	public boolean isEqualTo(PdfObject obj) throws PDFException {
		return equalsValue(obj);
	}

	public boolean equalsValue(PdfObject obj) throws PDFException {
		return isEqualTo(obj);
	}

	public boolean isEquivalent(PdfObject obj) throws PDFException {
		return isEqualTo(obj);
	}

	/**
	 * Describes this value as an XML element named after its type, with the given key.
	 */
	public RenderState toTreeNode(String key) throws PDFException {
		return describe(key);
	}

	public RenderState describe(String key) throws PDFException {
		return toTreeNode(key);
	}

	/**
	 * Decrypts the strings and streams held by this value with the key of the given object. A
	 * number, name or keyword holds nothing encrypted and stays as it is.
	 */
	public void encrypt(CryptContext cryptContext, int objectNumber, int generation) throws PDFException {
		// plain values hold no encrypted data
	}

	public void encryptValues(CryptContext cryptContext, int objectNumber, int generation) throws PDFException {
		// Every decryption entry point ends in encrypt, so a subclass overrides encrypt alone.
		encrypt(cryptContext, objectNumber, generation);
	}

	public void encryptStrings(CryptContext cryptContext, int objectNumber, int generation) throws PDFException {
		encryptValues(cryptContext, objectNumber, generation);
	}

	public void encryptNonContents(CryptContext cryptContext, int objectNumber, int generation) throws PDFException {
		encryptValues(cryptContext, objectNumber, generation);
	}
}
