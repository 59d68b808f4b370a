/*
 * Runs a document's scripts in Rhino. A sealed scope built once per JVM holds the built-ins and
 * "global"; each engine adds its own top-level scope that inherits from it and holds doc, app,
 * util, the form classes and the QJavaScript functions. Every dispatch method fills a Hashtable of
 * event properties, createEvent adds silenceErrors and builds an Event, and runScript installs it
 * as "event", evaluates the action with the Doc object as scope and puts the old event back.
 * Nothing runs unless initState has decided the state is ACTIVE, and field objects are cached per
 * FormNode.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.viewer.ViewerBean;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.JavaScriptAction;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.support.DefaultJavaScriptEnabler;
import com.solvalio.util.Diagnostics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs the JavaScript of a document with Rhino: document and page scripts, field events
 * (keystroke, validate, calculate, format...) and the script objects they see (doc, app, util,
 * event, fields...).
 */
public class JavaScriptEngine {

	/**
	 * Values for an event's "type", which says what the event belongs to; the constants after them
	 * are values for its "name".
	 */
	public static final String LINK_TYPE = "Link";
	public static final String FIELD_TYPE = "Field";
	public static final String DOC_TYPE = "Doc";
	public static final String PAGE_TYPE = "Page";

	/**
	 * Each name is also passed to runScript as the source name, so Rhino error traces show which
	 * kind of event ran.
	 */
	public static final String KEYSTROKE_TYPE = "Keystroke";
	public static final String VALIDATE_TYPE = "Validate";
	public static final String BEFORE_TYPE = "Before";
	public static final String CALCULATE_TYPE = "Calculate";
	public static final String FORMAT_TYPE = "Format";
	public static final String FOCUS_TYPE = "Focus";
	public static final String BLUR_TYPE = "Blur";

	public static final String MOUSE_UP_TYPE = "MouseUp";
	public static final String MOUSE_DOWN_TYPE = "MouseDown";
	public static final String MOUSE_ENTER_TYPE = "MouseEnter";
	public static final String MOUSE_EXIT_TYPE = "MouseExit";

	public static final String BOOKMARK_TYPE = "Bookmark";

	/**
	 * OPEN_TYPE and CLOSE_TYPE serve both document and page events; the type then tells them
	 * apart.
	 */
	public static final String OPEN_TYPE = "Open";
	public static final String CLOSE_TYPE = "Close";
	public static final String WILL_SAVE_TYPE = "WillSave";
	public static final String DID_SAVE_TYPE = "DidSave";
	public static final String WILL_PRINT_TYPE = "WillPrint";
	public static final String DID_PRINT_TYPE = "DidPrint";

	/**
	 * The engine's top-level scope, with sharedScope as prototype; runScript swaps its "event"
	 * property for each dispatch.
	 */
	private ScriptableObject scope;
	/**
	 * Created by createDoc during construction; it is the target of document, page and link events
	 * and the scope scripts run in.
	 */
	private Doc doc;
	/**
	 * Built once by the static block and shared by every engine as the prototype of its scope.
	 */
	private static ScriptableObject sharedScope;
	/** The script object of each form field, made once so scripts see the same object. */
	private final Map<FormNode, Field> fields = new HashMap<FormNode, Field>();
	/**
	 * Set by initState when it first asks JavaScriptSettings, and never cleared here.
	 */
	private boolean stateChecked = false;
	private volatile State state = State.UNKNOWN; // this is a tri-state
	
	/**
	 * UNKNOWN means undecided; initState turns it into ACTIVE or INACTIVE, and setState may set
	 * any value.
	 */
	public enum State {
		ACTIVE,
		INACTIVE,
		UNKNOWN
	};

