/*
 * Turns parser callbacks into a list of content operator objects in the order the parser reports
 * them, so the list replays the content stream. Most callbacks append exactly one operator, and
 * those that carry operands take a copy of the parser's current operands. A SetFont with a
 * negative size marks the list for flipping, which getOperators applies through FlipTransform
 * before handing the list out. onExtGState resolves a named graphics state dictionary and groups
 * the operators derived from its entries inside a single SetExtGState.
 */
package com.solvalio.pdf.content;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.font.PDFFont;
import com.solvalio.core.form.CatalogForm;
import com.solvalio.n.function.PdfFunction;
import com.solvalio.pattern.Shading;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.BeginMarkedContent;
import com.solvalio.pdf.content.operators.BeginText;
import com.solvalio.pdf.content.operators.BlendMode;
import com.solvalio.pdf.content.operators.CharacterSpacing;
import com.solvalio.pdf.content.operators.ClosePath;
import com.solvalio.pdf.content.operators.ConcatMatrix;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.EndMarkedContent;
import com.solvalio.pdf.content.operators.EndText;
import com.solvalio.pdf.content.operators.FormXObject;
import com.solvalio.pdf.content.operators.HorizontalScale;
import com.solvalio.pdf.content.operators.ImageElement;
import com.solvalio.pdf.content.operators.InlineImage;
import com.solvalio.pdf.content.operators.LineCap;
import com.solvalio.pdf.content.operators.LineJoin;
import com.solvalio.pdf.content.operators.LineWidth;
import com.solvalio.pdf.content.operators.MarkedContentOperator;
import com.solvalio.pdf.content.operators.MiterLimit;
import com.solvalio.pdf.content.operators.MoveTextPosition;
import com.solvalio.pdf.content.operators.MoveTo;
import com.solvalio.pdf.content.operators.PaintPath;
import com.solvalio.pdf.content.operators.PaintShading;
import com.solvalio.pdf.content.operators.PathOperator;
import com.solvalio.pdf.content.operators.RawStream;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.SaveState;
import com.solvalio.pdf.content.operators.SetAlpha;
import com.solvalio.pdf.content.operators.SetCharWidth;
import com.solvalio.pdf.content.operators.SetColor;
import com.solvalio.pdf.content.operators.SetColorSpace;
import com.solvalio.pdf.content.operators.SetColorSpaceColor;
import com.solvalio.pdf.content.operators.SetDash;
import com.solvalio.pdf.content.operators.SetExtGState;
import com.solvalio.pdf.content.operators.SetFlatness;
import com.solvalio.pdf.content.operators.SetFont;
import com.solvalio.pdf.content.operators.SetHalftone;
import com.solvalio.pdf.content.operators.SetOverprint;
import com.solvalio.pdf.content.operators.SetPatternColor;
import com.solvalio.pdf.content.operators.SetRenderingIntent;
import com.solvalio.pdf.content.operators.SetSoftMask;
import com.solvalio.pdf.content.operators.SetTransferFunction;
import com.solvalio.pdf.content.operators.ShowText;
import com.solvalio.pdf.content.operators.ShowTextArray;
import com.solvalio.pdf.content.operators.ShowTextNextLine;
import com.solvalio.pdf.content.operators.ShowTextWithSpacing;
import com.solvalio.pdf.content.operators.StrokePath;
import com.solvalio.pdf.content.operators.TextLeading;
import com.solvalio.pdf.content.operators.TextMatrix;
import com.solvalio.pdf.content.operators.TextRenderMode;
import com.solvalio.pdf.content.operators.TextRise;
import com.solvalio.pdf.content.operators.WordSpacing;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.transparency.BlendModes;
import com.solvalio.pdf.transparency.SoftMask;
import com.solvalio.util.Diagnostics;

import java.awt.BasicStroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Collects all the operators in a content stream in a List
 */
public class OperatorCollector extends ContentParser {
	/**
	 * Receives the output of every callback; getOperators may replace it with the flipped copy.
	 */
	protected OperatorList<ContentOperator> operators = new OperatorList<ContentOperator>();
	/**
	 * Set by onSetFont when a font size is negative, and cleared once getOperators has flipped the
	 * list.
	 */
	private boolean flipRequired = false;

