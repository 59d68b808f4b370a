/*
 * Declares reading and setting the integer caret style of a caret annotation.
 */
package com.solvalio.pdf.markup;

/**
 * A caret annotation: its size follows its caret style.
 */
public interface CaretAnnot {
	int getCaretStyle();

	void setCaretStyle(int caretStyle);
}
