/*
 * Checks that navigation and document-level structures survive a save and a reopen. Each test
 * builds or opens its own document, changes it through PdfDocument and its helpers, then
 * round-trips it with the shared open and save helpers from PdfDocumentTest. It reads the result
 * back through both the high-level getters and the raw catalog dictionaries. The pdf helper is
 * given extra catalog entries, field names and page widths, and widths reports the page widths as
 * a list, so page order can be checked. Tests share no state beyond the temp files each one makes.
 */
package com.solvalio.document;

import static com.solvalio.document.PdfDocumentTest.open;
import static com.solvalio.document.PdfDocumentTest.pdf;
import static com.solvalio.document.PdfDocumentTest.save;
import static com.solvalio.document.PdfDocumentTest.widths;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.core.outline.nodes.BookmarkNode;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentViewPrefs;
import com.solvalio.pdf.EmbedFileOptions;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.actions.GoToAction;
import com.solvalio.pdf.actions.JavaScriptAction;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.font.AcroForm;
import com.solvalio.pdf.font.CheckBoxField;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.TextFormField;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.PdfLayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Attachments, layers, bookmarks, open actions and viewer settings, page labels, named
 * destinations, templates and the linearized save: each made, saved and read back.
 */
public class NavigationTest {
	/**
	 * Reads the stream to its end one byte at a time; an empty stream gives an empty string.
	 */
	static String text(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		// ISO-8859-1 maps each byte to exactly one char, so the bytes compare exactly against the
		// ASCII strings written earlier.
		return out.toString("ISO-8859-1");
	}

	@Test
	public void attachmentsKeepBytesDatesAndInvoiceEntries() throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.addBlankPage(100, 100);
		// an indirect Names dictionary, as most files have it
		doc.getCatalog2().addIndirect("Names", new PdfDictionary());
		File file = File.createTempFile("note", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("file bytes".getBytes(StandardCharsets.ISO_8859_1));
		out.close();
		// The temp file's own name becomes the attachment name, which is why later checks compare
		// against file.getName().
		assertTrue(doc.embedFile(file));
		EmbedFileOptions invoice = new EmbedFileOptions();
		invoice.setDescription("Invoice");
		invoice.setRelationship("Alternative");
		invoice.setZugferdInvoice(true);
		// Fixed millisecond values let the dates read back after saving be compared with equals.
		Date created = new Date(1000000000000L), modified = new Date(1100000000000L);
		doc.embedStream(new ByteArrayInputStream("<invoice/>".getBytes(StandardCharsets.ISO_8859_1)), "factur-x.xml", created, modified, invoice);
		// Embedded with null options and removed at once, so the list and the saved file must show
		// only the other two.
		IEmbeddedFile extra = doc.embedStream(new ByteArrayInputStream(new byte[] { 1 }), "extra.bin", created, modified, null);
		assertTrue(doc.removeEmbeddedFile2(extra));
		// Before saving, the list keeps the order of embedding.
		assertEquals("[" + file.getName() + ", factur-x.xml]", doc.getEmbeddedFiles().toString());

		PdfDocument copy = open(save(doc));
		assertEquals(2, copy.getEmbeddedFiles().size());
		// After reading, the order follows the sorted name tree, so factur-x.xml comes first; the
		// loop matches by name instead of by position.
		for (IEmbeddedFile f : copy.getEmbeddedFiles()) {
			if (f.getFileName().equals(file.getName())) {
				assertEquals("file bytes", text(f.getInputStream()));
			} else {
				assertEquals("<invoice/>", text(f.getInputStream()));
				assertEquals(created, f.getCreationDate());
				assertEquals(modified, f.getModDate());
				assertEquals("Invoice", f.getDescription());
				assertEquals("Alternative", f.getRelationship());
			}
		}
		// the invoice is an associated file of the document, its stream typed text/xml
		PdfDictionary spec = (PdfDictionary) ((PdfArray) copy.getCatalog2().getResolved("AF")).getResolved(0);
		// The AF entry holds the file specification, and its EF dictionary holds the embedded
		// stream under the UF key.
		PdfStream stream = (PdfStream) ((PdfDictionary) spec.getResolved("EF")).getResolved("UF");
		assertEquals("text/xml", ((PdfName) stream.getResolved("Subtype")).getValue());
		// removing the invoice (first in the sorted name tree) takes it off the associated files too
		assertEquals("factur-x.xml", copy.getEmbeddedFiles().get(0).getFileName());
		assertTrue(copy.removeEmbeddedFile2(copy.getEmbeddedFiles().get(0)));
		// The AF array itself stays in the catalog, only emptied.
		assertEquals(0, ((PdfArray) copy.getCatalog2().getResolved("AF")).size());
	}

