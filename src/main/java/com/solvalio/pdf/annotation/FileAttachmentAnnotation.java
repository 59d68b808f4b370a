package com.solvalio.pdf.annotation;

import com.solvalio.navigation.EmbeddedFile;
import com.solvalio.core.docs.FileSpecNames;
import com.solvalio.navigation.NamedDestinations;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Attachable;
import com.solvalio.pdf.annotation.support.ByteDataSource;
import com.solvalio.pdf.annotation.support.FileAttachmentComponent;
import com.solvalio.pdf.annotation.support.FileDataSource;
import com.solvalio.pdf.annotation.support.icons.GraphIcon;
import com.solvalio.pdf.annotation.support.icons.IconAppearance;
import com.solvalio.pdf.annotation.support.icons.PaperclipIcon;
import com.solvalio.pdf.annotation.support.icons.PushPinIcon;
import com.solvalio.pdf.annotation.support.icons.TagIcon;
import com.solvalio.pdf.viewer.PopupContext;
import com.solvalio.pdf.render.model.AnnotationContext;
import com.solvalio.pdf.render.model.MagnificationProvider;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.DrawContext;
import com.solvalio.pdf.util.LocalizedStrings;
import com.solvalio.pdf.util.PdfDates;
import com.solvalio.pdf.util.PdfDocumentSource;
import com.solvalio.pdf.util.StringUtil;
import com.solvalio.xml.XmlElement;
import com.solvalio.logging.Log;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.swing.JComponent;

/**
 * Stores one embedded file and the icon that marks it; the FS entry of the annotation dictionary
 * is rebuilt from fileData each time the content changes.
 */
public class FileAttachmentAnnotation extends Annotation implements Attachable {

	private String iconName, contents;
	private IconAppearance appearance;
	private EmbeddedFile fileData;

	private Date creationDate = new Date();
	/**
	 * Shared by every instance and returned as is by getSupportedTypes, so changes made by a
	 * caller affect all annotations of this type.
	 */
	private static final Vector<AnnotationProperties.Property> supportedTypes;
	static {
		supportedTypes = new Vector<AnnotationProperties.Property>();
		supportedTypes.add(AnnotationProperties.COLOR);
		supportedTypes.add(AnnotationProperties.OPACITY);
	}

	public FileAttachmentAnnotation(double rotation, MagnificationProvider magnificationProvider) {
		super(rotation, magnificationProvider);
		// Written at construction, so a new annotation carries a CreationDate before any setter
		// runs.
		dictionary.put("CreationDate", PdfDates.toPdfDate(creationDate));
		setColor(Color.yellow);

		setPrintable(true);
		setNoZoom(true);
		setNoRotate(true);

		// Goes through the setter on purpose: it also writes the Name entry and resizes the
		// rectangle to 24 by 24.
		setIconName("Paperclip");

		// Placeholder with no name or content so the setters and getters never see a null fileData
		// on a new annotation.
		fileData = new EmbeddedFile(null, null, null, null);
	}

	public FileAttachmentAnnotation(byte[] data, String name, Date creationDate, Date modDate, String contents,
			MagnificationProvider magnificationProvider) throws IOException, PDFException {
		this(0, magnificationProvider);
		fileData = new EmbeddedFile(name, new ByteDataSource(data), creationDate, modDate);
		this.contents = contents;
		updateFileSpec();
	}

	public FileAttachmentAnnotation(File file, String contents, MagnificationProvider magnificationProvider)
			throws IOException, PDFException {
		this(0, magnificationProvider);
		// java.io.File gives no creation time, so the last-modified time fills both dates.
		fileData = new EmbeddedFile(file.getName(), new FileDataSource(file), new Date(file.lastModified()), new Date(
				file.lastModified()));
		this.contents = contents;
		updateFileSpec();
	}

	public FileAttachmentAnnotation(InputStream is, String name, Date creationDate, Date modDate, String contents,
			MagnificationProvider magnificationProvider) throws IOException, PDFException {
		this(0, magnificationProvider);
		fileData = new EmbeddedFile(name, new ByteDataSource(is), creationDate, modDate);
		this.contents = contents;
		updateFileSpec();
	}

	@Override
	public String getSubtypeName() {
		return "FileAttachment";
	}

	@Override
	public JComponent createPopupComponent(Point2D pptd, PopupContext parent) {
		return new FileAttachmentComponent(this, pptd, parent);
	}

	@Override
	public void drawAppearance(Graphics2D g) {
		try {
			// The appearance stream is built only once; invalidateAppearance clears it and forces
			// a rebuild on the next draw.
			if (getAppearanceStream() == null) {
				buildAppearance();
			}

			paintAppearance(g);
		} catch (PDFException e) {
			Log.error(e);
		}
	}

