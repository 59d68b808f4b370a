/*
 * A one-method callback that receives the widget annotation that changed.
 */
package com.solvalio.pdf.markup;

import com.solvalio.pdf.annotation.WidgetAnnotation;

/**
 * Told when a widget changed, so the page that shows it can refresh.
 */
public interface WidgetListener {
	void widgetChanged(WidgetAnnotation widget);
}
