/*
 * Builds a font set named "Fallback" that holds at most one TrueType font, read from a bundled
 * path that is resolved when the set is constructed. If the file is missing, the set stays empty
 * and a note is printed only in debug mode.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.pdf.font.program.TrueTypeFont;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.util.Diagnostics;

import java.io.File;

public class FallbackFontRegistry extends FontSet {

	public FallbackFontRegistry() {
		name = "Fallback";  //$NON-NLS-1$
		loadFallbackFont();
	}

	private void loadFallbackFont()  {
		String path = "/fonts/qutil.ttf";
		String resolvedPath = CharUtils.resolvePath(path);
		
		if (new File(resolvedPath).exists()) {
			TrueTypeFont tt = new TrueTypeFont(resolvedPath, -1);
			try {
				// Only a loadable font is marked as a utility font and added. An exception here is
				// printed and leaves the set empty.
				if (tt.isLoadable()) {
					tt.setUtility(true);
					fonts.add(new FontSource(tt));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (Diagnostics.isDebug()) 
				System.out.printf("Could not find utility font @ '%s'\n", path);
		}		
	}

}
