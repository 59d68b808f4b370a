/*
 * Parses content-stream bytes through OperatorCollector and PdfLexer into an OperatorList and
 * checks the operator classes that result. Most tests also write the list back with toBytes and
 * check that parsing the output reproduces it. Other cases cover inline-image data that contains
 * the bytes "EI", filtered inline images, damaged syntax kept as RawStream, operand errors, deeply
 * nested operands and the q/Q balance counts from ContentBalanceChecker.
 */
package com.solvalio.pdf.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.InlineImage;
import com.solvalio.pdf.content.operators.PaintPath;
import com.solvalio.pdf.content.operators.PathOperator;
import com.solvalio.pdf.content.operators.RawStream;
import com.solvalio.pdf.support.PdfLexer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Content streams parse into operators that write back the same content.
 */
public class ContentParserTest {
	static OperatorList<ContentOperator> parse(byte[] content) throws PDFException {
		// No resources or loader are given, so these tests check syntax only.
		OperatorCollector c = new OperatorCollector(null, null, null);
		c.parse(new PdfLexer(new ByteArrayInputStream(content)));
		return c.getOperators();
	}

	static OperatorList<ContentOperator> parse(String content) throws PDFException {
		return parse(content.getBytes());
	}

	/**
	 * Operators are identified by simple class name, so a whole parse can be compared as one
	 * string.
	 */
	static List<String> names(List<ContentOperator> ops) {
		List<String> names = new ArrayList<String>();
		for (ContentOperator op : ops)
			names.add(op.getClass().getSimpleName());
		return names;
	}

	@Test
	public void operatorsAndPaths() throws PDFException {
		// As the expected list shows, the clip rectangle ended by "W n" becomes one PathOperator,
		// and the m/l/c/h path together with its f* becomes one PaintPath.
		OperatorList<ContentOperator> ops = parse("q 1 0 0 1 10 20 cm 0.5 g 10 10 100 50 re W n 0 0 m 5 5 l 9 0 1 1 2 2 c h f* [3 1] 0 d Q");
		assertEquals("[SaveState, ConcatMatrix, SetColorSpaceColor, PathOperator, PaintPath, SetDash, RestoreState]",
				names(ops).toString());
		assertEquals("f*", ((PaintPath) ops.get(4)).getOperator());
		assertEquals(new java.awt.geom.Rectangle2D.Double(10, 10, 100, 50), ((PathOperator) ops.get(3)).getPath().getBounds2D());
	}

	@Test
	public void roundTrip() throws PDFException {
		String content = "q 0.1 0 0 0.1 0 0 cm /GS1 gs 1 0 0 RG 2 w 1 J 1 j 4 M 10 10 m 100 10 l S BT /F1 12 Tf 2 Tc 1 Tw 90 Tz 14 TL "
				+ "1 Ts 0 Tr 10 700 Td (Hi\\)) Tj [(A) -120 <0102>] TJ (x) ' 1 2 (y) \" 1 0 0 1 5 5 Tm T* ET /OC /L1 BDC 0 0 1 1 re f EMC "
				+ "/Span BMC EMC 0.2 0.3 0.4 0.5 k 1 0 0 1 0 0 cm BX /X 1 foo EX Q";
		// Writing is checked to be a fixed point: bytes written once, then parsed and written
		// again, must match exactly. This covers text operators, marked content, the unknown "foo"
		// inside BX/EX, and an escaped parenthesis in a string.
		byte[] first = parse(content).toBytes();
		assertArrayEquals(first, parse(first).toBytes());
		String text = new String(first, java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("/OC /L1 BDC") && text.contains("(A) -120 <0102>] TJ") && text.contains("Tj"), text);
	}

	@Test
	public void inlineImage() throws PDFException {
		// The data begins with the bytes 'E' 'I', so the parser must not end the image at the
		// first "EI" it meets in the data.
		byte[] data = { 'E', 'I', 0, (byte) 255 };
		String head = "q BI /W 2 /H 2 /BPC 8 /CS /G ID ";
		// The extra 6 bytes are the 5 of " EI Q" plus a trailing newline.
		byte[] content = new byte[head.length() + data.length + 6];
		System.arraycopy(head.getBytes(), 0, content, 0, head.length());
		System.arraycopy(data, 0, content, head.length(), data.length);
		System.arraycopy(" EI Q".getBytes(), 0, content, head.length() + data.length, 5);
		content[content.length - 1] = '\n';
		OperatorList<ContentOperator> ops = parse(content);
		assertEquals("[SaveState, InlineImage, RestoreState]", names(ops).toString());
		assertArrayEquals(data, ((InlineImage) ops.get(1)).getData().getData());
		// The abbreviated /W key comes back as Width when the image is turned into a stream.
		assertEquals(2, ((InlineImage) ops.get(1)).getData().toStream().getResolved("Width").intValue());
		assertArrayEquals(ops.toBytes(), parse(ops.toBytes()).toBytes());
	}

	@Test
	public void filteredInlineImageEndsAtEI() throws PDFException {
		// With a filter, the image data runs up to the " EI" and is kept undecoded ("00 >"). The
		// abbreviation AHx expands to the full filter name.
		OperatorList<ContentOperator> ops = parse("BI /W 1 /H 1 /F /AHx ID 00 > EI 1 g");
		assertEquals("[InlineImage, SetColorSpaceColor]", names(ops).toString());
		assertEquals("00 >", new String(((InlineImage) ops.get(0)).getData().getData()));
		assertEquals("ASCIIHexDecode", ((InlineImage) ops.get(0)).getData().toStream().getResolved("Filter").asString());
	}

	@Test
	public void damageKeepsWhatCameBefore() throws PDFException {
		// The stray ")" damages the stream. Operators parsed before it are kept, and everything
		// from there on is kept as one RawStream that still holds the later bytes.
		OperatorList<ContentOperator> ops = parse("0 0 1 rg 0 0 10 10 re f ) 1 0 0 rg 0 0 5 5 re f");
		assertEquals("[SetColorSpaceColor, PaintPath, RawStream]", names(ops).toString());
		assertTrue(new String(((RawStream) ops.get(2)).getStream().getDecodedData()).contains("1 0 0 rg"));
	}

	@Test
	public void operandErrorSkipsOnlyThatOperator() throws PDFException {
		// A string where cm expects numbers turns just that operator into a RawStream; parsing
		// goes on with "1 g".
		OperatorList<ContentOperator> ops = parse("(a) cm 1 g");
		assertEquals("[RawStream, SetColorSpaceColor]", names(ops).toString());
	}

	@Test
	public void deeplyNestedOperandsAreDamage() throws PDFException {
		StringBuilder content = new StringBuilder("0 g ");
		// 100000 unclosed dictionary openings must end as one RawStream after the "0 g" instead of
		// failing the whole parse.
		for (int i = 0; i < 100000; i++)
			content.append("<< /A ");
		assertEquals("[SetColorSpaceColor, RawStream]", names(parse(content.toString())).toString());
	}

	@Test
	public void balance() throws PDFException {
		// In "Q q q Q", the first Q has no matching save, and one q is left open at the end, so
		// each count is 1.
		ContentBalanceChecker c = new ContentBalanceChecker(null, null);
		c.check(new PdfLexer(new ByteArrayInputStream("Q q q Q /F1 9 Tf".getBytes())));
		assertEquals(1, c.missingSaves());
		assertEquals(1, c.missingRestores());
	}
}
