/*
 * Abstract accessors for document metadata. Most setters declare PDFException. The XMP pair offers
 * raw bytes, or a string converted with a named character encoding; that conversion is why those
 * methods also declare UnsupportedEncodingException.
 */
package com.solvalio.pdf;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * The document information: the entries of the Info dictionary, custom properties and the XMP
 * metadata of the catalog.
 */
public abstract class DocumentInfo {
	/**
	 * Read only; no setter is declared.
	 */
	public abstract int getPageCount();

	public abstract String getTitle();

	public abstract void setTitle(String title) throws PDFException;

	public abstract String getAuthor();

	public abstract void setAuthor(String author) throws PDFException;

	public abstract String getSubject();

	public abstract void setSubject(String subject) throws PDFException;

	public abstract String getKeywords();

	public abstract void setKeywords(String keywords) throws PDFException;

	public abstract String getCreator();

	public abstract void setCreator(String creator) throws PDFException;

	public abstract String getProducer();

	public abstract void setProducer(String producer) throws PDFException;

	/**
	 * Read only, like the page count.
	 */
	public abstract String getTrapped();

	public abstract Date getCreationDate();

	public abstract void setCreationDate(Date date) throws PDFException;

	public abstract Date getModDate();

	/**
	 * The setter that pairs with getModDate, despite the different name.
	 */
	public abstract void setModifiedDate(Date date) throws PDFException;

	/**
	 * Unlike the fixed entries above, custom properties are looked up by any key.
	 */
	public abstract String getCustomProperty(String key);

	public abstract void setCustomProperty(String key, String value) throws PDFException;

	public abstract byte[] getXMPMetadata();

	public abstract String getXMPMetadata(String encoding) throws UnsupportedEncodingException;

	public abstract void setXMPMetadata(byte[] data) throws PDFException;

	public abstract void setXMPMetadata(String xmp, String encoding) throws PDFException, UnsupportedEncodingException;

	/**
	 * The setters from here to the end declare no checked exception.
	 */
	public abstract String getAuthorTitle();

	public abstract void setAuthorTitle(String title);

	public abstract String getDescriptionWriter();

	public abstract void setDescriptionWriter(String writer);

	public abstract String getCopyrightStatus();

	public abstract void setCopyrightStatus(String status);

	public abstract String getCopyrightNotice();

	public abstract void setCopyrightNotice(String notice);

	public abstract String getCopyrightInfoURL();

	public abstract void setCopyrightInfoURL(String url);
}
