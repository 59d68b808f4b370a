package com.solvalio.navigation;

import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.DateUtil;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.logging.Log;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;

public class PdfDocumentInfo extends DocumentInfo {

	private int pageCount = 0;

	/**
	 * Document Information Dictionary
	 */
	private String title; // Title of the document	
	private String author; // Name of the person who created the document
	private String subject; // Subject of the document
	private String keywords; // Keywords associated with the document.
	private String creator; // Name of the application that created the original document, if the document was converted to PDF from another format.
	private String producer; // Name of the application that converted the document, if the document was converted to PDF from another format
	private String trapped; // Indicates whether the document has been modified to include trapping information.
	private Date creationDate; // Date and time the document was created.
	private Date modDate; // Date and time the document was most recently modified.
	private String authorTitle; //Job title of the person responsible for the document
	private String descriptionWriter; //Name of the person who wrote the description of the document, indicating who abstracted, edited, or reviewed it
	private String copyrightStatus; //Copyright status of the document
	private String copyrightNotice; //Copyright notice of the document
	private String copyrightInfoUrl; //URL with information about the copyright of the document
	
	/**
	 * Created on the first non-null setCustomProperty call and null until then, so readers must
	 * handle a null table.
	 */
	private Hashtable<String, String> customProperties; //custom entries in info dictionary
	
	/**
	 * Raw content bytes of the catalog's Metadata stream, kept undecoded. It is null when the
	 * catalog has no such stream or reading it failed.
	 */
	private byte[] xmpMetadata;
	
	
	/**
	 * A null dInfo leaves every string and date field null. dCatalog is dereferenced without a
	 * check, so it must not be null.
	 */
	public PdfDocumentInfo(int pageCount, PdfDictionary dInfo, PdfDictionary dCatalog) throws PDFException {
		this.pageCount = pageCount;
		
		if (dInfo != null) {
		
			// Each entry is copied only when it is a PdfString; an absent entry or one of any
			// other type leaves the field null.
			if (dInfo.get("Title") instanceof PdfString)
				title = ((PdfString) dInfo.get("Title")).getText();
			if (dInfo.get("Author") instanceof PdfString)
				author = ((PdfString) dInfo.get("Author")).getText();
			if (dInfo.get("Subject") instanceof PdfString)
				subject = ((PdfString) dInfo.get("Subject")).getText();
			if (dInfo.get("Keywords") instanceof PdfString)
				keywords = ((PdfString) dInfo.get("Keywords")).getText();
			if (dInfo.get("Creator") != null) {
				PdfObject obj = dInfo.get("Creator");
				if (obj instanceof PdfString) {
					creator = ((PdfString) obj).getText();
				}
			}
			if (dInfo.get("Producer") instanceof PdfString)
				producer = ((PdfString) dInfo.get("Producer")).getText();
			// Trapped is accepted in both name and string form and read through getStringValue,
			// unlike the string-only entries above.
			if (dInfo.get("Trapped") != null) {
				PdfObject obj = dInfo.get("Trapped");
				if (obj instanceof PdfName || obj instanceof PdfString)
					trapped = obj.getStringValue();				
			}
			// Dates are taken from the string text and converted by DateUtil.parseDate; whatever
			// the parser returns is stored as is.
			if (dInfo.get("CreationDate") instanceof PdfString)
				creationDate = DateUtil.parseDate(((PdfString) dInfo.get("CreationDate")).getText());
			if (dInfo.get("ModDate") instanceof PdfString)
				modDate = DateUtil.parseDate(((PdfString) dInfo.get("ModDate")).getText());
		}
		
		// XMP metadata comes from the catalog, not the info dictionary, so it is read even when
		// dInfo is null.
		PdfObject oStream = dCatalog.lookup("Metadata");
		
		// A failed content read is only logged, leaving xmpMetadata null, so construction still
		// succeeds without XMP.
		if (oStream != null && oStream instanceof PdfStream) {
			try {
				xmpMetadata = ((PdfStream) oStream).getContentBytes();
			} catch (PDFException e) {
				Log.error(e);
			}
		}
	}
	
