/*
 * Holds the file to launch and a three-way new-window flag. The flag starts at 2, and setNewWindow
 * stores any int without a range check.
 */
package com.solvalio.pdf.actions;

/**
 * Launches a file. The new-window flag is 1 for yes, 0 for no and 2 when not given.
 */
public class LaunchAction extends Action {
	private String fileName;
	private int newWindow = 2;

	public LaunchAction(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public int getNewWindowFlag() {
		return newWindow;
	}

	public void setNewWindow(int flag) {
		newWindow = flag;
	}

	@Override
	public String getTypeName() {
		return "Launch";
	}
}
