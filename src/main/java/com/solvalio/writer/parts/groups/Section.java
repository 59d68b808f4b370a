/*
 * Pairs an ObjectSection with the number its first object gets; the objects after it take the
 * following numbers in order.
 */
package com.solvalio.writer.parts.groups;

import com.solvalio.writer.linear.sections.ObjectSection;

/**
 * A run of consecutively numbered objects, from its first object number on.
 */
public class Section {
	private int firstObjNum;
	private ObjectSection objects;

	public Section(int firstObjNum, ObjectSection objects) {
		this.firstObjNum = firstObjNum;
		this.objects = objects;
	}

	public int getFirstObjNum() {
		return firstObjNum;
	}

	public ObjectSection getObjects() {
		return objects;
	}
}