	public String getTitle() {		
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public String getSubject() {
		return subject;
	}

	public String getKeywords() {
		return keywords;
	}

	public String getCreator() {
		return creator;
	}

	public String getProducer() {
		return producer;
	}

	public String getTrapped() {
		return trapped;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Date getModDate() {
		return modDate;
	}

	public int getPageCount() {
		return pageCount;
	}


	public void setAuthor(String author) {
		this.author = author;
	}


	/**
	 * A null value removes the key and never creates the table. Once the table exists, a null key
	 * throws NullPointerException from Hashtable.
	 */
	public void setCustomProperty(String key, String value) throws PDFException {
		
		if (value == null) {
			if (customProperties != null) {
				customProperties.remove(key);
			}
		} else {
			if (customProperties == null) {
				customProperties = new Hashtable<String, String>();
			}
			customProperties.put(key, value);
			
		}
		
	}
	
	/**
	 * Returns null both when no custom property was ever set and when the key is missing.
	 */
	public String getCustomProperty(String key) {
		if (customProperties == null) {
			return null;
		}
		return customProperties.get(key);
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;		
	}

	public void setCreator(String creator) {
		this.creator = creator;		
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;		
	}

	/**
	 * Stores into modDate, the same field getModDate returns and the constructor fills from
	 * ModDate.
	 */
	public void setModifiedDate(Date rightNow) {
		this.modDate = rightNow;		
	}

	public void setProducer(String producer) {
		this.producer = producer;		
	}

	public void setSubject(String subject) {
		this.subject = subject;		
	}
	
	
	/**
	 * Decodes the stored bytes with the named charset on every call. An unknown charset name
	 * throws UnsupportedEncodingException.
	 */
	public String getXMPMetadata(String encoding) throws UnsupportedEncodingException {
		if (xmpMetadata == null) {
			return null;
		}
		return new String(xmpMetadata, encoding);
		
	}
	
	/**
	 * Returns the held array itself, so writing into it changes the stored metadata.
	 */
	public byte[] getXMPMetadata() {
		return xmpMetadata;
		
	}
	
	public void setXMPMetadata(byte[] xmpMetadata) {
		this.xmpMetadata = xmpMetadata;
	}
	
	/**
	 * The text is encoded immediately, so reading it back with getXMPMetadata(encoding) gives the
	 * same text only with a matching charset. For example, storing "é" as UTF-8 gives two bytes,
	 * which decode as two characters under ISO-8859-1.
	 */
	public void setXMPMetadata(String xmpMetadata, String encoding)  throws PDFException, UnsupportedEncodingException {
		this.xmpMetadata = xmpMetadata.getBytes(encoding);
	}

	/**
	 * This field and the other overridden fields below have no dictionary source; they stay null
	 * until their setters are called.
	 */
	@Override
	public void setAuthorTitle(String authorTitle) {
		this.authorTitle = authorTitle;		
	}

	@Override
	public String getAuthorTitle() {
		return authorTitle;
	}

	@Override
	public void setDescriptionWriter(String descriptionWriter) {
		this.descriptionWriter = descriptionWriter;		
	}

	@Override
	public String getDescriptionWriter() {
		return descriptionWriter;
	}

	@Override
	public void setCopyrightStatus(String copyrightStatus) {
		this.copyrightStatus = copyrightStatus;
	}

	@Override
	public String getCopyrightStatus() {
		return copyrightStatus;
	}

	@Override
	public void setCopyrightInfoURL(String copyrightInfoURL) {
		this.copyrightInfoUrl = copyrightInfoURL;		
	}

	@Override
	public String getCopyrightInfoURL() {
		return copyrightInfoUrl;
	}

	@Override
	public void setCopyrightNotice(String copyrightNotice) {
		this.copyrightNotice = copyrightNotice;
	}
	
	@Override
	public String getCopyrightNotice() {
		return copyrightNotice;
	}
	

}
