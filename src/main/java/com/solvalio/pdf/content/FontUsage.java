/*
 * Records which characters of one font are used, kept in a set so that repeats are stored once,
 * along with an embedded flag that starts from the font's own setting and can be overridden.
 */
package com.solvalio.pdf.content;

import com.solvalio.font.PDFFont;

import java.util.HashSet;
import java.util.Set;

public class FontUsage {

    private PDFFont font;
    private Set<Character> chars;
    private boolean embedded;
    
    public FontUsage(PDFFont fnt) {
    	font = fnt;
    	chars = new HashSet<Character>();
    	embedded = font.isEmbedded();
    }
    
    public PDFFont getFont() {
    	return font;
    }
    
    public Set<Character> getChars() {
    	return chars;
    }
    
    public void addChar (char c) {
    	chars.add(new Character(c));
    }
    
    public boolean isEmbedded() {
    	return embedded;
    }
    
    public void setEmbedded(boolean b) {
    	embedded = b;
    }
}
