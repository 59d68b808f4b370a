/*
 * Lays out and writes a linearized PDF. The constructor builds an ObjectLayout from the source
 * document and creates the section writers over one shared SectionContext. It then settles byte
 * offsets, and write serializes everything and signs the result when a signature is present. Each
 * section starts where the sections before it end, in the order header, catalog, info, xrefWriter,
 * pages, fonts, images, resources, extras, streams; write emits them in that same order. Offsets
 * written into info and the hint stream change their own lengths. For version 1.5 and later,
 * iterateOffsets repeats the layout until neither grows, and writeLinearHeader then fills in the
 * linearization dictionary from the final lengths.
 */
package com.solvalio.writer;

import com.solvalio.document.sign.SignatureHandler;
import com.solvalio.writer.hint.HintStream;
import com.solvalio.d.d.writer.PdfHeader;
import com.solvalio.d.d.writer.XrefSection;
import com.solvalio.writer.linear.MainXrefSection;
import com.solvalio.writer.linear.LinearizationDictionary;
import com.solvalio.writer.linear.sections.ObjectGroupSection;
import com.solvalio.writer.linear.sections.ObjectListSection;
import com.solvalio.writer.linear.sections.ObjectSection;
import com.solvalio.writer.linear.sections.SectionContext;
import com.solvalio.writer.model.ObjectContent;
import com.solvalio.writer.model.SignatureObject;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.parser.ByteArrayContent;
import com.solvalio.pdf.objects.PdfName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

public class LinearizedPdfWriter {

	private ObjectLayout layout;
	private SectionContext context;
	private PdfHeader header;
	/**
	 * Holds the linearization dictionary, the section written directly after the header.
	 */
	private LinearizationDictionary catalog;
	private XrefSection info;
	private ObjectSection pages;
	/**
	 * Rebuilt by buildXrefWriter whenever the lengths it depends on may have changed, so the field
	 * is replaced rather than updated.
	 */
	private HintStream xrefWriter;
	private ObjectGroupSection fonts;
	private ObjectListSection images;
	private ObjectSection resources;
	private ObjectSection extras;
	private MainXrefSection streams;
	private int majorVersion;
	private int minorVersion;

	/**
	 * Create a linearized Pdf file writer for the provided document
	 * @param doc source document
	 * @param majorVersion major version of the output
	 * @param minorVersion minor version of the output
	 * @throws PDFException incorrect document structure was encountered
	 * @throws IOException Input/Output error
	 */
	public LinearizedPdfWriter(DocumentSource doc, int majorVersion, int minorVersion) throws PDFException, IOException {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;

		// The layout packs objects into object streams and builds stream entries only when the
		// output version is 1.5 or later.
		layout = new ObjectLayout(doc, isVersion15Plus());

		initWriters();
		
		// Built once before any offsets are known, so its first length feeds the first pass of
		// iterateOffsets, or writeLinearHeader directly for older versions.
		buildXrefWriter();

		if (isVersion15Plus()) {
			iterateOffsets();
		}

		writeLinearHeader();
	}

	private boolean isVersion15Plus() {
		// For example, 1.4 gives false, while 1.5 and 2.0 give true; any major version below 1
		// gives false.
		return !(majorVersion < 1 || (majorVersion == 1 && minorVersion <= 4));
	}

	/**
	 * Fixed-point loop: each pass measures info and the hint stream, lays out offsets from those
	 * lengths, refreshes info and rebuilds the hint stream. It stops once both new lengths are no
	 * larger than the ones the offsets were computed from.
	 */
	private void iterateOffsets() throws IOException, PDFException {
		boolean done = false;
		while (!done) {
			long infoPrinSize = this.info.length();
			long xrefPrinSize = this.xrefWriter.getLength();

			long headerSize = this.header.length();
			// Offsets chain from the lengths: with a header of 15 bytes and a catalog of 100,
			// pageHeaderStart is 115; an info of 200 puts pageStart at 315, and a hint stream of
			// 50 puts pageXrefStart at 365.
			long pageHeaderStart = headerSize + this.catalog.getLength();
			long pageStart = pageHeaderStart + infoPrinSize;
			long pageXrefStart = pageStart + xrefPrinSize;
			long pageEnd = pageXrefStart + this.pages.getLength();
			long fullATTL = pageEnd + this.fonts.getLength() + this.images.getLength() + this.resources.getLength() + this.extras.getLength();
			
			this.info.setFirstOffset(headerSize);
			this.info.setStartOffset(pageXrefStart);
			this.info.setBaseOffset(pageEnd);
			this.info.setLastOffset(pageStart);
			this.info.setOffsetBase(fullATTL);
			this.info.setEntryOffset(pageHeaderStart);
			
			// refresh re-renders info with the new offsets and returns its new length, which is
			// compared against infoPrinSize below.
			long infoAPRSize = this.info.refresh();
			
			// The hint stream's range start includes info.length(), so it must be rebuilt after
			// refresh may have changed that length.
			buildXrefWriter();
			
			long xrefAPRSize = this.xrefWriter.getLength();
			
			if (infoAPRSize <= infoPrinSize && xrefAPRSize <= xrefPrinSize) {
				done = true;
			}
		}
	}

