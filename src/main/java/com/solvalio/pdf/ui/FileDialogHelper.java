/*
 * Lets the user pick files to open, save or choose, and returns a File, an absolute path or an
 * array of files. It also keeps the folder of the last pick in shared static state. Each public
 * chooser first tries the registered delegate when it reports itself active. If the delegate
 * throws, it is cleared and the built-in dialog runs instead. Single-file picks use an AWT
 * FileDialog on Mac and a Swing JFileChooser elsewhere, while multi-selection always uses Swing.
 * Single-file saves append the default extension when needed and ask before overwriting an
 * existing file.
 */
package com.solvalio.pdf.ui;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Environment;
import com.solvalio.pdf.support.PlatformUtil;
import com.solvalio.util.ErrorLog;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * Helper class to handle all file chooser needs. This uses AWT dialog for Mac OS
 * and Java's built-in file chooser for all other platforms.
 * 
 *
 */
public class FileDialogHelper {
	/**
	 * Indicates that the chosen file will receive content.
	 */
	public static int SAVE = 0;
	
	/**
	 * Indicates that the chosen file will be read.
	 */
	public static int OPEN = 1;
	
	/**
	 * Indicates that the file dialog is used for something else other than file save or open.
	 */
	public static int CHOOSE = 2;
	
	/**
	 * Parent folder of the most recent approved single-file pick, shared by every dialog. It stays
	 * null until the first pick or setLastDirectory; the Swing path passes null to
	 * setCurrentDirectory, which opens the user's default directory, and the AWT path then sets no
	 * directory.
	 */
	private static File lastDirectory = null;
	
	/**
	 * When set and isActive returns true, handles every public chooser call; handleDelegateError
	 * resets it to null.
	 */
	private static FileDialogDelegate delegate = null;
	
	/**
	 * Sets a delegate for showing the file dialogs.
	 * @param inDelegate The delegate
	 */
	public static void setDelegate (FileDialogDelegate inDelegate) {
		delegate = inDelegate;
	}
	
	/**
	 * Creates a new JFileChooser, using an extended file system view
	 * on Java versions before 1.4.
	 */
	private static JFileChooser createChooser() {
		JFileChooser lChooser = null;	
		// The major version: 4 for "1.4.2", 17 for "17.0.2", 21 for "21".
		if (Environment.getJavaVersion() >= 4) {
			lChooser = new JFileChooser();
		} else {
			lChooser = new JFileChooser(new ExtendedFileSystemView());
		}
		
		return lChooser;
	}
	
	/**
	 * Save-mode chooser: SaveAsChooser adds the extension and asks before overwriting when the
	 * user approves.
	 */
	private static JFileChooser createSaveChooser(String extension) {
		JFileChooser lChooser = null;	
		// The major version: 4 for "1.4.2", 17 for "17.0.2", 21 for "21".
		if (Environment.getJavaVersion() >= 4) {
			lChooser = new SaveAsChooser(extension);
		} else {
			lChooser = new SaveAsChooser(new ExtendedFileSystemView(), extension);
		}
		
		return lChooser;
	}

