/*
 * Embeds a file in a PDF page as an annotation that is drawn as a fixed 24x24 icon, and keeps its
 * Java fields and its annotation dictionary in step. Each content-taking constructor and each
 * setFileData overload fills the shared EmbeddedFileSpec and then calls updateFileSpec, which
 * rebuilds the FS and EF entries from the spec's size, checksum, dates and deflated bytes. The
 * icon shape is built lazily by getIcon and cached until invalidateAppearance clears it.
 * loadProperties reads an existing dictionary back into the fields. buildXml and writeProperties
 * turn the FS entry into an XML element with hex-encoded deflated data, and back again.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.EmbeddedFileSpec;
import com.solvalio.core.docs.FileSpecNames;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Attachable;
import com.solvalio.pdf.annotation.support.ByteDataSource;
import com.solvalio.pdf.annotation.support.FileDataSource;
import com.solvalio.pdf.annotation.support.icons.GraphIcon;
import com.solvalio.pdf.annotation.support.icons.IconAppearance;
import com.solvalio.pdf.annotation.support.icons.PaperclipIcon;
import com.solvalio.pdf.annotation.support.icons.PushPinIcon;
import com.solvalio.pdf.annotation.support.icons.TagIcon;
import com.solvalio.pdf.viewer.ViewContext;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.BaseStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.util.Diagnostics;
import com.solvalio.xml.RenderState;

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

public class FileAttachmentAnnotation extends MarkupAnnotation implements Attachable {

	/**
	 * Both mirror the dictionary's Contents and Name entries; their setters update field and
	 * dictionary together.
	 */
	private String iconName, contents;
	/**
	 * Cached icon shape sized from the rectangle; nulled by invalidateAppearance so the next draw
	 * rebuilds it with the current name and size.
	 */
	private IconAppearance appearance;
	/**
	 * Source of every file getter and of the FS dictionary; the setFileData overloads mutate this
	 * object rather than replace it, so its file name survives a content change.
	 */
	private EmbeddedFileSpec fileData;

	/**
	 * Set at construction; loadProperties replaces it with the parsed dictionary date or null.
	 */
	private Date creationDate = new Date();
	/**
	 * Shared by every instance and returned as is by getPropertyTypes, so changes made by a
	 * caller affect all annotations of this type.
	 */
	private static final Vector<AnnotationProperties.Type> supportedTypes;
	static {
		// Only color and opacity are listed, the two values applyAppearanceStream uses when
		// drawing the icon.
		supportedTypes = new Vector<AnnotationProperties.Type>();
		supportedTypes.add(AnnotationProperties.COLOR);
		supportedTypes.add(AnnotationProperties.OPACITY);
	}

	public FileAttachmentAnnotation(double rotation, FontLoader magnificationProvider) {
		super(rotation, magnificationProvider);
		// Writes the construction time so a new annotation has CreationDate even if
		// setCreationDate is never called.
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		setColor(Color.yellow);

		setPrintableFlag(true);
		setNoZoom(true);
		setNoRotate(true);

		// Besides writing Name, setIconName drops the cached icon and resizes the box to 24x24, so
		// every new annotation starts as a standard-size paperclip.
		setIconName("Paperclip");

		// Placeholder spec with every field null, so the setFileData overloads have an object to
		// fill; no FS entry is written here.
		fileData = new EmbeddedFileSpec(null, null, null, null);
	}

	public FileAttachmentAnnotation(byte[] data, String name, Date creationDate, Date modDate, String contents,
			FontLoader magnificationProvider) throws IOException, PDFException {
		this(0, magnificationProvider);
		// Replaces the placeholder spec; setContents and then updateFileSpec write Contents and
		// the FS entry for the new bytes.
		fileData = new EmbeddedFileSpec(name, new ByteDataSource(data), creationDate, modDate);
		setContents(contents);
		updateFileSpec();
	}

	public FileAttachmentAnnotation(File file, String contents, FontLoader magnificationProvider)
			throws IOException, PDFException {
		this(0, magnificationProvider);
		// java.io.File exposes no creation time, so the last-modified time fills both dates.
		fileData = new EmbeddedFileSpec(file.getName(), new FileDataSource(file), new Date(file.lastModified()), new Date(
				file.lastModified()));
		setContents(contents);
		updateFileSpec();
	}

	public FileAttachmentAnnotation(InputStream is, String name, Date creationDate, Date modDate, String contents,
			FontLoader magnificationProvider) throws IOException, PDFException {
		this(0, magnificationProvider);
		// Same order as the byte-array constructor: new spec, then Contents, then the FS entry.
		fileData = new EmbeddedFileSpec(name, new ByteDataSource(is), creationDate, modDate);
		setContents(contents);
		updateFileSpec();
	}

	@Override
	public String getSubtypeName() {
		return "FileAttachment";
	}

	@Override
	public JComponent createComponent(Point2D pptd, ViewContext parent) {
		return new AnnotationComponent(this, pptd, parent);
	}

	@Override
	public void paintContent(Graphics2D g) {
		try {
			// The appearance is built only on first paint; a PDFException is reported rather than
			// thrown, so a failed icon does not stop the rest of the page from painting.
			if (getAppearanceComponent() == null) {
				buildAppearance();
			}

			paintAppearance(g);
		} catch (PDFException e) {
			Diagnostics.report(e);
		}
	}

	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder dc) throws PDFException {

		// Compositing is set only below full opacity; at 1.0 the icon draws with the default
		// composite.
		if (getOpacity() < 1.0f) {
			dc.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		}

		// The color is pushed on every draw, so a color change reaches the cached icon without
		// rebuilding it.
		getIcon().setColor(color);
		getIcon().draw(dc);
	}

	private IconAppearance getIcon() {
		if (appearance == null) {
			// Names match exactly; any name other than Graph, Paperclip or Tag gets the PushPin
			// shape.
			if (CharUtils.isEqual(getIconName(), "Graph")) {
				appearance = new GraphIcon(getRectangle().getWidth(), getRectangle().getHeight());
			} else if (CharUtils.isEqual(getIconName(), "Paperclip")) {
				appearance = new PaperclipIcon(getRectangle().getWidth(), getRectangle().getHeight());
			} else if (CharUtils.isEqual(getIconName(), "Tag")) {
				appearance = new TagIcon(getRectangle().getWidth(), getRectangle().getHeight());
			} else {
				appearance = new PushPinIcon(getRectangle().getWidth(), getRectangle().getHeight());
			}
		}

		return appearance;
	}

	public void resetState() {
	}

	@Override
	public boolean isResizable() {
		// Size is fixed because setIconName always resets the box to the standard icon size.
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
		// With no dictionary only the field changes; a null value removes the key instead of
		// storing an empty string.
		if (annotDict != null) {
			if (contents != null) {
				annotDict.put("Contents", new PdfByteString(contents));
			} else {
				annotDict.removeIgnoreCase("Contents");
			}
		}
	}

	@Override
	public void setIconName(String iconName) {
		this.iconName = iconName;
		if (annotDict != null) {
			if (iconName != null) {
				annotDict.put("Name", new PdfName(iconName));
			} else {
				annotDict.removeIgnoreCase("Name");
			}
		}
		// The cached shape belongs to the old name, so it is dropped before the box is reset to
		// icon size.
		invalidateAppearance();
		resizeToIcon();
	}

	/**
	 * Sets the width and height of the box assuming the icon drawn will be of
	 * standard size
	 */
	public void resizeToIcon() {
		final double ICON_SIZE = 24;

		// Keeps the origin and replaces only the size, e.g. a 40x10 box at (100,200) becomes 24x24
		// at (100,200).
		setRect(getRectangle().getX(), getRectangle().getY(), ICON_SIZE, ICON_SIZE);
	}

	@Override
	public void invalidateAppearance() {
		super.invalidateAppearance();

		// Forces getIcon to build a new shape with the current name and rectangle on the next
		// draw.
		appearance = null;
	}

	@Override
	public void setFileData(byte[] fileData) throws PDFException, IOException {
		// Passing null dates clears both on the spec, so updateFileSpec leaves ModDate and
		// CreationDate out of Params.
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
		// The file name already on the spec is kept; only content and dates change before the FS
		// entry is rebuilt.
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
		// As in the File constructor, the last-modified time stands in for both dates.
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
	public void setFileData(BaseStream content, Date modDate, Date creationDate) throws PDFException {
		// Declares only PDFException because updateFileSpec wraps IOException; duplicate uses this
		// overload to pass another spec's content along.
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
		// Only the spec is renamed; UF and F are written into the dictionary when updateFileSpec
		// creates a new FS dictionary.
		fileData.setFileName(fileName);
	}

	@Override
	public int getFileSize() throws IOException, PDFException {
		return fileData.getSize();
	}

	@Override
	public byte[] getCompressedData() throws IOException, PDFException {
		if (fileData != null) {
			// Returns the deflated bytes that updateFileSpec stores under FlateDecode.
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
	protected void loadProperties(PdfDictionary dict, PdfResources pdfDocument, NamedDestinations namedDestinations,
			double rotation) throws PDFException {
		// Values go straight into the fields, not through the setters, so the dictionary being
		// read is not rewritten and the box is not resized. Contents must be a byte string here.
		String contents = null;
		if (dict.getResolved("Contents") != null) {
			contents = ((PdfByteString) dict.getResolved("Contents")).getText();
		}

		// A dictionary without Name is treated as a paperclip.
		String iconName = "Paperclip";
		if (dict.getResolved("Name") != null) {
			iconName = dict.getResolved("Name").asString();
		}

		PdfDictionary fsDict = (PdfDictionary) dict.getResolved("FS");
		// Without FS the current spec is kept, which for a fresh instance is the empty
		// placeholder.
		if (fsDict != null) {
			fileData = EmbeddedFileSpec.fromDictionary(fsDict);
		}

		this.contents = contents;
		this.iconName = iconName;

		PdfObject creationDateObj = dict.getResolved("CreationDate");
		// Only a byte-string CreationDate is parsed; any other type, or none, clears the date.
		if (creationDateObj instanceof PdfByteString) {
			creationDate = PdfUtils.parseDate(creationDateObj.asString());
		} else {
			creationDate = null;
		}
	}

	/**
	 * Update the FS dictionary in the annotation dictionary
	 */
	private void updateFileSpec() throws PDFException {
		try {

			// FS is written only when there is a dictionary and content of at least one byte;
			// empty content removes the entry.
			if (annotDict != null && getFileSize() > 0) {
				PdfDictionary fsDict = (PdfDictionary) annotDict.getResolved("FS");

				// An existing FS keeps its Type, UF and F; only a new one takes names from the
				// current file name, with F converted by FileSpecNames.
				if (fsDict == null) {
					fsDict = new PdfDictionary();
					fsDict.put("Type", new PdfName("Filespec"));
					fsDict.put("UF", new PdfByteString(getFileName()));
					fsDict.put("F", new PdfByteString(FileSpecNames.toFileSpecName(getFileName())));
				}

				PdfDictionary efsDict;
				// Params is rebuilt on every call so Size, CheckSum and dates follow the current
				// content; null dates are omitted.
				PdfDictionary params = new PdfDictionary();
				params.put("Size", new PdfInteger(getFileSize()));
				byte[] chksum = getCheckSum();
				params.put("CheckSum", new PdfByteString(chksum, 1));

				if (fileData.getModDate() != null) {
					params.put("ModDate", PdfUtils.toPdfDate(fileData.getModDate()));
				}

				if (fileData.getCreationDate() != null) {
					params.put("CreationDate", PdfUtils.toPdfDate(fileData.getCreationDate()));
				}

				PdfStream embedded = new PdfStream();
				embedded.put("Type", new PdfName("EmbeddedFile"));
				embedded.put("Params", params);
				// The raw data is already deflated, so declaring FlateDecode lets readers inflate
				// it back to the file bytes.
				embedded.put("Filter", new PdfName("FlateDecode"));
				embedded.setRawData(getCompressedData());

				efsDict = new PdfDictionary();
				// A fresh EF dictionary replaces the old one on each call, so the FS entry points
				// only at the latest embedded stream.
				efsDict.addIndirect("F", embedded);

				fsDict.put("EF", efsDict);

				annotDict.addIndirect("FS", fsDict);
			} else {
				annotDict.removeIgnoreCase("FS");
			}
		} catch (IOException e) {
			// Only the message of the IOException is kept in the PDFException.
			throw new PDFException("Error attaching file to the document: " + e.getMessage());
		}

	}

	@Override
	protected RenderState buildXml() throws PDFException {
		// Reads from the dictionary rather than from fileData, so the XML reflects what would be
		// saved.
		RenderState element = new RenderState("fileattachment");
		if (annotDict == null) {
			return element;
		}

		/* fs */
		PdfDictionary fs = (PdfDictionary) annotDict.getResolved("FS");
		if (fs != null) {

			/* File name */
			String fileName = null;
			// UF is preferred; F is used only when UF is absent, and with neither the file
			// attribute is omitted.
			PdfByteString nameString = (PdfByteString) fs.getResolved("UF");
			if (nameString != null) {
				fileName = nameString.getText();
			} else {
				nameString = (PdfByteString) fs.getResolved("F");
				if (nameString != null) {
					fileName = nameString.getText();
				}
			}

			if (fileName != null) {
				element.setAttribute("file", fileName);
			}

			/* File data */
			PdfDictionary EF = (PdfDictionary) fs.getResolved("EF");
			if (EF != null) {
				PdfStream stream = (PdfStream) EF.getResolved("F");
				if (stream != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DeflaterOutputStream dos = new DeflaterOutputStream(baos);
					try {
						// The stream is decoded and then deflated again, so the data is always
						// Flate-compressed whatever filter was stored.
						byte data[] = stream.getDecodedData();
						dos.write(data);
						dos.flush();
						dos.close();
						String s = CharUtils.toHex(baos.toByteArray());
						if (s != null) {
							RenderState dataElement = new RenderState("data");
							dataElement.setAttribute("mode", "raw");
							dataElement.setAttribute("encoding", "hex");
							dataElement.setAttribute("filter", "FlateDecode");
							dataElement.setText(s);
							// Two hex digits per byte, so halving gives the compressed byte count,
							// e.g. 6 hex characters give length 3.
							dataElement.setAttribute("length", s.length() / 2);
							element.addChild(dataElement);
						}

					} catch (Throwable t) {
						if (Diagnostics.isDebugEnabled()) {
							System.out.println("Error in AnnotUtil.writeXFDF - error deflating file attachment");
						}
					}
				}
			}
		}

		return element;
	}

	protected static void writeProperties(RenderState e, PdfDictionary dict) throws PDFException {
		// Inverse of buildXml: the data child fills the embedded stream, and the file attribute
		// sets UF and, via FileSpecNames, F.
		dict.put("Subtype", new PdfName("FileAttachment"));

		PdfStream stream = new PdfStream();
		RenderState dataElement = e.getChild("data");
		if (dataElement != null) {
			AnnotationCodec.readStreamData(dataElement, stream);
		}

		PdfDictionary fs = new PdfDictionary();
		PdfDictionary ef = null;

		if (e.getAttribute("file") != null) {
			String filename = e.getAttributeValue("file");
			fs.put("UF", new PdfByteString(filename));
			fs.put("F", new PdfByteString(FileSpecNames.toFileSpecName(filename)));
		}

		ef = new PdfDictionary();
		// EF and FS are always written, even with no data child, in which case the stream stays as
		// constructed.
		ef.addIndirect("F", stream);

		fs.put("EF", ef);

		dict.put("FS", fs);
	}

	public static Vector<String> getIconNames() {
		// A new vector on each call, so callers may change it freely.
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
	public String getAnnotType() {
		return Localizer.instance.getString("FileAttachment");
	}

	@Override
	public PdfAnnotation duplicate() {
		try {
			// copyInto carries the shared annotation state; icon, file name and content are set
			// afterwards so setFileData rebuilds the copy's own FS entry. A PDFException gives
			// null.
			FileAttachmentAnnotation annot = new FileAttachmentAnnotation(getPageHeightValue(), document);
			copyInto(annot);
			annot.setIconName(getIconName());
			annot.setFileName(getFileName());

			annot.setFileData(fileData.getContent(), fileData.getModDate(), fileData.getCreationDate());

			return annot;
		} catch (PDFException e) {
			Diagnostics.report(e);
			return null;
		}
	}

	@Override
	public boolean isPrintableValue() {
		// Always printable, whatever the flags say.
		return true;
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	public void setCreationDate(Date creationDate) {
		// Same sync rule as the other setters: a null date removes the key.
		this.creationDate = creationDate;
		if (annotDict != null) {
			if (this.creationDate != null) {
				annotDict.put("CreationDate", PdfUtils.toPdfDate(this.creationDate));
			} else {
				annotDict.removeIgnoreCase("CreationDate");
			}
		}

	}

	@Override
	public Vector<AnnotationProperties.Type> getPropertyTypes() {
		return supportedTypes;
	}

	@Override
	public boolean isPopupAllowed() {
		// Attachments never get a popup.
		return false;
	}

}
