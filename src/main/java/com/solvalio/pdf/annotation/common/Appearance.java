package com.solvalio.pdf.annotation.common;

/**
 * The appearances of an annotation (AP): normal, rollover and down. Each is a form
 * (core.form.CatalogForm) or a Hashtable of forms keyed by appearance state, or null.
 */
public class Appearance {
	private Object normal;
	private Object rollover;
	private Object down;

	public Appearance(Object normal) {
		this.normal = normal;
	}

	public Object getNormal() {
		return normal;
	}

	public void setNormal(Object normal) {
		this.normal = normal;
	}

	public Object getRollover() {
		return rollover;
	}

	public void setRollover(Object rollover) {
		this.rollover = rollover;
	}

	public Object getDown() {
		return down;
	}

	public void setDown(Object down) {
		this.down = down;
	}

	/**
	 * Adds the appearance shown while the pointer is over or down on the annotation.
	 */
	public void addStream(Object form) {
		rollover = form;
		down = form;
	}
}
