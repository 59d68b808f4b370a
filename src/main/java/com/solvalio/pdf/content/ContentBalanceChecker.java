package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.support.PeekableInputStream;

/**
 * Checks that the saves (q) and restores (Q) of content pair up, without loading resources.
 */
public class ContentBalanceChecker extends ContentParser {
	private int depth;
	private int missingSaves;

	public ContentBalanceChecker(PdfResources resources, FontLoader fontLoader) {
		super(resources, fontLoader);
		loadResources = false;
	}

	public void check(PeekableInputStream in) throws PDFException {
		parse(in);
	}

	@Override
	protected void onSaveState() {
		depth++;
	}

	@Override
	protected void onRestoreState() {
		if (depth == 0)
			missingSaves++;
		else
			depth--;
	}

	/**
	 * The restores without a save before them.
	 */
	public int missingSaves() {
		return missingSaves;
	}

	/**
	 * The saves left open at the end.
	 */
	public int missingRestores() {
		return depth;
	}
}
