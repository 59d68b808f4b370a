/*
 * Exercises PdfDocument by building PDFs as text, opening them, changing them and reading the
 * saved bytes back. pdf() and tagged() lay out objects whose numbers follow their list order, and
 * build() adds the header, cross-reference table and trailer. open() and save() round-trip a
 * document through memory. Most tests change a document, save it, reopen the bytes and then check
 * pages, catalog entries or info, so what they verify is the written file and not only the state
 * in memory.
 */
package com.solvalio.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.model.catalog.DocumentRegistry;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.ResizePageOptions;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.source.FilePDFSource;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The jobs of PdfDocument: open, create, save (full and incremental), assemble pages, listeners and
 * the licence, which stays in demo mode.
 */
public class PdfDocumentTest {
	/**
	 * A PDF with one page per width (height 792), Info with the title (an indirect string) and a
	 * custom property, and for each field name a text field whose widget is on the first page.
	 * Extra catalog entries are added as given.
	 */
	static byte[] pdf(String title, String catalogExtra, String[] fields, int... widths) {
		List<String> objects = new ArrayList<String>();
		// Numbers follow build's list order: catalog 1, pages tree 2, pages from 3, then the
		// fields, then Info, then the title string at info + 1. For widths 200 and 300 with no
		// fields, the pages are 3 and 4, info is 5 and the title is 6.
		int pageStart = 3, fieldStart = pageStart + widths.length, info = fieldStart + fields.length;
		StringBuilder kids = new StringBuilder(), fieldRefs = new StringBuilder();
		for (int i = 0; i < widths.length; i++)
			kids.append(pageStart + i).append(" 0 R ");
		for (int i = 0; i < fields.length; i++)
			fieldRefs.append(fieldStart + i).append(" 0 R ");
		// The AcroForm entry is left out when there are no fields; catalogExtra is inserted as raw
		// dictionary text.
		objects.add("<< /Type /Catalog /Pages 2 0 R " + (fields.length > 0 ? "/AcroForm << /Fields [" + fieldRefs + "] >> " : "")
				+ catalogExtra + " >>");
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + widths.length + " >>");
		for (int i = 0; i < widths.length; i++)
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + widths[i] + " 792]"
					+ (i == 0 && fields.length > 0 ? " /Annots [" + fieldRefs + "]" : "") + " >>");
		for (int i = 0; i < fields.length; i++)
			objects.add("<< /Type /Annot /Subtype /Widget /FT /Tx /T (" + fields[i] + ") /Rect [10 " + (10 + 30 * i)
					+ " 110 " + (30 + 30 * i) + "] /P 3 0 R >>");
		// The title is an indirect reference to the next object, so reading it requires resolving
		// that reference.
		objects.add("<< /Title " + (info + 1) + " 0 R /Dept (Sales) >>");
		objects.add("(" + title + ")");
		return build(objects, info);
	}

	/**
	 * A PDF of the given objects, numbered from 1; the first is the catalog.
	 */
	static byte[] build(List<String> objects, int info) {
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			// Offsets are counted in chars. They equal byte offsets because ISO-8859-1 writes each
			// char up to 0xff as one byte.
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = sb.length();
		// The entry count is the number of objects plus 1 for the free object 0. The fixed-width
		// format keeps each entry line at 20 bytes.
		sb.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			sb.append(String.format("%010d 00000 n \n", off));
		// /Info names the object number given by the caller. The two /ID strings are what
		// getFileName and getDocumentId return.
		sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info ").append(info)
				.append(" 0 R /ID [<41424344> <45464748>] >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	static PdfDocument open(byte[] data) throws Exception {
		return new PdfDocument(new ByteArrayInputStream(data), null);
	}

	static byte[] save(PdfDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return out.toByteArray();
	}

	static String widths(PdfDocument doc) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < doc.getPageCount(); i++)
			list.add((int) doc.getPageAt(i).getWidth());
		return list.toString();
	}

	@Test
	public void opensFromStreamFileAndSource() throws Exception {
		byte[] data = pdf("Report", "", new String[0], 200, 300);
		File file = File.createTempFile("open", ".pdf");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		// The same bytes are opened from a stream, a path and a FilePDFSource, and each must read
		// identically.
		PdfDocument[] docs = { open(data), new PdfDocument(file.getPath(), null), new PdfDocument(new FilePDFSource(file), null) };
		for (PdfDocument doc : docs) {
			assertEquals(2, doc.getPageCount());
			assertEquals("[200, 300]", widths(doc));
			assertEquals("Report", doc.getDocumentInfo().getTitle());
			// Matches the %PDF-1.4 header that build writes.
			assertEquals("1.4", doc.getSdkVersionString());
			assertEquals("41424344", doc.getFileName());
			assertEquals("45464748", doc.getDocumentId());
			assertEquals("Sales", doc.getDocumentInfo().getCustomProperty("Dept"));
			doc.close();
		}
		// Reads the info straight from a stream, and it also reports the page count, 2 here.
		DocumentInfo info = BaseDocument.readDocumentInfo(new ByteArrayInputStream(data), null);
		assertEquals("Report", info.getTitle());
		assertEquals("Sales", info.getCustomProperty("Dept"));
		assertEquals(2, info.getPageCount());
	}

	@Test
	public void newDocumentSavesAndOpensAgain() throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.addBlankPage(612, 792);
		// The third argument places this page at index 0, so the saved widths read [300, 612].
		doc.addPage(300, 400, 0);
		doc.getDocumentInfo().setTitle("Created");
		doc.getDocumentInfo().setCustomProperty("Stage", "draft");
		doc.getDocumentInfo().setXMPMetadata("<x:xmpmeta/>", "UTF-8");
		doc.setPdfVersion(1, 6);
		File file = File.createTempFile("new", ".pdf");
		file.deleteOnExit();
		doc.saveFile(file.getPath());
		// Checks both save paths: save to a stream and saveFile to a path.
		for (PdfDocument copy : new PdfDocument[] { open(save(doc)), new PdfDocument(file.getPath(), null) }) {
			assertEquals("[300, 612]", widths(copy));
			assertEquals(400, (int) copy.getPageAt(0).getHeight());
			assertEquals("Created", copy.getDocumentInfo().getTitle());
			assertEquals("draft", copy.getDocumentInfo().getCustomProperty("Stage"));
			assertEquals("<x:xmpmeta/>", copy.getDocumentInfo().getXMPMetadata("UTF-8"));
			assertEquals("1.6", copy.getSdkVersionString());
			// In demo mode the producer carries the demo suffix.
			assertTrue(copy.getDocumentInfo().getProducer().endsWith("- Demo Version"));
		}
	}

	@Test
	public void documentWithUsageRightsIsSavedIncrementally() throws Exception {
		// With a /Perms /UR3 entry in the catalog, save appends an incremental update instead of
		// rewriting the file.
		byte[] data = pdf("Old", "/Perms << /UR3 << /Reference [<< /TransformMethod /UR3 /TransformParams << /Form [/Add] >> >>] >> >>",
				new String[0], 200);
		PdfDocument doc = open(data);
		doc.getDocumentInfo().setTitle("New");
		byte[] saved = save(doc);
		assertTrue(saved.length > data.length);
		// The saved bytes begin with the original file unchanged and only add to its end.
		assertTrue(Arrays.equals(data, Arrays.copyOf(saved, data.length)));
		assertEquals("New", open(saved).getDocumentInfo().getTitle());
	}

	@Test
	public void appendedDocumentBringsItsPagesAndFields() throws Exception {
		PdfDocument doc = open(pdf("A", "", new String[] { "first" }, 100));
		// Each source document brings its own field, and both names must appear after the merge.
		doc.appendDocument(open(pdf("B", "", new String[] { "second" }, 200, 300)));
		assertEquals("[100, 200, 300]", widths(doc));
		PdfDocument merged = open(save(doc));
		assertEquals("[100, 200, 300]", widths(merged));
		List<String> names = new ArrayList<String>();
		// Fields may nest, so names are gathered from the whole /Kids tree.
		collectFieldNames((PdfArray) ((PdfDictionary) merged.getCatalog2().getResolved("AcroForm")).getResolved("Fields"), names);
		assertTrue(names.contains("first"), names.toString());
		assertTrue(names.contains("second"), names.toString());
	}

	/**
	 * A tagged one-page document with a layer, a named destination and a structure element with
	 * an ID, all named after the tag.
	 */
	static byte[] tagged(String tag, int width) {
		// Objects are catalog 1, pages 2, page 3, structure root 4, element 5, OCG 6 and Info 7,
		// which is why 7 is passed as info.
		return build(Arrays.asList("<< /Type /Catalog /Pages 2 0 R /MarkInfo << /Marked true >> /StructTreeRoot 4 0 R /OCProperties << /OCGs [6 0 R] /D << /ON [6 0 R] >> >>"
				+ " /Names << /Dests << /Names [(d" + tag + ") [3 0 R /Fit]] >> >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " 792] /StructParents 0 >>",
				"<< /Type /StructTreeRoot /K 5 0 R /ParentTree << /Nums [0 [5 0 R]] >> /IDTree << /Names [(id" + tag + ") 5 0 R] >> >>",
				"<< /Type /StructElem /S /P /P 4 0 R /Pg 3 0 R /ID (id" + tag + ") >>", "<< /Type /OCG /Name (" + tag + ") >>",
				"<< /Title (" + tag + ") >>"), 7);
	}

	@Test
	public void appendedDocumentBringsStructureLayersAndDestinations() throws Exception {
		PdfDocument doc = open(tagged("A", 100));
		doc.appendDocument(open(tagged("B", 200)));
		PdfDictionary catalog = open(save(doc)).getCatalog2();
		PdfDictionary root = (PdfDictionary) catalog.getResolved("StructTreeRoot");
		PdfArray kids = (PdfArray) root.getResolved("K");
		// Both documents' elements end up as kids of one root, each with its /P pointing back at
		// that root.
		assertEquals(2, kids.size());
		for (int i = 0; i < kids.size(); i++)
			assertSame(root, ((PdfDictionary) kids.getResolved(i)).getResolved("P"));
		// Name arrays hold key and value pairs, so 4 entries mean two IDs; the same holds for the
		// destinations below.
		assertEquals(4, ((PdfArray) ((PdfDictionary) root.getResolved("IDTree")).getResolved("Names")).size());
		assertEquals(2, ((PdfArray) ((PdfDictionary) catalog.getResolved("OCProperties")).getResolved("OCGs")).size());
		PdfDictionary dests = (PdfDictionary) ((PdfDictionary) catalog.getResolved("Names")).getResolved("Dests");
		assertEquals(4, ((PdfArray) dests.getResolved("Names")).size());
		// a document that is only partly tagged is not marked as tagged
		PdfDocument untagged = open(pdf("U", "", new String[0], 100));
		untagged.appendDocument(open(tagged("B", 200)));
		// The merged catalog has a /MarkInfo dictionary, but it has no /Marked entry.
		assertNull(((PdfDictionary) open(save(untagged)).getCatalog2().getResolved("MarkInfo")).getResolved("Marked"));
	}

	@Test
	public void copiedPagesAreSavedWhereTheyWereInserted() throws Exception {
		PdfDocument doc = open(pdf("C", "", new String[0], 100));
		PdfDocument source = open(pdf("S", "", new String[] { "name" }, 200, 300));
		// Source page 0 (width 200) is copied twice and page 1 (width 300) is inserted at the
		// front, giving [300, 100, 200, 200].
		doc.appendPage(source.getPageAt(0));
		doc.appendPage(source.getPageAt(0));
		doc.insertPageAt(source.getPageAt(1), 0);
		PdfDocument copy = open(save(doc));
		assertEquals("[300, 100, 200, 200]", widths(copy));
		// the page copied twice gives one field with a widget on each copy
		PdfArray fields = (PdfArray) ((PdfDictionary) copy.getCatalog2().getResolved("AcroForm")).getResolved("Fields");
		// Both copies share one field, "name", which holds one widget per copy as its kids.
		assertEquals(1, fields.size());
		PdfArray widgets = (PdfArray) ((PdfDictionary) fields.getResolved(0)).getResolved("Kids");
		assertEquals(2, widgets.size());
		// The second widget belongs to the last copy and, being a kid, has no /T of its own.
		assertSame(copy.getPageAt(3).getPageDict(), ((PdfDictionary) widgets.getResolved(1)).getResolved("P"));
		assertNull(((PdfDictionary) widgets.getResolved(1)).getResolved("T"));
	}

	static void collectFieldNames(PdfArray fields, List<String> names) throws Exception {
		// A null array, which means a field with no /Kids, ends the recursion.
		for (int i = 0; fields != null && i < fields.size(); i++) {
			PdfDictionary field = (PdfDictionary) fields.getResolved(i);
			PdfObject name = field.getResolved("T");
			if (name != null)
				names.add(name.asString());
			collectFieldNames((PdfArray) field.getResolved("Kids"), names);
		}
	}

	@Test
	public void pagesAreMovedAndRemoved() throws Exception {
		PdfDocument doc = open(pdf("P", "", new String[0], 100, 200, 300));
		// Moving index 0 to index 2 puts width 100 at the end.
		doc.movePage(0, 2);
		assertEquals("[200, 300, 100]", widths(doc));
		try {
			// An index of -1 throws PDFException and leaves the order unchanged.
			doc.movePage(0, -1);
			fail("moved to -1");
		} catch (PDFException expected) {
		}
		assertEquals("[200, 300, 100]", widths(doc));
		// Removes width 300, which sits at index 1 after the move.
		doc.removePage(1);
		assertEquals("[200, 100]", widths(doc));
		assertEquals("[200, 100]", widths(open(save(doc))));
	}

	@Test
	public void removingAPageKeepsTheOtherActionsOfANextArray() throws Exception {
		// /Next holds GoTo actions for objects 3 and 4. Removing page index 1 (object 4) leaves
		// only the action for the remaining page.
		PdfDocument doc = open(pdf("N", "/OpenAction << /S /JavaScript /JS (x) /Next [<< /S /GoTo /D [3 0 R /Fit] >> << /S /GoTo /D [4 0 R /Fit] >>] >>",
				new String[0], 100, 200));
		doc.removePage(1);
		assertEquals("[100]", widths(doc));
		PdfArray next = (PdfArray) ((PdfDictionary) doc.getCatalog2().getResolved("OpenAction")).getResolved("Next");
		assertEquals(1, next.size());
	}

	@Test
	public void rotationAndBoxesAreSaved() throws Exception {
		PdfDocument doc = open(pdf("R", "", new String[0], 400));
		// Rotation, crop box and trim box must all survive a save and reopen.
		doc.getPageAt(0).setRotation(90);
		doc.getPageAt(0).setCropBox(new Rectangle2D.Double(10, 20, 300, 400));
		doc.getPageAt(0).setTrimBox(new Rectangle2D.Double(15, 25, 200, 300));
		Page page = open(save(doc)).getPageAt(0);
		assertEquals(90, page.getRotation());
		assertEquals(new Rectangle2D.Double(10, 20, 300, 400), page.getCropBox());
		assertEquals(new Rectangle2D.Double(15, 25, 200, 300), page.getTrimBox());
	}

	@Test
	public void resizedPageIsSaved() throws Exception {
		PdfDocument doc = new PdfDocument();
		ResizePageOptions options = new ResizePageOptions();
		options.setMediaBox(new Rectangle2D.Double(0, 0, 200, 300));
		options.setAutoScale(true);
		options.setCenter(true);
		// The 100 x 100 page is scaled into 200 x 300. The scale is 2 to fit the width, giving 200
		// x 200 of content centred with (300 - 200) / 2 = 50 below it, hence the crop box at y 50.
		doc.addBlankPage(100, 100).resize(options);
		Page page = open(save(doc)).getPageAt(0);
		assertEquals(200, page.getWidth());
		assertEquals(300, page.getHeight());
		assertEquals(new Rectangle2D.Double(0, 50, 200, 200), page.getCropBox());
		// the page's own content is empty, and still has its Length
		PdfArray contents = (PdfArray) page.getPageDict().getResolved("Contents");
		// Every content stream of the saved page must carry a /Length.
		for (int i = 0; i < contents.size(); i++)
			assertTrue(((PdfDictionary) contents.getResolved(i)).getResolved("Length") != null);
	}

	@Test
	public void listenersHearPageChanges() throws Exception {
		final List<String> events = new ArrayList<String>();
		PdfDocument doc = new PdfDocument();
		doc.addDocumentListener(new IDocumentListener() {
			public void documentChanged(DocumentEvent event) {
				events.add(event.getType() + ":" + event.getPageIndex());
			}
		});
		doc.addBlankPage(100, 100);
		doc.addBlankPage(100, 100);
		doc.removePage(0);
		// Each add reports type 3 with the new page's index, 0 and then 1; the removal reports
		// type 4 with index 0.
		assertEquals("[3:0, 3:1, 4:0]", events.toString());
	}

	@Test
	public void licenceStaysInDemoMode() throws Exception {
		// Activation with this key fails, so the version keeps its demo suffix.
		assertFalse(PdfDocument.activate("ABCD-EFGH-IJKL"));
		assertTrue(PdfDocument.getVersion().endsWith(" - Demo Version"));
		// Activator.start with the same key also leaves demo mode in place.
		PdfDocument.Activator.start(new String[] { "ABCD-EFGH-IJKL" });
		assertTrue(PdfDocument.getVersion().endsWith(" - Demo Version"));
		// A new document still counts as registered with DocumentRegistry.
		assertTrue(DocumentRegistry.isRegistered(new PdfDocument()));
	}
}
