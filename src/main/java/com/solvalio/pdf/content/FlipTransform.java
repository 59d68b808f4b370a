/*
 * Rewrites a content operator list so text drawn with a negative font size is drawn with the
 * positive size under negated text state instead. A single pass keeps a GraphicsState in step with
 * the operators, so each inserted operator takes its values from the state at that point. Save and
 * restore operators push and pop that state together with the flip mode. Form contents are
 * rewritten in place by recursion on the same instance. flipTextState emits the negating operators
 * each time the mode switches on or off.
 */
package com.solvalio.pdf.content;

import com.solvalio.font.PDFFont;
import com.solvalio.pdf.content.operators.BeginText;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.Flippable;
import com.solvalio.pdf.content.operators.FormXObject;
import com.solvalio.pdf.content.operators.HorizontalScale;
import com.solvalio.pdf.content.operators.SaveState;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.SetFont;
import com.solvalio.pdf.content.operators.TextLeading;
import com.solvalio.pdf.content.operators.CharacterSpacing;
import com.solvalio.pdf.content.operators.TextMatrix;
import com.solvalio.pdf.content.operators.TextRise;
import com.solvalio.pdf.content.operators.WordSpacing;
import com.solvalio.pdf.content.operators.processing.GraphicsState;

import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

public class FlipTransform {

	/**
	 * Whether operators are currently being negated; a negative-size SetFont switches it on and
	 * the next non-negative one switches it off.
	 */
	private boolean flipped = false;
	private GraphicsState state = new GraphicsState();
	/**
	 * Kept parallel to flippedStack: each SaveState pushes onto both and each RestoreState pops
	 * from both, so the two stay the same height.
	 */
	private Stack<GraphicsState> stateStack = new Stack<GraphicsState>();
	private Stack<Boolean> flippedStack = new Stack<Boolean>();

	public static OperatorList<ContentOperator> flip(Collection<ContentOperator> operators) {
		FlipTransform transform = new FlipTransform();
		return transform.flipOperators(operators);
	}

	private OperatorList<ContentOperator> flipOperators(Collection<ContentOperator> operators) {

		// This local list shadows the field, so inside this method the mode flag is always reached
		// as this.flipped.
		OperatorList<ContentOperator> flipped = new OperatorList<ContentOperator>(operators.size());

		for (ContentOperator operator : operators) {
			if (operator instanceof Flippable) {
				if (operator instanceof SetFont) {
					PDFFont font = ((SetFont) operator).getFont();
					// The SetFont is changed in place to the positive size and, like the other
					// operators, appended at the end of the loop, so text-state operators emitted
					// on a switch land ahead of it.
					if (font.getSize() < 0) {
						((SetFont) operator).setFont(font.withSize(-font.getSize()));
						if (!this.flipped) {
							this.flipped = true;
							flipTextState(state.textState, flipped);
						}
					} else if (this.flipped) {
						flipTextState(state.textState, flipped);
						this.flipped = false;
					}
				} else {
					if (this.flipped) {
						((Flippable) operator).negate();
					}
					((Flippable) operator).applyToState(state);

					// after a begin text while flipped, insert a flipped identity text matrix
					if (operator instanceof BeginText && this.flipped) {
						// BeginText is added here, and the negated identity matrix then becomes
						// the operator appended at the end of the loop, so the two come out in
						// that order.
						flipped.add(operator);
						TextMatrix matrix = new TextMatrix(new AffineTransform());
						matrix.negate();
						matrix.applyToState(state);
						operator = matrix;
					}
				}
			} else {
				if (operator instanceof SaveState) {
					stateStack.push(state.copy());
					flippedStack.push(this.flipped);
				} else if (operator instanceof RestoreState) {
					// An unbalanced restore falls back to a fresh default state with flipping off,
					// rather than popping an empty stack.
					if (stateStack.isEmpty()) {
						state = new GraphicsState();
						this.flipped = false;
					} else {
						state = stateStack.pop();
						this.flipped = flippedStack.pop();
					}
				} else if (operator instanceof FormXObject) {
					List<ContentOperator> formOps = ((FormXObject) operator).getContent().getOperators();
					// Forms are flipped with this same instance; the state and flip mode from before
					// the form are restored afterwards, as a form draw saves and restores state.
					GraphicsState savedState = state.copy();
					boolean savedFlipped = this.flipped;
					OperatorList<ContentOperator> flippedFormOps = flipOperators(formOps);
					state = savedState;
					this.flipped = savedFlipped;
					// The form's own operator list is replaced in place, so the FormXObject
					// appended below carries the rewritten content.
					formOps.clear();
					formOps.addAll(flippedFormOps);
				}
			}
			
			flipped.add(operator);
		}

		return flipped;
	}

	/**
	 * Only nonzero spacing, rise and leading are emitted, because negating zero changes nothing;
	 * horizontal scale is always negated and emitted. Example: word spacing 2 becomes -2 in the
	 * state, and WordSpacing(-2) is emitted.
	 */
	private static void flipTextState(TextState state, List<ContentOperator> flipped) {
		if (state.wordSpacing != 0) {
			state.wordSpacing = -state.wordSpacing;
			flipped.add(new WordSpacing(state.wordSpacing));
		}
		if (state.charSpacing != 0) {
			state.charSpacing = -state.charSpacing;
			flipped.add(new CharacterSpacing(state.charSpacing));
		}
		if (state.rise != 0) {
			state.rise = -state.rise;
			flipped.add(new TextRise(state.rise));
		}
		if (state.leading != 0) {
			state.leading = -state.leading;
			flipped.add(new TextLeading(state.leading));
		}
		state.horizontalScale = -state.horizontalScale;
		flipped.add(new HorizontalScale(state.horizontalScale));

		// mirror the text matrix vertically
		state.getTextMatrix().scale(1, -1);

		// emit the flipped text matrix
		flipped.add(new TextMatrix(new AffineTransform(state.getTextMatrix())));
	}
}