	@Test
	public void hiddenLayerIsNotRenderedUntilShown() throws Exception {
		PdfDocument doc = new PdfDocument();
		Page page = doc.addBlankPage(100, 100);
		// The second argument sets the starting state: Hidden with 0 reads back as not visible,
		// Shown with 1 as visible.
		Layer hidden = doc.addLayer("Hidden", 0);
		Layer shown = doc.addLayer("Shown", 1);
		Graphics2D g = page.createLayerGraphics(hidden);
		g.setColor(Color.RED);
		g.fillRect(0, 0, 50, 100);
		g.dispose();
		g = page.createLayerGraphics(shown);
		g.setColor(Color.BLUE);
		g.fillRect(50, 0, 50, 100);
		g.dispose();
		((PdfLayer) shown).setPrintVisible(false);
		shown.setLocked(true);
		// The lock is set before this call, and the locked flag reads back after the save.
		doc.setLayerVisibility(shown);

		PdfDocument copy = open(save(doc));
		// Here the value tracks the layer count: 2 with two layers, and 1 once a layer is deleted
		// at the end.
		assertEquals(2, copy.getCurrentPageIndex());
		Layer readHidden = copy.getLayer(0), readShown = copy.getLayer(1);
		assertEquals("Hidden", readHidden.getName());
		assertFalse(readHidden.isVisible());
		assertTrue(readShown.isVisible() && readShown.isLocked());
		assertFalse(((PdfLayer) readShown).isOnFor("Print"));
		// At 72 dpi the 100 point page is 100 pixels wide, so x 25 lies in the red half of the
		// hidden layer and shows white, while x 75 lies in the blue half.
		assertEquals(0xffffffff, copy.getPageAt(0).getImage(72).getRGB(25, 50));
		assertEquals(0xff0000ff, copy.getPageAt(0).getImage(72).getRGB(75, 50));
		// Making the read layer visible changes the next render without any save.
		readHidden.setVisible(true);
		assertEquals(0xffff0000, copy.getPageAt(0).getImage(72).getRGB(25, 50));
		copy.getLayerContext().getLayerManager().deleteLayers(copy.getCatalog2(), Arrays.asList(readShown), null);
		assertEquals(1, copy.getCurrentPageIndex());
	}