	/**
	 * Runs once after the lengths have settled and computes the final offsets from them. Unlike
	 * iterateOffsets, the end of the first page here includes the fonts section.
	 */
	private void writeLinearHeader() throws IOException, PDFException {
		long headerSize = this.header.length();
		long pageHeaderStart = headerSize + this.catalog.getLength();
		this.streams.setFirstXrefOffset(pageHeaderStart);
		long pageStart = pageHeaderStart + this.info.length();
		long pageXrefStart = pageStart + this.xrefWriter.getLength();
		long pageEnd = pageXrefStart + this.pages.getLength();
		long firstPageEnd = pageEnd + this.fonts.getLength();
		this.streams.setBodyOffset(firstPageEnd);
		long fullATTL = firstPageEnd + this.images.getLength() + this.resources.getLength() + this.extras.getLength();
		// prepare runs after both offsets of streams are set and before its length and xref offset
		// are read below.
		this.streams.prepare();
		long fullSize = fullATTL + this.streams.getLength();
		
		this.catalog.setFirstPageEnd(firstPageEnd);
		this.catalog.setHintStream(pageStart, this.xrefWriter.getLength());
		this.catalog.setFileLength(fullSize);
		// The main xref offset is the start of the streams section plus the xref position inside
		// it, plus one.
		this.catalog.setMainXrefOffset(fullATTL + this.streams.getXrefOffset() + 1);
		
		// The info offsets are set again from the final lengths, so the values written match this
		// layout.
		this.info.setFirstOffset(headerSize);
		this.info.setStartOffset(pageXrefStart);
		this.info.setBaseOffset(pageEnd);
		this.info.setLastOffset(pageStart);
		this.info.setOffsetBase(fullATTL);
	}

	/**
	 * The hint stream covers the byte range from the end of the pages section to the end of the
	 * images section. Both ends are computed from the current section lengths.
	 */
	private void buildXrefWriter() throws IOException {
			long start = this.header.length() + this.catalog.getLength() + this.info.length() + this.pages.getLength();
			long end = start + this.fonts.getLength() + this.images.getLength();
			
			this.xrefWriter = new HintStream(context, start, end, layout.getEncryption());
	}

	/**
	 * The linearization dictionary, pages, fonts, images, resources and extras sections come from
	 * one SectionContext over the layout. Info and streams are created directly from the context
	 * and layout.
	 */
	private void initWriters() throws IOException, PDFException {
		this.context = new SectionContext(layout);
		this.header = new PdfHeader(majorVersion, minorVersion);
		this.catalog = this.context.getLinearizationDictionary();
		this.pages = this.context.getPagesSection();
		this.fonts = this.context.getFontsSection();
		this.info = new XrefSection(this.context, layout);
		this.images = this.context.getImagesSection();
		this.resources = this.context.getResourcesSection();
		this.extras = this.context.getExtrasSection();
		this.streams = new MainXrefSection(this.context, layout);
	}

	/**
	 * Output is built in memory first so the signature handler sees the complete file bytes before
	 * anything reaches out. The write order must match the order in which offsets were summed, or
	 * the offsets stored in the catalog and info would point at the wrong bytes.
	 */
	public void write(PdfOutputStream out) throws IOException, PDFException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PdfOutputStream tempOut = new PdfOutputStream(baos);
		header.write(tempOut);
		catalog.write(tempOut);		
		info.write(tempOut);
		xrefWriter.write(tempOut);
		pages.write(tempOut);			
		fonts.write(tempOut);
		images.write(tempOut);	
		resources.write(tempOut);
		extras.write(tempOut);
		streams.write(tempOut);		
		tempOut.flush();
		
		byte[] array = baos.toByteArray();
		ByteArrayContent buffer = new ByteArrayContent(array);

		SignatureObject signature = layout.getSignature();
		if (signature != null) {
			int sigObjNum = signature.getNumber();
			// The signature object's offset is looked up in info first, then in streams. A result
			// of -1 means the object is not in that section, and if neither section holds it,
			// nothing is signed.
			long sigNum = info.offsetOf(sigObjNum);
			if (sigNum == -1)
				sigNum = streams.offsetOf(sigObjNum);
			
			if (sigNum != -1) {
				ObjectContent iobj = signature.getContent();
				SignatureHandler sh = (SignatureHandler)iobj.getObject();
				if (sh != null)
				{
					// The SubFilter value ETSI.CAdES.detached, compared case-insensitively,
					// selects PAdES signing; any other value selects PKCS#7.
					if (((PdfName) sh.getResolved("SubFilter")).toString().equalsIgnoreCase("ETSI.CAdES.detached"))
						sh.sign(sigNum, buffer, SigningInformation.FORMAT_PADES);
					else
						sh.sign(sigNum, buffer, SigningInformation.FORMAT_PKCS7);
				}
			}
		}

		buffer.close();
		// The bytes written are the array that backs the buffer, emitted after signing has run on
		// that buffer.
		out.write(array);
		out.flush();
	}

	public Set<Integer> getObjectNumbers() {
		// The set's keys are the objects' numbers from before renumbering, as recorded by
		// ObjectLayout.numberObjects.
		return layout.getObjectNumbers();
	}
	
}
