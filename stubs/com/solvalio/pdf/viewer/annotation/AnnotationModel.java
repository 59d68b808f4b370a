// Stand-in for the viewer host (not part of this library): the viewer's model of annotation
// settings, shown by ModalCloseDialog. Settings override the defaults of the same name.
package com.solvalio.pdf.viewer.annotation;

import java.util.Properties;

public class AnnotationModel {
	private final Properties settings;
	private final Properties defaults;

	public AnnotationModel(Properties settings, Properties defaults) {
		this.settings = settings;
		this.defaults = defaults;
	}

	public Properties getSettings() {
		return settings;
	}

	public Properties getDefaults() {
		return defaults;
	}
}
