/*
 * Turns a page's content operator list into editable graphics objects by running a
 * ContentProcessor over it. buildPgos resets the render context and processes the list; the
 * processor then calls processItem for marked content operators and processElement or processForm
 * for drawn things. Each drawn thing becomes a GraphicsObject added to one vector. Every object
 * gets the same content list and vector, so an edit made through any object acts on the shared
 * operator sequence. Objects drawn inside open marked content get a Stateful variant that carries
 * the enclosing markers.
 */
package com.solvalio.graphics.edit;

import com.solvalio.document.Page;
import com.solvalio.document.RenderContextFactory;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.BeginMarkedContent;
import com.solvalio.pdf.content.operators.ContentElement;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.EndMarkedContent;
import com.solvalio.pdf.content.operators.FormXObject;
import com.solvalio.pdf.content.operators.ImageElement;
import com.solvalio.pdf.content.operators.PaintObject;
import com.solvalio.pdf.content.operators.PaintPath;
import com.solvalio.pdf.content.operators.PaintShading;
import com.solvalio.pdf.content.operators.ShowTextArray;
import com.solvalio.pdf.content.operators.processing.ContentProcessor;
import com.solvalio.pdf.content.operators.processing.GraphicsState;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PgoBuilder extends ContentProcessor {
	private PgoListener listener;
	List<ContentOperator> content;
	Vector<GraphicsObject> pgos;
	private RenderContext resources;

	/**
	 * Stack of the open BeginMarkedContent operators, innermost last. Each object gets its own
	 * copy, so later pops do not change markers already handed out.
	 */
	private List<BeginMarkedContent> savedStates = new ArrayList<BeginMarkedContent>();
	
	public PgoBuilder(Page p, PgoListener listener) {
		super (p.getCropBox());
		resources = RenderContextFactory.create(p);
		this.listener = listener;
	}
	
	public PgoBuilder(Page p, RenderContext context, PgoListener listener) {
		super (p.getCropBox());
		this.resources = context;
		this.listener = listener;
	}
	
	public PgoBuilder(GraphicsState g, RenderContext context, PgoListener listener) {
		super(g);
		this.resources = context;
		this.listener = listener;
	}
	
	/**
	 * content and pgos are only set here, and processElement adds to pgos while process walks the
	 * list, so this must run before any object is built.
	 */
	public Vector<GraphicsObject> buildPgos(List<ContentOperator> content) throws PDFException {
		this.content = content;
		pgos = new Vector<GraphicsObject>();
		resources.reset();
		process(this.content);
		return pgos;
	}
	
	@Override
	protected void processItem(ContentOperator item) {
		// A BeginMarkedContent pushes and an EndMarkedContent pops the innermost entry; an
		// EndMarkedContent with nothing open is ignored instead of throwing.
		if (item instanceof BeginMarkedContent){
			savedStates.add((BeginMarkedContent)item);
		} else if(item instanceof EndMarkedContent){
			if (!savedStates.isEmpty()){
				savedStates.remove(savedStates.size()-1);
			}
		}
	}
	
	@Override
	protected void processElement (ContentElement element) {
		// The first matching branch decides the object's type, and other element kinds produce no
		// object. graphicsState is the processor's live state, which the GraphicsObject
		// constructor copies.
		if (element instanceof PaintPath) {
			if (savedStates.isEmpty()) {
				pgos.add(new PathPgo((PaintPath)element, graphicsState, resources, content, pgos, listener));
			} else {
				pgos.add(new StatefulPathPgo((PaintPath)element, graphicsState, resources, content, pgos, listener, new ArrayList<BeginMarkedContent>(savedStates)));
			}
		} else if (element instanceof ImageElement) {
			if (savedStates.isEmpty()) {
				pgos.add(new ImagePgo((ImageElement)element, graphicsState, resources, content, pgos, listener));
			} else {
				pgos.add(new StatefulImagePgo((ImageElement)element, graphicsState, resources, content, pgos, listener, new ArrayList<BeginMarkedContent>(savedStates)));
			}
		}  else if (element instanceof PaintObject) {
			if (savedStates.isEmpty()) {
				pgos.add(new ObjectPgo((PaintObject)element, graphicsState, resources, content, pgos, listener));
			} else {
				pgos.add(new StatefulObjectPgo((PaintObject)element, graphicsState, resources, content, pgos, listener, new ArrayList<BeginMarkedContent>(savedStates)));
			}
		} else if (element instanceof ShowTextArray) {
			// Text for which isTextHandled is true gets no object.
			if (!isTextHandled((ShowTextArray)element)) {
				if (savedStates.isEmpty()) {
					pgos.add(new TextPgo((ShowTextArray)element, graphicsState, resources, content, pgos, listener));
				} else {
					pgos.add(new StatefulTextPgo((ShowTextArray)element, graphicsState, resources, content, pgos, listener, new ArrayList<BeginMarkedContent>(savedStates)));
				}
			}
		} else if (element instanceof PaintShading) {
			if (savedStates.isEmpty()) {
				pgos.add(new ShadingPgo((PaintShading)element, graphicsState, resources, content, pgos, listener));
			} else {
				pgos.add(new StatefulShadingPgo((PaintShading)element, graphicsState, resources, content, pgos, listener, new ArrayList<BeginMarkedContent>(savedStates)));
			}
		}
	}
	@Override
	protected void processForm(FormXObject form) throws PDFException {
		// A form becomes a FormPgo, which alone here also receives the render context's initial
		// transform.
		if(savedStates.isEmpty()){
			pgos.add(new FormPgo(form, graphicsState, resources, content, pgos, 
					resources.getInitialTransform(), listener));
		} else {
			pgos.add(new StatefulFormPgo(form, graphicsState, resources, content, pgos, 
					resources.getInitialTransform(), listener, new ArrayList<BeginMarkedContent>(savedStates)));
		}
	}
}
