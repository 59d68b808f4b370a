/*
 * A java.awt.Font that carries four extra style flags: embolden, oblique, underlined and
 * strikethrough. deriveFont(float) is overridden to copy them; the other deriveFont overloads,
 * inherited from Font, return plain Font objects without them.
 */
package com.solvalio.pdf.font.cache;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;

public class StyledFont extends Font {
	public boolean embolden = false;
	public boolean oblique = false;
	public boolean underlined = false;
	public boolean strikethrough = false;
	
	public StyledFont(String name, int style, int size) {
		super(name, style, size);
	}

	public StyledFont(Map<? extends AttributedCharacterIterator.Attribute, ?> attributes) {
		super(attributes);
	}
	
	/**
	 * Copies every attribute of this font, replaces only SIZE, and builds a new StyledFont from
	 * the result, so family, weight and posture carry over along with the four flags.
	 */
	public Font deriveFont (float size) {
		Map attributes = super.getAttributes();
		Map newAttrs = new HashMap();
		for (Object sObj : attributes.keySet()) {
			TextAttribute tAttr = (TextAttribute) sObj;
			Object attr = attributes.get(tAttr);
			newAttrs.put(tAttr, attr);
		}
		newAttrs.put(TextAttribute.SIZE, new Float(size));
		
		StyledFont sf = new StyledFont(newAttrs);
		sf.embolden = this.embolden;
		sf.strikethrough = this.strikethrough;
		sf.oblique = this.oblique;
		sf.underlined = this.underlined;
		return sf;
	}
	
}