	static {
		// The global factory can be set only once per JVM, so an existing one is left in place.
		if (!ContextFactory.hasExplicitGlobal()) {
			ContextFactory.initGlobal(new JSContextFactory());
		}
		Context ctx = Context.enter();
		// Safe standard objects give no access to Java packages. Passing true seals them, so one
		// document's scripts cannot alter built-ins every handler shares.
		sharedScope = ctx.initSafeStandardObjects(null, true);

		try {
			// Must come before newObject below, which finds the constructor by the name "Global"
			// in this scope.
			ScriptableObject.defineClass(sharedScope, Global.class);

			// Create a new instance of Global
			Scriptable global = ctx.newObject(sharedScope, "Global");

			// Make the new instance of Global visible as a top-level property
			// of the shared scope
			sharedScope.put("global", sharedScope, global);
		} catch (Exception e) {
			// A failure here is only printed; the shared scope keeps whatever was defined before
			// it.
			e.printStackTrace();
		}
	}

	/**
	 * The scope, classes, globals and Doc are all built here, so dispatch methods can be called as
	 * soon as this returns.
	 */
	public JavaScriptEngine(BaseDocument document) {
		initialize(document);
	}

	@SuppressWarnings("unchecked")
	private void initialize(BaseDocument pageSource) {
		Context ctx = Context.enter();

		// Each handler gets its own top-level scope (null parent) whose prototype is the shared
		// scope. Built-ins resolve through the prototype, while names defined here stay with this
		// document.
		scope = (ScriptableObject) ctx.newObject(sharedScope);
		scope.setPrototype(sharedScope);
		// The null parent makes this scope the top-level one, which is what QJavaScript reaches
		// through ScriptableObject.getTopLevelScope to find "event", "doc" and "app".
		scope.setParentScope(null);

		try {
			// These classes must be defined before createDoc, getField and createEvent, which
			// build instances by class name in this scope.
			ScriptableObject.defineClass(scope, Field.class);
			ScriptableObject.defineClass(scope, Event.class);
			ScriptableObject.defineClass(scope, OCG.class);
			ScriptableObject.defineClass(scope, SignatureInfo.class);
			ScriptableObject.defineClass(scope, Doc.class);
			ScriptableObject.defineClass(scope, Matrix2D.class);
			ScriptableObject.defineClass(scope, Template.class);

			// Each singleton below is created under the name its class was registered with and
			// stored as a lowercase global, one instance per engine.
			ScriptableObject.defineClass(scope, App.class);
			Scriptable appScript = ctx.newObject(scope, "App");
			scope.put("app", scope, appScript);

			ScriptableObject.defineClass(scope, Util.class);
			Scriptable utilScript = ctx.newObject(scope, "Util");
			scope.put("util", scope, utilScript);

			ScriptableObject.defineClass(scope, Console.class);
			Scriptable consoleScript = ctx.newObject(scope, "Console");
			scope.put("console", scope, consoleScript);

			ScriptableObject.defineClass(scope, Field.Display.class);
			// The dotted name must equal the one the nested class reports from getClassName, since
			// newObject looks the constructor up under that name.
			Scriptable displayScript = ctx.newObject(scope, "Field.Display");
			scope.put("display", scope, displayScript);
			
			ScriptableObject.defineClass(scope, Field.Border.class);
			Scriptable borderScript = ctx.newObject(scope, "Field.Border");
			scope.put("border", scope, borderScript);
			
			ScriptableObject.defineClass(scope, Field.Style.class);
			Scriptable styleScript = ctx.newObject(scope, "Field.Style");
			scope.put("style", scope, styleScript);

			ScriptableObject.defineClass(scope, Color.class);
			Scriptable colorScript = ctx.newObject(scope, "Color");
			scope.put("color", scope, colorScript);
			
			// "identity" exists only when identity properties are configured.
			if (JavaScriptSettings.getIdentityProperties() != null) {
				ScriptableObject.defineClass(scope, Identity.class);
				// The Properties object is the only constructor argument; Identity keeps it only
				// if it is a Properties instance.
				Object[] name = new Object[] { JavaScriptSettings.getIdentityProperties() };
				Scriptable identity = ctx.newObject(scope, "Identity", name);
				scope.put("identity", scope, identity);
			}

			// TODO check for actual installation of XFA
			scope.put("xfa_installed", scope, false); 
			scope.put("xfa_version", scope, 10);
			
			// Doc is created last because its construction may rely on the classes and globals
			// above; this nested enter/exit pairs with the outer Context.
			createDoc(pageSource);
		} catch (IllegalAccessException e) {
			// Definition failures are printed only in debug mode and setup continues.
			if (Diagnostics.isDebug())
				e.printStackTrace();
		} catch (InstantiationException e) {
			if (Diagnostics.isDebug())
				e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (Diagnostics.isDebug())
				e.printStackTrace();
		} finally {
			// Runs even when definition fails, so the enter at the top of this method is always
			// matched.
			Context.exit();
		}

		// Every public static method of QJavaScript becomes a global function. DONTENUM keeps them
		// out of for-in enumeration of the scope.
		Method[] methods = QJavaScript.class.getDeclaredMethods();
		Vector<String> functionNames = new Vector<String>();

		for (int i = 0; i < methods.length; i++) {
			// Only public static methods are taken, which is why QJavaScript keeps its helpers
			// private; Rhino also requires each such name to occur once in the class.
			if (Modifier.isPublic(methods[i].getModifiers()) && Modifier.isStatic(methods[i].getModifiers())) {
				functionNames.add(methods[i].getName());
			}
		}

		String[] functionNameArray = new String[functionNames.size()];
		functionNames.toArray(functionNameArray);
		scope.defineFunctionProperties(functionNameArray, QJavaScript.class, ScriptableObject.DONTENUM);

		// add string constants
		scope.put("IDS_GT_AND_LT", scope, QJavaScript.IDS_GT_AND_LT);
		scope.put("IDS_LESS_THAN", scope, QJavaScript.IDS_LESS_THAN);
		scope.put("IDS_GREATER_THAN", scope, QJavaScript.IDS_GREATER_THAN);
		scope.put("IDS_PM", scope, QJavaScript.IDS_PM);
		scope.put("IDS_AM", scope, QJavaScript.IDS_AM);
		scope.put("IDS_MONTH_INFO", scope, QJavaScript.IDS_MONTH_INFO);
		scope.put("IDS_INVALID_VALUE", scope, QJavaScript.IDS_INVALID_VALUE);
		scope.put("IDS_INVALID_DATE", scope, QJavaScript.IDS_INVALID_DATE);
	}

