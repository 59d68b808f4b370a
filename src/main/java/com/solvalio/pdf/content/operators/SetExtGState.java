/*
 * Refers to an extended graphics state by resource name: only the name and gs are written, while
 * the dictionary's settings, held as a list of operators, are replayed in list order both when
 * executed and when the state is replayed.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

import java.util.List;

/**
 * gs: sets the parameters of a named extended graphics state dictionary, held as operators.
 */
public class SetExtGState extends ContentOperator {
	private String name;
	private List<ContentOperator> parameters;

	public SetExtGState(String name, List<ContentOperator> parameters) {
		this.name = name;
		this.parameters = parameters;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeName(name);
		out.writeOperator("gs");
	}

	@Override
	public void execute(RenderContext ctx) {
		for (int i = 0; i < parameters.size(); i++)
			parameters.get(i).execute(ctx);
	}

	@Override
	public void applyToState(GraphicsState state) {
		// The same list serves both paths, so drawing and replay agree only as far as each
		// parameter's execute and applyToState do.
		for (int i = 0; i < parameters.size(); i++)
			parameters.get(i).applyToState(state);
	}
}
