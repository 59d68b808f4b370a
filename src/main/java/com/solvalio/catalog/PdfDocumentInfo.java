package com.solvalio.catalog;

import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.PdfUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;

public class PdfDocumentInfo extends DocumentInfo {
	private int pageCount = 0;
	private String title;
	private String author;
	private String subject;
	private String keywords;
	private String creator;
	private String producer;
	private String trapped;
	private Date creationDate;
	private Date modifiedDate;
	private String authorTitle;
	private String descriptionWriter;
	private String copyrightStatus;
	private String copyrightNotice;
	private String copyrightInfoURL;
	/**
	 * Created on the first put; stays null while no custom property has been set.
	 */
	private Hashtable<String, String> customProperties;

	/**
	 * Decoded bytes of the catalog's Metadata stream; stays null when there is no such entry or it
	 * is not a stream.
	 */
	private byte[] xmpMetadata;

	public PdfDocumentInfo(int pageCount, PdfDictionary infodict, PdfDictionary catalog) throws PDFException {
		this.pageCount = pageCount;
		
		// An entry of another type than PdfByteString (or a name for Trapped) is ignored. A null
		// infodict leaves every field null.
		if (infodict != null) {
			if (infodict.getDirect("Title") instanceof PdfByteString)
				title = ((PdfByteString)infodict.getDirect("Title")).getText();
			
			if (infodict.getDirect("Author") instanceof PdfByteString)
				author = ((PdfByteString)infodict.getDirect("Author")).getText();
					
			if (infodict.getDirect("Subject") instanceof PdfByteString)
				subject = ((PdfByteString)infodict.getDirect("Subject")).getText();
			
			if (infodict.getDirect("Keywords") instanceof PdfByteString)
				keywords = ((PdfByteString)infodict.getDirect("Keywords")).getText();
			
			if (infodict.getDirect("Creator") != null) {
				PdfObject obj = (PdfObject)infodict.getDirect("Creator");
				if (obj instanceof PdfByteString)
					creator = ((PdfByteString)obj).getText();
			}
			
			if (infodict.getDirect("Producer") instanceof PdfByteString)
				producer = ((PdfByteString)infodict.getDirect("Producer")).getText();
			
			// Trapped accepts either a name or a string, and getValueString gives its text in both
			// cases.
			if (infodict.getDirect("Trapped") != null) {
				PdfObject o = infodict.getDirect("Trapped");
				if (o instanceof com.solvalio.pdf.objects.PdfName || o instanceof PdfByteString)
					trapped = o.getValueString();
			}
			
			// Dates go through PdfUtils.parseDate, and the raw date strings are not kept.
			if (infodict.getDirect("CreationDate") instanceof PdfByteString)
				creationDate  = PdfUtils.parseDate(((PdfByteString)infodict.getDirect("CreationDate")).getText());
			
			if (infodict.getDirect("ModDate") instanceof PdfByteString)
				modifiedDate  = PdfUtils.parseDate(((PdfByteString)infodict.getDirect("ModDate")).getText());						
		}

		// The Metadata entry is read even when infodict is null, so catalog must not be null.
		PdfObject meta = catalog.getResolved("Metadata");
		if (meta != null && meta instanceof PdfStream)
			xmpMetadata = ((PdfStream)meta).getDecodedData();
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public String getAuthor() {
		return author;
	}
	
	@Override
	public String getSubject() {
		return subject;
	}
	
	@Override
	public String getKeywords() {
		return keywords;
	}
		
	@Override
	public String getCreator() {
		return creator;
	}
		
	@Override
	public String getProducer() {
		return producer;
	}
		
	@Override
	public String getTrapped() {
		return trapped;
	}
		
	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	public Date getModDate() {
		return modifiedDate;
	}

	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public void setAuthor(String value) {
		author = value;
	}

	@Override
	public void setCustomProperty(String key, String val) throws PDFException {
		// A null value removes the key, or does nothing when no property has been set. Once the
		// table exists, Hashtable throws NullPointerException for a null key.
		if (val == null)
		{
			if(customProperties != null)
			{
				customProperties.remove(key);
			}
		}
		else
		{
			if(customProperties == null)
				customProperties = new Hashtable<String, String>();
			customProperties.put(key, val);
		}
	}

	@Override
	public String getCustomProperty(String key) {
		// While no property has been set, every key, null included, returns null.
		if (customProperties == null)
			return null;
		return customProperties.get(key);
	}

	@Override
	public void setCreationDate(Date date) {
		creationDate = date;
	}
	
	@Override
	public void setCreator(String creator) {
		this.creator = creator;
	}
	
	@Override
	public void setKeywords(String value) {
		keywords = value;
	}
	
	@Override
	public void setModifiedDate(Date date) {
		modifiedDate = date;
	}

	@Override
	public void setProducer(String producer) {
		this.producer = producer;
	}
	
	@Override
	public void setSubject(String value) {
		subject = value;
	}

	/**
	 * Decodes the stored bytes with the named charset; an unknown charset name throws
	 * UnsupportedEncodingException.
	 */
	@Override
	public String getXMPMetadata(String encoding) throws UnsupportedEncodingException {
		return new String(xmpMetadata, encoding);
	}

	@Override
	public byte[] getXMPMetadata() {
		return xmpMetadata;
	}

	@Override
	public void setXMPMetadata(byte[] data) {
		xmpMetadata = data;
	}

	@Override
	public void setXMPMetadata(String xmp, String encoding) throws PDFException, UnsupportedEncodingException {
		// Stores the encoded bytes, so a later getXMPMetadata with the same charset gives back the
		// same text for characters that charset can encode.
		xmpMetadata = xmp.getBytes(encoding);
	}

	@Override
	public void setAuthorTitle(String author) {
		authorTitle = author;
	}

	@Override
	public String getAuthorTitle() {
		return authorTitle;
	}

	@Override
	public void setDescriptionWriter(String writer) {
		descriptionWriter = writer;
	}

	@Override
	public String getDescriptionWriter() {
		return descriptionWriter;
	}

	@Override
	public void setCopyrightStatus(String status) {
		copyrightStatus = status;		
	}

	@Override
	public String getCopyrightStatus() {
		return copyrightStatus;
	}

	@Override
	public void setCopyrightInfoURL(String url) {
		copyrightInfoURL = url;		
	}

	@Override
	public String getCopyrightInfoURL() {
		return copyrightInfoURL;
	}

	@Override
	public void setCopyrightNotice(String notice) {
		copyrightNotice = notice;		
	}

	@Override
	public String getCopyrightNotice() {
		return copyrightNotice;
	}
}
