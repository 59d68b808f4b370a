/*
 * Subclasses java.awt.Font so it can be passed wherever a Font is expected. The given font's
 * attributes are copied through the Font(Font) constructor. The metrics and the segment list are
 * kept alongside it, stored as they were passed in.
 */
package com.solvalio.pdf.font.cache;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.List;

/**
 * A font for a text whose characters need several font sources: the text split into segments,
 * each with its source, and the metrics used to lay the whole text out.
 */
public class SegmentedFont extends Font {
	private static final long serialVersionUID = 1L;

	private final FontMetrics metrics;
	private final List<FontSegment> segments;

	public SegmentedFont(Font font, FontMetrics metrics, List<FontSegment> segments) {
		super(font);
		this.metrics = metrics;
		this.segments = segments;
	}

	public FontMetrics getMetricsFont() {
		return metrics;
	}

	public List<FontSegment> getSegments() {
		return segments;
	}
}
