package com.solvalio.pdf.ui;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A sub-class of {@link JPanel} that lays out buttons as a button bar.
 * The buttons are added to the panel using one of the pre-defined
 * tags, depending on their function.
 */
public class ButtonBarPanel extends JPanel {
	/**
	 * Tag to identify the standard location for the 'Ok' button on a button bar.
	 */
	public static final String OK_TAG = "tag ok"; //$NON-NLS-1$
	
	/**
	 * Tag to identify the standard location for the 'Cancel' button on a button bar.
	 */
	public static final String CANCEL_TAG = "tag cancel"; //$NON-NLS-1$
	
	/**
	 * Tag to identify the standard location for the 'Help' button on a button bar.
	 */
	public static final String HELP_TAG = "tag help"; //$NON-NLS-1$
	
	/**
	 * Tag to identify the standard location for the second 'Help' button on a button bar.
	 */
	public static final String HELP2_TAG = "tag help2"; //$NON-NLS-1$
	
	/**
	 * Tag to identify the standard location for the 'Yes' button on a button bar.
	 */
	public static final String YES_TAG = "tag yes"; //$NON-NLS-1$
	
	/**
	 * Tag to identify the standard location for the 'No' button on a button bar.
	 */
	public static final String NO_TAG = "tag no"; //$NON-NLS-1$
	
	/**
	 * Tag to identify the standard location for the 'Apply' button on a button bar.
	 */
	public static final String APPLY_TAG = "tag apply"; //$NON-NLS-1$
	
	/**
	 * Tag to identify the standard location for the 'Next' button on a button bar.
	 */
	public static final String NEXT_TAG = "tag next"; //$NON-NLS-1$
	
	/**
	 * Tag to identify the standard location for the 'Back' button on a button bar.
	 */
	public static final String BACK_TAG = "tag back"; //$NON-NLS-1$
	
	/**
	 * Tag to identify the standard location for the 'Finished' button on a button bar.
	 */
	public static final String FINISHED_TAG = "tag finish"; //$NON-NLS-1$
	
	/**
	 * Tag to identify the left-most extras field location for a button bar.
	 */
	public static final String LEFT_TAG = "tag left"; //$NON-NLS-1$
	
	/**
	 * Tag to identify the right-most extras field location for a button bar.
	 */
	public static final String RIGHT_TAG = "tag right"; //$NON-NLS-1$
	
	/**
	 * Tag to identify the middle extras field location for a button bar.
	 */
	public static final String OTHER_TAG = "tag other"; //$NON-NLS-1$
	
	/**
	 * Private constructor to prevent instantiation of the class with {@code new}.
	 */
	private ButtonBarPanel() {
	}
	
	/**
	 * Creates a panel with the button bar layout.
	 * @return a panel that fits the criteria of a button bar.
	 */
	public static ButtonBarPanel create() {
		// The constructor is private, so every instance is created here and gets this layout.
		ButtonBarPanel panel = new ButtonBarPanel();
		// nogrid places all components in one flow, and fillx stretches the panel across its
		// width. MigLayout orders tagged buttons by the platform's button order.
		panel.setLayout(new MigLayout("fillx, nogrid")); //$NON-NLS-1$
		return panel;
	}
	
	/**
	 * The tag is passed as the MigLayout constraint, so it should be one of the *_TAG constants.
	 * Any other string is parsed as a plain constraint.
	 */
	public void addButton(JButton button, String tag) {
		add(button, tag);
	}
}
