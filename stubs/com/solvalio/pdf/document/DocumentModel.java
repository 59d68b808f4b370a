// Stand-in for the viewer host (not part of this library): the viewer's model of the open
// document, which the viewer hands to its tools. No member of it is called.
package com.solvalio.pdf.document;

public class DocumentModel {
}