	/**
	 * Create a new Operator Collector with the given resources
	 * 
	 * @param resources
	 *            Resource manager for this document
	 */
	public OperatorCollector(PdfResources resources, FontLoader fontLoader, PdfDictionary textState) {
		super(resources, fontLoader);
	}

	@Override
	protected void onMarkedContent(String tag) {
		operators.add(new BeginMarkedContent(tag));
	}

	@Override
	protected void onMarkedContentProperties(String tag, PdfObject properties) {
		operators.add(new MarkedContentOperator(tag, properties));
	}

	@Override
	protected void onEndMarkedContent() {
		operators.add(new EndMarkedContent());
	}

	@Override
	protected void onPath(GeneralPath path) {
		operators.add(new PathOperator(path));
	}

	@Override
	protected void onTransform(AffineTransform at) {
		operators.add(new ConcatMatrix(at));
	}

	@Override
	protected void onEndText() {
		operators.add(new EndText());
	}

	@Override
	protected void onClosePath() {
		operators.add(new ClosePath());
	}

	public OperatorList<ContentOperator> getOperators() {
		// The flip runs lazily here, and clearing the flag makes repeated calls return the same
		// list without flipping it a second time.
		if (flipRequired) {
			operators = FlipTransform.flip(operators);
			flipRequired = false;
		}

		return this.operators;
	}

	@Override
	protected void onShowTextWithSpacing(double wordSpace, double charSpace, char[] chars) {
		// new Vector<>(operands) copies the operands at this moment, so the stored operator holds
		// its own copy rather than the shared operands field.
		operators.add(new ShowTextWithSpacing(chars, new Vector<>(operands), wordSpace, charSpace));
	}

	@Override
	protected void onShowTextNextLine(char[] chars) {
		operators.add(new ShowTextNextLine(chars, new Vector<>(operands)));
	}

	@Override
	protected void onMoveTo(double x, double y) {
		operators.add(new MoveTo(x, y));
	}

	@Override
	protected void onStrokePath() {
		operators.add(new StrokePath());
	}

	@Override
	protected void onForm(CatalogForm form, String formName) {
		operators.add(new FormXObject(form, formName, new Vector<>(operands)));
	}

	@Override
	protected void onImage(RasterImage image, String filter, String name) {
		operators.add(new ImageElement(image, new Vector<>(operands), filter, name));
	}

	@Override
	protected void onPaintPath(GeneralPath path, String stopReason) throws PDFException {
		operators.add(new PaintPath(path, stopReason, new Vector<>(operands)));
	}

	@Override
	protected void onShading(Shading shading, String patternName) {
		operators.add(new PaintShading(shading, patternName, new Vector<>(operands)));
	}

	@Override
	protected void onRawStream(PdfStream stream) {
		operators.add(new RawStream(stream));
	}

	@Override
	protected void onRestoreState() {
		operators.add(new RestoreState());
	}

	@Override
	protected void onSaveState() {
		operators.add(new SaveState());
	}

	protected void setAlpha(float val, boolean stroke) {
		operators.add(new SetAlpha(val, stroke));
	}

	/**
	 * Appends straight to the main list, not to an ExtGState group. onExtGState calls it for a
	 * single-name BM entry, so that BlendMode lands ahead of the SetExtGState recorded afterwards.
	 */
	protected void setBlendMode(String val) {
		operators.add(new BlendMode(val));
	}

	@Override
	protected void onSetColor(float[] ranges, boolean background, boolean stroking, String patternName) {
		operators.add(new SetColor(ranges, background, stroking, patternName));
	}

	@Override
	protected void onSetColorSpace(DeviceColorSpace cs, PdfObject csObj, boolean background) {
		operators.add(new SetColorSpace(cs, csObj, background));
	}

	@Override
	protected void onSetColorSpaceColor(float[] ranges, DeviceColorSpace cs, boolean background, String patternName) {
		operators.add(new SetColorSpaceColor(ranges, cs, background, patternName));
	}

	@Override
	protected void onDash(float phase, PdfArray dashArray, boolean empty) throws PDFException {
		// Each entry is resolved and converted to a float; an empty dash array gives a zero-length
		// items array, which still goes through the validity check.
		float[] items = new float[dashArray.size()];
		for (int i = 0; i < dashArray.size(); i++)
			items[i] = CharUtils.toFloat(dashArray.getResolved(i));

		// Example: if isValidDashArray rejects the values, the given phase is dropped as well and
		// SetDash(null, 0) is recorded.
		if (PdfUtils.isValidDashArray(items)) {
			operators.add(new SetDash(items, phase));
		} else {
			operators.add(new SetDash(null, 0));
		}
	}

