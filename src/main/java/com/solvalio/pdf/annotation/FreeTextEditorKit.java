package com.solvalio.pdf.annotation;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.pdf.font.cache.FontCache;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.ui.HighlightPainters;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import javax.swing.plaf.basic.BasicTextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

/**
 * Styled kit whose default documents are FreeTextDocument instances. Each new document is
 * pre-styled with this kit's attributes and tagged with its vertical alignment and
 * appearance-build flag.
 */
public class FreeTextEditorKit extends StyledEditorKit {
	FontCache textSource;
	SimpleAttributeSet attributes;
	private boolean buildAppearance = false;
	private int mode = 0;
	private ViewFactory viewFactory = null;

	public static final int VALIGN_TOP = 0;
	public static final int VALIGN_MIDDLE = 1;
	public static final int VALIGN_BOTTOM = 2;
	
	private class SelectionCaret extends BasicTextUI.BasicCaret {
		/**
		 * @see javax.swing.text.DefaultCaret#getSelectionPainter()
		 */
		@Override
		protected Highlighter.HighlightPainter getSelectionPainter() {
			return HighlightPainters.DefaultPainter;
		}
	}
	
    public FreeTextEditorKit(BaseDocument layerSource) {
        this(layerSource, null);
    }
    
    public FreeTextEditorKit(BaseDocument layerSource, SimpleAttributeSet attr) {
        // The layer context must be a FontLoader, or this cast throws. Every document this kit
        // creates is given the resulting font cache.
        textSource = ((FontLoader)layerSource.getLayerContext()).getFontCache();
        // Without caller attributes, the defaults are Helvetica 12, black, bidi level 0, alignment
        // 0 and top vertical alignment.
        if (attr == null) {
            attr = new SimpleAttributeSet();
            StyleConstants.setFontFamily(attr, "Helvetica");
            FreeTextStyles.setFontSize(attr, 12f);
            StyleConstants.setForeground(attr, Color.BLACK);
            StyleConstants.setBidiLevel(attr, 0);
            StyleConstants.setAlignment(attr, 0);
            attr.addAttribute("text-valign", defaultValign());
        }
        attributes = attr;
    }

    Integer defaultValign() {
        return new Integer(VALIGN_TOP);
    }
    
	public boolean isBuildAppearance() {
		return buildAppearance;
	}

	public void setBuildAppearance(boolean buildAppearance) {
		this.buildAppearance = buildAppearance;
	}
	
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public Document createDefaultDocument() {
		FreeTextDocument doc = newDocument();
		// The range runs to the end position, which in an empty Swing document is offset 1 (the
		// implied newline). Passing true replaces any existing attributes rather than merging with
		// them.
		doc.setCharacterAttributes(0, doc.getEndPosition().getOffset(), attributes, true);
		doc.setParagraphAttributes(0, doc.getEndPosition().getOffset(), attributes, true);
		applyValign(doc);
		// The flag is copied when the document is created, so a later setBuildAppearance call does
		// not change documents that already exist.
		doc.putProperty("APBUILD", buildAppearance ? Boolean.TRUE : Boolean.FALSE);
        return doc;
	}
	
    FreeTextDocument newDocument() {
    	return new FreeTextDocument(textSource);
    }

    void applyValign(FreeTextDocument doc) {
        Integer valign = (Integer)attributes.getAttribute("text-valign");
        if (valign != null) {
            // A missing attribute and any value other than VALIGN_MIDDLE or VALIGN_BOTTOM both map
            // to "top".
            switch (valign) {
                case VALIGN_MIDDLE:
                    doc.putProperty("text-valign", "middle");
                    break;
                case VALIGN_BOTTOM:
                    doc.putProperty("text-valign", "bottom");
                    break;
                default:
                    doc.putProperty("text-valign", "top");
                    break;
            }
        } else {
            doc.putProperty("text-valign", "top");
        }
    }

	/**
	 * Inserts content from the given stream.
	 * 
	 * @see javax.swing.text.EditorKit#read(java.io.Reader,
	 *      javax.swing.text.Document, int)
	 */
	@Override
	public void read(Reader reader, Document doc, int pos) throws IOException, BadLocationException {
		// readLine drops line terminators, so the lines are joined with a newline between them.
		// The bytes are UTF-8, as RichTextIO.read decodes them.
		BufferedReader r = new BufferedReader(reader);
		String line = r.readLine();
		StringBuffer buff = new StringBuffer();
		while (line != null) {
			buff.append(line);
			line = r.readLine();
			if (line != null) {
				buff.append('\n');
			}
		}
		RichTextIO.read(new ByteArrayInputStream(buff.toString().getBytes("UTF-8")), doc, pos); //$NON-NLS-1$
	}

	/**
	 * Inserts content from the given stream.
	 * 
	 * @see javax.swing.text.EditorKit#read(java.io.InputStream,
	 *      javax.swing.text.Document, int)
	 */
	@Override
	public void read(InputStream in, Document doc, int pos) throws IOException, BadLocationException {
		RichTextIO.read(in, doc, pos);
	}

	/**
	 * Writes content from a document to the given stream.
	 * 
	 * @see javax.swing.text.EditorKit#write(java.io.Writer,
	 *      javax.swing.text.Document, int, int)
	 */
	@Override
	public void write(Writer out, Document doc, int pos, int len) throws IOException, BadLocationException {
		RichTextIO.write(out, doc, pos, len);
	}

	/*
	 * Returns a single view factory instance shared by all views of this kit.
	 */
	@Override
	public ViewFactory getViewFactory() {
		// Created on first use and then returned for every later call.
		if (viewFactory == null) {
			viewFactory = createViewFactory();
		}
		return viewFactory;
	}
	
    /**
     * Creates the view factory for free text views.
     *
     * @return a ViewFactory that creates the views for the edited text.
     * @see javax.swing.text.EditorKit#getViewFactory
     */
	ViewFactory createViewFactory() {
        return new FreeTextViewFactory();
    }
	
	/**
	 * Returns a caret that paints selections with the shared highlight painter.
	 * 
	 * @see javax.swing.text.EditorKit#createCaret()
	 */
	@Override
	public Caret createCaret() {
		// A new caret is made on each call. Its selections are painted with the shared highlight
		// painter.
		return new SelectionCaret();
	}
}
