/*
 * Looks up glyph ids in a table held as a StringBuffer, one char per CID.
 */
package com.solvalio.text.font.encoding;

import com.solvalio.text.font.program.FontProgram;

/**
 * Glyph ids from a CIDToGIDMap stream: the glyph id of CID n is the n-th 16-bit entry.
 */
public class CIDToGIDMapping implements GlyphIdSource {
	private final StringBuffer table;

	public CIDToGIDMapping(StringBuffer table) {
		this.table = table;
	}

	public int toGlyph(int code, String name, FontProgram program) {
		// Codes outside the table, negative ones included, give glyph 0.
		return code >= 0 && code < table.length() ? table.charAt(code) : 0;
	}
}
