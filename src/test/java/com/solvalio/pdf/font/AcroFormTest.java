/*
 * Builds one-page PDFs in memory, with hand-counted object offsets and an xref table, then opens
 * them as PdfDocument to check the AcroForm field model. It covers field values, resets, data
 * import and export, and field scripts. The static helpers formPdf, pdf, open, form, value and
 * FIELDS are shared with FormJobsTest through static imports. Both classes therefore rely on the
 * same object numbering: catalog 1, pages 2, page 3, empty content 4, AcroForm 5, fields from 6,
 * then the font, then the optional extra object. Scripted tests replace the global JavaScript
 * enabler, and restoreEnabler puts the default back after every test.
 */
package com.solvalio.pdf.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.javascript.JavaScriptEngine;
import com.solvalio.pdf.support.CharUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Form fields read from a small AcroForm: values, data import and export, and field scripts.
 */
public class AcroFormTest {
	/**
	 * Text shared by every field dictionary, so each field is also its own widget annotation on
	 * page 3. The /Helv name in /DA matches the font name the AcroForm's /DR gives.
	 */
	private static final String WIDGET = "/Type /Annot /Subtype /Widget /P 3 0 R /F 4 /DA (/Helv 10 Tf 0 g) ";

	/** A one-page PDF whose AcroForm holds the given field dictionaries (objects 6, 7, ...). */
	static byte[] formPdf(String... fields) {
		// With no extra object, the font is the last object, numbered 6 plus the number of fields.
		return pdf("", "", null, fields);
	}

