/*
 * Converts between PDF action dictionaries and Action objects, and edits action chains in place.
 * Reading starts at collectActions or buildFieldActions, which call createAction for each
 * dictionary and follow Next entries. Page destinations are resolved through NamedDestinations and
 * optional content groups through LayerManager. Writing goes through createActionDict, which emits
 * S, a recursive Next and the type-specific keys, with writeDestination and addDestinationTop
 * building the destination array. pruneDestinations, processNext and setNextAction call one
 * another to strip GoTo actions aimed at a given page dictionary, and the remaining helpers filter
 * form fields by name and search a FilterTreeNode tree.
 */
package com.solvalio.pdf.actions;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.catalog.Destination;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.catalog.PageTreeWalker;
import com.solvalio.common.gui.tree.FilterTreeNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.cache.LayerManager;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfLayer;
import com.solvalio.pdf.support.Messages;
import com.solvalio.util.Diagnostics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class ActionUtil {
	public static final String NEW_WINDOW_KEY = "NewWindow";

	public static final String DEST_KEY = "D";

	public static final String FILE_KEY = "F";

	/**
	 * Parses annotationDict into one Action, appends it, then recurses into Next, which may be a
	 * single dictionary or an array of them; array entries are cast, so each must resolve to a
	 * dictionary. Returns true when this action or any action reached through Next is JavaScript.
	 * Actions are appended depth-first: for A with Next [B, C] and B with Next D, the vector gets
	 * A, B, D, C.
	 */
	public static boolean collectActions(PdfDictionary annotationDict, Vector<? super Action> actions,
			NamedDestinations destinations, LayerManager pdfDoc) throws PDFException {

		boolean bContainsJavascript = false;
		Action action = createAction(annotationDict, destinations, pdfDoc);
		if (action instanceof JavaScriptAction)
			bContainsJavascript = true; // test if it's javascript
		actions.add(action); // add parsed action
		// createAction has already linked a dictionary Next onto the action with setNext; this
		// walk also lists every chained action in the vector, and handles the array form that
		// setNext does not.
		PdfObject nxt = annotationDict.getDirectResolved("Next");
		if (nxt != null) {
			if (nxt instanceof PdfDictionary) {
				PdfDictionary next = (PdfDictionary) nxt;
				if (collectActions(next, actions, destinations, pdfDoc))
					bContainsJavascript = true;
			} else if (nxt instanceof PdfArray) {
				PdfArray array = (PdfArray) nxt;
				for (int i = 0; i < array.size(); i++) {
					PdfDictionary next = (PdfDictionary) array.getResolved(i);
					if (collectActions(next, actions, destinations, pdfDoc))
						bContainsJavascript = true;
				}
			}
		}
		return bContainsJavascript;
	}

	/**
	 * With no NamedDestinations, every destination becomes NoAction, named ones included. Names
	 * and strings are kept unresolved as a named GoTo. An explicit destination is resolved through
	 * toDestination and its fit parameters are copied by applyDestinationFit, and one that cannot
	 * be resolved yields NoAction.
	 */
	public static Action createDestination(PdfObject destObj, NamedDestinations destinations) throws PDFException {
		if (destinations == null)
			return new NoAction();
		else if (destObj instanceof PdfName || destObj instanceof PdfByteString) {
			return new GoToAction(destObj.asString());
		} else {
			Destination dest = destinations.toDestination(destObj);
			if (dest != null) {
				GoToAction action = new GoToAction(dest.getPage());
				applyDestinationFit(action, dest);
				return action;
			} else
				return new NoAction();
		}
	}

	/**
	 * Dispatches on the S entry; a missing S and any unrecognized type both give NoAction. After
	 * the type-specific branch, a dictionary Next is parsed recursively and linked with setNext,
	 * so the returned action carries its whole dictionary chain; an array Next is not linked here.
	 */
	private static Action createAction(PdfDictionary annotationDict, NamedDestinations destinations, LayerManager document)
			throws PDFException {

		Action action = null;
		PdfObject typeObject = annotationDict.getDirectResolved("S");
		if (typeObject == null) {
			action = new NoAction();
		} else if (typeObject.equalsString("GoTo")) {
			action = createDestination(annotationDict.getDirectResolved(DEST_KEY), destinations);
		} else if (typeObject.equalsString("GoToR")) {
			PdfObject destObj = annotationDict.getDirectResolved(DEST_KEY);
			if (destObj instanceof PdfArray) {
				PdfArray destArr = (PdfArray) destObj;
				// The first array element is read as a zero-based page number and stored
				// one-based: D [3 /Fit] gives page 4, and createActionDict subtracts the 1 again
				// when writing. Entries after the page number are not read.
				int page = CharUtils.getInt(destArr.getResolved(0));
				String fileName = getFileSpec(annotationDict.getDirectResolved(FILE_KEY));
				action = new RemoteGoToAction(fileName, page + 1);
				((RemoteGoToAction) action).setNewWindow(newWindowFlag(annotationDict.getDirectResolved(NEW_WINDOW_KEY)));
			} else if (destObj instanceof PdfByteString || destObj instanceof PdfName) {
				action = new RemoteGoToAction(getFileSpec(annotationDict.getDirectResolved(FILE_KEY)), destObj.asString());
			} else {
				action = new NoAction();
			}
		} else if (typeObject.equalsString("URI")) {
			PdfObject uriObj = annotationDict.getDirectResolved("URI");
			// A URI that is not a string yields a UriAction holding null.
			if (uriObj instanceof PdfByteString)
				action = new UriAction(((PdfByteString) uriObj).getString());
			else
				action = new UriAction(null);
		} else if (typeObject.equalsString("Launch")) {
			String fileName = getFileSpec(annotationDict.getResolved(FILE_KEY));
			action = new LaunchAction(fileName);
			((LaunchAction) action).setNewWindow(newWindowFlag(annotationDict.getDirectResolved(NEW_WINDOW_KEY)));
		} else if (typeObject.equalsString("Hide")) {
			Vector<String> names = new Vector<String>();
			// T may be one field name or an array of names; array entries that are not strings are
			// skipped, and any other T leaves the list empty.
			if (annotationDict.getResolved("T") instanceof PdfByteString)
				names.add(((PdfByteString) annotationDict.getResolved("T")).getString());
			else if (annotationDict.getResolved("T") instanceof PdfArray) {
				PdfArray namesArray = (PdfArray) annotationDict.getResolved("T");
				for (int ii = 0; ii < namesArray.size(); ii++)
					if (namesArray.getResolved(ii) instanceof PdfByteString)
						names.add(((PdfByteString) namesArray.getResolved(ii)).getString());
			}
			// H defaults to true, so a Hide action without H hides the named fields.
			boolean hide = true;
			if (annotationDict.getResolved("H") != null && annotationDict.getResolved("H") instanceof PdfBoolean)
				hide = ((PdfBoolean) annotationDict.getResolved("H")).booleanValue();
			action = new HideAction(names, hide);
		} else if (typeObject.equalsString("ResetForm")) {
			action = new ResetFormAction();
			((ResetFormAction) action).setFlags(CharUtils.getInt(annotationDict.getResolved("Flags")));
			// Fields, when present, must resolve to an array; its entries become full field names
			// through toNameList.
			PdfObject fieldObj = annotationDict.getResolved("Fields");
			if (fieldObj != null)
				((ResetFormAction) action).setFieldNames(toNameList((PdfArray) fieldObj));

		} else if (typeObject.equalsString("SetOCGState")) {
			// State is a flat array of state names, each followed by the layer dictionaries it
			// applies to: [/OFF g1 g2 /Toggle g3] becomes two entries, OFF for g1 and g2 and
			// TOGGLE for g3. The array must exist and must start with a name, as each state
			// element is cast.
			PdfArray stateArray = (PdfArray) annotationDict.getResolved("State");
			int index = 0;
			int state = 0;
			PdfObject obj;
			Vector<SetOCGStateAction.StateEntry> states = new Vector<SetOCGStateAction.StateEntry>();
			while (index < stateArray.size()) {
				PdfName stateName = (PdfName) stateArray.getResolved(index);
				// Any name other than Toggle or OFF, ON included, is taken as ON.
				if (stateName.equalsString("Toggle"))
					state = SetOCGStateAction.TOGGLE;
				else if (stateName.equalsString("OFF"))
					state = SetOCGStateAction.OFF;
				else
					state = SetOCGStateAction.ON;

				Vector<PdfLayer> layers = new Vector<PdfLayer>();
				index++;
				boolean done = false;
				// Gathers layer dictionaries up to the next name; entries that are neither names
				// nor dictionaries are skipped. A name followed directly by another name yields an
				// entry with no layers.
				while (!done && index < stateArray.size()) {
					obj = stateArray.getResolved(index);
					if (obj instanceof PdfName) {
						// The name is not consumed, so the outer loop reads it as the next state.
						done = true;
					} else {
						if (obj instanceof PdfDictionary)
							layers.add(document.getOrParseLayer((PdfDictionary) obj));
						index++;
					}
				}
				states.add(new SetOCGStateAction.StateEntry(state, layers));
			}
			action = new SetOCGStateAction(states);
		} else if (typeObject.equalsString("Named")) {
			// N may be a name or a string; anything else gives a NamedAction holding null.
			PdfObject nameObj = annotationDict.getResolved("N");
			if (nameObj instanceof PdfName)
				action = new NamedAction(((PdfName) nameObj).getValue());
			else if (nameObj instanceof PdfByteString)
				action = new NamedAction(((PdfByteString) nameObj).getString());
			else
				action = new NamedAction(null);
		} else if (typeObject.equalsString("JavaScript")) {
			PdfObject jsObj = annotationDict.getResolved("JS");
			if (jsObj != null) {
				// A script held in a stream is decoded to text; any other object is taken through
				// asString.
				if (jsObj instanceof PdfStream) {
					action = new JavaScriptAction(((PdfStream) jsObj).getDecodedText());
				} else
					action = new JavaScriptAction(jsObj.asString());
			} else {
				action = new NoAction();
			}
		} else if (typeObject.equalsString("SubmitForm")) {
			// F may be a plain string or a file specification dictionary, whose own F then
			// supplies the URL when present.
			PdfObject fileSpec = annotationDict.getResolved(FILE_KEY);
			String url = "";
			if (fileSpec != null) {
				url = fileSpec.asString();
				if (fileSpec instanceof PdfDictionary) {
					fileSpec = ((PdfDictionary) fileSpec).getResolved("F");
					if (fileSpec != null) {
						url = fileSpec.asString();
					}
				}
			}

			if (!CharUtils.isEmpty((Object) url)) {
				try {
					URL submissionUrl = new URL(url);
					action = new SubmitFormAction(submissionUrl, CharUtils.getInt(annotationDict.getResolved("Flags")));
				} catch (MalformedURLException e) {

					try {
						URL submissionUrl = new URL("http://" + url);
						action = new SubmitFormAction(submissionUrl, CharUtils.getInt(annotationDict.getResolved("Flags")));
					} catch (MalformedURLException e1) {
					}
				}
			}

			// The fallback keeps the raw text with a localized invalid-URL note appended, so
			// action is a SubmitFormAction from here on, as the cast below requires.
			if (action == null) {
				action = new SubmitFormAction(url + "-" + Messages.bundle.getString("InvalidURL"), //$NON-NLS-1$
						CharUtils.getInt(annotationDict.getResolved("Flags")));
			}

			PdfObject fieldObj = annotationDict.getResolved("Fields");
			if (fieldObj != null)
				((SubmitFormAction) action).setFieldNames(toNameList((PdfArray) fieldObj));

		} else {
			if (Diagnostics.isDebug())
				System.out.println("Unusupported Action in pdfViewer.annots.ActionUtil.createAction: " //$NON-NLS-1$
						+ typeObject.asString());
			action = new NoAction();
		}

		PdfObject nxt = annotationDict.getResolved("Next");
		if (nxt != null && nxt instanceof PdfDictionary)
			action.setNext(createAction((PdfDictionary) nxt, destinations, document));

		return action;
	}

	/**
	 * New Window flag
	 * 
	 * Returns 1 - New Window yes; 0 - New Window no; 2 - New Window not
	 * specified
	 */
	private static int newWindowFlag(PdfObject obj) {
		// Maps NewWindow to a three-state flag: missing gives 2, an explicit false gives 0, and
		// true or any non-boolean value gives 1. createActionDict writes the key back only for 0
		// and 1, so an absent key stays absent.
		if (obj == null) {
			return 2;
		}
		if (obj instanceof PdfBoolean && !((PdfBoolean) obj).booleanValue()) {
			return 0;
		} else
			return 1;
	}

	/**
	 * Based on destination data, set the destination action's fitting mode, left, top and zoom parameters
	 * 
	 * 0 - XYZ : left, top and zoom; 1 - Fit : no additional parameters; 2 - FitH : top; 3 - FitV : top;
	 * 7 - FitR : left and top
	 */
	public static void applyDestinationFit(GoToAction action, Destination destination) {
		// The fit type is compared as a double code. Code 0 (XYZ) maps to fit mode 4, which
		// writeDestination writes back as XYZ with left, top and zoom, while codes 1 to 3 keep
		// their numbers. Code 7 copies left and top but leaves the fit mode as it was, and any
		// other code changes nothing.
		if (destination.getFitType() == 0.0) {
			action.setFitMode(4);
			action.setLeft(destination.getLeft());
			action.setTop(destination.getTop());
			action.setZoom(destination.getZoom());
		} else if (destination.getFitType() == 1.0) {
			action.setFitMode(1);
		} else if (destination.getFitType() == 2.0) {
			action.setFitMode(2);
			action.setTop(destination.getTop());
		} else if (destination.getFitType() == 3.0) {
			action.setFitMode(3);
			action.setTop(destination.getTop());
		} else if (destination.getFitType() == 7.0) {
			action.setLeft(destination.getLeft());
			action.setTop(destination.getTop());
		}
	}

	/**
	 * This returns as string either the String object that is the file spec, or the string of the value of key "F" in a
	 * filespec dictionary.
	 */
	private static String getFileSpec(PdfObject obj) throws PDFException {
		// A dictionary file specification must hold its F as a string, as it is cast; any other
		// object, null included, gives null.
		if (obj instanceof PdfByteString)
			return ((PdfByteString) obj).getString();
		else if (obj instanceof PdfDictionary)
			return ((PdfByteString) ((PdfDictionary) obj).getDirectResolved(FILE_KEY)).getString();
		return null;
	}

	/**
	 * Convert the action to a PdfDictionary
	 */
	public static PdfDictionary createActionDict(Action action, PdfDictionary pageTree) throws PDFException {
		// Builds a fresh dictionary holding Type, S from getTypeName and, recursively, the whole
		// Next chain, then adds the type-specific keys. When pageTree is given, GoTo destinations
		// refer to page objects; otherwise they hold page indices as integers.
		PdfDictionary pdfAction = new PdfDictionary();
		pdfAction.put("Type", new PdfName("Action")); //$NON-NLS-1$ //$NON-NLS-2$

		pdfAction.put("S", new PdfName(action.getTypeName())); //$NON-NLS-1$

		Action next = action.getNext();
		if (next != null) {
			pdfAction.put("Next", createActionDict(next, pageTree)); //$NON-NLS-1$
		}

		if (action instanceof GoToAction) {
			writeDestination((GoToAction) action, pdfAction, pageTree);
		} else if (action instanceof RemoteGoToAction) {
			RemoteGoToAction remoteAction = (RemoteGoToAction) action;
			pdfAction.put(FILE_KEY, new PdfByteString(remoteAction.getFileName()));
			if (remoteAction.getNewWindowFlag() == 1)
				pdfAction.put(NEW_WINDOW_KEY, new PdfBoolean(true));
			else if (remoteAction.getNewWindowFlag() == 0)
				pdfAction.put(NEW_WINDOW_KEY, new PdfBoolean(false));

			// A non-empty named destination wins. Otherwise an explicit array is written with the
			// zero-based page, reversing the +1 applied on reading: fit mode 0 writes XYZ with
			// three nulls, 2 and 3 write FitH or FitV with 0, and every other mode writes Fit.
			if (!CharUtils.isEmpty((Object) remoteAction.getNamedDest())) {
				pdfAction.put(DEST_KEY, new PdfByteString(remoteAction.getNamedDest()));
			} else {
				PdfArray destArray = new PdfArray();
				destArray.add(new PdfInteger(remoteAction.getPageIndex() - 1));
				if (remoteAction.getFitMode() == 0) {
					destArray.add(new PdfName("XYZ"));
					destArray.add(new NullObject());
					destArray.add(new NullObject());
					destArray.add(new NullObject());
				} else if (remoteAction.getFitMode() == 2) {
					destArray.add(new PdfName("FitH"));
					destArray.add(new PdfInteger(0));
				} else if (remoteAction.getFitMode() == 3) {
					destArray.add(new PdfName("FitV"));
					destArray.add(new PdfInteger(0));
				} else
					destArray.add(new PdfName("Fit"));
				pdfAction.put(DEST_KEY, destArray);
			}
		} else if (action instanceof LaunchAction) {
			LaunchAction launchAction = (LaunchAction) action;
			pdfAction.put(FILE_KEY, new PdfByteString(launchAction.getFileName()));
			if (launchAction.getNewWindowFlag() == 1)
				pdfAction.put(NEW_WINDOW_KEY, new PdfBoolean(true));
			else if (launchAction.getNewWindowFlag() == 0)
				pdfAction.put(NEW_WINDOW_KEY, new PdfBoolean(false));
		} else if (action instanceof NoAction) {
			//
		} else if (action instanceof UriAction) {
			pdfAction.put("URI", new PdfByteString(((UriAction) action).getUri()));
		} else if (action instanceof HideAction) {
			HideAction hideAction = (HideAction) action;
			// Exactly one field name is written as a plain string and any other count, zero
			// included, as an array, matching the two forms createAction reads.
			if (hideAction.getFieldNames().size() != 1) {
				PdfArray array = new PdfArray();
				for (int ii = 0; ii < hideAction.getFieldNames().size(); ii++)
					array.add(new PdfByteString(hideAction.getFieldNames().get(ii).toString()));
				pdfAction.put("T", array);
			} else
				pdfAction.put("T", new PdfByteString(hideAction.getFieldNames().get(0).toString()));
			pdfAction.put("H", new PdfBoolean(hideAction.isHidden()));
		} else if (action instanceof ResetFormAction) {
			ResetFormAction formAction = (ResetFormAction) action;
			// Fields and Flags are written only when there is at least one field name, so an empty
			// reset list writes neither key.
			if (formAction.getFieldNames() != null && formAction.getFieldNames().size() > 0) {
				pdfAction.put("Fields", toPdfArray(formAction.getFieldNames()));
				pdfAction.put("Flags", new PdfInteger(formAction.getFlags()));
			}
		} else if (action instanceof NamedAction) {
			pdfAction.put("N", new PdfName(((NamedAction) action).getName()));
		} else if (action instanceof JavaScriptAction) {
			if (((JavaScriptAction) action).getScript() != null)
				pdfAction.put("JS", new PdfByteString(((JavaScriptAction) action).getScript()));
		} else if (action instanceof SubmitFormAction) {
			SubmitFormAction formAction = (SubmitFormAction) action;

			// Uses the parsed URL when present, else the stored raw string, which for an
			// unparseable URL carries the invalid-URL suffix.
			pdfAction.put(FILE_KEY, new PdfByteString(
					formAction.getUrl() != null ? formAction.getUrl().toString() : formAction.getUrlString()));
			pdfAction.put("Flags", new PdfInteger(formAction.getFlags()));
			if (formAction.getFieldNames() != null)
				pdfAction.put("Fields", toPdfArray(formAction.getFieldNames()));
		} else if (action instanceof SetOCGStateAction) {
			Vector states = ((SetOCGStateAction) action).getStates();
			PdfArray stateArray = new PdfArray();
			// Flattens each entry back into its state name followed by its layer dictionaries, the
			// same layout createAction parses.
			for (int ii = 0; ii < states.size(); ii++) {
				SetOCGStateAction.StateEntry entry = (SetOCGStateAction.StateEntry) states.get(ii);
				int state = entry.getState();
				PdfName stateName;
				if (state == SetOCGStateAction.TOGGLE)
					stateName = new PdfName("Toggle");
				else if (state == SetOCGStateAction.OFF)
					stateName = new PdfName("OFF");
				else
					stateName = new PdfName("ON");
				stateArray.add(stateName);
				Vector layers = entry.getLayers();
				for (int jj = 0; jj < layers.size(); jj++) {
					stateArray.add(((PdfLayer) layers.get(jj)).getDictionary());
				}
			}

			pdfAction.put("State", stateArray);
		} else {
			if (Diagnostics.isDebug())
				System.out.println("ActionUtil.getActionDict Unsupported Action Type: " + action.getTypeName()); //$NON-NLS-1$
		}

		return pdfAction;
	}

	/**
	 * Writes D as a string when the action has a non-empty destination name; otherwise as an array
	 * holding the page reference, the fit name and that fit's parameters.
	 */
	private static void writeDestination(GoToAction action, PdfDictionary pdfAction, PdfDictionary pageTree)
			throws PDFException {

		if (!CharUtils.isEmpty((Object) action.getDestName()))
			pdfAction.put(DEST_KEY, new PdfByteString(action.getDestName()));
		else {
			PdfArray destArray = new PdfArray();
			// Without a page tree the page goes in as its index integer; with one, the page object
			// at that index is looked up and written instead.
			if (pageTree == null) {
				destArray.add(new PdfInteger(action.getPage().getPageIndex()));
			} else
				destArray.add(PageTreeWalker.getPageObject(pageTree, action.getPage().getPageIndex()));

			// Mode 1 writes Fit, 2 FitH with a computed top, 3 FitV with the stored top value, 4
			// XYZ with left, computed top and zoom, and any other mode XYZ with a null zoom.
			switch (action.getFitMode()) {
			case 1:
				destArray.add(new PdfName("Fit"));
				break;
			case 2:
				destArray.add(new PdfName("FitH"));
				addDestinationTop(destArray, action);
				break;
			case 3:
				destArray.add(new PdfName("FitV"));
				addOptionalInt(destArray, action.getTop());
				break;
			case 4:
				destArray.add(new PdfName("XYZ"));
				addOptionalInt(destArray, action.getLeft());
				addDestinationTop(destArray, action);
				// A zoom of zero or less is written as null, which in a PDF destination leaves the
				// zoom unchanged; a zoom of 1.5 is written as 1.5.
				if (action.getZoom() <= 0) {
					destArray.add(new NullObject()); // zoom not specified
				} // write the new zoom factor
				else {
					destArray.add(new RealNumber(action.getZoom()));
				}

				break;
			default:
				destArray.add(new PdfName("XYZ")); //$NON-NLS-1$
				addOptionalInt(destArray, action.getLeft());
				addDestinationTop(destArray, action);
				destArray.add(new NullObject()); // zoom not specified
				break;
			}
			pdfAction.put(DEST_KEY, destArray); // In /D
		}
	}

	/**
	 * Turns the action's offset into a page-space top coordinate that depends on page rotation,
	 * after bringing negative rotations into range by adding 360. With media box 0 0 612 792 and
	 * offset 100: rotation 0 gives 792 - 100 = 692, 90 gives 0 + 100 = 100, 180 gives 100 + 0 =
	 * 100, and 270 gives 612 - 100 = 512. A rotation that is not a multiple of 90 keeps the media
	 * box top.
	 */
	private static void addDestinationTop(PdfArray destArray, GoToAction action) {
		int rot = action.getPage().getRotation();
		double top = action.getPage().getMediaBox().getMaxY(); // default
		while (rot < 0)
			rot += 360;
		if (rot % 360 == 0) {
			top = action.getPage().getMediaBox().getMaxY() - action.getOffset();
		} else if (rot % 270 == 0) {
			top = action.getPage().getMediaBox().getMaxX() - action.getOffset();
		} else if (rot % 180 == 0) {
			top = action.getOffset() + action.getPage().getMediaBox().getMinY();
		} else if (rot % 90 == 0) {
			top = action.getOffset() + action.getPage().getMediaBox().getMinX();
		}

		// The int cast truncates toward zero, so 691.8 is written as 691.
		destArray.add(new PdfInteger((int) top));
	}

	/**
	 * A negative value marks the parameter as unset and is written as null; zero and above are
	 * written as integers.
	 */
	private static void addOptionalInt(PdfArray destArray, int value) {
		if (value >= 0) {
			destArray.add(new PdfInteger(value));
		} else {
			destArray.add(new NullObject());
		}
	}

	/**
	 * Returns D only for a GoTo action whose explicit destination array starts with the very
	 * object pgDict, compared by identity. Named destinations and other action types give null. S
	 * must be a name, as it is cast.
	 */
	private static PdfArray findDestArray(PdfDictionary dict, PdfDictionary pgDict) throws PDFException {
		PdfName type = (PdfName) dict.getDirectResolved("S"); //$NON-NLS-1$
		if (type == null)
			return null;
		if (type.equalsString("GoTo")) { //$NON-NLS-1$
			PdfObject dest = dict.getResolved(DEST_KEY);
			if (dest == null)
				return null;

			if (dest instanceof PdfArray && ((PdfArray) dest).getResolved(0) == pgDict)
				return (PdfArray) dest;
		}
		return null;
	}

	/**
	 * Prunes the Next of dict in place and returns whatever Next remains, or null when none is
	 * left. A dictionary Next goes through setNextAction, which may replace or drop it, so the key
	 * is read again afterwards; an array Next emptied by pruning is removed from dict.
	 */
	private static PdfObject processNext(PdfDictionary dict, PdfDictionary pgDict) throws PDFException {
		PdfObject obj = dict.getDirectResolved("Next"); //$NON-NLS-1$
		if (obj instanceof PdfDictionary) {
			setNextAction(dict, "Next", (PdfDictionary) obj, pgDict); //$NON-NLS-1$
			obj = dict.getDirectResolved("Next"); //$NON-NLS-1$	
		} else if (obj instanceof PdfArray) {
			pruneDestinations((PdfArray) obj, pgDict);
			if (((PdfArray) obj).size() == 0) {
				dict.removeIgnoreCase("Next");
				obj = null;
			}
		}
		return obj;
	}

	/**
	 * Removes every GoTo action that targets pgDict from the array. A removed action that has a
	 * remaining Next is replaced by that Next. Nested arrays emptied by pruning are dropped. The
	 * loop walks backwards so that remove2 does not shift entries not yet visited.
	 */
	public static void pruneDestinations(PdfArray nextArray, PdfDictionary pgDict) throws PDFException {
		for (int ii = nextArray.size() - 1; ii >= 0; ii--) {
			PdfObject candidate = nextArray.getResolved(ii);
			if (candidate instanceof PdfArray) {
				PdfArray array = (PdfArray) candidate;
				pruneDestinations(array, pgDict);
				if (array.size() == 0)
					nextArray.remove2(ii);
			} else if (candidate instanceof PdfDictionary) {
				PdfDictionary dict = (PdfDictionary) candidate;
				PdfObject nx = processNext(dict, pgDict);
				PdfArray destArray = findDestArray(dict, pgDict);
				// An action that does not target pgDict stays in place, its own Next chain already
				// pruned by processNext. A matching action is replaced by its remaining Next,
				// which may be a dictionary or an array, or removed when it has none.
				if (destArray == null) {

				} else if (nx != null) {
					nextArray.set(ii, nx);
				} else {
					nextArray.remove2(ii);
				}
			}
		}
	}

	/**
	 * Prunes the chain of nextDict first, then, if nextDict itself is a GoTo to pgDict, splices it
	 * out of dict under nextKey. For example, if A.Next is B, B goes to the page and B.Next is C
	 * going elsewhere, then A.Next becomes C; if B had no Next, A loses its Next key.
	 */
	public static void setNextAction(PdfDictionary dict, String nextKey, PdfDictionary nextDict, PdfDictionary pgDict) throws PDFException {
		PdfObject obj = processNext(nextDict, pgDict);
		PdfArray destArray = findDestArray(nextDict, pgDict);
		if (destArray == null) {

		} else if (obj != null) {
			dict.put(nextKey, obj);
		} else
			dict.removeIgnoreCase(nextKey);
	}

	/**
	 * Return all forms fields that are NOT included in nameArray if flag is true or are included in nameArray if flag false
	 */
	public static Vector<FormNode> filterAnnotations(boolean flag, PdfArray nameArray, Vector<FormNode> formFields)
			throws PDFException {

		// A null name array returns the given vector itself, unfiltered.
		if (nameArray == null) {
			return formFields;
		}

		Vector<FormNode> filteredNodes = new Vector<FormNode>();
		List<String> names = toNameList(nameArray);
		for (int x = 0; x < formFields.size(); x++) {
			// The condition equals flag XOR match: with flag true only unmatched fields pass, with
			// flag false only matched ones.
			if ((!flag || !isNameInList(names, formFields.get(x).getFullName()))
					&& (flag || isNameInList(names, formFields.get(x).getFullName()))) { // (flag XOR
																							// isNameInList(..))
				filteredNodes.add(formFields.get(x));
			}
		}

		return filteredNodes;
	}

	/**
	 * A name matches a field with the same full name or any field below it: "a" matches "a" and
	 * "a.b.c" but not "ab".
	 */
	private static boolean isNameInList(List<String> names, String nodeName) {

		for (int x = 0; x < names.size(); x++) {
			String name = names.get(x);

			if (name.equals(nodeName) || nodeName.startsWith(name + ".")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each key of the dictionary maps to an action dictionary, cast so every value must be one,
	 * and that chain is collected into its own vector; a key whose value is null still gets an
	 * empty vector. JavaScript found in any chain turns scriptsAllowed on; it is never turned off
	 * here.
	 */
	public static FieldActions buildFieldActions(PdfDictionary dictionary, BaseDocument document,
			NamedDestinations destinations, LayerManager pDoc) throws PDFException {
		if (dictionary == null)
			return null;

		FieldActions fieldActions = new FieldActions();
		Enumeration<?> keys = dictionary.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			PdfDictionary fa = (PdfDictionary) dictionary.getResolved(key);
			Vector<Action> actions = new Vector<Action>();
			if (fa != null && collectActions(fa, actions, destinations, pDoc)) {
				// Flag for updating scriptsAllowed. If any action is JS then turn on this flag
				document.setScriptsAllowed(true);
			}
			fieldActions.put(key, actions);
		}
		// Clears the modified flag after the puts above, so a freshly built FieldActions reads as
		// unmodified.
		fieldActions.setModified(false);

		return fieldActions;
	}

	/**
	 * Strings are taken as names directly and field dictionaries as their built full names; any
	 * other entry is skipped.
	 */
	private static List<String> toNameList(PdfArray pdfArray) throws PDFException {
		List<String> nameList = new Vector<String>();
		for (int x = 0; x < pdfArray.size(); x++) {
			PdfObject obj = pdfArray.getResolved(x);
			if (obj instanceof PdfByteString) {
				nameList.add(((PdfByteString) obj).getString());
			} else if (obj instanceof PdfDictionary) {
				nameList.add(FormField.buildFullName(((PdfDictionary) obj)));
			}
		}
		return nameList;
	}

	/**
	 * A null list gives null and an empty list an empty array.
	 */
	public static PdfArray toPdfArray(List<String> fields) throws PDFException {
		if (fields == null)
			return null;

		PdfArray array = new PdfArray();
		for (int x = 0; x < fields.size(); x++) {
			array.add(new PdfByteString(fields.get(x)));
		}
		return array;
	}

	/**
	 * Depth-first search that stops at the first matching node; a null root gives false.
	 */
	public static boolean anyNodeMatches(FilterTreeNode root) {
		if (root == null) {
			return false;
		}
		if (root.isMatch()) {
			return true;
		}

		Enumeration children = root.children();
		while (children.hasMoreElements()) {
			if (anyNodeMatches((FilterTreeNode) children.nextElement())) {
				return true;
			}
		}

		return false;
	}

}