	@Override
	protected void paintContent(DrawContext dc) throws PDFException {

		// A composite is set only for partial opacity; a fully opaque icon draws with the
		// context's current composite.
		if (getOpacity() < 1.0f) {
			dc.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		}

		getAppearance().setColor(color);
		getAppearance().draw(dc);
	}

	/**
	 * Cached and sized from the rectangle at creation. Any other name, null included, draws a push
	 * pin.
	 */
	private IconAppearance getAppearance() {
		if (appearance == null) {
			if (StringUtil.isEqual(getIconName(), "Graph")) {
				appearance = new GraphIcon(getRectangle().getWidth(), getRectangle().getHeight());
			} else if (StringUtil.isEqual(getIconName(), "Paperclip")) {
				appearance = new PaperclipIcon(getRectangle().getWidth(), getRectangle().getHeight());
			} else if (StringUtil.isEqual(getIconName(), "Tag")) {
				appearance = new TagIcon(getRectangle().getWidth(), getRectangle().getHeight());
			} else {
				appearance = new PushPinIcon(getRectangle().getWidth(), getRectangle().getHeight());
			}
		}

		return appearance;
	}

	@Override
	public void resetState() {
	}

	@Override
	public boolean isResizable() {
		return false;
	}

	@Override
	public String getIconName() {
		return iconName;
	}

	@Override
	public String getContents() {
		return contents;
	}

	@Override
	public void setContents(String contents) {
		this.contents = contents;
		if (dictionary != null) {
			if (contents != null) {
				dictionary.put("Contents", new PdfString(contents));
			} else {
				dictionary.remove("Contents");
			}
		}
	}

	@Override
	public void setIconName(String iconName) {
		this.iconName = iconName;
		if (dictionary != null) {
			if (iconName != null) {
				dictionary.put("Name", new PdfName(iconName));
			} else {
				dictionary.remove("Name");
			}
		}
		invalidateAppearance();
		// Keeps X and Y and forces 24 by 24; isResizable returns false, so this size holds.
		resizeToIcon();
	}

	/**
	 * Sets the width and height of the box assuming the icon drawn will be of
	 * standard size
	 */
	public void resizeToIcon() {
		final double ICON_SIZE = 24;

		setRectangle(getRectangle().getX(), getRectangle().getY(), ICON_SIZE, ICON_SIZE);
	}

	@Override
	public void invalidateAppearance() {
		super.invalidateAppearance();

		appearance = null;
	}

	@Override
	public void setFileData(byte[] fileData) throws PDFException, IOException {
		// Null dates are left out of the Params dictionary by updateFileSpec.
		setFileData(fileData, null, null);
	}

	/**
	 * Attaches file content to the annotation
	 * 
	 * @param fileData
	 *            the file's bytes
	 * @param modDate
	 *            the date of the last modification of the file
	 * @param creationDate
	 *            the date of creation of the file
	 * @throws PDFException
	 * @throws IOException
	 */
	public void setFileData(byte[] fileData, Date modDate, Date creationDate) throws PDFException, IOException {
		this.fileData.setContent(new ByteDataSource(fileData));
		this.fileData.setModDate(modDate);
		this.fileData.setCreationDate(creationDate);

		updateFileSpec();
	}

	@Override
	public void setFileData(InputStream is) throws PDFException, IOException {
		setFileData(is, null, null);
	}

	/**
	 * Attaches file content to the annotation
	 * 
	 * @param is
	 *            the input stream of the file's bytes
	 * @param modDate
	 *            the date of the last modification of the file
	 * @param creationDate
	 *            the date of creation of the file
	 * @throws PDFException
	 * @throws IOException
	 */
	public void setFileData(InputStream is, Date modDate, Date creationDate) throws PDFException, IOException {
		this.fileData.setContent(new ByteDataSource(is));
		this.fileData.setModDate(modDate);
		this.fileData.setCreationDate(creationDate);

		updateFileSpec();
	}

	@Override
	public void setFileData(File file) throws PDFException, IOException {
		this.fileData.setContent(new FileDataSource(file));
		this.fileData.setCreationDate(new Date(file.lastModified()));
		this.fileData.setModDate(new Date(file.lastModified()));
		updateFileSpec();
	}

	/**
	 * Attaches file content to the annotation
	 * 
	 * @param content
	 *            the file content
	 * @param modDate
	 *            the date of the last modification of the file
	 * @param creationDate
	 *            the date of creation of the file
	 * @throws PDFException
	 */
	public void setFileData(PdfDocumentSource content, Date modDate, Date creationDate) throws PDFException {
		this.fileData.setContent(content);
		this.fileData.setModDate(modDate);
		this.fileData.setCreationDate(creationDate);
		updateFileSpec();
	}