	@Test
	public void deletedLayerLeavesEveryListAndItsContentStays() throws Exception {
		PdfDocument doc = new PdfDocument();
		Page page = doc.addBlankPage(100, 100);
		Layer kept = doc.addLayer("Kept", 1);
		// Kept was added first, so after reading Kept is layer 0 and Gone, which starts hidden, is
		// layer 1.
		Graphics2D g = page.createLayerGraphics(doc.addLayer("Gone", 0));
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 100, 100);
		kept.setLocked(true);
		doc.setLayerVisibility(kept);
		PdfDocument copy = open(save(doc));
		// Unlocking is passed through setLayerVisibility before the delete, and the assert below
		// shows it is not lost when the layers are read again.
		copy.getLayer(0).setLocked(false);
		copy.setLayerVisibility(copy.getLayer(0));
		copy.getLayerContext().getLayerManager().deleteLayers(copy.getCatalog2(), Arrays.asList(copy.getLayer(1)), null);
		// the layers are read again: the lock taken off stays off
		assertFalse(copy.getLayer(0).isLocked());
		// what was drawn on the deleted layer is no longer optional
		assertEquals(0xff0000ff, copy.getPageAt(0).getImage(72).getRGB(50, 50));
		PdfDocument last = open(save(copy));
		assertEquals(1, last.getLayers().size());
		PdfDictionary config = (PdfDictionary) ((PdfDictionary) last.getCatalog2().getResolved("OCProperties")).getResolved("D");
		// Only the hidden layer was deleted, so the OFF list is empty and Order holds just the
		// remaining layer.
		assertEquals(0, ((PdfArray) config.getResolved("OFF")).size());
		assertEquals(1, ((PdfArray) config.getResolved("Order")).size());
	}

	@Test
	public void layerDrawingShowsAtOnceAfterARender() throws Exception {
		PdfDocument doc = new PdfDocument();
		Page page = doc.addBlankPage(100, 100);
		Layer layer = doc.addLayer("L", 1);
		// A render before any drawing makes sure drawing done afterwards still appears in later
		// renders.
		assertEquals(0xffffffff, page.getImage(72).getRGB(25, 50));
		Graphics2D g = page.createLayerGraphics(layer);
		g.setColor(Color.RED);
		g.fillRect(0, 0, 50, 100);
		// The graphics is never disposed, yet each fill shows in the very next render.
		assertEquals(0xffff0000, page.getImage(72).getRGB(25, 50));
		g.fillRect(50, 0, 50, 100);
		assertEquals(0xffff0000, page.getImage(72).getRGB(75, 50));
		layer.setVisible(false);
		// Hiding the layer removes both fills from the render.
		assertEquals(0xffffffff, page.getImage(72).getRGB(75, 50));
	}

	@Test
	public void bookmarksAreSavedWithTheirTargets() throws Exception {
		// Three pages, 100, 200 and 300 points wide.
		PdfDocument doc = open(pdf("B", "", new String[0], 100, 200, 300));
		Bookmark root = doc.createRootBookmark();
		GoToAction fit = new GoToAction(doc.getPageAt(1));
		fit.setFitMode(1);
		root.addChild("Chapter", fit).addChild("Section", new GoToAction(doc.getPageAt(2)));
		root.addChild("Script", new JavaScriptAction("var x;"));

		Bookmark read = open(save(doc)).getRootBookmark();
		// Count is 3 because it covers every open descendant: Chapter, Section under it, and
		// Script.
		assertEquals(3, ((BookmarkNode) read).getDictionary().getResolved("Count").intValue());
		Bookmark chapter = read.getChildren().get(0);
		GoToAction go = (GoToAction) chapter.getActions().get(0);
		assertEquals("Chapter", chapter.getTitle());
		assertEquals(1, ((Page) go.getPage()).getPageIndex());
		assertEquals(1, go.getFitMode());
		// The Section bookmark under Chapter targets page index 2.
		assertEquals(2, ((Page) ((GoToAction) chapter.getChildren().get(0).getActions().get(0)).getPage()).getPageIndex());
		assertEquals("var x;", ((JavaScriptAction) read.getChildren().get(1).getActions().get(0)).getScript());
	}

	@Test
	public void openActionsModesAndPreferencesAreSaved() throws Exception {
		PdfDocument doc = open(pdf("N", "", new String[0], 100, 200));
		// The FitH view is read back below as fit mode 2.
		doc.setPageOpenAction(1, "FitH");
		// A second open action does not replace the page action; after reading, it is chained as
		// the GoTo action's next action.
		doc.setOpenAction(new JavaScriptAction("var opened = 1;"));
		doc.setPageMode("UseOutlines");
		doc.setPageLayout("TwoColumnLeft");
		doc.getViewerPreferences().setPreference(DocumentViewPrefs.HIDE_TOOLBAR, true);

		PdfDocument copy = open(save(doc));
		GoToAction go = (GoToAction) copy.getOpenAction();
		assertEquals(1, ((Page) go.getPage()).getPageIndex());
		assertEquals(2, go.getFitMode());
		assertEquals("var opened = 1;", ((JavaScriptAction) go.getNext()).getScript());
		// these two getters return the page mode and the page layout
		assertEquals("UseOutlines", copy.getFileTitle());
		assertEquals("TwoColumnLeft", copy.getKeywords());
		assertTrue(copy.getViewerPreferences().getPreference(DocumentViewPrefs.HIDE_TOOLBAR));
		assertFalse(copy.getViewerPreferences().getPreference(DocumentViewPrefs.HIDE_MENUBAR));
		// A page index of -1 with a null mode clears the page action, and the null open action
		// clears the rest, so nothing is left to read.
		copy.setPageOpenAction(-1, null);
		copy.setOpenAction(null);
		assertNull(copy.getOpenAction());
	}

	/**
	 * Builds a destination dictionary whose D entry is the array [page reference, /Fit], the form
	 * the NamedDestinations calls receive.
	 */
	static PdfDictionary destination(PdfDocument doc, int page) {
		PdfArray d = new PdfArray();
		d.add(doc.getPageAt(page).getPageDict().getRef());
		d.add(new PdfName("Fit"));
		PdfDictionary dest = new PdfDictionary();
		dest.put("D", d);
		return dest;
	}

	@Test
	public void pageLabelsAndNamedDestinationsAreSaved() throws Exception {
		PdfDocument doc = open(pdf("L", "", new String[0], 100, 100, 100, 100, 100));
		// Pages 0 to 2 are lower-case roman from 1, so page 2 is labelled iii.
		doc.setPageLabelRanges(new int[] { 0, 1, 2 }, "r", null, 1);
		// Pages 3 and 4 are decimal with the prefix A- starting at 2, so page 3 is A-2 and page 4
		// is A-3.
		doc.setPageLabelRanges(new int[] { 3, 4 }, "D", "A-", 2);
		NamedDestinations dests = new NamedDestinations(doc.getCatalog2(), doc);
		dests.addDestination("intro", destination(doc, 1), doc.getCatalog2());
		dests.addDestination("end", destination(doc, 4), doc.getCatalog2());
		dests.addDestination("gone", destination(doc, 0), doc.getCatalog2());
		// Renamed and removed before saving, so only end and start remain, listed in sorted order.
		dests.renameDestination("intro", "start");
		dests.removeDestination("gone", doc.getCatalog2());

		PdfDocument copy = open(save(doc));
		assertEquals("iii", copy.getPageLabel2(2));
		assertEquals("A-2", copy.getPageLabel2(3));
		assertEquals(4, copy.getPageIndexForLabel("A-3"));
		assertEquals("[end, start]", copy.getNamedDestinationNames().toString());
		assertEquals(1, ((Page) copy.getNamedDestination("start").getPage()).getPageIndex());
		// a page given by its index: 0 is the first
		assertEquals(0, ((Page) open(pdf("D", "/Dests << /first [0 /Fit] >>", new String[0], 100)).getNamedDestination("first").getPage()).getPageIndex());
		// A document without destinations gives an empty list, not null.
		assertTrue(new PdfDocument().getNamedDestinationNames().isEmpty());
	}

	@Test
	public void documentScriptsInKidsNodesAreRead() throws Exception {
		// The scripts sit in a leaf reached through Kids with Limits, not in a Names array on the
		// root, so the lookup has to descend the tree.
		PdfDocument doc = open(pdf("J", "/Names << /JavaScript << /Kids [<< /Limits [(a) (b)] /Names [(a) << /S /JavaScript /JS (var a;) >>"
				+ " (b) << /S /JavaScript /JS (var b;) >>] >>] >> >>", new String[0], 100));
		assertEquals("[a, b]", doc.getJavaScriptNames2().keySet().toString());
		assertEquals("var b;", doc.getJavaScriptNames2().get("b").getScript());
	}

	@Test
	public void templateBecomesAPage() throws Exception {
		PdfDocument doc = open(pdf("T", "/Names << /JavaScript << /Names [(init) << /S /JavaScript /JS (var x = 1;) >>] >> >>",
				new String[0], 100, 200, 300));
		// With false, page 1 leaves the page list, as the widths [100, 300] show.
		doc.addTemplate(1, "hidden", false);
		// With true, page 0 stays a page and also gets a name.
		doc.addTemplate(0, "named", true);
		assertEquals("[100, 300]", widths(doc));

		PdfDocument copy = open(save(doc));
		assertEquals("[named, hidden]", copy.getTemplateNames().toString());
		// getNameList returns the document's JavaScript names, not the template names.
		assertEquals("[init]", copy.getNameList().toString());
		// Spawns the hidden template as a new page at index 0, which is why the widths later start
		// with 200.
		copy.goToNamedPage("hidden", 0);
		// the named page is one of the pages, so removing its name leaves the pages as they are
		copy.removeTemplate("named");
		PdfDocument last = open(save(copy));
		assertEquals("[200, 100, 300]", widths(last));
		assertEquals("[hidden]", last.getTemplateNames().toString());
	}

	@Test
	public void spawnedTemplateFieldsWorkAfterSaving() throws Exception {
		PdfDocument doc = open(pdf("F", "", new String[] { "name" }, 100, 200));
		doc.getPageAt(0).addAnnotation((WidgetAnnotation) CheckBoxField.create((AcroForm) doc.getAcroForm(), null, null, "ok",
				new Rectangle2D.Double(10, 100, 20, 20), 792, 0).getWidgets().get(0));
		File file = File.createTempFile("template", ".pdf");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		doc.save(out);
		out.close();
		// fields of a page from a file with a path are merged under a parent named after the file
		doc = new PdfDocument(file.getPath(), null);
		// Hiding page 0 leaves only the 200 wide page.
		doc.addTemplate(0, "t", false);
		// Spawned first at 0 and then at 2, so the pages become template, original page, template;
		// page 2 is a copy and carries both widgets.
		doc.goToNamedPage("t", 0);
		doc.goToNamedPage("t", 2);
		PdfDocument copy = open(save(doc));
		AcroForm form = (AcroForm) copy.getAcroForm();
		assertEquals(3, ((PdfArray) form.getDictionary().getResolved("Fields")).size());
		// The name field ends with two widgets, one for each spawned copy.
		assertEquals(2, ((FormField) form.getField("form1[0].name")).getWidgets().size());
		assertEquals(2, copy.getPageAt(2).getAnnotationList().size());
		((TextFormField) form.getField("form1[0].name")).setValue("spawned");
		((CheckBoxField) form.getField("form1[0].ok")).setChecked(true);
		// Values set on the merged fields must survive another save; a checked box reads back as
		// Yes.
		form = (AcroForm) open(save(copy)).getAcroForm();
		assertEquals("spawned", ((TextFormField) form.getField("form1[0].name")).getValue());
		assertEquals("Yes", ((CheckBoxField) form.getField("form1[0].ok")).getValue());
	}

	@Test
	public void linearizedSaveMatchesItsDictionary() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The linearized save goes into memory so its bytes can be searched directly.
		open(pdf("Lin", "", new String[0], 100, 200, 300)).saveLinearized(out);
		byte[] data = out.toByteArray();
		PdfDocument copy = open(data);
		// isEncrypted returns the linearized flag
		assertTrue(copy.isEncrypted());
		assertEquals("[100, 200, 300]", widths(copy));
		PdfRef first = (PdfRef) ((PdfArray) ((PdfDictionary) copy.getCatalog2().getResolved("Pages")).getResolved("Kids")).get(0);
		// Captures L, the file length; O, the object number of the first page; and N, the page
		// count. H, E and T are only matched.
		Matcher m = Pattern.compile("<</Linearized 1/L (\\d+)/H\\[\\d+ \\d+\\]/O (\\d+)/E \\d+/N (\\d+)/T \\d+>>")
				.matcher(new String(data, StandardCharsets.ISO_8859_1));
		assertTrue(m.find());
		// The declared length must equal the real byte count of the output.
		assertEquals(data.length, Integer.parseInt(m.group(1)));
		assertEquals(first.getObjectNumber(), Integer.parseInt(m.group(2)));
		assertEquals(3, Integer.parseInt(m.group(3)));
	}
}