	@Override
	protected void onFlatness(double flatness) {
		operators.add(new SetFlatness(flatness));
	}

	@Override
	protected void onSetFont(PDFFont fnt, String fontName) {
		// if the font size is negative, then we need to flip things before
		// drawing. Also, the text state needs to be reversed.
		if (fnt.getSize() < 0) {
			flipRequired = true;
		}
		// The font is recorded as given, negative size included; FlipTransform makes the size
		// positive when getOperators runs.
		operators.add(new SetFont(fnt, fontName));
	}

	@Override
	protected void onCharWidthBox(double wx, Rectangle2D bbox) {
		operators.add(new SetCharWidth(wx, bbox));
	}

	@Override
	protected void onCharWidth(double wx) {
		operators.add(new SetCharWidth(wx));
	}

	@Override
	protected void onMoveTextPosition(double x, double y) {
		operators.add(new MoveTextPosition(x, y));
	}

	@Override
	protected void onLineCap(int style) {
		// Any value other than butt or round, including an out-of-range value such as 7, becomes
		// the square cap instead of being rejected.
		if (style == BasicStroke.CAP_BUTT) {
			operators.add(new LineCap(BasicStroke.CAP_BUTT));
		} else if (style == BasicStroke.CAP_ROUND) {
			operators.add(new LineCap(BasicStroke.CAP_ROUND));
		} else { // line cap square
			operators.add(new LineCap(BasicStroke.CAP_SQUARE));
		}
	}

	@Override
	protected void onLineJoin(int join) {
		// Unlike the line cap, the join value is stored without any range check.
		operators.add(new LineJoin(join));
	}

	@Override
	protected void onLineWidth(float width) {
		operators.add(new LineWidth(width));
	}

	@Override
	protected void onMiterLimit(float miter) {
		operators.add(new MiterLimit(miter));
	}

	@Override
	protected void onInlineImage(InlineImageData inlineData, boolean stencil, String filter, String name) {
		operators.add(new InlineImage(inlineData, stencil, filter, name));
	}

	@Override
	protected void onSetPatternColor(PaintSource tp, float[] operands, boolean background, String patternName) {
		operators.add(new SetPatternColor(tp, operands, background, patternName));
	}

	@Override
	protected void onRenderingIntent(PdfName pdfName) {
		operators.add(new SetRenderingIntent(pdfName));
	}

	@Override
	protected void onWordSpacing(double spacing) {
		operators.add(new WordSpacing(spacing));
	}

	@Override
	protected void onHorizontalScale(double hScale) {
		operators.add(new HorizontalScale(hScale));
	}

	@Override
	protected void onTextRise(double rise) {
		operators.add(new TextRise(rise));
	}

	@Override
	protected void onTextMatrix(AffineTransform aft) {
		operators.add(new TextMatrix(aft));
	}

	@Override
	protected void onTextRenderMode(int renderMode) {
		operators.add(new TextRenderMode(renderMode));
	}

	@Override
	protected void onTextLeading(double leading) {
		operators.add(new TextLeading(leading));
	}

	@Override
	protected void onCharacterSpacing(double spacing) {
		operators.add(new CharacterSpacing(spacing));
	}

	@Override
	protected void onShowText(char[] chars) {
		operators.add(new ShowText(chars, new Vector<>(operands)));
	}

	@Override
	protected void onShowTextArray(PdfArray array) {
		operators.add(new ShowTextArray(array, new Vector<>(operands)));
	}

