package com.solvalio.pdf.page;

import com.solvalio.pdf.document.DocumentPage;

/**
 * The pages a PdfDocument creates.
 */
public interface BasePage extends DocumentPage {
}
