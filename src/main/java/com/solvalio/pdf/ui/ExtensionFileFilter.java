/*
 * Shows directories, so the user can still move through folders, and files whose names end with a
 * dot and one of the extensions, using FileExtensionUtil's test.
 */
package com.solvalio.pdf.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and the files with one of the given extensions
 * (without dot, any case), described as "*.pdf, *.fdf".
 */
public class ExtensionFileFilter extends FileFilter {
	private final String[] extensions;

	public ExtensionFileFilter(String[] extensions) {
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		// With an empty extension array, only directories are shown.
		for (int i = 0; i < extensions.length; i++) {
			if (!FileExtensionUtil.needsExtension(f.getName(), extensions[i]))
				return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < extensions.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append("*.").append(extensions[i]);
		}
		return sb.toString();
	}
}
