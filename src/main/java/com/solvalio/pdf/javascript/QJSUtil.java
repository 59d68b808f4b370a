/*
 * Static helpers that convert values crossing between Rhino JavaScript and Java: strings become
 * numbers where possible, doubles become plain decimal text, and script arrays or objects become
 * Java arrays, vectors or argument maps. The methods share no state.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdf.support.CharUtils;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaArray;
import org.mozilla.javascript.NativeObject;

public class QJSUtil {

	@SuppressWarnings("serial")
	static public class JSUnsupportedException extends Exception {
		public JSUnsupportedException(String s) {
			super(s);
		}
	}
	
	/**
	 * Whole numbers come back as Integer, so "3.0" gives 3 while "2.5" gives Double 2.5; text that
	 * is not a number is returned unchanged, and null gives an empty string.
	 */
	static public Object parse(String s) {
		if (s == null)
			return "";

		try {
			Double d = Double.valueOf(s);
			if (!d.equals((double)d.intValue()))
				return d;
			return d.intValue();
		} catch (NumberFormatException e) {
			return s;
		}
	}
	
	static public String toString(Object o) {
		if (o instanceof Double){
			// The US locale with grouping off and unlimited fraction digits prints 1234.5 as
			// "1234.5" rather than "1,234.5".
			NumberFormat formatter = NumberFormat.getInstance(Locale.US);
			formatter.setMaximumFractionDigits(Integer.MAX_VALUE);
			formatter.setGroupingUsed(false);
			return formatter.format(o);
		} else
			return o.toString();
	}

	static public String arrayToString(Object[] o) {
		// Expects at least one element, since the first is read before the loop.
		StringBuffer sb = new StringBuffer(o[0].toString());
		for (int i = 1; i < o.length; i++)
			sb.append(", " + o[i].toString());
		return sb.toString();
	}

	static public Vector<String> getVector(Object argument) {
		Vector<String> ret = new Vector<String>();

		if (argument instanceof Object[]) {
			// Elements must be Strings, as the cast requires.
			ret.addAll(Arrays.asList((String[]) argument));
		} else if (argument instanceof NativeArray) {
			NativeArray na = (NativeArray) argument;

			for (int i = 0; i < na.size(); ++i) {
				ret.add((String) na.get(i));
			}
		} else {
			ret.add(CharUtils.toStringValue(argument));
		}

		return ret;
	}

	static public Object[] getArray(Object arg) {
		if (arg instanceof Object[]) {
			return (Object[]) arg;
		} else if (arg instanceof NativeArray) {
			return ((NativeArray) arg).toArray();
		} else if (arg instanceof NativeJavaArray) {
			return (Object[]) ((NativeJavaArray) arg).unwrap();
		} else {
			return new Object[] { arg };
		}
	}

	static public Hashtable<Object, Object> getArgumentsMap(Object[] args, String[] argNames) {
		Hashtable<Object, Object> ret = new Hashtable<Object, Object>();
		
		// A script object as the first argument is taken as named arguments; otherwise positional
		// values are keyed by argNames at the same index.
		if (args.length > 0 && args[0] instanceof NativeObject) {
			NativeObject no = (NativeObject) args[0];

			for (Object id : no.keySet()) {
				ret.put(id, no.get(id));
			}
			
			return ret;
		}
		
		for (int i = 0; i < args.length; ++i) {
			ret.put(argNames[i], args[i]);
		}
		
		return ret;
	}
}
