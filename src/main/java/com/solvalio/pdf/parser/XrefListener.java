/*
 * Callback that receives the new modified state of a document.
 */
package com.solvalio.pdf.parser;

/**
 * Told when a document becomes modified or saved.
 */
public interface XrefListener {
	void modifiedChanged(boolean modified);
}
