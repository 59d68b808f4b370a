/*
 * Parses the stream of a FunctionType 4 function into a tree of PostScriptBlock objects that
 * PostScriptEvaluator executes. The constructor feeds each token to parseToken, which returns the
 * block that is current afterwards. "{" opens a child block, "}" appends the finished child to its
 * parent and returns to the parent, and operator names and literals are added to the current
 * block. program keeps the block that is current after the first token, which for a program
 * starting with "{" is the outer braced block.
 */
package com.solvalio.n.function;

import com.solvalio.graphics.postscript.PostScriptBlock;
import com.solvalio.graphics.postscript.PostScriptObject;
import com.solvalio.graphics.postscript.PostScriptOperator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PostScriptStreamReader;
import com.solvalio.pdf.support.PostScriptTokenizer;

public class PostScriptCalculatorFunction extends PdfFunction {

	PostScriptBlock program;
	
	
	public PostScriptCalculatorFunction(PdfStream functionObject) throws PDFException {
		super(functionObject);

		// The root block has no parent.
		PostScriptBlock prog = new PostScriptBlock(null);
		Object tok;
		
		PostScriptStreamReader reader = new PostScriptStreamReader(functionObject.getDecodedStream());
		PostScriptTokenizer tokenizer = new PostScriptTokenizer();
		
		tok = tokenizer.nextToken(reader);
		while(!(tok instanceof PostScriptTokenizer.EndMarker)) {
			prog = parseToken(tok, prog);
			// program is set only once, from the first token's result.
			if (program == null) {
				program = prog;
			}
			tok = tokenizer.nextToken(reader);
		}
		
	}

	@Override
	public FunctionEvaluator createEvaluator() {
		return new PostScriptEvaluator(this);
	}

	public PostScriptBlock parseToken(Object tok, PostScriptBlock prog) throws PDFException {
		
		if (tok instanceof String) {
			
			if (CharUtils.isEqual(tok, "{")) { //$NON-NLS-1$
				prog = new PostScriptBlock(prog);
			} else if (CharUtils.isEqual(tok, "}")) { //$NON-NLS-1$
				// The finished block is wrapped in a PostScriptObject and added to the enclosing
				// block as a single element, and the enclosing block becomes current.
				if (prog.getParent() != null) {
					prog.getParent().add(new PostScriptObject(prog));
				}
				prog = prog.getParent();
			} else {
				PostScriptOperator pso = PostScriptOperator.forName((String) tok);
				if (pso != null) {
					prog.add(pso);
				} else {
					throw new PDFException("Unrecognized postscript command: " + tok); //$NON-NLS-1$
				}
			}

		} else if (tok instanceof Integer || tok instanceof Double || tok instanceof Boolean) {
			prog.add(new PostScriptObject(tok));
		} else {
			throw new PDFException("Unrecognized postscript token: " + tok); //$NON-NLS-1$
		}
		
		return prog;
	}

}