	@Override
	protected void onBeginText() {
		operators.add(new BeginText());
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onExtGState(Stack<PdfObject> workingStack) throws PDFException {

		// The name is popped before the cast, so it leaves the working stack even when it is not a
		// PdfName and the cast throws ClassCastException.
		PdfName name = (PdfName) workingStack.pop();
		PdfDictionary gs = resources.findExtGState(name.getValue());
		// A missing dictionary throws in strict mode; otherwise a warning is logged and nothing is
		// recorded, not even an empty SetExtGState.
		if (gs == null) {
			if (Diagnostics.isStrict())
				throw new PDFException("Missing Extended Graphic State Dictionary: " + name.getValue());

			Diagnostics.warn("Missing Extended Graphic State Dictionary: " + name.getValue());
			return;
		}

		// Collects the operators derived from this dictionary, which are wrapped in one
		// SetExtGState at the end rather than added to the main list one by one.
		Vector<ContentOperator> vetExtGsOps = new Vector<ContentOperator>();

		// OP and op are read together before the loop so that op's default can depend on OP. OP
		// defaults to false and op defaults to OP's value. Only OP true sets both flags true; only
		// op true gives stroking false and nonStroking true. The overprint operator always comes
		// first in the group.
		PdfObject OBj = gs.getDirectResolved("OP");
		PdfObject opObj = gs.getDirectResolved("op");
		if (OBj != null || opObj != null) {
			boolean stroking = CharUtils.toBoolean(OBj, false);
			// Example: OP false with op absent gives false and false; OP true with op false gives
			// true and false.
			boolean nonStroking = CharUtils.toBoolean(opObj, stroking);

			vetExtGsOps.add(new SetOverprint(stroking, nonStroking));
		}

		// Entries are handled in the order gs.keys() returns them, and that order sets the order
		// of the grouped operators after the overprint one.
		for (Enumeration<?> e = gs.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();

			if (CharUtils.matches("LW", key)) {
				// LW, LC, LJ and ML produce the same operator types as their content-stream
				// counterparts, but the line cap here skips the BasicStroke mapping used in
				// onLineCap.
				vetExtGsOps.add(new LineWidth(CharUtils.toFloat(gs.getDirectResolved(key))));
			} else if (CharUtils.matches("LC", key)) {
				vetExtGsOps.add(new LineCap(CharUtils.toInt(gs.getDirectResolved(key))));
			} else if (CharUtils.matches("LJ", key)) {
				vetExtGsOps.add(new LineJoin(CharUtils.toInt(gs.getDirectResolved(key))));
			} else if (CharUtils.matches("ML", key)) {
				vetExtGsOps.add(new MiterLimit(CharUtils.toFloat(gs.getDirectResolved(key))));
			} else if (CharUtils.matches("D", key)) {
				// ignored
			} else if (CharUtils.matches("RI", key)) {
				// rendering intent is ignored
			} else if (CharUtils.matches("OP", key)) {
				// already handled before the loop
			} else if (CharUtils.matches("op", key)) {
				// already handled before the loop
			} else if (CharUtils.matches("OPM", key)) {
				// overprint mode is ignored
			} else if (CharUtils.matches("Font", key)) {
				// font entries are ignored
			} else if (CharUtils.matches("BG", key)) {
				// ignored
			} else if (CharUtils.matches("BG2", key)) {
				// see above
			} else if (CharUtils.matches("UCR", key)) {
				// see above
			} else if (CharUtils.matches("UCR2", key)) {
				// see above
			} else if (CharUtils.matches("TR", key) || CharUtils.matches("TR2", key)) {
				PdfObject trObj = gs.getDirectResolved(key);
				PdfFunction functions[] = new PdfFunction[4];
				// An array supplies functions by position: with fewer than four entries the
				// remaining slots stay null, and entries past the fourth are ignored.
				if (trObj instanceof PdfArray) {
					for (int inx = 0; inx < functions.length; inx++) {
						if (inx < ((PdfArray) trObj).size()) {
							PdfObject function = ((PdfArray) trObj).get(inx);
							functions[inx] = fontLoader.loadFunction(function);
						}
					}

					vetExtGsOps.add(new SetTransferFunction(key, functions));
				} else if (trObj instanceof PdfDictionary) {
					// A single dictionary or name function is shared by all four slots. Any other
					// value type adds no operator.
					PdfFunction fct = fontLoader.loadFunction(trObj);
					functions[3] = fct;
					functions[0] = fct;
					functions[1] = fct;
					functions[2] = fct;

					vetExtGsOps.add(new SetTransferFunction(key, functions));
				} else if (trObj instanceof PdfName) {
					PdfFunction fct = fontLoader.loadFunction(trObj);
					functions[3] = fct;
					functions[0] = fct;
					functions[1] = fct;
					functions[2] = fct;

					vetExtGsOps.add(new SetTransferFunction(key, functions));
				}
			} else if (CharUtils.matches("HT", key)) {
				PdfObject obj = gs.getDirectResolved("HT");
				// A halftone dictionary without HalftoneName records nothing, while any
				// non-dictionary value records SetHalftone(null).
				if (obj instanceof PdfDictionary) {
					int htType = CharUtils.toInt(((PdfDictionary) obj).getResolved("HalftoneType"));
					String htName = null;
					// a halftone dictionary only yields an operator when it is named
					if (((PdfDictionary) obj).getResolved("HalftoneName") != null) {
						htName = ((PdfDictionary) obj).getResolved("HalftoneName").asString();
						vetExtGsOps.add(new SetHalftone(new SetHalftone.HalftoneSpec(htType, htName)));
					}
				} else
					vetExtGsOps.add(new SetHalftone(null));
			} else if (CharUtils.matches("HT2", key)) {
				// HT2 is skipped; continue has the same effect as the empty branches, since
				// nothing follows the if-chain in the loop body.
				continue;

			} else if (CharUtils.matches("FL", key)) { // float
				// ignore flatness value
			} else if (CharUtils.matches("SM", key)) { // float
				// ignore smoothness tolerance
			} else if (CharUtils.matches("SA", key)) { // boolean
				// ignore automatic stroke adjustment flag
			} else if (CharUtils.matches("BM", key)) { // PdfName
				// An array yields the first entry that BlendModes accepts, or Normal when none is
				// accepted. Example: for [/Foo /Multiply], if Foo is rejected and Multiply
				// accepted, BlendMode(Multiply) is recorded. Each array entry is cast to PdfName,
				// so a non-name entry throws ClassCastException.
				PdfObject blend = gs.getDirectResolved(key);
				if (blend instanceof PdfName)
					setBlendMode(blend.toString());
				else if (blend instanceof PdfArray) {
					boolean blendModeValid = false;
					for (int inx = 0; inx < ((PdfArray) blend).size(); inx++) {
						if (BlendModes.isValidBlendMode(((PdfName) ((PdfArray) blend).getResolved(inx)).toString())) {
							vetExtGsOps.add(new BlendMode(((PdfArray) blend).getResolved(inx).toString()));
							blendModeValid = true;
							break;
						}
					}
					if (!blendModeValid) {
						vetExtGsOps.add(new BlendMode("Normal"));
					}
				}
			} else if (CharUtils.matches("SMask", key)) { // PdfName or PdfDictionary
				// The None check runs first, so that name clears the mask; a dictionary builds a
				// SoftMask from the same loader and resources, and any other value adds nothing.
				PdfObject smask = gs.getDirectResolved(key);
				if (smask.equalsString("None")) {
					vetExtGsOps.add(new SetSoftMask(null));
				} else if (smask instanceof PdfDictionary) {
					PdfDictionary d = (PdfDictionary) smask;
					SoftMask sm = new SoftMask(d, fontLoader, resources);
					vetExtGsOps.add(new SetSoftMask(sm));
				}
			} else if (CharUtils.matches("CA", key)) { // float
				// CA sets the stroking alpha (flag true) and ca the non-stroking alpha, each read
				// as a float.
				float alpha = CharUtils.toFloat(gs.getDirectResolved(key));
				vetExtGsOps.add(new SetAlpha(alpha, true));
			} else if (CharUtils.matches("ca", key)) { // float
				float alpha = CharUtils.toFloat(gs.getDirectResolved(key));
				vetExtGsOps.add(new SetAlpha(alpha, false));
			} else if (CharUtils.matches("AIS", key)) { // boolean
				// ignore boolean
			} else if (CharUtils.matches("TK", key)) { // boolean
				// ignore boolean
			} else if (CharUtils.matches("Type", key)) {
				// ignore Type
			} else if (CharUtils.matches("Name", key)) {
				// ignore Name
			} else if (CharUtils.matches("UseBlackPtComp", key)) {
				// ignore UseBlackPtComp
			} else {
				// Any key not matched above throws in strict mode; otherwise it is skipped with a
				// warning.
				if (Diagnostics.isStrict())
					throw new PDFException("Unrecognized extended graphic state entry: " + key);
				else
					Diagnostics.warn("Ignoring unrecognized extended graphic state entry when parsing file: " + key);
			}
		}
		// The group is recorded even when empty, for example when every entry was an ignored key.
		operators.add(new SetExtGState(name.toString(), vetExtGsOps));
	}

}
