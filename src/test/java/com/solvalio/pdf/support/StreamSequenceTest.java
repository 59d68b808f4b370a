/*
 * Joins several content streams into one input stream, each decoded stream followed by a newline
 * so that the last operator of one stays apart from the first of the next.
 */
package com.solvalio.pdf.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.objects.PdfStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Several content streams read as one.
 */
public class StreamSequenceTest {
	@Test
	public void streamsAreJoinedWithNewlines() throws Exception {
		List<PdfStream> streams = new ArrayList<PdfStream>();
		for (String s : new String[] { "q", "", "Q" }) {
			PdfStream stream = new PdfStream();
			stream.setFlateData(s.getBytes(StandardCharsets.ISO_8859_1));
			streams.add(stream);
		}
		StreamSequence in = new StreamSequence(streams);
		// The empty middle stream still adds its newline, giving two in a row.
		assertEquals("q\n\nQ\n", new String(StreamUtils.readAll(in), StandardCharsets.ISO_8859_1));
	}
}
