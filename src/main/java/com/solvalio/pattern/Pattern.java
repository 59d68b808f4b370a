package com.solvalio.pattern;

import com.solvalio.pdf.content.PaintSource;

/**
 * A pattern colour (PatternType 1, tiling); it paints the areas it is asked to fill.
 */
public abstract class Pattern implements PaintSource {
}