	/**
	 * Forwards to the Doc made in the constructor.
	 */
	public void setViewerBean(ViewerBean vb) {
		doc.setViewerBean(vb);
	}

	private void createDoc(BaseDocument source) {
		Context ctx = Context.enter();

		try {
			Object[] args = new Object[] { source };
			// The BaseDocument is the Doc constructor's only argument, and the new Doc gets this
			// engine's scope as its parent scope, which is how names a script does not find on doc
			// still resolve.
			doc = (Doc) ctx.newObject(scope, "Doc", args);
			scope.put("doc", scope, doc);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Runs a document-level script (a named script or the open action) as a document open event.
	 */
	public void runScript(JavaScriptAction script) throws PDFException {
		dispatchDocOpen(script);
	}

	/**
	 * Unlike the other document events, this sets targetName and returns nothing.
	 */
	public void dispatchDocOpen(JavaScriptAction script) throws PDFException {		
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", DOC_TYPE);
		props.put("name", OPEN_TYPE);
		props.put("target", doc);
		props.put("targetName", "OpenAction");
		runScript(script, createEvent(props), OPEN_TYPE);
	}

	/**
	 * Dispatches an OnDocClose event.
	 * 
	 * @return The event. Returns null if JS is inactive.
	 */
	public Event dispatchDocClose(JavaScriptAction script) throws PDFException {
		return dispatchDocEvent(script, CLOSE_TYPE);
	}

	public Event dispatchWillSave(JavaScriptAction script) throws PDFException {
		return dispatchDocEvent(script, WILL_SAVE_TYPE);
	}

	public Event dispatchDidSave(JavaScriptAction script) throws PDFException {
		return dispatchDocEvent(script, DID_SAVE_TYPE);
	}

	public Event dispatchWillPrint(JavaScriptAction script) throws PDFException {
		return dispatchDocEvent(script, WILL_PRINT_TYPE);
	}

	public Event dispatchDidPrint(JavaScriptAction script) throws PDFException {
		return dispatchDocEvent(script, DID_PRINT_TYPE);
	}

	/**
	 * @return The event. Returns null if JS is inactive.
	 */
	private Event dispatchDocEvent(JavaScriptAction script, String type) throws PDFException {
		// Shared by the close, save and print events: type Doc, the given name, and the Doc as
		// target.
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", DOC_TYPE);
		props.put("name", type);
		props.put("target", doc);
		return runScript(script, createEvent(props), type);
	}

	/**
	 * @return The event. Returns null if JS is inactive.
	 */
	public Event runValidation(JavaScriptAction script, Field target, String change, Object changeEx, Boolean keyDown, Boolean modifier, Boolean shift, String targetName, Object value) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD_TYPE);
		props.put("name", VALIDATE_TYPE);
		props.put("target", target);
		props.put("change", change);
		// Hashtable rejects null values, so every argument put unconditionally here must be
		// non-null.
		props.put("changeEx", changeEx);
		props.put("keyDown", keyDown);
		props.put("modifier", modifier);
		props.put("shift", shift);
		props.put("targetName", targetName);
		props.put("value", value);
		// The returned Event lets the caller read rc, which validation helpers such as
		// AFRange_Validate set to false to refuse the value.
		return runScript(script, createEvent(props), VALIDATE_TYPE);
	}

