/*
 * Holds the halftone spec of an HT setting, a type number and a name kept as given; it overrides
 * nothing of GStateParameter.
 */
package com.solvalio.pdf.content.operators;

/**
 * HT: the halftone; null for the device default. Halftones do not apply to drawing in colour.
 */
public class SetHalftone extends GStateParameter {
	/**
	 * A named halftone dictionary.
	 */
	public static class HalftoneSpec {
		public final int type;
		public final String name;

		public HalftoneSpec(int type, String name) {
			this.type = type;
			this.name = name;
		}
	}

	private HalftoneSpec spec;

	public SetHalftone(HalftoneSpec spec) {
		this.spec = spec;
	}
}
