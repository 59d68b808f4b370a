package com.solvalio.navigation;

import com.solvalio.viewer.ViewerController;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.FileUtil;
import com.solvalio.pdf.util.DateUtil;
import com.solvalio.pdf.util.PdfDocumentSource;
import com.solvalio.pdf.util.Messages;
import com.solvalio.pdf.io.source.FileDataSource;
import com.solvalio.pdf.io.source.StreamDataSource;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.logging.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class EmbeddedFile implements IEmbeddedFile {
	private String fileName;
	private String description;
	private String relationship;
	private Date creationDate;
	private Date modDate;
	private PdfDocumentSource content;
	private PdfDictionary pdfDictionary;
		
	public EmbeddedFile(String fileName, PdfDocumentSource content, Date modDate, Date creationDate) {
		this.fileName = fileName;
		this.content = content;
		this.modDate = modDate;
		this.creationDate = creationDate;
	}

	public EmbeddedFile(File file) {
		fileName = file.getName();

		content = new FileDataSource(file);

		creationDate = modDate = new Date(file.lastModified());
	}

	public void setContent(PdfDocumentSource content) {
		this.content = content;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
	
	public int getSize() throws IOException, PDFException {
		if (content != null)
			return content.getSize();
		else
			return 0;
	}

	public byte[] getDeflatedContents() throws IOException, PDFException {
		if (content != null) {
			return content.getDeflatedContents();
		}
		return null;
	}

	public void write(OutputStream outputStream) throws IOException {
		if (content != null) {
			content.write(outputStream);						
		}
	}

	public void saveFile(File file) throws IOException, PDFException {
		if (content != null) {		
			content.saveFile(file);			
		}		
	}
	
	public InputStream getInputStream() throws PDFException, IOException {
		if (content != null)
			return content.getInputStream();
		else
			return null;
	}
	
	public byte[] getCheckSum() throws PDFException, IOException {
		if (content != null)
			return content.getCheckSum();
		else
			return null;
	}

	public PdfDocumentSource getContent() {
		return content;		
	}	
	
	public String toString() {
		if (fileName != null)
			return fileName ;
		return "Unknown";
	}

	public static void openAttachment(final IEmbeddedFile fileAttachment, final ViewerController viewer) {
		try {
			String sName = FileUtil.cleanFileName(fileAttachment.getFileName());

			if (viewer != null && sName != null && sName.toLowerCase().endsWith(".pdf")) {
				viewer.getDocumentHandler().openDoc(new InputStreamPDFSource(fileAttachment.getInputStream(), sName));
			} else {
				// names without an extension keep the whole name as prefix and get the default suffix
				int dotIndex = sName.lastIndexOf(".");
				String sPrefix = dotIndex >= 0 ? sName.substring(0, dotIndex) : sName;
				String sSuffix = dotIndex >= 0 ? sName.substring(dotIndex) : null;

				File tempFile = File.createTempFile("tmp_" + sPrefix, sSuffix, null);
				tempFile.deleteOnExit();

				fileAttachment.saveFile(tempFile);

				FileUtil.openFile(tempFile);
			}
		} catch (Throwable t) {
			if (viewer != null) {
				viewer.handleError(Messages.bundle.getString("OpenAttachment"), t);
			} else if (Log.isDebug()) {
				t.printStackTrace();
			}

		}
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setModDate(Date modDate) {
		this.modDate = modDate;
	}

	public Date getModDate() {
		return modDate;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description){
		this.description = description;
	}

	@Override
	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship){
		this.relationship = relationship;
	}
	
	public static EmbeddedFile fromPdfDictionary(PdfDictionary file) throws PDFException{
		PdfStream datastream = null;
		if (file != null){
			String fileName = null;
			PdfObject filename = file.lookup("UF");
			if (filename != null){
				fileName = filename.getStringValue();
			} else {
				filename = file.lookup("F");
				if (filename != null){
					fileName = filename.getStringValue();
				}
			}
			Date creation = null;
			Date mod = null;
			PdfDictionary ef = (PdfDictionary) file.lookup("EF");
			if (ef != null){
				datastream = (PdfStream) ef.lookup("F");
				PdfDictionary dparams = (PdfDictionary) ef.lookup("Params");
				if (dparams != null){
					creation = DateUtil.parseDate(((PdfString) dparams.lookup("CreationDate")).getText());
					mod = DateUtil.parseDate(((PdfString) dparams.lookup("ModDate")).getText());
				}
			}

			EmbeddedFile embeddedFile = new EmbeddedFile(fileName, new StreamDataSource(datastream), mod, creation);
			embeddedFile.pdfDictionary = file;
			PdfObject descO = file.lookup("Desc");
			if (descO != null){
				embeddedFile.setDescription(descO.getStringValue());
			}
			PdfObject relO = file.lookup("AFRelationship");
			if (relO != null){
				embeddedFile.setRelationship(relO.getStringValue());
			}
			return embeddedFile;
		}
		return null;
	}

	public PdfDictionary getPdfDictionary() {
		return pdfDictionary;
	}
}