	/**
	 * @return The event. Returns null if JS is inactive.
	 */
	public Event runCalculation(JavaScriptAction script, Field target, Field source, String targetName) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD_TYPE);
		props.put("name", CALCULATE_TYPE);
		props.put("target", target);
		// The target must be non-null; its current value seeds event.value, which calculation
		// helpers such as AFSimple_Calculate overwrite with their result for the caller to read.
		props.put("value", target.jsGet_value());
		// Guarded because Hashtable rejects null values; without a source the event has no
		// "source" property.
		if (source != null) {
			props.put("source", source);
		}
		props.put("targetName", targetName);
		return runScript(script, createEvent(props), CALCULATE_TYPE);
	}

	/**
	 * Builds a Format event; commitKey, targetName and willCommit are put unguarded, so they must
	 * be non-null.
	 */
	public Event executeAction(JavaScriptAction script, Field target, Integer commitKey, String targetName, Boolean willCommit, Object value) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD_TYPE);
		props.put("name", FORMAT_TYPE);
		props.put("target", target);
		props.put("commitKey", commitKey);
		props.put("targetName", targetName);
		props.put("willCommit", willCommit);

		// A non-null value is exposed as both value and change.
		if (value != null) {
			props.put("value", value);
			props.put("change", value);
		}

		return runScript(script, createEvent(props), FORMAT_TYPE);
	}

	/**
	 * @return The event. Returns null if JS is inactive.
	 */
	public Event runKeystroke(JavaScriptAction script, Field target, Integer commitKey, String change, Object changeEx, Boolean keyDown, Boolean modifier, Boolean shift, Integer selStart, Integer selEnd,
			String targetName, Object value, Boolean willCommit) throws PDFException {
		// Every argument is put unguarded, so none may be null; keystroke helpers read willCommit,
		// change and value from this event and set rc to false to reject the input.
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD_TYPE);
		props.put("name", KEYSTROKE_TYPE);
		props.put("target", target);
		props.put("commitKey", commitKey);
		props.put("change", change);
		props.put("changeEx", changeEx);
		props.put("keyDown", keyDown);
		props.put("modifier", modifier);
		props.put("shift", shift);
		props.put("selStart", selStart);
		props.put("selEnd", selEnd);
		props.put("targetName", targetName);
		props.put("value", value);
		props.put("willCommit", willCommit);
		return runScript(script, createEvent(props), KEYSTROKE_TYPE);
	}

	/**
	 * Builds a Focus event and drops it after the script runs; modifier, shift and targetName must
	 * be non-null.
	 */
	public void dispatchFocus(JavaScriptAction script, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD_TYPE);
		props.put("name", FOCUS_TYPE);
		props.put("target", target);
		props.put("modifier", modifier);
		props.put("shift", shift);
		props.put("targetName", targetName);
		// Guarded because Hashtable rejects null; a field with no value gets no "value" property.
		if (target.jsGet_value() != null) {
			props.put("value", target.jsGet_value());
		}

		runScript(script, createEvent(props), FOCUS_TYPE);
	}

	/**
	 * Same properties as dispatchFocus, under the name Blur.
	 */
	public void dispatchBlur(JavaScriptAction script, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD_TYPE);
		props.put("name", BLUR_TYPE);
		props.put("target", target);
		props.put("modifier", modifier);
		props.put("shift", shift);
		props.put("targetName", targetName);
		if (target.jsGet_value() != null) {
			props.put("value", target.jsGet_value());
		}

		runScript(script, createEvent(props), BLUR_TYPE);
	}

	public void dispatchMouseEnter(JavaScriptAction script, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		// The same constant serves as event name and source name, as in the other three mouse
		// dispatchers.
		dispatchFieldMouse(script, target, modifier, shift, targetName, MOUSE_ENTER_TYPE, MOUSE_ENTER_TYPE);
	}

	public void dispatchMouseExit(JavaScriptAction script, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		dispatchFieldMouse(script, target, modifier, shift, targetName, MOUSE_EXIT_TYPE, MOUSE_EXIT_TYPE);
	}

	public void dispatchMouseDown(JavaScriptAction script, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		dispatchFieldMouse(script, target, modifier, shift, targetName, MOUSE_DOWN_TYPE, MOUSE_DOWN_TYPE);
	}

	public void dispatchMouseUp(JavaScriptAction script, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		dispatchFieldMouse(script, target, modifier, shift, targetName, MOUSE_UP_TYPE, MOUSE_UP_TYPE);
	}

	public void dispatchBookmarkMouseUp(JavaScriptAction script, Bookmark target) throws PDFException {
		// The Bookmark itself is the target, and no targetName or modifier keys are set.
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", BOOKMARK_TYPE);
		props.put("name", MOUSE_UP_TYPE);
		props.put("target", target);
		runScript(script, createEvent(props), MOUSE_UP_TYPE);
	}

	public void dispatchLinkMouseUp(JavaScriptAction script) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", LINK_TYPE);
		props.put("name", MOUSE_UP_TYPE);
		// A link event has no field, so the Doc stands as its target.
		props.put("target", doc);
		runScript(script, createEvent(props), MOUSE_UP_TYPE);
	}

	/**
	 * BEFORE_TYPE is used only as the source name; the event has no type, name or target.
	 */
	public void dispatchBefore(JavaScriptAction script) throws PDFException {
		// The event carries only the silenceErrors flag added by createEvent.
		runScript(script, createEvent(new Hashtable<String, Object>()), BEFORE_TYPE);
	}

	/**
	 * type names the event and type2 is passed on as the script's source name.
	 */
	private void dispatchFieldMouse(JavaScriptAction script, Field target, Boolean modifier, Boolean shift, String targetName, String type, String type2) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD_TYPE);
		props.put("name", type);
		props.put("target", target);
		props.put("modifier", modifier);
		props.put("shift", shift);
		props.put("targetName", targetName);
		runScript(script, createEvent(props), type2);
	}

	/**
	 *	Evaluates the script in the given scope; script errors are printed, not thrown.
	 */
	private synchronized void evaluate(Scriptable scope, JavaScriptAction script, String sourceName) throws PDFException {
		// Synchronized on the engine, the same lock as getField and initState, so two evaluations
		// on one engine never overlap.
		Context ctx = Context.enter();

		try {
			// A null script evaluates nothing, but runScript still installs and returns the event.
			if (script != null)
				ctx.evaluateString(scope, script.getScript(), sourceName, 1, null);

		} catch (RhinoException e) {
			// Script errors are printed with the script text and not rethrown.
			System.out.println(script.getScript());
			// This also catches the EvaluatorException that JSContextFactory throws at its
			// instruction limit, so a stopped script ends here and the dispatch returns normally.
			e.printStackTrace();
		} finally {
			Context.exit();
		}
	}

	/**
	 * Only runs script if JS active
	 */
	public Event runScript(JavaScriptAction script, Event event, String sourceName) throws PDFException {
		// When initState is false nothing is installed or run, and the caller gets null.
		if (initState()) {
			// The previous "event" is saved and put back afterwards. A script that triggers
			// another dispatch then still sees its own event when control returns.
			Object oldEvent = scope.get("event");
			scope.put("event", scope, event);
			// Evaluated with the Doc object as scope, so the script's top-level this is the
			// document.
			evaluate(doc, script, sourceName);
			// Only "event" is put back: top-level var declarations of the script land on the Doc
			// object and stay there for later scripts of this document.
			scope.put("event", scope, oldEvent);
			// The same Event object is returned, so the caller reads whatever the script changed
			// on it, such as rc or value.
			return event;
		}
		return null;
	}

	/**
	 * The script object of a form field; null for null.
	 */
	public synchronized Field getField(FormNode field) {
		if (field == null)
			return null;
		Field jsField = fields.get(field);
		// A cached object is returned as is, so properties a script sets on a Field survive for
		// later events on the same FormNode.
		if (jsField != null)
			return jsField;

		Context ctx = Context.enter();

		try {
			Object[] args = new Object[] { field };
			jsField = (Field) ctx.newObject(scope, "Field", args);
			// Stored only after construction succeeds.
			fields.put(field, jsField);
			return jsField;
		} finally {
			Context.exit();
		}
	}

	public Event createEvent(Hashtable<String, Object> properties) {
		Context ctx = Context.enter();
		
		try {
			// Adds the current silenceErrors setting to the caller's map.
			properties.put("silenceErrors", JavaScriptSettings.isSilenceErrors());
			
			Object[] args = new Object[] { properties };
			return (Event) ctx.newObject(scope, "Event", args);
		} finally {
			Context.exit();
		}
	}

	public Event dispatchPageOpen(JavaScriptAction script) throws PDFException {
		return dispatchPageEvent(script, OPEN_TYPE);
	}

	public Event dispatchPageClose(JavaScriptAction script) throws PDFException {
		return dispatchPageEvent(script, CLOSE_TYPE);
	}

	/**
	 * Like dispatchDocEvent, but with type Page; the Doc is still the target.
	 */
	private Event dispatchPageEvent(JavaScriptAction script, String type) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", PAGE_TYPE);
		props.put("name", type);
		props.put("target", doc);
		return runScript(script, createEvent(props), type);
	}
	

	
	/**
	 * Asks JavaScriptSettings at most once per handler; stateChecked blocks a second check. A
	 * setState(UNKNOWN) made after the check therefore keeps scripts from running.
	 */
	private synchronized boolean initState() {
		// The state is tested before the check is made, so a state set through setState beforehand
		// is used as is.
		if ((state == State.UNKNOWN) && !stateChecked) {	
			stateChecked = true; // state is now checked
			// Passes the document behind the Doc object; the answer holds for this engine unless
			// setState overrides it.
			if (JavaScriptSettings.shouldEnableJS(doc.getDoc())){
				state = State.ACTIVE;
			} else {
				state = State.INACTIVE;
			}
		}	
		// Only ACTIVE runs scripts; INACTIVE and UNKNOWN both return false.
		if (state == State.ACTIVE)
			return true;
		return false;
	}
	
	/**
	 * Reads the volatile field without locking; it may still be UNKNOWN before the first dispatch.
	 */
	public State getState() {
		return state;
	}

	/**
	 * state is volatile, so getState sees this without locking.
	 */
	public void setState(State active) {
		state = active;	
	}
	
	public boolean hasUnresolvedEnabler() {
		// Can be true only before the first initState check has decided the state.
		if ((state == State.UNKNOWN) && !stateChecked) { 
			// True only while the state is undecided and the configured enabler is the default
			// one.
			return (JavaScriptSettings.getJSEnabler() instanceof DefaultJavaScriptEnabler);
		}
		return false;
	}
	
	/**
	 * True once initState has asked JavaScriptSettings.
	 */
	public boolean isStateChecked() {
		return stateChecked;
	}
}
