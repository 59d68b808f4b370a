/*
 * Records the stroking and non-stroking overprint flags of an OP or op setting; it overrides
 * nothing of GStateParameter.
 */
package com.solvalio.pdf.content.operators;

/**
 * OP / op: overprinting for stroking and other painting. Drawing to RGB has no separations to
 * overprint, so it changes nothing drawn.
 */
public class SetOverprint extends GStateParameter {
	private boolean stroking;
	private boolean nonStroking;

	public SetOverprint(boolean stroking, boolean nonStroking) {
		this.stroking = stroking;
		this.nonStroking = nonStroking;
	}
}
