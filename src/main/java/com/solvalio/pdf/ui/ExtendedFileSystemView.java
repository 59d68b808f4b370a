/*
 * Hands folder creation to the platform's own FileSystemView, because FileSystemView leaves
 * createNewFolder abstract; every other query uses FileSystemView's defaults.
 */
package com.solvalio.pdf.ui;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * File system view for Java runtimes before 1.4, whose file choosers cannot make a new folder
 * everywhere: new folders are made through the platform's view.
 */
public class ExtendedFileSystemView extends FileSystemView {
	@Override
	public File createNewFolder(File containingDir) throws IOException {
		return FileSystemView.getFileSystemView().createNewFolder(containingDir);
	}
}
