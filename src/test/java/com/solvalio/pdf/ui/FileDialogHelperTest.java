/*
 * Tests the extension filter and, on a display, the file chooser that FileDialogHelper shows. Each
 * dialog test calls chooseFile on its own thread so the test thread stays free to find the dialog,
 * drive it through the event thread and answer it. It then joins that thread and reads what
 * chooseFile returned. @TempDir gives each test a fresh folder to start in and write into.
 */
package com.solvalio.pdf.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileDialogHelperTest {
	@TempDir
	File dir;

	@Test
	public void extensionFilterMatchesAnyCase() {
		ExtensionFileFilter filter = new ExtensionFileFilter(new String[] {"pdf", "fdf"});
		// Upper case still matches. "pdfx" fails because the whole extension must be one of those
		// listed.
		assertTrue(filter.accept(new File("a.PDF")));
		assertTrue(filter.accept(new File("b.fdf")));
		assertFalse(filter.accept(new File("c.pdfx")));
		// Each extension appears as *.ext, in the order given, joined by a comma and space.
		assertEquals("*.pdf, *.fdf", filter.getDescription());
	}

	/**
	 * The chooser takes the platform's file system view whatever the form of java.version.
	 */
	@Test
	public void choosesWithThePlatformViewOnEachJavaVersion() throws Exception {
		UiTestSupport.assumeDisplay();
		// Kept so the finally block can put the real value back for the tests that run after this
		// one.
		String version = System.getProperty("java.version");
		try {
			// Three shapes of java.version: a 1.x with an update suffix, a three-part number and a
			// bare major number.
			for (String v : new String[] {"1.8.0_392", "17.0.2", "21"}) {
				System.setProperty("java.version", v);
				Thread user = new Thread() {
					public void run() {
						FileDialogHelper.chooseFile(null, dir.getPath(), false, FileDialogHelper.OPEN, null, null, null);
					}
				};
				user.start();
				final JFileChooser chooser = UiTestSupport.find(UiTestSupport.waitForWindow(JDialog.class, null).getContentPane(), JFileChooser.class).get(0);
				// The version string is the failure message, so a failure names the case.
				assertFalse(chooser.getFileSystemView() instanceof ExtendedFileSystemView, v);
				// Cancelling on the event thread closes the dialog, which lets chooseFile return
				// and the join end.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						chooser.cancelSelection();
					}
				});
				// join waits at most 10 s, so a dialog that never closes leaves the thread behind
				// instead of hanging the test.
				user.join(10000);
			}
		} finally {
			System.setProperty("java.version", version);
		}
	}

	/**
	 * Saving onto an existing file asks first: "No" keeps the chooser open, "Yes" takes the
	 * file.
	 */
	@Test
	public void asksBeforeOverwriting() throws Exception {
		UiTestSupport.assumeDisplay();
		final File existing = new File(dir, "report.pdf");
		// Creates an empty file so that saving names a file that already exists.
		new FileOutputStream(existing).close();

		// After "No" the helper cancels the chooser, so the call returns null.
		assertNull(saveAnswering(existing, JOptionPane.NO_OPTION));
		// Canonical forms are compared so that two spellings of the same path still count as
		// equal.
		assertEquals(existing.getCanonicalFile(), saveAnswering(existing, JOptionPane.YES_OPTION).getCanonicalFile());
	}

	/**
	 * Shows the save dialog with the file chosen, approves it and answers the overwrite question;
	 * after "No" the chooser is cancelled.
	 */
	private File saveAnswering(final File file, final int answer) throws Exception {
		final AtomicReference<File> result = new AtomicReference<File>();
		Thread user = new Thread() {
			public void run() {
				result.set(FileDialogHelper.chooseFile(null, file.getPath(), true, FileDialogHelper.SAVE, null, null, "pdf"));
			}
		};
		user.start();
		JDialog chooserDialog = UiTestSupport.waitForWindow(JDialog.class, null);
		final JFileChooser chooser = UiTestSupport.find(chooserDialog.getContentPane(), JFileChooser.class).get(0);
		// Posted with invokeLater so this thread does not wait on the approval, which brings up
		// the question this thread has to answer.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				chooser.approveSelection();
			}
		});
		// The chooser dialog is passed as the one to skip, so the window found is the question.
		JDialog question = UiTestSupport.waitForWindow(JDialog.class, chooserDialog);
		final JOptionPane pane = UiTestSupport.find(question.getContentPane(), JOptionPane.class).get(0);
		// The message must hold a separator, the file name and "already exists."; the full message
		// is the failure text.
		assertTrue(String.valueOf(pane.getMessage()).contains(File.separator + "report.pdf already exists."), String.valueOf(pane.getMessage()));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Setting the pane's value to the chosen option, as an Integer, answers and closes
				// the question.
				pane.setValue(Integer.valueOf(answer));
			}
		});
		if (answer == JOptionPane.NO_OPTION) {
			// The pause gives the chooser time to close before the check that it is still showing.
			Thread.sleep(200);
			assertTrue(chooserDialog.isShowing());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					chooser.cancelSelection();
				}
			});
		}
		// Waits up to 10 s for chooseFile to set the result on the other thread.
		user.join(10000);
		return result.get();
	}
}