	@Override
	public String getFileName() {
		return fileData.getFileName();
	}

	@Override
	public void setFileName(String fileName) {
		fileData.setFileName(fileName);
	}

	@Override
	public int getFileSize() throws IOException, PDFException {
		return fileData.getSize();
	}

	@Override
	public byte[] getCompressedData() throws IOException, PDFException {
		if (fileData != null) {
			return fileData.getDeflatedContents();
		} else {
			return null;
		}
	}

	@Override
	public InputStream getFileStream() throws IOException, PDFException {
		if (fileData != null) {
			return fileData.getInputStream();
		} else {
			return null;
		}
	}

	@Override
	public byte[] getCheckSum() throws PDFException, IOException {
		if (fileData != null) {
			return fileData.getCheckSum();
		}
		return null;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		fileData.write(out);
	}

	@Override
	public void saveFile(File file) throws PDFException, IOException {
		fileData.saveFile(file);
	}

	@Override
	protected void readProperties(PdfDictionary dict, AnnotationContext pdfDocument, NamedDestinations namedDestinations,
			double rotation) throws PDFException {
		String contents = null;
		if (dict.get("Contents") != null) {
			contents = ((PdfString) dict.get("Contents")).getTextValue();
		}

		// Fields are set directly rather than through the setters, so reading neither rewrites the
		// dictionary nor resizes the rectangle.
		String iconName = "Paperclip";
		if (dict.get("Name") != null) {
			iconName = dict.get("Name").getStringValue();
		}

		PdfDictionary fsDict = (PdfDictionary) dict.get("FS");
		// Without an FS entry the placeholder from the constructor stays in place.
		if (fsDict != null) {
			fileData = EmbeddedFile.fromPdfDictionary(fsDict);
		}

		this.contents = contents;
		this.iconName = iconName;

		PdfObject creationDateObj = dict.get("CreationDate");
		// Any CreationDate that is not a string is treated as absent.
		if (creationDateObj instanceof PdfString) {
			creationDate = PdfDates.parseDate(creationDateObj.getStringValue());
		} else {
			creationDate = null;
		}
	}

	/**
	 * Update the FS dictionary in the annotation dictionary
	 */
	private void updateFileSpec() throws PDFException {
		try {

			// FS is written only for a file with at least one byte; otherwise any existing FS
			// entry is removed.
			if (dictionary != null && getFileSize() > 0) {
				PdfDictionary fsDict = (PdfDictionary) dictionary.get("FS");

				// An existing FS entry is reused, so its Type, UF and F stay as first written and
				// only EF is replaced.
				if (fsDict == null) {
					fsDict = new PdfDictionary();
					fsDict.put("Type", new PdfName("Filespec"));
					fsDict.put("UF", new PdfString(getFileName()));
					fsDict.put("F", new PdfString(FileSpecNames.toFileSpecName(getFileName())));
				}

				PdfDictionary efsDict;
				PdfDictionary params = new PdfDictionary();
				// Size comes from getFileSize, while the stream itself holds the deflated bytes,
				// so the two lengths differ.
				params.put("Size", new PdfNumber(getFileSize()));
				byte[] chksum = getCheckSum();
				params.put("CheckSum", new PdfString(chksum, 1));

				if (fileData.getModDate() != null) {
					params.put("ModDate", PdfDates.toPdfDate(fileData.getModDate()));
				}

				if (fileData.getCreationDate() != null) {
					params.put("CreationDate", PdfDates.toPdfDate(fileData.getCreationDate()));
				}

				PdfStream embedded = new PdfStream();
				embedded.put("Type", new PdfName("EmbeddedFile"));
				embedded.put("Params", params);
				// The data set below is already deflated, so the filter must declare FlateDecode
				// for readers to inflate it.
				embedded.put("Filter", new PdfName("FlateDecode"));
				embedded.setEncodedData(getCompressedData());

				efsDict = new PdfDictionary();
				efsDict.putReference("F", embedded);

				fsDict.put("EF", efsDict);

				dictionary.putReference("FS", fsDict);
			} else {
				dictionary.remove("FS");
			}
		} catch (IOException e) {
			// Only the message of the IOException is kept.
			throw new PDFException("Error attaching file to the document: " + e.getMessage());
		}

	}

