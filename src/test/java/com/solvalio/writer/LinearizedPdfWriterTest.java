/*
 * Builds a small page tree with PdfWriter, hands its trailer and page list to LinearizedPdfWriter
 * through a WriterContext, and reopens the result with XrefParser. check is the shared oracle: it
 * pulls the linearization dictionary values out of the raw text, decodes the page offset hint
 * table bit by bit, walks it against the real page object offsets, then resolves every page. The
 * tests vary page count, minor version, encryption and signing; minor 4 gives classic xref tables,
 * 6 and 7 give object and xref streams.
 */
package com.solvalio.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.document.sign.SignatureHandler;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.permissions.PermissionSettings;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.writer.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * Linearized files written from a small document, read back and checked against their
 * linearization dictionary and hint tables.
 */
public class LinearizedPdfWriterTest {
	private static final byte[] ID = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);

	/**
	 * Pages share a font and inherit their resources and media box from the page tree; every
	 * second page has an annotation of its own.
	 */
	static PdfWriter document(int count) throws Exception {
		PdfArray id = new PdfArray();
		id.add(new PdfByteString(ID, 1));
		id.add(new PdfByteString(ID, 1));
		PdfWriter doc = new PdfWriter(id);
		PdfDictionary font = new PdfDictionary();
		font.put("Type", new PdfName("Font"));
		font.put("Subtype", new PdfName("Type1"));
		font.put("BaseFont", new PdfName("Helvetica"));
		PdfDictionary fonts = new PdfDictionary();
		// One font object is referenced from the shared resources, so every page uses it and the
		// hint check counts it among the first page's objects.
		fonts.put("F1", doc.addObject(font));
		PdfDictionary resources = new PdfDictionary();
		resources.put("Font", fonts);
		PdfDictionary tree = new PdfDictionary();
		PdfArray kids = new PdfArray();
		tree.put("Type", new PdfName("Pages"));
		tree.put("Kids", kids);
		tree.put("Count", new PdfInteger(count));
		tree.put("MediaBox", box());
		tree.put("Resources", resources);
		// The catalog comes from the new writer's own trailer, so PdfWriter already holds Root;
		// the tree is attached to it by reference.
		PdfRef treeRef = doc.addObject(tree);
		((PdfDictionary) doc.getTrailer().getResolved("Root")).put("Pages", treeRef);
		for (int i = 0; i < count; i++) {
			PdfStream content = new PdfStream();
			content.setRawData(("BT /F1 12 Tf 20 100 Td (Page " + (i + 1) + ") Tj ET").getBytes(StandardCharsets.ISO_8859_1));
			PdfDictionary page = new PdfDictionary();
			page.put("Type", new PdfName("Page"));
			page.put("Parent", treeRef);
			page.put("Contents", doc.addObject(content));
			PdfRef pageRef = doc.addObject(page);
			kids.add(pageRef);
			// Odd indices (the 2nd, 4th, ... page) get an annotation, so those pages own three
			// objects (page, content, annotation) and the others two.
			if (i % 2 == 1) {
				PdfDictionary annot = new PdfDictionary();
				annot.put("Subtype", new PdfName("Text"));
				annot.put("Rect", box());
				annot.put("Contents", new PdfByteString("Note " + (i + 1)));
				annot.put("P", pageRef);
				PdfArray annots = new PdfArray();
				annots.add(doc.addObject(annot));
				page.put("Annots", annots);
			}
		}
		PdfDictionary info = new PdfDictionary();
		info.put("Title", new PdfByteString("Linearized"));
		doc.getTrailer().put("Info", doc.addObject(info));
		return doc;
	}

	private static PdfArray box() {
		PdfArray box = new PdfArray();
		box.add(new PdfInteger(0));
		box.add(new PdfInteger(0));
		box.add(new PdfInteger(200));
		box.add(new PdfInteger(300));
		return box;
	}

	/**
	 * Resolves the Kids of the root page tree in order, assuming the flat tree that document
	 * builds; the hint walk in check compares entries in this order.
	 */
	static List<PdfDictionary> pages(XrefParser doc) throws Exception {
		PdfDictionary tree = (PdfDictionary) ((PdfDictionary) doc.getTrailer().getResolved("Root")).getResolved("Pages");
		PdfArray kids = (PdfArray) tree.getResolved("Kids");
		List<PdfDictionary> pages = new ArrayList<PdfDictionary>();
		for (int i = 0; i < kids.size(); i++)
			pages.add((PdfDictionary) kids.getResolved(i));
		return pages;
	}

	/**
	 * Writes PDF version 1.minor; encryption and signature may be null.
	 */
	static byte[] linearize(XrefParser doc, CryptContext encryption, SignatureHandler signature, int minor) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new LinearizedPdfWriter(new WriterContext(doc.getTrailer(), pages(doc), encryption, signature), 1, minor).write(new PdfOutputStream(out));
		return out.toByteArray();
	}

	static XrefParser open(byte[] pdf) throws Exception {
		return new XrefParser(new InputStreamPDFSource(new ByteArrayInputStream(pdf)), null);
	}

	/**
	 * Searches only up to the first endobj, which closes the linearization dictionary, and takes
	 * the first digits after the key, past one space and an opening bracket. For H [1200 640] it
	 * gives 1200; /Linearized never matches L because a letter follows.
	 */
	private static long value(String text, String key) {
		Matcher m = Pattern.compile("/" + key + " ?\\[?(\\d+)").matcher(text.substring(0, text.indexOf("endobj")));
		assertTrue(m.find(), key);
		return Long.parseLong(m.group(1));
	}

	/**
	 * The +1 steps over the leading newline to the object's first digit; a missing object gives -1
	 * + 1 = 0, which the assertion rejects.
	 */
	private static int offsetOf(String text, int number) {
		int at = text.indexOf("\n" + number + " 0 obj\n") + 1;
		assertTrue(at > 0, "object " + number);
		return at;
	}

	/**
	 * Reads the file back: its linearization dictionary, the page offset hint table against the
	 * page objects, and every page with its inherited attributes and content.
	 */
	static void check(byte[] pdf, int count) throws Exception {
		XrefParser doc = open(pdf);
		assertTrue(doc.isLinearized());
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		assertEquals(pdf.length, value(text, "L"));
		assertEquals(count, value(text, "N"));
		List<PdfDictionary> pages = pages(doc);
		assertEquals(count, pages.size());
		PdfArray kids = (PdfArray) ((PdfDictionary) ((PdfDictionary) doc.getTrailer().getResolved("Root")).getResolved("Pages")).getResolved("Kids");
		// O must name the first page's object number, taken from the written Kids.
		int first = ((PdfRef) kids.get(0)).getObjectNumber();
		assertEquals(first, value(text, "O"));
		assertTrue(value(text, "E") > offsetOf(text, first));

		// the hint stream offsets leave the hint stream out: page i starts where page i - 1 ends
		Matcher h = Pattern.compile("/H\\[(\\d+) (\\d+)\\]").matcher(text);
		assertTrue(h.find());
		// H holds the primary hint stream's offset and length; the object header of that stream
		// starts exactly at the offset.
		int hintAt = Integer.parseInt(h.group(1));
		int hintLength = Integer.parseInt(h.group(2));
		// Seven is the length of endobj\n, so the stream's span must end with it.
		assertTrue(text.startsWith("endobj\n", hintAt + hintLength - 7));
		byte[] hints = ((PdfStream) doc.getObject(new PdfRef(doc, Integer.parseInt(text.substring(hintAt, text.indexOf(' ', hintAt))), 0))).getDecodedData();
		// The first five header items: least object count per page, offset of the first page
		// object, bit width of the object count deltas, least page length, bit width of the page
		// length deltas.
		long[] header = bits(hints, 0, 32, 32, 16, 32, 16);
		// Per-page entries follow the 36-byte header. Object count deltas are packed back to back,
		// then padded to a byte before the length deltas: with 2-bit deltas and 5 pages, 10 bits
		// round up to 16.
		long[] counts = bits(hints, 36 * 8, repeat((int) header[2], count));
		long[] lengths = bits(hints, 36 * 8 + (int) ((header[2] * count + 7) / 8 * 8), repeat((int) header[4], count));
		// The hint stream lies before the first page, so the real offset is the hinted one plus
		// its length: hinted 900 with a 400-byte stream gives 1300.
		long offset = header[1] + hintLength;
		for (int i = 0; i < count; i++) {
			// the first page with the shared font, then each page with its content and annotation
			assertEquals(i == 0 || i % 2 == 1 ? 3 : 2, header[0] + counts[i], "objects of page " + i);
			// Each page's section must begin with its page object, at the running offset.
			assertEquals(offsetOf(text, ((PdfRef) kids.get(i)).getObjectNumber()), offset, "page " + i);
			offset += header[3] + lengths[i];
		}

		for (int i = 0; i < count; i++) {
			PdfDictionary page = pages.get(i);
			// 300 is the top of the tree's 0 0 200 300 box; the source pages had no MediaBox or
			// Resources of their own.
			assertEquals(300, ((PdfArray) page.getResolved("MediaBox")).getResolved(3).intValue());
			assertTrue(((PdfDictionary) page.getResolved("Resources")).getResolved("Font") instanceof PdfDictionary);
			String content = new String(((PdfStream) page.getResolved("Contents")).getDecodedData(), StandardCharsets.ISO_8859_1);
			assertTrue(content.contains("(Page " + (i + 1) + ")"), content);
		}
		assertEquals("Linearized", ((PdfDictionary) doc.getTrailer().getResolved("Info")).getString("Title"));
		// Index 1 is the first page with an annotation, so one page has none to check.
		if (count > 1)
			assertEquals("Note 2", ((PdfDictionary) ((PdfArray) pages.get(1).getResolved("Annots")).getResolved(0)).getString("Contents"));
	}

	private static int[] repeat(int width, int count) {
		int[] widths = new int[count];
		Arrays.fill(widths, width);
		return widths;
	}

	/** Values of the given bit widths, from the bit position on. */
	private static long[] bits(byte[] data, int position, int... widths) {
		long[] values = new long[widths.length];
		for (int i = 0; i < widths.length; i++) {
			for (int b = 0; b < widths[i]; b++, position++)
				values[i] = (values[i] << 1) | ((data[position / 8] >> (7 - position % 8)) & 1);
		}
		return values;
	}

	@Test
	public void writesClassicTablesFor14() throws Exception {
		byte[] pdf = linearize(document(4), null, null, 4);
		check(pdf, 4);
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-1.4"));
		assertFalse(text.contains("/ObjStm") || text.contains("/XRef"));
	}

	@Test
	public void writesObjectAndXrefStreamsFrom15() throws Exception {
		byte[] pdf = linearize(document(5), null, null, 6);
		check(pdf, 5);
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("/ObjStm") && text.contains("/XRef"));
		// With an xref stream the trailer dictionary lives in that stream, so no trailer keyword
		// appears.
		assertFalse(text.contains("trailer"));
	}

	@Test
	public void writesSinglePageDocument() throws Exception {
		// With one page the hint walk covers only the first page and the annotation check is
		// skipped.
		check(linearize(document(1), null, null, 4), 1);
		check(linearize(document(1), null, null, 5), 1);
	}

	@Test
	public void encryptsWithTheNewObjectNumbers() throws Exception {
		PdfWriter source = document(3);
		source.encrypt("owner", "", new PermissionSettings(), ID, 2);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		source.writeTo(saved);
		XrefParser doc = open(saved.toByteArray());
		for (int minor = 4; minor <= 6; minor += 2) {
			// The writer renumbers objects, and standard PDF security derives each object's key
			// from its number, so strings must be encrypted again under the new numbers for check
			// to read the title back.
			byte[] pdf = linearize(doc, doc.getEncryption(), null, minor);
			// The Info title must not appear as a plain literal string.
			assertFalse(new String(pdf, StandardCharsets.ISO_8859_1).contains("Linearized)"));
			check(pdf, 3);
		}
	}

	@Test
	public void signsTheWrittenFile() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Linear Signer");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		for (int minor = 4; minor <= 7; minor += 3) {
			PdfWriter doc = document(2);
			SigningInformation signing = new SigningInformation(keys.getPrivate(), new Certificate[] { cert });
			// PKCS#7 in the classic file, PAdES in the one with streams
			signing.setFormat(minor == 4 ? SigningInformation.FORMAT_PKCS7 : SigningInformation.FORMAT_PADES);
			SignatureHandler signature = new SignatureHandler(signing, "1.7");
			PdfDictionary field = new PdfDictionary();
			field.put("FT", new PdfName("Sig"));
			field.put("T", new PdfByteString("Signature1"));
			field.put("V", doc.addObject(signature));
			PdfArray fields = new PdfArray();
			fields.add(doc.addObject(field));
			PdfDictionary form = new PdfDictionary();
			form.put("Fields", fields);
			// 3 sets the flags marking that signatures exist and that the file is append-only.
			form.put("SigFlags", new PdfInteger(3));
			((PdfDictionary) doc.getTrailer().getResolved("Root")).put("AcroForm", form);
			// The signature handler takes part in the write, so ByteRange and Contents must match
			// the final linearized layout.
			byte[] pdf = linearize(doc, null, signature, minor);
			check(pdf, 2);

			PdfDictionary sig = (PdfDictionary) ((PdfDictionary) ((PdfArray) ((PdfDictionary) ((PdfDictionary) open(pdf).getTrailer().getResolved("Root"))
					.getResolved("AcroForm")).getResolved("Fields")).getResolved(0)).getResolved("V");
			PdfArray range = (PdfArray) sig.getResolved("ByteRange");
			int gap = range.getResolved(1).intValue();
			int rest = range.getResolved(2).intValue();
			// ByteRange gives start and length of the part before the Contents hole, then of the
			// part after it: [0 1000 9000 500] covers bytes 0 to 999 and 9000 to 9499 of a
			// 9500-byte file.
			assertEquals(pdf.length, rest + range.getResolved(3).intValue());
			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			signed.write(pdf, 0, gap);
			signed.write(pdf, rest, pdf.length - rest);
			// A detached CMS: the signed bytes are supplied separately, and the signature itself
			// comes from the Contents string.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signed.toByteArray()),
					new ByteArrayInputStream(((PdfByteString) sig.getResolved("Contents")).getBytes()));
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		}
	}
}
