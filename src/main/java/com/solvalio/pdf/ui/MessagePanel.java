/*
 * Shows a message above a "don't show again" check box, with newlines in the message turned into
 * HTML line breaks; isShowAgain returns the inverse of the box. If the message holds a link, a
 * single click on the label opens the link's target, and a hand cursor shows while the pointer is
 * over the label.
 */
package com.solvalio.pdf.ui;

import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.MessageDialogs;
import com.solvalio.pdf.support.PlatformUtil;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MessagePanel extends JPanel {
	private JCheckBox dontShowAgainBox;
	
	public MessagePanel (String message) {
		this(message, null);
	}
	
	public MessagePanel (String message, String checkBoxText) {
		super (new MigLayout ());
		
		// Getting the box here creates it once with its localized default text, then replaces that
		// text; the same instance is added to the panel below.
		if (checkBoxText != null)
			getDontShowAgainBox().setText(checkBoxText);
		
		final JLabel label = new JLabel ("<html>" + message.replaceAll("\n", "<br>") + "</html>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		add (label, "wrap"); //$NON-NLS-1$
		add (getDontShowAgainBox(), "align left"); //$NON-NLS-1$
		
		if (label.getText().contains("<a href")) {
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					if (evt.getClickCount() == 1) {
						// The 9 added characters skip past the opening link text, so i lands on
						// the first character of the URL, which ends at the next double quote.
						// Only the first link in the label is ever used.
						int i = label.getText().indexOf("<a href=\"") + 9;
						
						try {
							PlatformUtil.openUrl(label.getText().substring(i, label.getText().indexOf("\"", i)));
						} catch (Exception e) {
							MessageDialogs.showError(getParent(),
									label.getText().substring(i, label.getText().indexOf("\"", i)), 
									e.getMessage(), 
									e);
						}
					}
				}
	
				@Override
				public void mouseEntered(MouseEvent evt) {
					label.setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
	
				@Override
				public void mouseExited(MouseEvent evt) {
					label.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			});
		}
	}

	public JCheckBox getDontShowAgainBox() {
		if(dontShowAgainBox == null) {
			dontShowAgainBox = new JCheckBox(Localizer.instance.getString("DontShowDialogAgain")); //$NON-NLS-1$
		}
		return dontShowAgainBox;
	}
	
	public boolean isShowAgain() {
		return !getDontShowAgainBox().isSelected();
	}
}
