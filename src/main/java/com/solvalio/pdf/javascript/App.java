/*
 * Script-visible "app" object: Rhino exposes its jsFunction_ and jsGet_ methods as the alert
 * function and read-only properties. The version and viewer properties are fixed values, while
 * platform and language are derived from the running JVM.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.util.Diagnostics;

import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script object "app": the application the scripts run in. There is no user interface, so an
 * alert is written to the library log and answered with OK (1).
 */
public class App extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String getClassName() {
		return "App"; //$NON-NLS-1$
	}

	/** app.alert(cMsg, nIcon, nType, cTitle) or app.alert({cMsg: ...}); returns 1 (OK). */
	public int jsFunction_alert(Object message) {
		// QJSUtil.getArgumentsMap files the single argument under the name cMsg; when no message
		// results, an empty text is logged.
		Hashtable<Object, Object> args = QJSUtil.getArgumentsMap(new Object[] { message }, new String[] { "cMsg" }); //$NON-NLS-1$
		Object msg = args.get("cMsg"); //$NON-NLS-1$
		Diagnostics.logWarning("JavaScript alert: " + (msg == null ? "" : Context.toString(msg))); //$NON-NLS-1$ //$NON-NLS-2$
		return 1;
	}

	public String jsGet_viewerType() {
		return "Exchange-Pro"; //$NON-NLS-1$
	}

	public String jsGet_viewerVariation() {
		return "Full"; //$NON-NLS-1$
	}

	public double jsGet_viewerVersion() {
		return 9.0;
	}

	public double jsGet_formsVersion() {
		return 9.0;
	}

	/** "WIN", "MAC" or "UNIX". */
	public String jsGet_platform() {
		// An absent os.name gives the empty string and therefore UNIX, as does "Linux".
		// Locale.ENGLISH keeps the lower-casing independent of the default locale.
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$
		return os.startsWith("win") ? "WIN" : os.startsWith("mac") ? "MAC" : "UNIX"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/** The three-letter language code, such as "ENU". */
	public String jsGet_language() {
		Locale l = Locale.getDefault();
		// English becomes EN and other languages their upper-cased code. The first letter of the
		// country follows, or U for US or no country: en_US gives ENU, de_DE gives DED, and fr
		// with no country gives FRU.
		String code = l.getLanguage().equals("en") ? "EN" : l.getLanguage().toUpperCase(Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$
		return code + (l.getCountry().equals("US") || l.getCountry().length() == 0 ? "U" : l.getCountry().substring(0, 1)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
