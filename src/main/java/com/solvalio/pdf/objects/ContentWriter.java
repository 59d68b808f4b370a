package com.solvalio.pdf.objects;

/**
 * Collects the operators and operands of a content stream.
 */
public class ContentWriter extends PdfWriter {
}
