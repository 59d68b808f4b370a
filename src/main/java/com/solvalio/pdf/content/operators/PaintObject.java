package com.solvalio.pdf.content.operators;

/**
 * A painting operator that paints into the unit square of user space (an image).
 */
public abstract class PaintObject extends ContentOperator implements ContentElement {
}
