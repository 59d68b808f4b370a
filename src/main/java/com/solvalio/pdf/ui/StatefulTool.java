/*
 * Lets the overlay drop a tool's unfinished interaction by calling reset.
 */
package com.solvalio.pdf.ui;

/**
 * A tool that keeps an interaction in progress (e.g. a rectangle being dragged); the overlay
 * resets it when another tool takes its place.
 */
public interface StatefulTool {
	void reset();
}
