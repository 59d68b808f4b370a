/*
 * Script "event" object that keeps every property listed in NAMES in its own map rather than in
 * Rhino's slots. The constructor fills the map from a Java Map, and get, put and has route those
 * names to it. The jsGet_ accessors give typed readings of the same map once a script has run.
 */
package com.solvalio.pdf.javascript;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The script object "event": the properties of the event a script runs for (type, name, target,
 * value, change, rc...). A script changes value and rc to give its result.
 */
public class Event extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Names treated as event properties; the lookup is a linear scan, so their order does not
	 * matter.
	 */
	private static final String[] NAMES = { "change", "changeEx", "commitKey", "fieldFull", "keyDown", "modifier", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"name", "rc", "richChange", "richChangeEx", "richValue", "selEnd", "selStart", "shift", "source", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"target", "targetName", "type", "value", "willCommit", "silenceErrors" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private final Map<String, Object> properties = new HashMap<String, Object>();

	public Event() {
	}

	public void jsConstructor(Object props) {
		if (props instanceof Map) {
			for (Object e : ((Map<?, ?>) props).entrySet()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
				// Keys are turned into strings with toString; values are stored as given and
				// converted when read.
				properties.put(entry.getKey().toString(), entry.getValue());
			}
		}
		// A script that never sets rc leaves the event accepted.
		if (!properties.containsKey("rc")) //$NON-NLS-1$
			properties.put("rc", Boolean.TRUE); //$NON-NLS-1$
	}

	@Override
	public String getClassName() {
		return "Event"; //$NON-NLS-1$
	}

	private static boolean isEventProperty(String name) {
		for (String n : NAMES)
			if (n.equals(name))
				return true;
		return false;
	}

	@Override
	public Object get(String name, Scriptable start) {
		if (properties.containsKey(name)) {
			Object v = properties.get(name);
			// Script-native values pass through unchanged; any other Java object reaches the
			// script as its toString text.
			if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Scriptable)
				return v;
			return v.toString();
		}
		// A listed but unset property reads as undefined instead of falling through to super.get.
		if (isEventProperty(name))
			return Undefined.instance;
		return super.get(name, start);
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		// Only listed names go into the map, and any CharSequence is stored as a String so that
		// the readers below see one type.
		if (isEventProperty(name))
			properties.put(name, value instanceof CharSequence ? value.toString() : value);
		else
			super.put(name, start, value);
	}

	@Override
	public boolean has(String name, Scriptable start) {
		// Listed names exist even when unset, so "value" in event is true.
		return isEventProperty(name) || super.has(name, start);
	}

	/** Whether the script accepted the event (rc); true unless it was set false. */
	public Boolean jsGet_rc() {
		Object rc = properties.get("rc"); //$NON-NLS-1$
		// Script truthiness applies: 0, "" or false give false, and a missing rc gives true.
		return Boolean.valueOf(rc == null || Context.toBoolean(rc));
	}

	/**
	 * The value as text: numbers without a fraction have no decimal point; null when the script
	 * left it undefined.
	 */
	public Object jsGet_value() {
		// Scripts reading event.value get the raw stored value from get; this accessor turns that
		// value into text.
		Object v = properties.get("value"); //$NON-NLS-1$
		if (v == null || v instanceof Undefined)
			return null;
		if (v instanceof Number)
			return QJSUtil.toString(Double.valueOf(((Number) v).doubleValue()));
		return v.toString();
	}

	/** The script's change text, or null. */
	public String jsGet_change() {
		Object v = properties.get("change"); //$NON-NLS-1$
		return v == null || v instanceof Undefined ? null : v.toString();
	}
}
