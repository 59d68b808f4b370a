/*
 * Tallies how many top-level runs a content stream contains, with save and restore treated as
 * nesting. Every callback except save and restore goes through countOperator. countOperator counts
 * a new run only at depth zero or at the very first callback, and then raises the depth so the
 * rest of that run is not counted again. A save raises the depth and a restore lowers it. A
 * restore with nothing to close is counted as a run of its own.
 */
package com.solvalio.pdf.content;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.font.PDFFont;
import com.solvalio.core.form.CatalogForm;
import com.solvalio.pattern.Shading;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Stack;

/**
 * Counts content stream operators with respect to save/restore state nesting
 */
public class OperatorCounter extends ContentParser {
	private int topLevelCount = 0;
	private int depth = 0;
	/**
	 * At the start the depth is 0, so the atStart branch in countOperator gives the same result as
	 * the depth-zero branch: both count one run and open one level.
	 */
	private boolean atStart = true;

	/**
	 * Example: operators a b c count once and leave depth 1; q a Q b counts only b, because a lies
	 * inside the save, and ends with count 1 and depth 1.
	 */
	private void countOperator() {
		if (atStart) {
			topLevelCount++;
			depth++;
			atStart = false;
		} else if (depth == 0) {
			topLevelCount++;
			depth++;
		}
	}

	@Override
	protected void onSaveState() {
		atStart = false;
		depth++;
	}

	@Override
	protected void onRestoreState() {
		// Example: in a Q b, a counts and opens a level, Q closes it, and b counts again, for a
		// total of 2; Q at depth zero instead counts a run and leaves the depth at 0.
		atStart = false;
		if (depth == 0)
			topLevelCount++;
		else
			depth--;
	}

	/**
	 * Create a new instance of this class
	 * 
	 * @param resources
	 * @param fontLoader
	 */
	public OperatorCounter(PdfResources resources, FontLoader fontLoader) {
		super(resources, fontLoader);
	}

	@Override
	protected void onMarkedContent(String tag) {
		countOperator();
	}

	@Override
	protected void onMarkedContentProperties(String tag, PdfObject properties) {
		countOperator();
	}

	@Override
	protected void onEndText() {
		countOperator();
	}

	@Override
	protected void onPath(GeneralPath path) {
		countOperator();
	}

	@Override
	protected void onTransform(AffineTransform at) {
		countOperator();
	}

	@Override
	protected void onClosePath() {
		countOperator();
	}

	@Override
	protected void onShowTextWithSpacing(double wordSpace, double charSpace, char[] str) {
		countOperator();
	}

	@Override
	protected void onShowTextNextLine(char[] str) {
		countOperator();
	}

	@Override
	protected void onMoveTo(double x, double y) {
		countOperator();
	}

	@Override
	protected void onStrokePath() {
		countOperator();
	}

	@Override
	protected void onForm(CatalogForm form, String formName) {
		countOperator();
	}

	@Override
	protected void onImage(RasterImage image, String filter, String name) {
		countOperator();
	}

	@Override
	protected void onPaintPath(GeneralPath path, String stopReason) throws PDFException {
		countOperator();
	}

	@Override
	protected void onShading(Shading shading, String patternName) {
		countOperator();
	}

	@Override
	protected void onRawStream(PdfStream stream) {
		countOperator();
	}

	@Override
	protected void onSetColor(float[] ranges, boolean background, boolean stroking, String patternName) {
		countOperator();
	}

	@Override
	protected void onSetColorSpace(DeviceColorSpace cs, PdfObject csObj, boolean background) {
		countOperator();
	}

	@Override
	protected void onSetColorSpaceColor(float[] ranges, DeviceColorSpace cs, boolean background, String patternName) {
		countOperator();
	}

	@Override
	protected void onDash(float phase, PdfArray dashArray, boolean empty) throws PDFException {
		countOperator();
	}

	@Override
	protected void onFlatness(double flatness) {
		countOperator();
	}

	@Override
	protected void onSetFont(PDFFont fnt, String fontName) {
		countOperator();
	}

	@Override
	protected void onCharWidthBox(double wx, Rectangle2D bbox) {
		countOperator();
	}

	@Override
	protected void onCharWidth(double wx) {
		countOperator();
	}

	@Override
	protected void onMoveTextPosition(double x, double y) {
		countOperator();
	}

	@Override
	protected void onLineCap(int style) {
		countOperator();
	}

	@Override
	protected void onLineJoin(int join) {
		countOperator();
	}

	@Override
	protected void onLineWidth(float width) {
		countOperator();
	}

	@Override
	protected void onMiterLimit(float miter) {
		countOperator();
	}

	@Override
	protected void onInlineImage(InlineImageData inlineData, boolean stencil, String filter, String name) {
		countOperator();
	}

	@Override
	protected void onSetPatternColor(PaintSource tp, float[] operands, boolean background, String patternName) {
		countOperator();
	}

	@Override
	protected void onRenderingIntent(PdfName pdfName) {
		countOperator();

	}

	@Override
	protected void onWordSpacing(double spacing) {
		countOperator();
	}

	@Override
	protected void onHorizontalScale(double hScale) {
		countOperator();
	}

	@Override
	protected void onTextRise(double rise) {
		countOperator();
	}

	@Override
	protected void onTextMatrix(AffineTransform aft) {
		countOperator();
	}

	@Override
	protected void onTextRenderMode(int renderMode) {
		countOperator();
	}

	@Override
	protected void onTextLeading(double leading) {
		countOperator();
	}

	@Override
	protected void onCharacterSpacing(double spacing) {
		countOperator();
	}

	@Override
	protected void onShowText(char[] str) {
		countOperator();
	}

	@Override
	protected void onShowTextArray(PdfArray array) {
		countOperator();
	}

	@Override
	protected void onBeginText() {
		countOperator();
	}

	@Override
	protected void onExtGState(Stack<PdfObject> workingStack) throws PDFException {
		countOperator();
	}

	/**
	 * get the current save state nesting depth
	 * 
	 * @return
	 */
	public int getDepth() {
		// The level opened by a counted run is closed only by a restore, so a stream whose last
		// run is outside any save ends at depth 1 rather than 0.
		return depth;
	}

	/**
	 * get the top level count
	 * 
	 * @return
	 */
	public int getTopLevelCount() {
		return topLevelCount;
	}
}