	private static File showSwingDialog(Component parent, String sourcefile, boolean vmwin, int mode, FileFilter [] filters, FileFilter deffilter, String ext) {
		JFileChooser lChooser = null;
		
		if (mode == SAVE)
			lChooser = createSaveChooser(ext);
		else
			lChooser = createChooser();
			
		// lastDirectory is applied first so that a non-null sourcefile below overrides it;
		// JFileChooser falls back to the parent when given a non-directory.
		lChooser.setCurrentDirectory (lastDirectory);
		
		if ( sourcefile != null ) {
			File lFile = new File (sourcefile);
			
			lChooser.setCurrentDirectory(lFile); 			
			if (vmwin)
				lChooser.setSelectedFile(lFile); 
		}
		
		// Every existing filter is removed, including the built-in accept-all one, so
		// AllFilesFilter is the only catch-all and is listed first, ahead of the caller's filters.
		FileFilter [] currentFilters = lChooser.getChoosableFileFilters();
		if (currentFilters != null) {
			for (int i = 0; i < currentFilters.length; i++) {
				lChooser.removeChoosableFileFilter(currentFilters[i]);
			}
		}

		lChooser.addChoosableFileFilter(new AllFilesFilter());
		
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				lChooser.addChoosableFileFilter (filters[i]);
			}
		}
		
		if (deffilter != null)
			lChooser.setFileFilter (deffilter);

		// Stays -1 for a mode other than OPEN, SAVE or CHOOSE, so no dialog opens and null is
		// returned.
		int lReturn = -1;
		if (mode == OPEN)
			lReturn =  lChooser.showOpenDialog (parent);
		else if (mode == SAVE)
			lReturn =  lChooser.showSaveDialog (parent);
		else if (mode == CHOOSE)
			lReturn =  lChooser.showDialog (parent, Messages.instance.getString("Choose")); //$NON-NLS-1$
		
		if (lReturn == JFileChooser.APPROVE_OPTION){
			File lFile = lChooser.getSelectedFile();
			// A second extension check after SaveAsChooser's: e.g. if needsExtension reports true
			// for "report" with ext "pdf", the result is "report.pdf".
			if (mode == SAVE && !CharUtils.isEmpty(ext) && FileExtensionUtil.needsExtension(lFile, ext)){
				lFile = new File(lFile.getAbsolutePath() + "." + ext);
			}
			lastDirectory = lFile.getParentFile();
			return lFile;
		}
			
		return null;
	}

	/**
	 * vmttl is the starting file or folder and vmwin preselects it. If the delegate is inactive or
	 * throws, the platform dialog runs instead.
	 */
	public static File chooseFile (Component parent, String vmttl, boolean vmwin, int mode, FileFilter [] filters, FileFilter deffilter, String ext) {
		if (delegate != null){
			try {
				if (delegate.isActive())			
					return delegate.chooseFile(parent, vmttl, vmwin, mode, filters, deffilter, ext);
			} catch (Throwable t) {
				handleDelegateError(t);
			}
		}
		
		if (PlatformUtil.isMac ()) {
			return showAwtDialog(parent, vmttl, vmwin, mode, filters, deffilter, ext);
		} else {
			return showSwingDialog(parent, vmttl, vmwin, mode, filters, deffilter, ext);
		}
	}

	private static File showAwtDialog(Component parent, String sourcefile, boolean vmwin, int mode, FileFilter [] filters, FileFilter deffilter, String ext) {
		// FileDialog requires a Frame owner; JOptionPane supplies its shared root frame when
		// parent has no Frame ancestor.
		Frame frame = JOptionPane.getFrameForComponent(parent);
		FileDialog fileDialog = null;
		fileDialog = new FileDialog (frame);

		if (lastDirectory != null)
			fileDialog.setDirectory (lastDirectory.getAbsolutePath());
		
		// Only the file name of sourcefile is used, and only when vmwin is set; unlike the Swing
		// path, its folder is not applied.
		if (sourcefile != null) {
			File lFile = new File (sourcefile);
			String lFileName = lFile.getName();			
			if (vmwin)
				fileDialog.setFile (lFileName);
		}

		// deffilter is not used on this path; all filters are merged into one FilenameFilter that
		// accepts a name if any of them does.
		if (filters != null) {
			fileDialog.setFilenameFilter (new CompositeFilenameFilter(filters));
		}
				
		if (mode == OPEN) {
			fileDialog.setMode (FileDialog.LOAD);
			fileDialog.setTitle (Messages.instance.getString("Open"));
		} else if (mode == SAVE) {
			fileDialog.setMode (FileDialog.SAVE);
			fileDialog.setTitle (Messages.instance.getString("Save"));
		} else if (mode == CHOOSE) {
			fileDialog.setMode (FileDialog.LOAD);
			fileDialog.setTitle (Messages.instance.getString("Choose"));
		}
		
		// setLocationByPlatform is reached by reflection and only on Java 5 or later; any failure
		// is logged and the dialog still opens.
		if (Environment.getJavaVersion() >= 5){
			try {
				Method lMethod = fileDialog.getClass().getMethod("setLocationByPlatform", new Class [] {boolean.class});
				lMethod.invoke(fileDialog, new Object [] {new Boolean (true)});
			} catch (Throwable t){
				ErrorLog.log(t);
			}

		}
		
		// FileDialog is modal, so this blocks until the user closes it; getFile then returns null
		// on cancel.
		fileDialog.setVisible (true);
		String file = fileDialog.getFile();

		if (!CharUtils.isEmpty (file)) {
			if (mode == SAVE && !CharUtils.isEmpty(ext) && FileExtensionUtil.needsExtension(file, ext)){
				file += "." + ext;
			}

			File lFileExtension = new File (fileDialog.getDirectory() + file);
			
			// The overwrite prompt runs after the extension is appended, so "report" is checked as
			// "report.pdf" on disk.
			if(mode == SAVE && lFileExtension != null && lFileExtension.exists()) {
				if(confirmOverwrite(frame, lFileExtension) == JOptionPane.NO_OPTION)
					return null;
			} 

			lastDirectory = lFileExtension.getParentFile();
			return lFileExtension;
		}
		
		return null;
	}

	/**
	 * Wraps all of exts into one ExtensionFileFilter that is also the default filter; deftype is
	 * passed on as the save extension. A null exts means no filters beyond all files.
	 */
	public static File chooseFileWithExtensions (Component parent, String vmttl, boolean vmwin, int mode, String[] exts, String deftype) {
		if (delegate != null){
			try {
				if (delegate.isActive())			
					return delegate.chooseFileWithExtensions(parent, vmttl, vmwin, mode, exts, deftype);
			} catch (Throwable t) {
				handleDelegateError(t);
			}
		}		
		
		if (exts == null)
			return chooseFile (parent, vmttl, vmwin, mode, null, null, deftype);

		FileFilter [] filters = new FileFilter [1];
		filters [0] = new ExtensionFileFilter (exts);
		return chooseFile (parent, vmttl, vmwin, mode, filters, filters[0], deftype);
	}
	
	/**
	 * Returns YES_OPTION, NO_OPTION or CLOSED_OPTION; callers only stop on NO_OPTION, so closing
	 * the prompt lets the save go ahead.
	 */
	public static int confirmOverwrite(Window parent, File fileToOverwrite) {
		return JOptionPane.showOptionDialog(
			parent,
			MessageFormat.format(Messages.instance.getString("ConfirmOverwrite"), new Object [] {fileToOverwrite.getAbsolutePath()}), //$NON-NLS-1$
			Messages.instance.getString("Warning"),
			JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE, 
			null,
			null,
			null
		);
	}

	/**
	 * Stores the parent of f, not f itself, so passing a chosen file makes its folder the next
	 * start; f must be non-null.
	 */
	public static void setLastDirectory (File f) {
		lastDirectory = f.getParentFile();
	}
	
	public static File getLastDirectory () {
		return lastDirectory;
	}
	
	/**
	 * Copies in 1 KB chunks until read returns -1, then closes both streams.
	 */
	public static void copyFile(File source, File target) throws Exception {
		FileInputStream in = new FileInputStream (source);
		FileOutputStream out = new FileOutputStream (target);

		byte [] buffer = new byte [1024];
		int read = 0;
		while ((read = in.read (buffer)) != -1) {
			out.write (buffer, 0, read);
		}

		in.close();
		out.close();
	}
	
	/**
	 * Strips the extension only when the last dot lies inside the file-name part and is not its
	 * final character. For example "report.pdf" becomes "report", and "report." and ".bashrc" are
	 * kept. With completePath, "/tmp/a.b/report" stays whole because its dot at index 6 is before
	 * index 9, where the name starts.
	 */
	public static String getBaseName(File f, boolean completePath) {
		String lBaseName = null;
		
		if (f != null) {
			if (completePath) {
				lBaseName = f.getAbsolutePath();
			} else {
				lBaseName = f.getName();				
			}
			
			int indexExtension = lBaseName.lastIndexOf('.');
			
			if (indexExtension > lBaseName.length() - f.getName().length() && indexExtension < lBaseName.length()-1) {
				lBaseName = lBaseName.substring(0, indexExtension);
			}
		}
		
		return lBaseName;
	}

	
	/**
	 * Checks at approval time, inside the Swing dialog, so a declined overwrite keeps the dialog
	 * open for another choice.
	 */
	private static class SaveAsChooser extends JFileChooser {
		private String extension;
				
		public SaveAsChooser (String extension) {
			super();

			this.extension = extension;
			this.setDialogTitle(Messages.instance.getString("SaveAs")); //$NON-NLS-1$
		}

		public SaveAsChooser (FileSystemView view, String extension) {
			super(view);

			this.extension = extension;
			this.setDialogTitle(Messages.instance.getString("SaveAs")); //$NON-NLS-1$
		}

		public void approveSelection() {
			File f = getSelectedFile();
			
			// Compares against the lowercased name, so "Report.PDF" already counts as having
			// extension "pdf".
			if (!CharUtils.isEmpty(extension) && f != null && !f.getName().toLowerCase().endsWith("." + extension)){
				try {
					f = new File (f.getCanonicalPath() + "." + extension);
				} catch (IOException ioe){
					// On failure an error is shown and f keeps the unextended name; approval still
					// continues below.
					JOptionPane.showMessageDialog(
						this,
						Messages.instance.getString("Error") + " " + ioe.getMessage(),
						Messages.instance.getString("Error"),
						JOptionPane.WARNING_MESSAGE);
				}
			}
			
			// Returning without calling super.approveSelection leaves the chooser open.
			if (f != null && f.exists() && confirmOverwrite(f) == JOptionPane.NO_OPTION){
				return;
			}

			super.approveSelection();
		}
		
		private int confirmOverwrite(File f){
			String message = MessageFormat.format(Messages.instance.getString("ConfirmOverwrite"), new Object [] {f.getAbsolutePath()}); //$NON-NLS-1$
			return JOptionPane.showOptionDialog(getParent(), message, Messages.instance.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null); //$NON-NLS-1$
		}
	}
	
	/**
	 * Cuts at the last dot without the checks in getBaseName: "archive.tar.gz" gives "archive.tar"
	 * and ".hidden" gives an empty string; d.getFile() must be non-null.
	 */
	public static String getDocumentBaseName (BaseDocument d) {
		if (d != null) {
			String filename = d.getFile().getName();
			int i = filename.lastIndexOf (".");
			if (i < 0)
				return filename;
			return filename.substring (0, i);
		}
		
		return null;
	}
	

	/**
	 * @param deftype Default extension.
	 */
	public static String chooseFilePath (Component parent, String filename, boolean msave, int mode, String[] exts, String deftype) {
		File f = chooseFileWithExtensions(parent, filename, msave, mode, exts, deftype);
		if (f != null)
			return f.getAbsolutePath();
		
		return null;
	}
	
	public static String chooseFilePathWithFilters (Component parent, String filename, boolean msave, int mode, FileFilter [] filters, FileFilter deffilter, String ext) {
		File f = chooseFile(parent, filename, msave, mode, filters, deffilter, ext);
		if (f != null)
			return f.getAbsolutePath();
		
		return null;
	}
	
	public static File [] chooseFiles (Component parent, String vmttl, boolean vmwin, int mode, String[] exts) {
		if (delegate != null){
			try {
				if (delegate.isActive())			
					return delegate.chooseFiles(parent, vmttl, vmwin, mode, exts);
			} catch (Throwable t) {
				handleDelegateError(t);
			}
		}		
		if (exts == null)
			return chooseMultipleFiles (parent, vmttl, vmwin, mode, (FileFilter []) null, (FileFilter) null);

		FileFilter [] filters = new FileFilter [1];
		filters [0] = new ExtensionFileFilter(exts);
		return chooseMultipleFiles (parent, vmttl, vmwin, mode, filters, filters[0]);
	}
	
	/**
	 * Always uses Swing, even on Mac. It does not append extensions or ask before overwriting, and
	 * it does not update lastDirectory.
	 */
	public static File [] chooseMultipleFiles (Component parent, String vmttl, boolean vmwin, int mode, FileFilter [] filters, FileFilter deffilter) {
		if (delegate != null){
			try {
				if (delegate.isActive())			
					return delegate.chooseMultipleFiles(parent, vmttl, vmwin, mode, filters, deffilter);
			} catch (Throwable t) {
				handleDelegateError(t);
			}
		}
		// Directory and filter setup mirrors showSwingDialog.
		JFileChooser fc = createChooser ();
		fc.setMultiSelectionEnabled (true);
		fc.setCurrentDirectory (lastDirectory);
		
		if ( vmttl != null ) {
			File lFile = new File (vmttl);
			
			fc.setCurrentDirectory(lFile); 
			if (vmwin)
				fc.setSelectedFile(lFile);
		}

		FileFilter [] currentFilters = fc.getChoosableFileFilters();
		if (currentFilters != null){
			for (int i = 0; i < currentFilters.length; i++){
				fc.removeChoosableFileFilter(currentFilters[i]);
			}
		}

		fc.addChoosableFileFilter(new AllFilesFilter());
		if (filters != null){
			for (int i = 0; i < filters.length; i++)
				fc.addChoosableFileFilter (filters[i]);
		}

		if (deffilter != null)
			fc.setFileFilter(deffilter);
	
		int ret = -1;
		if (mode == OPEN)
			ret =  fc.showOpenDialog (parent);	
		else if (mode == SAVE)
			ret =  fc.showSaveDialog (parent);
		else if (mode == CHOOSE)
			ret =  fc.showDialog (parent, Messages.instance.getString("Choose"));
		
		if (ret == JFileChooser.APPROVE_OPTION)
			return fc.getSelectedFiles();
			
		return null;
	}

	/**
	 * Lets Swing FileFilters drive an AWT FileDialog. Each name is tested as a File built from the
	 * name alone, without its parent folder. A null array accepts everything; an empty array
	 * rejects everything.
	 */
	public static class CompositeFilenameFilter implements FilenameFilter{
		private FileFilter [] filters = null;
		
		public CompositeFilenameFilter(FileFilter [] filters){
			this.filters = filters;
		}

		public boolean accept(File parent, String name) {
			if (filters != null){
				for (int i = 0; i < filters.length; i++){
					if (filters[i].accept(new File (name)))
						return  true;
				}
				return false;
			}
			
			return true;
		}
		
	}

	/**
	 * Clearing the delegate sends every later call straight to the built-in dialogs until
	 * setDelegate is called again.
	 */
	private static void handleDelegateError(Throwable t) {
		setDelegate(null);
		System.err.println("Unexpected error while applying the SWT file dialog");
		t.printStackTrace(System.err);
	}
}
