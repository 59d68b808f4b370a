/*
 * Non-modal search window whose whole content pane is a single SearchPanel, created on first
 * request and reused afterwards. The SearchContainer methods expose that panel, this dialog's root
 * pane, the window itself and its title.
 */
package com.solvalio.pdf.ui;

import com.solvalio.pdf.support.Localizer;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JRootPane;

public class SearchDialog extends BaseDialog 
						  implements SearchContainer {
	private SearchPanel searchPanel = null;
	
	public SearchDialog (Dialog parent) {
		super (parent);
		init();
	}
	
	public SearchDialog (Frame parent) {
		super (parent);
		init();
	}

	/**
	 * Picks the constructor that matches the parent's type. Any other kind of window yields a
	 * dialog with a null frame owner.
	 */
	public static SearchDialog forWindow(Window parent) {
		//determine the parent dialog type and create the proper SearchDialog version
		if (parent instanceof Frame) {
			return new SearchDialog((Frame) parent);
		} else if (parent instanceof Dialog) {
			return new SearchDialog((Dialog) parent);
		} else {
			//parent is just a window
			return new SearchDialog((Frame) null);
		}
	}

	private void init () {
		setModal (false);

		setTitle (Localizer.instance.getString("Search")); //$NON-NLS-1$

		setContentPane (getSearchPanel());
		pack ();
		
		// Shows a zero occurrence count before any search has run.
		getSearchPanel().getResultsLabel().setText("0 " + Localizer.instance.getString("TextOccurrences")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public SearchPanel getSearchPanel () {
		if (searchPanel == null) {
			searchPanel = new SearchPanel ();
		}
		return searchPanel;
	}
	
	@Override
	public JRootPane getDialogRootPane() {
		return getRootPane();
	}

	@Override
	public Window getWindow() {
		return this;
	}

	@Override
	public String getTitleText() {
		return getTitle();
	}
}
