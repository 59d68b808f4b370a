/*
 * Describes a jump into another file, by page index or by destination name, with one constructor
 * for each. The target that is not given stays 0 or null.
 */
package com.solvalio.pdf.actions;

/**
 * Goes to a page (one-based index) or a named destination in another file. The new-window flag
 * is 1 for yes, 0 for no and 2 when not given.
 */
public class RemoteGoToAction extends Action {
	private String fileName;
	private String namedDest;
	private int pageIndex;
	/**
	 * Nothing here sets fitMode, so it is always 0 (XYZ).
	 */
	private int fitMode = 0;
	private int newWindow = 2;

	public RemoteGoToAction(String fileName, int pageIndex) {
		this.fileName = fileName;
		this.pageIndex = pageIndex;
	}

	public RemoteGoToAction(String fileName, String namedDest) {
		this.fileName = fileName;
		this.namedDest = namedDest;
	}

	public String getFileName() {
		return fileName;
	}

	public String getNamedDest() {
		return namedDest;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * 0 XYZ, 1 Fit, 2 FitH.
	 */
	public int getFitMode() {
		return fitMode;
	}

	public int getNewWindowFlag() {
		return newWindow;
	}

	public void setNewWindow(int flag) {
		newWindow = flag;
	}

	@Override
	public String getTypeName() {
		return "GoToR";
	}
}
