/*
 * Describes a layer-state action as an ordered list of entries, each pairing a state code with the
 * layers it affects. The ON, OFF and TOGGLE codes are plain ints that StateEntry stores without
 * checking, and the vectors passed in are kept, not copied.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.support.PdfLayer;

import java.util.Vector;

/**
 * Turns layers on, off or toggles them.
 */
public class SetOCGStateAction extends Action {
	public static final int ON = 0;
	public static final int OFF = 1;
	public static final int TOGGLE = 2;

	private Vector<StateEntry> states;

	public SetOCGStateAction(Vector<StateEntry> states) {
		this.states = states;
	}

	public Vector<StateEntry> getStates() {
		return states;
	}

	@Override
	public String getTypeName() {
		return "SetOCGState";
	}

	/**
	 * One state (ON, OFF or TOGGLE) and the layers it applies to.
	 */
	public static class StateEntry {
		private int state;
		private Vector<PdfLayer> layers;

		public StateEntry(int state, Vector<PdfLayer> layers) {
			this.state = state;
			this.layers = layers;
		}

		public int getState() {
			return state;
		}

		public Vector<PdfLayer> getLayers() {
			return layers;
		}
	}
}
