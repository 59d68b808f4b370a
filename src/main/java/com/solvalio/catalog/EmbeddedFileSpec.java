/*
 * Represents one file attached to a PDF, read either from a file specification dictionary or from
 * a file on disk. Its content stream does all reading, writing and checksumming. When the content
 * is null, size is 0, reads give null and writes do nothing. openAttachment decides how to show an
 * attachment: PDFs open in the viewer, and anything else goes through a temporary file to the
 * desktop's default application.
 */
package com.solvalio.catalog;

import com.solvalio.viewer.ViewerController;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.FlateDecodeStream;
import com.solvalio.pdf.annotation.support.FileDataSource;
import com.solvalio.pdf.support.BaseStream;
import com.solvalio.pdf.support.Messages;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.util.Diagnostics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.awt.Desktop;
import java.io.OutputStream;
import java.util.Date;

public class EmbeddedFileSpec implements IEmbeddedFile {
	private String fileName;
	private String description;
	private String relationship;
	private Date creationDate;
	private Date modDate;
	private BaseStream content;
	/**
	 * The dictionary the spec was read from; null for specs built by either constructor.
	 */
	private PdfDictionary pdfDictionary;
		
	public EmbeddedFileSpec(String fileName, BaseStream content, Date modDate, Date creationDate) {
		this.fileName = fileName;
		this.content = content;
		this.modDate = modDate;
		this.creationDate = creationDate;
	}

	public EmbeddedFileSpec(File file) {
		fileName = file.getName();

		content = new FileDataSource(file);

		// Both dates take the file's last-modified time, so they start out equal.
		creationDate = modDate = new Date(file.lastModified());
	}

	public void setContent(BaseStream content) {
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
			return content.getLength();
		else
			return 0;
	}

	/**
	 * Returns the decoded bytes of the content, or null when there is no content.
	 */
	public byte[] getDeflatedContents() throws IOException, PDFException {
		if (content != null) {
			return content.getDecodedBytes();
		}
		return null;
	}

	public void write(OutputStream outputStream) throws IOException {
		if (content != null) {
			content.writeTo(outputStream);						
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

	public BaseStream getContent() {
		return content;		
	}	
	
	public String toString() {
		if (fileName != null)
			return fileName ;
		return "Unknown";
	}

	public static void openAttachment(final IEmbeddedFile fileAttachment, final ViewerController viewer) {
		try {
			// Each of \ / : * ? " < > | becomes an underscore, so a/b:c.pdf gives a_b_c.pdf.
			String sName = fileAttachment.getFileName().replaceAll("[\\\\/:*?\"<>|]", "_");

			// Only a name ending in .pdf, in any letter case, opens inside the viewer, and only
			// when a viewer is given; the stream is then read directly, with no temporary file.
			if (viewer != null && sName != null && sName.toLowerCase().endsWith(".pdf")) {
				viewer.getDocumentHandler().openDoc(new InputStreamPDFSource(fileAttachment.getInputStream()));
			} else {
				// names without an extension keep the whole name as prefix and get the default suffix
				int dotIndex = sName.lastIndexOf(".");
				String sPrefix = dotIndex >= 0 ? sName.substring(0, dotIndex) : sName;
				// report.txt gives prefix report and suffix .txt; README gives a null suffix, for
				// which createTempFile uses .tmp.
				String sSuffix = dotIndex >= 0 ? sName.substring(dotIndex) : null;

				// The tmp_ start keeps the prefix at the three characters createTempFile requires,
				// even for a one-letter name.
				File tempFile = File.createTempFile("tmp_" + sPrefix, sSuffix, null);
				// The copy is removed when the JVM exits normally, not when the opened application
				// is done with it.
				tempFile.deleteOnExit();

				fileAttachment.saveFile(tempFile);

				Desktop.getDesktop().open(tempFile);
			}
		} catch (Throwable t) {
			if (viewer != null) {
				viewer.handleError(Messages.bundle.getString("OpenAttachment"), t);
			} else if (Diagnostics.isDebug()) {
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
	
	public static EmbeddedFileSpec fromDictionary(PdfDictionary file) throws PDFException{
		PdfStream datastream = null;
		if (file != null){
			String fileName = null;
			// UF is preferred over F when both are present.
			PdfByteString filename = (PdfByteString) file.getResolved("UF");
			if (filename != null){
				fileName = filename.getText();
			} else {
				filename = (PdfByteString) file.getResolved("F");
				if (filename != null){
					fileName = filename.getText();
				}
			}
			Date creation = null;
			Date mod = null;
			// Dates come from the Params dictionary of the embedded stream at EF/F; without one
			// they stay null.
			PdfDictionary ef = (PdfDictionary) file.getResolved("EF");
			if (ef != null){
				datastream = (PdfStream) ef.getResolved("F");
				PdfDictionary dparams = datastream == null ? null : (PdfDictionary) datastream.getResolved("Params");
				if (dparams != null){
					creation = dparams.getResolved("CreationDate") == null ? null : PdfUtils.parseDate(dparams.getResolved("CreationDate").asString());
					mod = dparams.getResolved("ModDate") == null ? null : PdfUtils.parseDate(dparams.getResolved("ModDate").asString());
				}
			}

			// Dates go in as modDate, then creationDate, matching the constructor's order.
			EmbeddedFileSpec embeddedFile = new EmbeddedFileSpec(fileName, new FlateDecodeStream(datastream), mod, creation);
			// Kept so getPdfDictionary can return the source dictionary.
			embeddedFile.pdfDictionary = file;
			PdfObject descO = file.getResolved("Desc");
			if (descO != null){
				embeddedFile.setDescription(descO.asString());
			}
			PdfObject relO = file.getResolved("AFRelationship");
			if (relO != null){
				embeddedFile.setRelationship(relO.asString());
			}
			return embeddedFile;
		}
		return null;
	}

	public PdfDictionary getPdfDictionary() {
		return pdfDictionary;
	}
}
