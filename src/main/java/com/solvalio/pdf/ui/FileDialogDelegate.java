/*
 * Lets another dialog implementation take over file choosing. Two methods take FileFilter objects
 * with a default filter, two take plain extension strings, and the two that return arrays can give
 * several files.
 */
package com.solvalio.pdf.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows the file dialogs in place of FileDialogHelper's own while it is active, e.g. native
 * dialogs of a host toolkit. The parameters are those of the FileDialogHelper method of the same
 * name; null means cancelled.
 */
public interface FileDialogDelegate {
	/**
	 * While this returns false, the delegate does not show the dialogs.
	 */
	boolean isActive();

	File chooseFile(Component parent, String sourcefile, boolean selectFile, int mode, FileFilter[] filters, FileFilter deffilter, String ext);

	File chooseFileWithExtensions(Component parent, String sourcefile, boolean selectFile, int mode, String[] exts, String deftype);

	File[] chooseFiles(Component parent, String sourcefile, boolean selectFile, int mode, String[] exts);

	File[] chooseMultipleFiles(Component parent, String sourcefile, boolean selectFile, int mode, FileFilter[] filters, FileFilter deffilter);
}
