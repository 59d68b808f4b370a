/*
 * Lets a Swing file chooser list every file and directory, under the localized label for all
 * files.
 */
package com.solvalio.pdf.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows every file.
 */
public class AllFilesFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		return true;
	}

	@Override
	public String getDescription() {
		return Messages.instance.getString("AllFiles"); //$NON-NLS-1$
	}
}
