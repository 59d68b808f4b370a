/*
 * Holds two ObjectSections; the secondary is numbered and written right after the primary.
 */
package com.solvalio.writer.parts.groups;

import com.solvalio.writer.linear.sections.ObjectSection;

/**
 * Two runs of objects numbered and written one after the other.
 */
public class SectionPair {
	private ObjectSection primary;
	private ObjectSection secondary;

	public SectionPair(ObjectSection primary, ObjectSection secondary) {
		this.primary = primary;
		this.secondary = secondary;
	}

	public ObjectSection getPrimary() {
		return primary;
	}

	public ObjectSection getSecondary() {
		return secondary;
	}
}
