/*
 * Exercises field editing, file exports, created fields, flattening, appearance generation and
 * script host objects, on small PDFs built by AcroFormTest's helpers. Most tests change a document
 * and then call reopen, which saves it to memory and parses the bytes again. Their assertions
 * therefore see what was written to the file rather than what is held in memory. Rendering checks
 * go through dark, which counts dark pixels in a 72 dpi image of page 1, with rows counted down
 * from the top of the 792-unit page. withoutDr blanks the form's default resources with spaces of
 * the same length, so the xref offsets still match.
 */
package com.solvalio.pdf.font;

import static com.solvalio.pdf.font.AcroFormTest.FIELDS;
import static com.solvalio.pdf.font.AcroFormTest.form;
import static com.solvalio.pdf.font.AcroFormTest.formPdf;
import static com.solvalio.pdf.font.AcroFormTest.open;
import static com.solvalio.pdf.font.AcroFormTest.pdf;
import static com.solvalio.pdf.font.AcroFormTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.document.Page;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.annotation.ButtonWidget;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Field edits, file exports, created fields, flattening and script host members, on small forms.
 */
public class FormJobsTest {
	/**
	 * JUnit supplies a fresh directory per test; the export test builds "in" and "out" folders
	 * under it.
	 */
	@TempDir
	File dir;

	static PdfDocument reopen(PdfDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return open(out.toByteArray());
	}

