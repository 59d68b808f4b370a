package com.solvalio.catalog;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.JavaScriptAction;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.NameTreeUtil;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * This class is responsible for extracting the document-level javascripts from a given JavaScript name tree.
 *
 */
public class JavaScriptNameTree {

	/**
	 * This is the dictionary of the JavaScript in the document's Name tree
	 */
	private PdfDictionary namesDict;

	/**
	 * Insertion order follows the Names array. The map is handed out and replaced by reference,
	 * not copied.
	 */
	private LinkedHashMap<String, JavaScriptAction> scripts;

	/**
	 * A new JavaScriptNameTree for the given JavaScript name tree will extract
	 * all the named JavaScripts. The resulting scripts
	 * can be accessed via the getScripts() method.
	 * @param namesDict  The JavaScript name tree to extract all JavaScripts from, or null
	 * @throws PDFException
	 */
	public JavaScriptNameTree(PdfDictionary namesDict) throws PDFException {
		this.namesDict = namesDict;
		scripts = new LinkedHashMap<String, JavaScriptAction>();

		if (namesDict != null)
			loadScripts(namesDict, Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>()));
	}
	
	
	private void loadScripts(PdfDictionary root, Set<PdfDictionary> visited) throws PDFException {
		if (!visited.add(root))
			return;
		// This node's Names array is read, then each Kids node in turn. A trailing key without a
		// value is skipped, and a repeated name keeps the later script.
		PdfArray names = (PdfArray)root.getResolved("Names");
		if (names != null){
			for (int i = 0; i < names.size(); i += 2){
				PdfByteString name = (PdfByteString)names.getResolved(i);
				
				if (names.size() > i + 1){
					JavaScriptAction script = parseScript(names.getResolved(i+1));
					if (name != null && script != null){
						scripts.put(name.getText(), script);
					}
				}
			}
		}
		PdfArray kids = (PdfArray)root.getResolved("Kids");
		if (kids != null){
			for (int i = 0; i < kids.size(); i++){
				PdfObject kid = kids.getResolved(i);
				if (kid instanceof PdfDictionary)
					loadScripts((PdfDictionary)kid, visited);
			}
		}
	}
	
	private JavaScriptAction parseScript (PdfObject scriptDict) throws PDFException{
		// Case where this script is an action dict
		if (scriptDict instanceof PdfDictionary){
			PdfObject js = ((PdfDictionary)scriptDict).getResolved("JS");
			if (js == null)
				return null;
			else if (js instanceof PdfStream){
				// The JS entry may be a stream, read as decoded text, or a string. Anything else
				// yields null and the entry is dropped.
				return new JavaScriptAction (((PdfStream)js).getDecodedText());
			} else if (js instanceof PdfByteString) {
				return new JavaScriptAction(((PdfByteString) js).getText());
			}
		}
		
		return null;
	}
	
	public LinkedHashMap<String, JavaScriptAction> getScripts(){
		return scripts;
	}
	
	/**
	 * This will overwrite any existing scripts.
	 * @param scripts
	 * @param root
	 * @throws PDFException
	 */
	public void setScripts (LinkedHashMap<String, JavaScriptAction> scripts, PdfDictionary root) throws PDFException{
		this.scripts = scripts;
		// Clearing namesDict makes the first addScript build a fresh tree once the old JavaScript
		// entry is gone from Names.
		this.namesDict = null;
		
		PdfDictionary namesObj = (PdfDictionary)root.getResolved("Names");
		
		if (namesObj != null)
			namesObj.removeIgnoreCase("JavaScript");
			
		Iterator<String> scriptNames = scripts.keySet().iterator();
		
		while (scriptNames.hasNext()){
			String scriptName = scriptNames.next();
			
			PdfDictionary script = new PdfDictionary();
			script.put("JS", new PdfByteString(scripts.get(scriptName).getScript()));
			script.put("S", new PdfName("JavaScript"));
			
			addScript(scriptName, script, root);
		}
	}

	public void addScript(String name, PdfDictionary script, PdfDictionary root) throws PDFException {
		if (namesDict == null) {
			// The Names dictionary and a JavaScript tree are created on first use.
			PdfDictionary namesObj = (PdfDictionary) root.getResolved("Names");

			if (namesObj == null) {
				namesObj = new PdfDictionary();
				root.put("Names", namesObj);
			}

			namesDict = new PdfDictionary();
			namesObj.put("JavaScript", namesDict);
		}

		NameTreeUtil.putName(namesDict, name, script);
	}
}