	@Override
	protected XmlElement toXfdfElement() throws PDFException {
		XmlElement element = new XmlElement("fileattachment");
		if (dictionary == null) {
			return element;
		}

		/* fs */
		PdfDictionary fs = (PdfDictionary) dictionary.get("FS");
		if (fs != null) {

			/* File name */
			String fileName = null;
			// UF is preferred; F is read only when UF is absent.
			PdfString nameString = (PdfString) fs.get("UF");
			if (nameString != null) {
				fileName = nameString.getTextValue();
			} else {
				nameString = (PdfString) fs.get("F");
				if (nameString != null) {
					fileName = nameString.getTextValue();
				}
			}

			if (fileName != null) {
				element.setAttribute("file", fileName);
			}

			/* File data */
			PdfDictionary EF = (PdfDictionary) fs.get("EF");
			if (EF != null) {
				PdfStream stream = (PdfStream) EF.get("F");
				if (stream != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DeflaterOutputStream dos = new DeflaterOutputStream(baos);
					try {
						// The stream is decoded and then deflated again, so the exported data
						// always uses FlateDecode whatever filter the stream had.
						byte data[] = stream.getDecodedData();
						dos.write(data);
						dos.flush();
						dos.close();
						String s = StringUtil.toHexString(baos.toByteArray());
						if (s != null) {
							XmlElement dataElement = new XmlElement("data");
							dataElement.setAttribute("mode", "raw");
							dataElement.setAttribute("encoding", "hex");
							dataElement.setAttribute("filter", "FlateDecode");
							dataElement.setText(s);
							// Two hex digits per byte: 10 deflated bytes give 20 characters and a
							// length of 10.
							dataElement.setAttribute("length", s.length() / 2);
							element.addChild(dataElement);
						}

					} catch (Throwable t) {
						// Any failure drops only the data element; the element is still returned
						// with its file attribute.
						if (Log.isDebugEnabled()) {
							System.out.println("Error in AnnotUtil.writeXFDF - error deflating file attachment");
						}
					}
				}
			}
		}

		return element;
	}

	/**
	 * Builds FS even without a data element; EF then points at an empty stream. Type is not set
	 * here.
	 */
	protected static void fromXfdf(XmlElement e, PdfDictionary dict) throws PDFException {
		dict.put("Subtype", new PdfName("FileAttachment"));

		PdfStream stream = new PdfStream();
		XmlElement dataElement = e.getChild("data");
		if (dataElement != null) {
			XfdfUtil.readStreamData(dataElement, stream);
		}

		PdfDictionary fs = new PdfDictionary();
		PdfDictionary ef = null;

		if (e.getAttribute("file") != null) {
			String filename = e.getAttributeValue("file");
			fs.put("UF", new PdfString(filename));
			fs.put("F", new PdfString(FileSpecNames.toFileSpecName(filename)));
		}

		ef = new PdfDictionary();
		ef.putReference("F", stream);

		fs.put("EF", ef);

		dict.put("FS", fs);
	}

	/**
	 * A new list on each call, so callers may change it freely.
	 */
	public static Vector<String> getIconNames() {
		Vector<String> icons = new Vector<String>();
		icons.add("Graph");
		icons.add("Paperclip");
		icons.add("PushPin");
		icons.add("Tag");
		return icons;
	}

	public IEmbeddedFile getEmbeddedFile() {
		return fileData;
	}

	@Override
	public String getLocalizedName() {
		return LocalizedStrings.bundle.getString("FileAttachment");
	}

	@Override
	public Annotation copy() {
		try {
			FileAttachmentAnnotation annot = new FileAttachmentAnnotation(getRotation(), getMagnificationProvider());
			copyPropertiesTo(annot);
			// Runs after copyPropertiesTo, so the copy is 24 by 24 whatever rectangle was copied.
			annot.setIconName(getIconName());
			// Must come before setFileData, because updateFileSpec writes UF and F from the name
			// held at that moment.
			annot.setFileName(getFileName());

			annot.setFileData(fileData.getContent(), fileData.getModDate(), fileData.getCreationDate());

			return annot;
		} catch (PDFException e) {
			Log.error(e);
			// A copy that fails to attach its file yields null instead of a copy without data.
			return null;
		}
	}

	@Override
	public boolean isMarkup() {
		return true;
	}

	@Override
	public Date getCreationDate() {
		// The annotation's own creation date, separate from the attached file's dates.
		return creationDate;
	}

	@Override
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
		if (dictionary != null) {
			if (this.creationDate != null) {
				dictionary.put("CreationDate", PdfDates.toPdfDate(this.creationDate));
			} else {
				dictionary.delete("CreationDate");
			}
		}

	}

	@Override
	public Vector<AnnotationProperties.Property> getSupportedTypes() {
		return supportedTypes;
	}

	@Override
	public boolean isPopupAllowed() {
		return false;
	}

}