	/** The one-field form of AcroFormTest.pdf without default resources (blanked, offsets kept). */
	static byte[] withoutDr(byte[] pdf) {
		// This text appears only in one-field PDFs, where the font is object 6+1 = 7.
		String dr = "/DR << /Font << /Helv 7 0 R >> >>";
		// Every char becomes a space, keeping the length, so all later offsets in the xref table
		// stay right; the pattern meets no newline because the text has none.
		return new String(pdf, StandardCharsets.ISO_8859_1).replace(dr, dr.replaceAll(".", " ")).getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Dark pixels of a 72 dpi render of page 1 inside the page space rectangle. */
	static int dark(PdfDocument doc, int x, int y, int w, int h) throws Exception {
		// At 72 dpi one pixel covers one PDF unit, so x and y address the page directly, measured
		// from its top-left corner.
		BufferedImage img = doc.getPageAt(0).getImage(72);
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				n += (img.getRGB(i, j) & 0xff) < 128 ? 1 : 0;
		return n;
	}

	@Test
	public void renameRemoveResetAndFlagsSurviveSave() throws Exception {
		PdfDocument doc = open(formPdf(FIELDS));
		AcroForm form = form(doc);
		((FormField) form.getField("a")).rename("alpha");
		((FormField) form.getField("b")).remove();
		// Removes one field through its own method and one through the form, checking both paths.
		form.removeField((FormField) form.getField("combo"));
		FormField c = (FormField) form.getField("c");
		c.setReadOnly(true);
		c.setRequired(true);
		((TextFormField) c).setValue("9");
		// Reset clears the value 9 but not the read-only and required flags; c has no default
		// value, so it reads back as an empty string.
		c.reset();
		AcroForm again = form(reopen(doc));
		assertEquals("2", value(again, "alpha"));
		assertNull(again.getField("a"));
		assertNull(again.getField("b"));
		assertNull(again.getField("combo"));
		assertTrue(again.getField("c").isReadOnly() && again.getField("c").isRequired());
		assertEquals("", value(again, "c"));
	}

	@Test
	public void richValueKeepsTheMarkupAndThePlainText() throws Exception {
		PdfDocument doc = open(formPdf(FIELDS));
		TextFormField a = (TextFormField) form(doc).getField("a");
		// Rich text is switched on before the rich value is set.
		a.setRichText(true);
		a.setRichValue("<body xmlns=\"http://www.w3.org/1999/xhtml\"><p>Rich <b>bold</b></p></body>");
		TextFormField again = (TextFormField) form(reopen(doc)).getField("a");
		// The plain value is the markup's text with the tags dropped; the rich value keeps the
		// tags.
		assertEquals("Rich bold", again.getValue());
		assertTrue(again.getRichTextValue().contains("<b>bold</b>"), again.getRichTextValue());
	}

	@Test
	public void fieldsXmlCarriesTextAndCheckBoxValues() throws Exception {
		AcroForm source = form(open(formPdf(FIELDS)));
		((TextFormField) source.getField("a")).setValue("xml");
		((CheckBoxField) source.getField("chk")).setValue("Yes");
		AcroForm target = form(open(formPdf(FIELDS)));
		// The XML built from the source goes into a fresh target, so the values can only come from
		// it.
		target.importFieldsXml(source.buildFieldsXml());
		assertEquals("xml", value(target, "a"));
		assertEquals("Yes", value(target, "chk"));
	}

	@Test
	public void exportedFilesNameTheDocumentAndImportBack() throws Exception {
		// The PDF sits in "in" and the exports go to "out", so the exports must name the PDF by
		// the relative path ../in/form.pdf.
		File pdf = new File(dir, "in/form.pdf");
		pdf.getParentFile().mkdirs();
		new File(dir, "out").mkdirs();
		Files.write(pdf.toPath(), formPdf(FIELDS));
		// The document is opened from a path, which gives the exports a file to name.
		AcroForm form = form(new PdfDocument(pdf.getPath(), null));
		((TextFormField) form.getField("a")).setValue("filed");
		form.exportFDF(new File(dir, "out/f.fdf").getPath(), false);
		form.exportXFDF(new File(dir, "out/f.xfdf").getPath(), false);
		form.exportTabDelimited(new File(dir, "out/f.txt").getPath(), false);
		assertTrue(new String(Files.readAllBytes(new File(dir, "out/f.fdf").toPath()), StandardCharsets.ISO_8859_1).contains("/F(../in/form.pdf)"));
		assertTrue(new String(Files.readAllBytes(new File(dir, "out/f.xfdf").toPath()), StandardCharsets.UTF_8).contains("href=\"../in/form.pdf\""));
		// a and b come out side by side, tab separated, with a tab after b because more columns
		// follow.
		assertTrue(new String(Files.readAllBytes(new File(dir, "out/f.txt").toPath()), StandardCharsets.UTF_8).contains("filed\t3\t"));
		AcroForm fromFdf = form(open(formPdf(FIELDS)));
		fromFdf.importFDF(new File(dir, "out/f.fdf").getPath());
		AcroForm fromXfdf = form(open(formPdf(FIELDS)));
		fromXfdf.importXFDF(new File(dir, "out/f.xfdf").getPath());
		assertEquals("filed", value(fromFdf, "a"));
		assertEquals("filed", value(fromXfdf, "a"));
	}

	@Test
	public void demoModeCountsEachExportAndImportAfresh() throws Exception {
		String[] fields = new String[7];
		for (int i = 0; i < fields.length; i++)
			fields[i] = "/FT /Tx /T (t" + i + ") /V (Hello World!)";
		AcroForm form = form(open(formPdf(fields)));
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		form.writeFDF(first, null, false);
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		// A second export made right after the first must be identical, so the marking count
		// starts afresh on each export.
		form.writeFDF(second, null, false);
		assertEquals(first.toString("ISO-8859-1"), second.toString("ISO-8859-1"));
		ByteArrayOutputStream csv = new ByteArrayOutputStream();
		form.writeCSV(csv, false);
		// The value row holds five real values and then the Demo Version text in the sixth column.
		assertTrue(csv.toString("UTF-8").contains("\nHello World!,Hello World!,Hello World!,Hello World!,Hello World!,Demo Version,"), csv.toString("UTF-8"));
		AcroForm target = form(open(formPdf(fields)));
		// The first export, with its real values replaced, is imported into a fresh document: t0
		// takes the new text and t5 reads back as Demo Version.
		target.readFDF(new ByteArrayInputStream(first.toString("ISO-8859-1").replace("Hello World!", "Imported text").getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("Imported text", value(target, "t0"));
		assertEquals("Demo Version", value(target, "t5"));
	}

	@Test
	public void refreshAppearancesReadsGlobalXfaData() throws Exception {
		String xdp = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><template><subform name=\"form1\"><field name=\"name\"><bind match=\"global\"/></field></subform></template>"
				+ "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data><form1><name>Joe</name></form1></xfa:data></xfa:datasets></xdp:xdp>";
		AcroForm form = form(open(pdf("", "/XFA 8 0 R ", "<< /Length " + xdp.length() + " >>\nstream\n" + xdp + "\nendstream", "/FT /Tx /T (name)")));
		// Changes the data node in the XDP tree directly; refreshAppearances must copy it into the
		// AcroForm field bound with match="global".
		form.getXfa().getXdpRoot().findChild("name").setText("Zed");
		form.refreshAppearances();
		assertEquals("Zed", value(form, "name"));
	}

	@Test
	public void signatureFieldIsPlacedWhereAsked() throws Exception {
		PdfDocument doc = new PdfDocument();
		Rectangle2D rect = new Rectangle2D.Double(100, 100, 200, 50);
		// The rectangle is given from the top of the page: y 100 and height 50 on a 792-high page
		// put the PDF lower edge at 792-100-50 = 642.
		doc.addBlankPage(612, 792).addSignatureField("sig", rect);
		PdfDocument again = reopen(doc);
		WidgetAnnotation w = (WidgetAnnotation) again.getPageAt(0).getAnnotationList().get(0);
		// The widget reports the same top-down rectangle after the save, while its /Rect holds
		// page coordinates.
		assertEquals(rect, w.getBounds());
		assertEquals(642, ((PdfArray) w.getDictionary().getResolved("Rect")).get(1).intValue());
		assertTrue(form(again).getField("sig") instanceof SignatureField);
	}

	@Test
	public void createdFieldsRenderWhereTheyArePlaced() throws Exception {
		PdfDocument doc = open(formPdf(FIELDS[0]));
		AcroForm form = form(doc);
		Page page = doc.getPageAt(0);
		FormField group = form.getOrCreateField("person");
		TextFormField text = TextFormField.create(form, group, null, "city", new Rectangle2D.Double(300, 100, 200, 30), 792, 0);
		// Only the widget added to the page here makes the created field drawn.
		page.addAnnotation((WidgetAnnotation) text.getWidgets().get(0));
		text.setValue("WWWW");
		CheckBoxField box = CheckBoxField.create(form, null, null, "box", new Rectangle2D.Double(300, 200, 20, 20), 792, 0);
		page.addAnnotation((WidgetAnnotation) box.getWidgets().get(0));
		box.setChecked(true);
		PdfDocument again = reopen(doc);
		assertEquals("WWWW", value(form(again), "person.city"));
		// Fields holds a, the person group (with city under it) and box: three entries.
		assertEquals(3, ((PdfArray) form(again).getDictionary().getResolved("Fields")).size());
		assertTrue(dark(again, 300, 100, 200, 30) > 20);
		assertTrue(dark(again, 300, 200, 20, 20) > 20);
		// This band lies between the text field (rows 100 to 130) and the box (rows 200 to 220),
		// so it must stay blank.
		assertEquals(0, dark(again, 300, 140, 200, 50));
	}

	@Test
	public void radioGroupOfTwoButtonsKeepsValueAndAppearances() throws Exception {
		// Without /DR, the radio appearances must be built without the form's default fonts.
		PdfDocument doc = open(withoutDr(formPdf(FIELDS[0])));
		RadioButtonField radio = RadioButtonField.create(form(doc), null, null, "r", new Rectangle2D.Double(300, 100, 20, 20), 792, 0);
		doc.getPageAt(0).addAnnotation((WidgetAnnotation) radio.getWidgets().get(0));
		PdfDocument again = reopen(doc);
		radio = (RadioButtonField) form(again).getField("r");
		// Adds a second button to the reopened radio field, below the first.
		again.getPageAt(0).addAnnotation(ButtonWidget.create(form(again), radio, new Rectangle2D.Double(300, 200, 20, 20), 792, 0));
		radio.setValue("2");
		again = reopen(again);
		assertEquals("2", value(form(again), "r"));
		assertEquals(2, ((FormField) form(again).getField("r")).getWidgets().size());
		// Value "2" leaves the first button blank and draws the second one.
		assertEquals(0, dark(again, 300, 100, 20, 20));
		assertTrue(dark(again, 300, 200, 20, 20) > 5);
	}

	@Test
	public void autoSizedComboKeepsItsColourAndAppearanceFonts() throws Exception {
		// An appearance stream with its own font resources; with one field, it becomes object 8
		// and the font is object 7.
		String ap = "<< /Type /XObject /Subtype /Form /BBox [0 0 150 20] /Resources << /Font << /Helv 7 0 R >> >> /Length 0 >>\nstream\n\nendstream";
		// The field's DA asks for red text at auto size, and the form has no /DR after withoutDr.
		PdfDocument again = reopen(open(withoutDr(pdf("", "", ap, "/FT /Ch /Ff 131072 /T (combo) /Opt [(One)] /V (One) /DA (1 0 0 rg /Helv 0 Tf) /AP << /N 8 0 R >>"))));
		PdfDictionary widget = ((FormField) form(again).getField("combo")).getDict();
		String da = widget.getResolved("DA").asString();
		assertTrue(da.startsWith("1 0 0 rg /"), da);
		PdfDictionary fonts = (PdfDictionary) ((PdfDictionary) form(again).getDictionary().getResolved("DR")).getResolved("Font");
		// "1 0 0 rg /" is 10 chars, so the font name runs from index 10 to the next space; after
		// the save, that name must exist in the form's /DR fonts.
		assertTrue(fonts.getResolved(da.substring(10, da.indexOf(' ', 10))) != null, da);
		PdfDictionary n = (PdfDictionary) ((PdfDictionary) widget.getResolved("AP")).getResolved("N");
		// The font resources of the existing appearance stream are kept.
		assertTrue(((PdfDictionary) ((PdfDictionary) n.getResolved("Resources")).getResolved("Font")).getResolved("Helv") != null);
	}

	@Test
	public void javaScriptSwitchedOffStaysOff() throws Exception {
		// Two fields, so the font is object 8 and the named script is object 9; it runs while the
		// document opens.
		PdfDocument doc = open(pdf("/Names << /JavaScript << /Names [(init) 9 0 R] >> >> ", "", "<< /S /JavaScript /JS (this.getField\\('b'\\).value = 'ran';) >>", FIELDS[0], FIELDS[1]));
		assertEquals("ran", value(form(doc), "b"));
		// After JavaScript is switched off, further edits run no scripts, so b keeps the value set
		// here.
		doc.setJavaScriptEnabled(false);
		((TextFormField) form(doc).getField("b")).setValue("kept");
		((TextFormField) form(doc).getField("a")).setValue("4");
		assertNull(doc.getJavaScriptEngine());
		assertEquals("kept", value(form(doc), "b"));
	}

	@Test
	public void valuesWithoutAppearancesAreDrawnAndSaved() throws Exception {
		String empty = "<< /Type /XObject /Subtype /Form /BBox [0 0 150 20] /Length 0 >>\nstream\n\nendstream";
		// a has an empty appearance stream and b has none; /NeedAppearances asks for both to be
		// drawn from their values.
		PdfDocument again = reopen(open(pdf("", "/NeedAppearances true ", empty, "/FT /Tx /T (a) /V (WWWW) /AP << /N 8 0 R >>", "/FT /Tx /T (b) /V (WWWW)")));
		// Field 0 spans rows 72 to 92 and field 1 spans rows 102 to 122 of the image.
		assertTrue(dark(again, 50, 72, 150, 20) > 20);
		assertTrue(dark(again, 50, 102, 150, 20) > 20);
	}

	@Test
	public void stateChangeKeepsTheAppearancesOfTheDocument() throws Exception {
		String on = "<< /Type /XObject /Subtype /Form /BBox [0 0 10 10] /Length 0 >>\nstream\n\nendstream";
		// One field, so the given on-state appearance is object 8.
		AcroForm form = form(open(pdf("", "", on, "/FT /Btn /T (chk) /V /Off /AS /Off /AP << /N << /Yes 8 0 R >> >>")));
		CheckBoxField box = (CheckBoxField) form.getField("chk");
		box.setValue("Yes");
		PdfDictionary n = (PdfDictionary) ((PdfDictionary) box.getDict().getResolved("AP")).getResolved("N");
		// Checking the box keeps the document's own Yes appearance (object 8) instead of replacing
		// it, and only switches /AS.
		assertEquals(8, ((PdfRef) n.getRaw("Yes")).getObjectNumber());
		assertEquals("Yes", box.getDict().getResolved("AS").asString());
	}

	@Test
	public void flattenedFieldsArePageContent() throws Exception {
		// a and chk are fields 0 and 1, at rows 72 and 102.
		PdfDocument doc = open(formPdf(FIELDS[0], FIELDS[3]));
		((TextFormField) form(doc).getField("a")).setValue("WWWW");
		((CheckBoxField) form(doc).getField("chk")).setValue("Yes");
		// Both widgets are flattened, so the count is 2.
		assertEquals(2, doc.flattenAnnotations(false, true, true));
		PdfDocument again = reopen(doc);
		assertNull(again.getAcroForm());
		assertTrue(again.getPageAt(0).getAnnotationList().isEmpty());
		assertTrue(dark(again, 50, 72, 150, 20) > 20);
		assertTrue(dark(again, 50, 102, 150, 20) > 5);
	}

	@Test
	public void mergingADictionaryIntoItselfStops() throws Exception {
		PdfDictionary widget = ((FormField) form(open(formPdf(FIELDS[0]))).getField("a")).getDict();
		PdfDictionary resources = new PdfDictionary();
		// DR is stored as an indirect object, and Self points back at that same object, making a
		// cycle.
		widget.addIndirect("DR", resources);
		resources.put("Self", widget.getRaw("DR"));
		// The test passes only if merging follows the cycle to an end; Self must still resolve to
		// the same dictionary.
		resources.mergeFrom(resources, new Hashtable<PdfObject, PdfRef>());
		assertSame(resources, resources.getResolved("Self"));
	}

	@Test
	public void documentScriptsUseTheHostObjects() throws Exception {
		// setItems takes [display, export] pairs or plain strings, so the exports are 1 and Dos.
		// printf gives 0007, and the first element of color.convert's result is G, giving "0007G".
		String js = "this.getField('combo').setItems([['Uno', '1'], 'Dos']); this.getField('a').value = util.printf('%04d', 7) + color.convert(color.red, 'G')[0];";
		// With all six fields, the font is object 12 and the script is object 13.
		PdfDocument doc = open(pdf("/Names << /JavaScript << /Names [(init) 13 0 R] >> >> ", "", "<< /S /JavaScript /JS (" + js + ") >>", FIELDS));
		ChoiceField combo = (ChoiceField) form(doc).getField("combo");
		assertEquals("[1, Dos]", combo.getExportValues().toString());
		assertEquals("Uno", combo.getDisplayValue("1"));
		assertEquals("0007G", value(form(doc), "a"));
	}

	@Test
	public void keystrokeScriptRefusesText() throws Exception {
		PdfDocument doc = open(formPdf("/FT /Tx /T (k) /V (1) /AA << /K << /S /JavaScript /JS (AFNumber_Keystroke\\(2, 0, 0, 0, '', true\\);) >> >>"));
		TextFormField k = (TextFormField) form(doc).getField("k");
		// The numeric keystroke script refuses a letter and accepts a decimal number.
		assertFalse(k.runKeyStroke("12x").jsGet_rc());
		assertTrue(k.runKeyStroke("12.5").jsGet_rc());
		// Non-numeric text is refused, so the field keeps its value 1.
		k.setValue("abc");
		assertEquals("1", k.getValue());
	}
}