	/**
	 * A one-page PDF; catalogExtra and formExtra are added to the catalog and the AcroForm, extra
	 * is one more object after the font.
	 */
	static byte[] pdf(String catalogExtra, String formExtra, String extra, String... fields) {
		// The entry at index i becomes object i+1, so the order of the adds below fixes every
		// object number the tests refer to.
		List<String> objects = new ArrayList<String>();
		StringBuilder refs = new StringBuilder();
		// The same reference list fills both the page's /Annots and the AcroForm's /Fields, so
		// every field is top level and is placed on the page.
		for (int i = 0; i < fields.length; i++)
			refs.append(6 + i).append(" 0 R ");
		// The font follows the fields and the extra object follows the font. With the six FIELDS,
		// the font is 12 and the extra object is 13; with one field, they are 7 and 8, which the
		// "7 0 R" and "8 0 R" in other tests rely on.
		int font = 6 + fields.length;
		objects.add("<< /Type /Catalog /Pages 2 0 R /AcroForm 5 0 R " + catalogExtra + ">>");
		objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Annots [" + refs + "] >>");
		objects.add("<< /Length 0 >>\nstream\n\nendstream");
		// /CO always names object 8; with all of FIELDS, that is field c, the one holding the
		// calculate action.
		objects.add("<< /Fields [" + refs + "] /DA (/Helv 0 Tf 0 g) /DR << /Font << /Helv " + font + " 0 R >> >> /CO [8 0 R] " + formExtra + ">>");
		for (int i = 0; i < fields.length; i++)
			objects.add("<< " + WIDGET + "/Rect [50 " + (700 - 30 * i) + " 200 " + (720 - 30 * i) + "] " + fields[i] + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		if (extra != null)
			objects.add(extra);
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			// The offset is taken before "N 0 obj" is written, because xref entries must point at
			// the object header.
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = sb.length();
		// One subsection from object 0 with size+1 entries; entry 0 is the free-list head with
		// generation 65535.
		sb.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			sb.append(String.format("%010d 00000 n \n", off));
		// /Size counts the free entry 0 as well, matching the xref subsection length.
		sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /ID [<0102> <0304>] >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		// ISO-8859-1 writes one byte per char, so the char counts recorded in offsets are also the
		// byte offsets.
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * a=2 and b=3; c has a calculate action summing a and b; chk is an unchecked box; combo has
	 * the Combo flag and one option given as an export/display pair (3, Three); range has a
	 * validate action allowing 0 to 10. Parentheses in the scripts are escaped because they sit
	 * inside PDF literal strings.
	 */
	static final String[] FIELDS = { "/FT /Tx /T (a) /V (2)", "/FT /Tx /T (b) /V (3)",
			"/FT /Tx /T (c) /AA << /C << /S /JavaScript /JS (AFSimple_Calculate\\(\"SUM\", new Array\\(\"a\", \"b\"\\)\\);) >> >>",
			"/FT /Btn /T (chk) /V /Off /AS /Off /MK << /CA (4) >>",
			"/FT /Ch /Ff 131072 /T (combo) /Opt [(One) (Two) [(3) (Three)]] /V (One)",
			"/FT /Tx /T (range) /AA << /V << /S /JavaScript /JS (AFRange_Validate\\(true, 0, true, 10\\);) >> >>" };

	static PdfDocument open(byte[] pdf) throws Exception {
		return new PdfDocument(new ByteArrayInputStream(pdf), null);
	}

	static AcroForm form(PdfDocument doc) {
		return (AcroForm) doc.getAcroForm();
	}

	/**
	 * Text and check-box fields are read through their own getters; every other field is cast to
	 * ChoiceField.
	 */
	static String value(AcroForm form, String name) {
		FormNode f = form.getField(name);
		if (f instanceof TextFormField)
			return ((TextFormField) f).getValue();
		if (f instanceof CheckBoxField)
			return ((CheckBoxField) f).getValue();
		return ((ChoiceField) f).getValue();
	}

	/**
	 * scriptedDocument installs a process-wide enabler that always allows JavaScript; resetting it
	 * here keeps that from carrying into later tests.
	 */
	@AfterEach
	public void restoreEnabler() {
		JavaScriptSettings.setJSEnabler(new com.solvalio.pdf.support.DefaultJavaScriptEnabler());
	}

	@Test
	public void listsFieldsAndSetsValuesOfEachKind() throws Exception {
		AcroForm form = form(open(formPdf(FIELDS)));
		// All six FIELDS are top-level terminal fields, so the field list and the widget listing
		// agree.
		assertEquals(6, form.getFields().size());
		assertEquals(6, form.listFields(false).size());
		assertTrue(form.getField("a") instanceof TextFormField);
		assertTrue(form.getField("chk") instanceof CheckBoxField);
		assertTrue(form.getField("combo") instanceof ComboBoxField);
		assertEquals("2", value(form, "a"));
		assertEquals("Off", value(form, "chk"));
		// The export value "3" maps to the display text of its [(3) (Three)] pair.
		assertEquals("Three", ((ComboBoxField) form.getField("combo")).getDisplayValue("3"));

		((TextFormField) form.getField("a")).setValue("Hello");
		((CheckBoxField) form.getField("chk")).setValue("Yes");
		((ComboBoxField) form.getField("combo")).setValue("3");
		assertEquals("Hello", value(form, "a"));
		// The new value is written into the field dictionary's /V, not only held in memory.
		assertEquals("Hello", ((FormField) form.getField("a")).getDict().getResolved("V").getString());
		assertEquals("Yes", value(form, "chk"));
		assertEquals("3", value(form, "combo"));

		// FIELDS gives a no default value, so after the reset a is empty; chk returns to Off.
		form.resetAllFields();
		assertTrue(CharUtils.isEmpty(value(form, "a")));
		assertEquals("Off", value(form, "chk"));
	}

	@Test
	public void radioListAndPushButtonFieldsAndCreatedGroups() throws Exception {
		// Ff 49152 sets the Radio and NoToggleToOff flags, 2097152 is MultiSelect for the list,
		// and 65536 is Pushbutton; /FT /Foo is not a known field type.
		AcroForm form = form(open(formPdf("/FT /Btn /Ff 49152 /T (radio) /V /Off",
				"/FT /Ch /Ff 2097152 /T (list) /Opt [(x) (y) (z)]", "/FT /Btn /Ff 65536 /T (push)", "/FT /Foo /T (odd)")));
		RadioButtonField radio = (RadioButtonField) form.getField("radio");
		radio.setValue("On");
		assertEquals("On", radio.getValue());
		assertEquals("On", radio.getDict().getResolved("V").getString());
		ListBoxField list = (ListBoxField) form.getField("list");
		Vector<String> both = new Vector<String>();
		both.add("x");
		both.add("z");
		// Two selections on a multi-select list are stored as a /V array with two entries.
		list.setValues(both);
		assertEquals(2, ((com.solvalio.pdf.objects.PdfArray) list.getDict().getResolved("V")).size());
		assertEquals("PushButton", form.getField("push").getTypeName());
		assertTrue(form.getField("odd") instanceof UnknownFont);

		// A dotted name creates the group "grp" and its child; looking up the full name again
		// returns the same object.
		FormField created = form.getOrCreateField("grp.sub");
		assertTrue(created instanceof FieldGroup);
		assertTrue(form.getField("grp") instanceof FieldGroup);
		assertEquals(created, form.getField("grp.sub"));
		assertEquals("grp.sub", created.getFullName());
	}

	@Test
	public void fdfAndXfdfRoundTripIntoAnotherDocument() throws Exception {
		// Parentheses in the value check that escaping in FDF literal strings and XFDF text
		// survives the round trip.
		AcroForm source = form(open(formPdf(FIELDS)));
		((TextFormField) source.getField("a")).setValue("x(1)");
		((ComboBoxField) source.getField("combo")).setValue("Two");
		ByteArrayOutputStream fdf = new ByteArrayOutputStream();
		source.writeFDF(fdf, null, false);
		ByteArrayOutputStream xfdf = new ByteArrayOutputStream();
		source.writeXFDF(xfdf, null, false);

		// Each import goes into a freshly opened document, so changed values can only come from
		// the imported data; b keeps 3 either way.
		AcroForm fromFdf = form(open(formPdf(FIELDS)));
		fromFdf.readFDF(new ByteArrayInputStream(fdf.toByteArray()));
		assertEquals("x(1)", value(fromFdf, "a"));
		assertEquals("3", value(fromFdf, "b"));
		assertEquals("Two", value(fromFdf, "combo"));

		AcroForm fromXfdf = form(open(formPdf(FIELDS)));
		fromXfdf.readXFDF(new ByteArrayInputStream(xfdf.toByteArray()));
		assertEquals("x(1)", value(fromXfdf, "a"));
		assertEquals("Two", value(fromXfdf, "combo"));
	}

	@Test
	public void csvAndXmlExportHoldTheValues() throws Exception {
		// Only a and b, so the CSV has one header row of names and one row of values.
		AcroForm form = form(open(formPdf(FIELDS[0], FIELDS[1])));
		ByteArrayOutputStream csv = new ByteArrayOutputStream();
		form.writeCSV(csv, false);
		// The export starts with a UTF-8 byte order mark and ends each row with a bare newline.
		assertEquals("\ufeffa,b\n2,3\n", new String(csv.toByteArray(), StandardCharsets.UTF_8));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		form.writeXML(xml, false, false);
		String text = new String(xml.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(text.contains("<a>2</a>") && text.contains("<b>3</b>"), text);
	}

	@Test
	public void demoModeMarksValuesAfterFiveFields() throws Exception {
		// Seven fields all holding the same value, more than the five after which the export marks
		// values.
		String[] fields = new String[7];
		for (int i = 0; i < fields.length; i++)
			fields[i] = "/FT /Tx /T (t" + i + ") /V (Hello World!)";
		AcroForm form = form(open(formPdf(fields)));
		ByteArrayOutputStream fdf = new ByteArrayOutputStream();
		form.writeFDF(fdf, null, false);
		String text = new String(fdf.toByteArray(), StandardCharsets.ISO_8859_1);
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is exactly
		// the number of occurrences, even when the text ends with the value.
		assertEquals(6, text.split("Hello World!", -1).length - 1, text);
		assertTrue(text.contains("(Demo Version)"), text);
	}

	static PdfDocument scriptedDocument() throws Exception {
		// Allows JavaScript for any document; restoreEnabler undoes this after the test.
		JavaScriptSettings.setJSEnabler(new JavaScriptSettings.JSEnabler() {
			@Override
			public boolean shouldEnableJS(BaseDocument document) {
				return true;
			}
		});
		PdfDocument doc = open(formPdf(FIELDS));
		doc.setJavaScriptEnabled(true);
		// The scripted tests need a live engine; failing here separates a missing engine from a
		// wrong script result.
		assertNotNull(doc.getJavaScriptEngine());
		return doc;
	}

	@Test
	public void calculateScriptSumsTwoFields() throws Exception {
		PdfDocument doc = scriptedDocument();
		AcroForm form = form(doc);
		// With script events off, dispatching runs no calculate action and c stays empty; once
		// they are on, c becomes a+b = 4+3 = 7.
		doc.setScriptEventsEnabled(false);
		((TextFormField) form.getField("a")).setValue("4");
		doc.dispatchFieldEvent(null);
		assertTrue(CharUtils.isEmpty(value(form, "c")));
		doc.setScriptEventsEnabled(true);
		doc.dispatchFieldEvent(null);
		assertEquals("7", value(form, "c"));
	}

	@Test
	public void openActionScriptRunsWhenTheDocumentOpens() throws Exception {
		// The open action runs while the document is being opened, without the enabler override
		// that scriptedDocument sets.
		PdfDocument doc = open(pdf("/OpenAction << /S /JavaScript /JS (this.getField\\('a'\\).value = 'opened';) >> ", "", null, FIELDS));
		assertEquals("opened", value(form(doc), "a"));
	}

	@Test
	public void formatScriptFormatsNumber() throws Exception {
		PdfDocument doc = scriptedDocument();
		JavaScriptEngine engine = doc.getJavaScriptEngine();
		FormNode c = form(doc).getField("c");
		// Runs a format action on field c with the value 1234.5; two decimals and separator style
		// 0 give "1,234.50" in the event's value.
		String formatted = (String) engine.executeAction(new com.solvalio.pdf.actions.JavaScriptAction("AFNumber_Format(2, 0, 0, 0, \"\", true);"),
				engine.getField(c), 0, "c", Boolean.FALSE, "1234.5").jsGet_value();
		assertEquals("1,234.50", formatted);
	}

	@Test
	public void validateScriptRefusesValue() throws Exception {
		AcroForm form = form(scriptedDocument());
		TextFormField range = (TextFormField) form.getField("range");
		// 5 lies inside the inclusive 0 to 10 range; 50 is refused by the validate action, so the
		// value stays at 5.
		range.setValue("5");
		range.setValue("50");
		assertEquals("5", range.getValue());
	}

	@Test
	public void savedValuesAreThereAfterReopening() throws Exception {
		PdfDocument doc = open(formPdf(FIELDS));
		AcroForm form = form(doc);
		((TextFormField) form.getField("b")).setValue("saved");
		((CheckBoxField) form.getField("chk")).setValue("Yes");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Saving and parsing the bytes again shows the values were written into the file, not only
		// kept in memory.
		doc.save(out);
		AcroForm again = form(open(out.toByteArray()));
		assertEquals("saved", value(again, "b"));
		assertEquals("Yes", value(again, "chk"));
		Vector<FormNode> widgets = new Vector<FormNode>(again.listFields(false));
		assertEquals(6, widgets.size());
	}

	@Test
	public void dynamicXfaDocumentIsRefusedAtOpen() throws Exception {
		// A template with no datasets; with /NeedsRendering true in the catalog, the document
		// counts as dynamic XFA. The stream becomes object 8, referenced by /XFA.
		String xdp = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><template><subform name=\"form1\" layout=\"tb\"/></template></xdp:xdp>";
		byte[] pdf = pdf("/NeedsRendering true ", "/XFA 8 0 R ", "<< /Length " + xdp.length() + " >>\nstream\n" + xdp + "\nendstream",
				FIELDS[0]);
		// With the exception switch off, the document opens and only reports itself as dynamic.
		assertTrue(form(open(pdf)).isDynamicXFA());
		// The switch is global; the finally block turns it off again so other tests can still open
		// such documents.
		PDFErrorHandling.setThrowXFADynamicException(true);
		try {
			open(pdf);
			fail("dynamic XFA document opened");
		} catch (PDFException e) {
			// refused as BaseDocument says
		} finally {
			PDFErrorHandling.setThrowXFADynamicException(false);
		}
	}

	@Test
	public void xdpExportAndImportGoThroughTheXfaData() throws Exception {
		// The XFA data holds Joe while the field's own /V is x; the assertion below shows the XFA
		// data wins when the form is read.
		String xdp = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><template><subform name=\"form1\"><field name=\"name\"/></subform></template>"
				+ "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data><form1><name>Joe</name></form1></xfa:data></xfa:datasets></xdp:xdp>";
		AcroForm form = form(open(pdf("", "/XFA 8 0 R ", "<< /Length " + xdp.length() + " >>\nstream\n" + xdp + "\nendstream",
				"/FT /Tx /T (name) /V (x)")));
		assertTrue(form.hasXFA());
		assertEquals("Joe", value(form, "name"));
		((TextFormField) form.getField("name")).setValue("Ann");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		form.writeXDP(out, null, false);
		String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(text.contains("<name>Ann</name>"), text);

		// Feeds the exported text back with Ann replaced by Zed, so the new value can only come
		// from the import.
		form.readXDP(new ByteArrayInputStream(text.replace("Ann", "Zed").getBytes(StandardCharsets.UTF_8)));
		assertEquals("Zed", value(form, "name"));
		// Removing XFA deletes the /XFA entry from the AcroForm dictionary itself.
		form.removeXFA();
		assertTrue(form.getDictionary().getResolved("XFA") == null);
	}
}
