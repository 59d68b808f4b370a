package com.solvalio.pdf.viewer;

/**
 * The view that shows a page and asks its annotations for the components that display them
 * (PdfAnnotation.createComponent). The components keep it to know the view they belong to.
 */
public interface ViewContext {
}
