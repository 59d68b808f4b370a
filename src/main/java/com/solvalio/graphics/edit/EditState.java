package com.solvalio.graphics.edit;

/**
 * The editing state an editor keeps for a graphics state (see StateHolder); the editor defines
 * what it holds.
 */
public interface EditState {
}
