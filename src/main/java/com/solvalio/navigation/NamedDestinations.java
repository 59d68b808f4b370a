package com.solvalio.navigation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.NameTree;
import com.solvalio.pdf.util.ValueUtil;
import com.solvalio.pdf.action.util.ActionPruner;
import com.solvalio.pdf.page.PdfPage;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.objects.PdfNull;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfReference;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

/**
 * This class is responsible for extracting the document-level destinations from a given 
 * PDFCatalog.
 *
 */
public class NamedDestinations 
{
	
	/**
	 * This is the dictionary of the Dests elements within the document catalog
	 */
	private PdfDictionary destsDict;

	/**
	 * The dictionary of Dests elements within the document's Name tree
	 */
	private PdfDictionary namesDests;

	
	/**
	 * The document associated with this configuration
	 */
	private PageSource document;

	/**
	 * The dest element's key
	 */
	private static final String destKey = "D";
	
	/**
	 * The key for the Dests in the document's catalog
	 */
	private static final String destsKey =  "Dests";
	
	/**
	 * The key for the OpenAction in the catalog
	 */
	private static final String openActionKey = "OpenAction";
	
	/**
	 * A Vector of the names of the document destinations.  This member is only populated if
	 * getDestinationNames is called.
	 */
	private Vector<String> destNames = null;
    
    /**
     * Display the page at the dest array's left and top position and zoom.
     */
    public static final int TYPE_XYZ = 0;
    
    /**
     * Fit the page in the window
     */
    public static final int TYPE_FIT = 1;

    /**
     * Fill the window with the page's width defined by the dest array's top parameter
     */
    public static final int TYPE_FIT_H = 2;
    
    /**
     * Fill the window with the page's height defined by the dest array's left parameter
     */
    public static final int TYPE_FIT_V = 3;
    
    /**
     * Fit the page's bounding box into the window
     */
    public static final int TYPE_FIT_B = 4;
    
    /**
     * Fill the window with the bounding box's width defined by the array's top parameter
     */
    public static final int TYPE_FIT_BH = 5;
    
    /**
     * Fill the window with the bounding box's height defined by the array's left parameter 
     */
    public static final int TYPE_FIT_BV = 6;
    
    /**
     * Fill the window with a rectangle defined by the dest array's parameters
     */
    public static final int TYPE_FIT_R = 7;
	
	/**
	 * A new NamedDestinations for the given root catalog keeps the catalog's Dests dictionary
	 * and the Dests of the catalog's Names dictionary.  The names of the destinations
     * can be accessed via the getDestinationNames method.
	 * @param root  The root catalog to read the destinations from
	 * @param document
	 * @throws PDFException
	 */
	public NamedDestinations (PdfDictionary root, PageSource document) throws PDFException {
		this.document = document;
		PdfObject destsObj = root.get(destsKey);
		// A Dests entry that is not a dictionary is ignored. destsDict then stays null and every
		// lookup falls through to the name tree.
		if (destsObj instanceof PdfDictionary){
			destsDict = (PdfDictionary)destsObj;
		}
		
		// Either field may stay null, and both do for a document without named destinations.
		PdfObject namesObj = root.get("Names");
		if (namesObj instanceof PdfDictionary){
			PdfObject namesDestsObj = ((PdfDictionary)namesObj).get(destsKey);
			if (namesDestsObj instanceof PdfDictionary){
				namesDests = (PdfDictionary)namesDestsObj;
			}
		}
	}
	
	/**
	 * Parse the given PDFObject for the page it references.
	 * @param object
	 * @return The page pointed to by the given object.
	 * @throws PDFException 
	 */
	public static PdfPage resolvePage (PdfObject object, PageSource source) throws PDFException{
		PdfPage page = null;
		// A reference resolves through the page source. A number is taken as a page index and
		// accepted only when greater than 0 and less than the page count, so for 10 pages only 1
		// to 9 resolve. Any other object gives null.
		if (object instanceof PdfReference){
			page = source.getPage ((PdfReference)object);		
		} else {
			if (object instanceof PdfNumber){
				int pageNum = object.intValue();
				if (pageNum > 0 && pageNum < source.getPageCount())
					page = source.getPage (pageNum);
			}					
		}
		return page;
	}
	
	/**
	 * Search the Dests dictionary for the destination with this name
	 * @param key The name of the destination to find
	 */
	private Destination findDestination (String key) throws PDFException {
		// Only the catalog's Dests dictionary is searched here. parseDestination searches the name
		// tree separately.
		if (destsDict != null){
			PdfObject destObj = destsDict.get(key);
			if (destObj != null){
				return parseDestination (destObj);
			}
		}
		return null;
	}
	
	/**
	 * Search the given node for the destination with the given name.  If the destination
	 * is not found in this node, recursively search each kid and return the first definition
	 * @param name The name of the destination to search for
	 * @param nameTreeNode The current node to search for the name definition 
	 * @return The destination, or null.
	 */
	private Destination searchNameTree (String name, PdfDictionary nameTreeNode) throws PDFException{
		// Each search gets its own visited set, so a node reached twice through a cycle or a
		// shared kid is searched once and the recursion ends.
		return searchNameTree (name, nameTreeNode, newNodeSet());
	}
	
	private static Set<PdfObject> newNodeSet (){
		// Membership is by object identity, not equals, so only the very same node object counts
		// as visited.
		return Collections.newSetFromMap (new IdentityHashMap<PdfObject, Boolean>());
	}
	
	private Destination searchNameTree (String name, PdfDictionary nameTreeNode, Set<PdfObject> visited) throws PDFException{
		if (!visited.add (nameTreeNode))
			return null;
		
		PdfObject limitObj = nameTreeNode.get("Limits");

		// If there is a limit, skip this node when the name lies outside it.
		if (limitObj != null && limitObj instanceof PdfArray){
			PdfArray limitArr = (PdfArray)limitObj;
			// Limits is [low high]. A name that sorts below low or above high by String.compareTo
			// cannot be in this subtree, so the node is skipped. A Limits array with fewer than
			// two entries does not prune.
			if (limitArr.size() >= 2){
				String lowLimit = limitArr.get(0).stringValue();
				String highLimit = limitArr.get(1).stringValue();

				if (name.compareTo (lowLimit) < 0 || name.compareTo (highLimit) > 0)
					return null;
			}
		}
		
		PdfArray names = (PdfArray)nameTreeNode.get("Names");
		
		// Find the particular name
		if (names != null){
			// Names holds key/value pairs. Stopping before size() - 1 skips a trailing key without
			// a value, and the first matching key wins.
			for (int i = 0; i < names.size() - 1; i += 2){
				String nameObj = names.get(i).stringValue();
				if (nameObj.equals (name)){					
					return parseDestination (names.get(i+1));				
				}
			}
		}
		
		PdfArray kids = (PdfArray)nameTreeNode.get("Kids");
		
		if (kids != null){
			// Kids are searched in order and the first hit is returned. A node with neither a
			// match nor kids gives null.
			for (int i = 0; i < kids.size(); i++){
				PdfDictionary kidRef = (PdfDictionary)kids.get(i);
				Destination res = searchNameTree (name, kidRef, visited);
				if (res != null)
					return res;
			}
			return null;
		} else
			return null;
	}
	
	/**
	 * Parse the given object for the Destination it defines.
	 * @param destination
	 * @return The Destination associated with this object, or null
	 * @throws PDFException 
	 */
	public Destination parseDestination (PdfObject destination) throws PDFException{
		// Case where this destination is a direct array 
		if (destination instanceof PdfArray){
			PdfArray destArr = (PdfArray)destination;
            
			// The first element in the array is a reference to the page
            PdfPage page = null;
			if (destArr.size() > 0)
                page = resolvePage (destArr.getRaw (0), document);
				
			
			double pageInfo[] = parseDestinationArray (destArr);
			
			if (page != null && pageInfo != null)
				return new Destination (page, pageInfo);
			else return null;
			// Case where this destination is in a dict with a D key
		}else if (destination instanceof PdfDictionary){
			// A dictionary destination carries its array under D. A missing or empty D array gives
			// null.
			PdfArray destArr = (PdfArray)((PdfDictionary)destination).get(destKey);
            if (destArr == null || destArr.size() <= 0)
                return null;
            
            PdfPage page = resolvePage (destArr.getRaw(0), document);
            double pageInfo[] = parseDestinationArray (destArr);
            
            if (page != null && pageInfo != null)
                return new Destination (page, pageInfo);
            else return null;
            
			// Case where this references a destination in one of Dests dictionary		
		}else if (destination instanceof PdfString || destination instanceof PdfName){
			// A string or name is an indirect destination. The Dests dictionary is tried first, so
			// it wins over a name tree entry with the same name.
			String ref = destination.stringValue();
			Destination res = findDestination (ref);
            if (res == null && namesDests != null)
                res = searchNameTree (ref, namesDests);
            
            return res;
        
		} else 
			return null;
	}
	
	/**
	 * Return a Vector<String> of the document's destination names
	 * @return A Vector<String> of the document's destination names or null if no destinations are defined
	 */
	public Vector<String> getDestinationNames () throws PDFException{
		// The name list is built once. After that, addDestination, removeDestination and
		// renameDestination keep it in step rather than rebuilding it.
		if (destNames == null){
			if (namesDests != null){
				destNames = new Vector<String> ();
				// Name tree names come first, then the Dests keys in the dictionary's enumeration
				// order.
				NameTree.collectNames (destNames, namesDests);
			}
			if (destsDict != null && destsDict.size() > 0){
                if (destNames == null)
                    destNames = new Vector<String> (destsDict.size());
                
				Enumeration elements = destsDict.keys();
				
				while (elements.hasMoreElements()){
					String key = (String)elements.nextElement();
                    
					destNames.add (key);
				}
			}
		}
		// A copy is handed out so callers cannot change the cached list. Null means neither source
		// held any name when the list was built.
		return (destNames != null) ? (Vector)destNames.clone() : destNames;
	}
	
    /**
     * Delete the destination with this name from the document's record of destination names.  The 
     * name may exist in either the Dests dictionary or the document's Name Tree.  This method
     * will search both and remove the name where found.  If, after deleting the destination with
     * the given name the Dests dictionary or Name Tree is empty up the tree will be deleted as 
     * well.
     * @param destName  The destination name to delete
     */
    public void removeDestination (String destName, PdfDictionary root) throws PDFException{
    	if (destsDict != null){
	    	// The name is removed from both sources, since it may be defined in either.
	    	destsDict.remove (destName);
	    	// If this is the last destination for this doc, then delete Dests from the root catalog
	    	if (destsDict.size() == 0){
	    		// An emptied Dests dictionary is dropped from the catalog and the field cleared,
	    		// so later calls skip it.
	    		root.remove (destsKey);
	    		destsDict = null;
	    	}
    	}
    	
    	if (namesDests != null){
    		NameTree.removeName (namesDests, destName);
	    	// If this is the last destination for this name dictionary, then delete Dests from the root catalog
    		if (namesDests.size() == 0){
    			// This expects the catalog still to hold the Names dictionary that namesDests was
    			// read from. A Names dictionary left empty is removed as well.
    			PdfDictionary namesObj = (PdfDictionary)root.get("Names");
    			namesObj.remove (destsKey);
    			namesDests = null;
    			
    			if (namesObj.size() == 0){
    				root.remove ("Names");
    			}
    		}
    	}
    	
    	if (destNames != null)
	    	destNames.remove (destName);
    }
    
    /**
     * Add a new destination to the document.  If no names dictionaries currently exist, then
     * the whole tree above up through the NameTree will be created.  The name for this destination
     * will be updated in the names vector as well that were retrieved in getDestinationNames()
     * @param name
     * @param destination
     * @throws PDFException
     */
    public void addDestination (String name, PdfDictionary destination, PdfDictionary root) throws PDFException {
    	// A name tree is created only when neither source exists. With an existing Dests
    	// dictionary and no tree, new names go into Dests.
    	if (namesDests == null && destsDict == null){
    		PdfDictionary namesObj;
    		
    		namesObj = (PdfDictionary)root.get("Names");
    		
    		if (namesObj == null){
    			namesObj = new PdfDictionary();
    			root.put ("Names", namesObj);
    		}
    		
    		namesDests = new PdfDictionary();
    		namesObj.put (destsKey, namesDests);
    	}
    	
    	// The name tree is preferred whenever it exists, so a document with both never gets new
    	// Dests entries.
    	if (namesDests != null)
    		NameTree.addName (namesDests, name, destination);
    	else if (destsDict != null)
    		destsDict.put (name, destination);
    	
    	if (destNames != null){
    		// The name is inserted before the first cached name that sorts after it by
    		// compareNameKeys, which keeps an ordered list ordered. An equal name goes after the
    		// existing one.
    		for (int i = 0; i < destNames.size(); i++){
    			int compType = NameTree.compareNameKeys (new PdfString (name), new PdfString (destNames.get(i))); 
    			if (compType < 0){
    				destNames.insertElementAt (name, i);
    				return;
    			}
    		}
    		
    		// Didn't find a match, so this name comes after the last element
    		destNames.add (name);
    	}
    }
    
    /**
     * Rename an existing destination with a new name.  This method will update either the catalog's Dests
     * dict or the Names Dests, whichever one is being used
     * @param oldName The name destination name to change
     * @param newName
     * @throws PDFException
     */
    public void renameDestination (String oldName, String newName) throws PDFException{
    	if (namesDests != null){
    		// Get the val associated with oldName, delete that entry and add this val pointed to by new name
    		PdfObject val = NameTree.getNamedValue (namesDests, oldName);
    		NameTree.removeName (namesDests, oldName);
    		NameTree.addName (namesDests, newName, val);
    	} else if (destsDict != null){
    		PdfObject val = destsDict.getEntry (oldName);
    		destsDict.remove (oldName);
    		destsDict.set(newName, val);
    	}
    	
    	if (destNames != null){
    		// The old name is dropped and the new one inserted at its sort position, the same way
    		// addDestination places names.
    		destNames.remove (oldName);
    		for (int i = 0; i < destNames.size(); i++){
    			int compType = NameTree.compareNameKeys (new PdfString (newName), new PdfString (destNames.get(i)));
    			if (compType < 0){
    				destNames.insertElementAt (newName, i);
    				return;
    			}
    		}
    		
    		// Didn't find a match, so this name comes after the last element
    		destNames.add (newName);
    	}
    }
    
    /**
     * A helper method to check for array bounds while parsing
     * @param basicDest
     * @param i
     * @return The element at the given index or <code>null</code> if none exists
     * @throws PDFException
     */
    private static PdfObject getItemAt (PdfArray basicDest, int i) throws PDFException{
        // An out-of-range index gives null instead of throwing, so short arrays parse with default
        // values.
        if (basicDest.size() > i)
            return (basicDest.get(i));
        return null;
    }
    
    /**
     * Parse the given array for the parameters associated with the destination type 
     * and return the relevant information in a double array.
     * @param basicDest
     * @return The parsed info, or an XYZ entry without parameters if the type is missing or unknown
     * @throws PDFException
     */
    public static double[] parseDestinationArray (PdfArray basicDest) throws PDFException{
    	PdfObject type = getItemAt (basicDest, 1);
    	
    	// Element 1 is the fit type. A missing, null or unknown type gives XYZ with every
    	// parameter -1, and -1 stands for an absent value throughout the result.
    	if (type == null || type instanceof PdfNull)
    		return new double[] {TYPE_XYZ, -1, -1, -1};
    	
    	String typeName = type.stringValue();
    	
    	// The result is the type constant followed by that type's parameters. For example, [page
    	// /FitH 500] gives {2, 500} and [page /Fit] gives {1}. XYZ always carries three
    	// parameters: left, top and zoom.
    	if (ValueUtil.sameText (typeName, "XYZ"))
    		return new double[] {TYPE_XYZ, ValueUtil.toDouble (getItemAt (basicDest, 2), -1), ValueUtil.toDouble (getItemAt(basicDest,3), -1), ValueUtil.toDouble (getItemAt(basicDest,4), -1)};
		else if (ValueUtil.sameText (typeName, "Fit"))
			return new double[] {TYPE_FIT};
		else if (ValueUtil.sameText (typeName, "FitB"))
			return new double[] {TYPE_FIT_B};
		else if (ValueUtil.sameText (typeName, "FitH"))
			return new double[] {TYPE_FIT_H, ValueUtil.toDouble (getItemAt(basicDest, 2), -1)};
		else if (ValueUtil.sameText (typeName, "FitV"))
			return new double[] {TYPE_FIT_V, ValueUtil.toDouble (getItemAt(basicDest, 2), -1)};
		else if (ValueUtil.sameText (typeName, "FitBH"))
			return new double[] {TYPE_FIT_BH, ValueUtil.toDouble (getItemAt(basicDest, 2), -1)};
		else if (ValueUtil.sameText (typeName, "FitBV"))
			return new double[] {TYPE_FIT_BV, ValueUtil.toDouble (getItemAt(basicDest, 2), -1)};
		else if (ValueUtil.sameText (typeName, "FitR"))
			return new double[] {TYPE_FIT_R, ValueUtil.toDouble (getItemAt(basicDest, 2), -1), ValueUtil.toDouble (getItemAt(basicDest, 5), -1), -1};
        else
    		return new double[] {TYPE_XYZ, -1, -1, -1};
    }
    
    /**
     * Merge the source destinations into the target destinations.  This may require
     * renaming destinations in the source if the same destination name already exists
     * in the target.  In this case, you must also treat the source similar to the 
     * actual document, walking through all pages, bookmarks, etc. to update the new
     * name references into the source
     * @param targetDests
     * @param sourceDests
     * @param refMap The map used to translate references of the copied destinations
     * into the objects of the target document.
     * @throws PDFException
     */
    public static void mergeDestinations (PdfDictionary targetDests, PdfDictionary sourceDests, Hashtable<PdfObject, PdfReference> refMap) throws PDFException{
    	// Collects old-to-new names from both the Dests dictionary and the name tree, so
    	// references in the source can be rewritten in one pass at the end.
    	Hashtable<String, String> renamedDests = new Hashtable<String, String>();
		
    	PdfDictionary basicSourceDests = (PdfDictionary)sourceDests.lookup(destsKey);
    	
    	if (basicSourceDests != null){
    		PdfDictionary basicTargetDests = (PdfDictionary)targetDests.lookup(destsKey);
    		
			if (basicTargetDests == null){
				basicTargetDests = new PdfDictionary();
				targetDests.put (destsKey, basicTargetDests);
			}
			
	    	PdfDictionary destList = basicSourceDests;
	    	Enumeration<String> destNames = destList.keys();
	    	
	    	while (destNames.hasMoreElements()){
	    		String destName = destNames.nextElement();
	    		PdfObject destDef = destList.get(destName);
	    		
	    		if ((destDef instanceof PdfArray)){
	    			// The copy is made before remapping, so the source document keeps its own
	    			// references.
	    			destDef = ((PdfArray)destDef).copy();
	    			((PdfArray)destDef).remapReferences(refMap);
	    		} else if (destDef instanceof PdfDictionary){
	    			destDef =((PdfDictionary)destDef).copy();
	    			((PdfDictionary)destDef).remapReferences(refMap);
	    		}
	    		
	    		PdfObject existingDestDef = basicTargetDests.get (destName);
	    		// A clash with a name already in the target renames the source entry. Source
	    		// entries added earlier in this loop also count as existing.
	    		if (existingDestDef != null){
	    			String newName = uniqueDestinationKey(basicTargetDests, destName);
	    			renamedDests.put (destName, newName);
	    			destName = newName;
	    		}
	    		
	    		basicTargetDests.put (destName, destDef);
	    	}
    	}
    	
    	PdfDictionary basicSourceNames = (PdfDictionary)sourceDests.lookup("Names");
    	
    	if (basicSourceNames != null){
	    	PdfDictionary sourceNames = (PdfDictionary)basicSourceNames.get(destsKey);
	    	
	    	if (sourceNames != null){
	    		// The tree is copied before remapping, so the source's name tree keeps its own
	    		// references.
	    		sourceNames = (PdfDictionary)sourceNames.copy();
	    		sourceNames.remapReferences (refMap);
	    		PdfDictionary targetNames = (PdfDictionary)targetDests.lookup("Names");
	    		
	    		if (targetNames == null){
	    			targetNames = new PdfDictionary();
	    			targetDests.put ("Names", targetNames);
	    		}
	    		
	    		PdfDictionary basicTargetNames = (PdfDictionary)targetNames.get (destsKey);
	    		
	    		if (basicTargetNames == null){
	    			basicTargetNames = new PdfDictionary();
	    			targetNames.put (destsKey, basicTargetNames);
	    		}
	    		// mergeNameTree returns the renames it made for clashing keys, and they join those
	    		// collected from the Dests dictionary.
	    		renamedDests.putAll(NameTree.mergeNameTree (basicTargetNames, sourceNames));
	    		
	    	}
    	}
    	
    	// Rewrites the references inside the source catalog's open action, outlines and pages so
    	// they use the new names.
    	if (renamedDests.size() > 0)
    		remapDestinations (sourceDests, renamedDests);
    }
    
    /**
     * Appends _0, _1 and so on until the key is free. For example, with intro and intro_0 already
     * taken, intro becomes intro_1.
     */
    private static String uniqueDestinationKey (PdfDictionary basicTargetDests, String destName) throws PDFException{
    	int i = 0;
    	String newName = destName + "_" + i;
    	
    	while (basicTargetDests.get(newName) != null){
    		i++;
    		newName = destName + "_" + i;
    	}
    	
    	return newName;
    }
    
    /**
     * Update all destination name references in the given root to match those in the 
     * given hashmap.  This is for when destinations have been renamed to make their 
     * keys unique.
     * @param root
     * @param renamedDests
     * @throws PDFException
     */
    private static void remapDestinations (PdfDictionary root, Hashtable<String, String> renamedDests) throws PDFException{
    	// Search the OpenAction...
    	PdfObject openAction = root.lookup(openActionKey);
    	
    	if (openAction != null && openAction instanceof PdfDictionary){
    		remapActions ((PdfDictionary)openAction, renamedDests);
    	}
    	
    	// Search the outlines
    	PdfDictionary outlines = (PdfDictionary)root.lookup("Outlines");
    	
    	if (outlines != null){
    		remapOutlines (outlines, renamedDests);
    	}
    	
    	// Search the annots on each page...
		PageTree.visitPages ((PdfDictionary)root.lookup("Pages"), new PageTree.PageVisitor(){
			@Override
			public void visit (PdfDictionary pageDict) throws PDFException{

				PdfArray annotations = (PdfArray)pageDict.get("Annots");
				if (annotations != null){
					remapAnnotations (annotations, renamedDests); 	
				}
				
				// Check the additional actions of the page
				PdfDictionary  additionalActions = (PdfDictionary)pageDict.get("AA");
				if (additionalActions != null){
					remapActions ((PdfDictionary)additionalActions.lookup("O"), renamedDests);
					remapActions ((PdfDictionary)additionalActions.lookup("C"), renamedDests);
				}
			}
		});
    }
    
    private static void remapAnnotations (PdfArray annots, Hashtable<String, String>renamedDests) throws PDFException{
    	for (int i = 0; i < annots.size(); i++){
			PdfDictionary annot = (PdfDictionary)annots.get(i);
			// Only link annotations carry a Dest entry, but every annotation's A and AA actions
			// are checked. Each annotation must have a Subtype name.
			if (((PdfName)annot.get("Subtype")).matches("Link")){
				remapDestinationRef (annot, "Dest", renamedDests);
			}
			
			// Check the action of the annotation as well
			remapActions((PdfDictionary)annot.get("A"), renamedDests);
			
			// Check the objects additional action
			PdfDictionary additionalActions = (PdfDictionary)annot.get("AA");
			if (additionalActions != null){
				remapActions ((PdfDictionary)additionalActions.lookup("E"), renamedDests);
				remapActions ((PdfDictionary)additionalActions.lookup("X"), renamedDests);
				remapActions ((PdfDictionary)additionalActions.lookup("D"), renamedDests);
				remapActions ((PdfDictionary)additionalActions.lookup("U"), renamedDests);
				remapActions ((PdfDictionary)additionalActions.lookup("Fo"), renamedDests);
				remapActions ((PdfDictionary)additionalActions.lookup("Bl"), renamedDests);
			}
		}
    }
    
    private static void remapOutlines (PdfDictionary outlineItem, Hashtable<String, String> renamedDests) throws PDFException{
    	remapOutlines (outlineItem, renamedDests, newNodeSet());
    }
    
    private static void remapOutlines (PdfDictionary outlineItem, Hashtable<String, String> renamedDests, Set<PdfObject> visited) throws PDFException{
    	// The visited set stops cycles through First and Next links. A Next that is neither
    	// absent, null nor a dictionary aborts with a PDFException.
    	if (!visited.add (outlineItem))
    		return;
    	
		remapDestinationRef (outlineItem, "Dest", renamedDests);
		
		// Check the action of the outline and process any of its kids
		remapActions ((PdfDictionary)outlineItem.get("A"), renamedDests);
		
		// Children are reached by following First and then each Next sibling, depth first.
		PdfDictionary kid = (PdfDictionary)outlineItem.lookup("First");
		while (kid != null && !visited.contains (kid)){
			remapOutlines (kid, renamedDests, visited);
			PdfObject sibling =  kid.lookup("Next");
			
			if (sibling == null || sibling instanceof PdfNull)
				kid =  null;
			else if (sibling instanceof PdfDictionary)
				kid = (PdfDictionary)sibling;
			else
				throw new PDFException ("Invalid bookmark tree.");
		}
    }

    /**
	 * Check if the destination array under the given key points to a page outside the given targets.
	 * If it does, replace the entry with a null object. 
	 * @param liveTargets - the pages that may still be linked to.  
	 * @throws PDFException 
	 */
    public static void clearStaleDestination(PdfDictionary dict, String key, Set<PdfObject> liveTargets) throws PDFException {
		PdfObject dest = dict.get(key);
		
		if (dest == null)
			return;
	
		if (dest instanceof PdfArray) {
			// Element 0 is compared as the raw reference, so the set must hold references. The
			// entry is set to a null object rather than removed. Named destinations, given as
			// strings or names, are left alone.
			if (((PdfArray)dest).size() > 0 && ! liveTargets.contains(((PdfArray)dest).getRaw(0)))
				// "Dest" points to an extracted page: make dest a null object to mark for GC.
				dict.set(key, new PdfNull());
		}

	}

	/**
	 * Check if a GoTo action, or any action following it, points to a page outside the given targets.
	 * If it does, clear its "D" entry. 
	 * @param liveTargets - the pages that may still be linked to.  
	 * @throws PDFException 
	 */
	public static void clearGoToActions(PdfObject action, Set<PdfObject> liveTargets) throws PDFException {
		// Nothing to do if action is not a dictionary, or is a null object..
		if (action == null || !(action instanceof PdfDictionary))
			return;

		PdfDictionary dict = (PdfDictionary) action;
		
		// Only GoTo actions carry a D destination, and S must be a name.
		if (((PdfName)dict.get("S")).matches("GoTo"))
			clearStaleDestination(dict, "D", liveTargets);
		
		// Next may be a single action or an array of actions, and each one is followed the same
		// way.
		PdfObject next = dict.get("Next");

		if (next == null) {
		} else if (next instanceof PdfDictionary) {
			clearGoToActions(next, liveTargets);
		} else if (next instanceof PdfArray) {
			PdfArray nextArray = (PdfArray)next;
			for (int i = 0; i < nextArray.size(); i++)
				clearGoToActions((PdfDictionary)nextArray.get(i), liveTargets);
		}

	}

    private static void remapDestinationRef (PdfDictionary dict, String key, Hashtable<String, String> renamedDests) throws PDFException{
		PdfObject dest = dict.get(key);

		if (dest == null)
			return;
    	
    	if (dest instanceof PdfString || dest instanceof PdfName){
			String destName = null;
			
    		if (dest instanceof PdfString)
				destName = ((PdfString)dest).stringValue();
			else if (dest instanceof PdfName)
				destName = ((PdfName)dest).getName();
    			
    		// The new name is always written as a string, even when the old destination was a
    		// name.
    		if (renamedDests.get (destName) != null)
    			dict.set(key, new PdfString (renamedDests.get(destName)));
		}
    }
    
    private static void remapActions (PdfDictionary actionArray, Hashtable<String, String> renamedDests) throws PDFException{
    	if (actionArray == null)
    		return;
    	
    	// Only GoTo actions are rewritten. Next chains are followed, so chained GoTo actions are
    	// renamed too.
    	if (((PdfName)actionArray.get("S")).matches("GoTo")){
    		remapDestinationRef (actionArray, "D", renamedDests);
    	}

		PdfObject next = actionArray.get("Next");
		if (next == null) {
		} else if (next instanceof PdfDictionary) {
			remapActions ((PdfDictionary)next, renamedDests);
		} else if (next instanceof PdfArray) {
			PdfArray nextArray = (PdfArray)next;
	    	
			for (int i = 0; i < nextArray.size(); i++){
				remapActions ((PdfDictionary)nextArray.get(i), renamedDests);
			}
		}
    }

	// Remove page p from this named destinations collection. The code assumes that "root" is
	// the document catalog.
    public void removePage(PdfDictionary root /* Document catalog */, final PdfDictionary p, PdfDictionary pages /* Page tree */, int index) throws PDFException {
		PdfObject openAction = root.lookup(openActionKey);
		// An OpenAction array whose resolved element 0 is the very page object p drops the whole
		// OpenAction entry. A dictionary action is handed to ActionPruner instead.
		if (openAction instanceof PdfArray) {
			
			if (((PdfArray)openAction).get(0) == p)
				root.removeKey(openActionKey);
			
		} else if (openAction instanceof PdfDictionary){
			
			ActionPruner.removePageLinks(root, openActionKey, (PdfDictionary)openAction, p);
			
		}
		
		// Name tree entries pointing at p are deleted. The catalog's own Dests dictionary is not
		// touched here.
		PdfDictionary names = (PdfDictionary)root.get("Names");
		if (names != null) {
			PdfDictionary dests = (PdfDictionary)names.get(destsKey);
			
			if (dests != null)
				
				removeDestinationsTo(dests, p);
			
		}
		
		// liveTargets set = target page objects, except the deleted page.
		final Set<PdfObject> liveTargets = new HashSet<PdfObject>();
		
		// The valid targets are all pages in the tree minus p, by reference. Link destinations
		// aimed anywhere else are cleared below, including ones aimed at pages already outside the
		// tree.
		PageTree.visitPages(pages, new PageTree.PageVisitor() {
			
			@Override
			public void visit(PdfDictionary pageDict) throws PDFException {
				liveTargets.add(pageDict.getReference());
			}
			
		});
		
		liveTargets.remove(p.getReference());
		
		PageTree.visitPages(pages, new PageTree.PageVisitor() {

			@Override
			public void visit(PdfDictionary pageDict) throws PDFException {

				PdfObject annots = pageDict.lookup("Annots");
				
				if (annots == null || !(annots instanceof PdfArray))
					return;
				
				PdfArray annotArray = (PdfArray)annots;

				for (int i = 0; i < annotArray.size(); i++) {

					PdfDictionary annot = (PdfDictionary)annotArray.get(i);

					// Case of link annotation:
					if (((PdfName)annot.get("Subtype")).matches("Link")) {
						clearStaleDestination(annot, "Dest", liveTargets);
					}
					
					// A: actions
					clearGoToActions(annot.get("A"), liveTargets);

					// AA: additional actions
					PdfDictionary additionalActions = (PdfDictionary)annot.get("AA");
					
					if (additionalActions != null) {
						clearGoToActions(additionalActions.lookup("E"), liveTargets);
						clearGoToActions(additionalActions.lookup("X"), liveTargets);
						clearGoToActions(additionalActions.lookup("D"), liveTargets);
						clearGoToActions(additionalActions.lookup("U"), liveTargets);
						clearGoToActions (additionalActions.lookup("Fo"), liveTargets);
						clearGoToActions (additionalActions.lookup("Bl"), liveTargets);
					}

				}
			}
		});
		

	}

    /**
	 * Remove the name tree entries whose destination page is in the given set,
	 * searching this node and all of its kids.
	 * 
	 * @param node The name tree node to search
	 * @param liveTargets The pages whose destinations are removed
	 * @throws PDFException 
	 */
	private static void removeDestinationsIn(PdfDictionary node, Set<PdfReference> liveTargets) throws PDFException {
		removeDestinationsIn(node, liveTargets, newNodeSet());
	}
	
	private static void removeDestinationsIn(PdfDictionary node, Set<PdfReference> liveTargets, Set<PdfObject> visited) throws PDFException {
		if (!visited.add(node))
			return;
		
		PdfArray names = (PdfArray)node.get("Names");
		if (names != null) {
			
			// Pairs are removed in place. i only advances when the pair at i stays, because
			// removing a key and its value shifts the next pair down to i.
			for (int i = 0; i < names.size();) {
				PdfObject ref = null;

				PdfObject val = names.get(i+1);

				// The raw element 0 is taken so it can be matched against a set of references.
				// Entries whose page reference is in the set are removed. A value that is neither
				// an array nor a dictionary gives a null ref and its pair stays.
				if (val instanceof PdfArray)
					ref = ((PdfArray)val).getRaw(0);
				else if (val instanceof PdfDictionary) {
					PdfArray a = (PdfArray)((PdfDictionary)val).get("D");
					if (a != null)
						ref = a.getRaw(0);
				}

				// Remove both the key and its value
				if (liveTargets.contains(ref)) {
					names.remove(i);
					names.remove(i);
				} else
					i += 2;
			}
		}
		
		PdfArray kids = (PdfArray)node.get("Kids");
		if (kids != null){
			for (int i = 0; i < kids.size(); i++){
				PdfDictionary kid = (PdfDictionary)kids.get(i);
				removeDestinationsIn(kid, liveTargets, visited);
			}
		}
	}
    
	/**
	 * Remove the name tree entries whose destination is the given page,
	 * searching this node and all of its kids.
	 * 
	 * @param node The name tree node to search
	 * @param page The page to remove
	 * @throws PDFException 
	 */
	private static void removeDestinationsTo(PdfDictionary node, PdfDictionary page) throws PDFException{
		removeDestinationsTo(node, page, newNodeSet());
	}
	
	private static void removeDestinationsTo(PdfDictionary node, PdfDictionary page, Set<PdfObject> visited) throws PDFException{
		if (!visited.add(node))
			return;
		
		PdfArray names = (PdfArray)node.get("Names");
		if (names != null) {
			for (int i = 0; i < names.size();) {
				PdfObject ref = null;
				
				PdfObject val = names.get(i+1);
				// Here element 0 is resolved and compared by object identity with the page
				// dictionary, not by reference.
				if (val instanceof PdfArray)
					ref = ((PdfArray)val).get(0);
				else if (val instanceof PdfDictionary) {
					PdfArray a = (PdfArray)((PdfDictionary)val).get("D");
					if (a != null)
						ref = a.get(0);
				}
				
				// Remove both the key and its value
				if (ref == page) {
					names.remove(i);
					names.remove(i);
				} else
					i += 2;
			}
		}
		
		PdfArray kids = (PdfArray)node.get("Kids");
		if (kids != null){
			for (int i = 0; i < kids.size(); i++){
				PdfDictionary kid = (PdfDictionary)kids.get(i);
				removeDestinationsTo(kid, page, visited);
			}
		}
	}

	// Remove links to the pages in liveTargets from this named destinations collection.
    public void removeLinksToPages(PdfDictionary root, PdfDictionary pages, final Set<PdfReference> liveTargets) throws PDFException {
		// Despite its name, liveTargets holds the pages whose links are removed. An OpenAction
		// array whose first element is in that set drops the whole OpenAction entry.
		PdfObject openAction = root.lookup(openActionKey);
		if (openAction instanceof PdfArray) {
			
			if (liveTargets.contains(((PdfArray)openAction).getRaw(0)))
				root.removeKey(openActionKey);
			
		} else if (openAction instanceof PdfDictionary){
			ActionPruner.removeLinksToPageSet(root, openActionKey, (PdfDictionary)openAction, liveTargets);
		}

		PdfDictionary names = (PdfDictionary)root.get("Names");
		if (names != null) {
			
			PdfDictionary destList = (PdfDictionary)names.get(destsKey);
			
			if (destList != null)
				removeDestinationsIn(destList, liveTargets);
			
		}
		
		// clearStaleDestination() needs a set of VALID targets.
		final Set<PdfObject> linkTargets = new HashSet<PdfObject>();
		
		PageTree.visitPages(pages, new PageTree.PageVisitor() {
			
			@Override
			public void visit(PdfDictionary pageDict) throws PDFException {
				linkTargets.add(pageDict.getReference());
			}
			
		});
		
		// linkTargets becomes every page left in the tree minus the pages being unlinked. This is
		// the set of valid targets that clearStaleDestination expects.
		linkTargets.removeAll(liveTargets);
		
		PageTree.visitPages(pages, new PageTree.PageVisitor() {
			
			@Override
			public void visit(PdfDictionary pageDict) throws PDFException {
				PdfObject annots = pageDict.lookup("Annots");
				
				if (annots == null || !(annots instanceof PdfArray))
					return;
				
				PdfArray annotArray = (PdfArray)annots;
				
				for (int i = 0; i < annotArray.size(); i++) {
					
					PdfDictionary annot = (PdfDictionary)annotArray.get(i);
					
					// Case of link annotation:
					if (((PdfName)annot.get("Subtype")).matches("Link")) {
						clearStaleDestination(annot, "Dest", linkTargets);
					}
					
					// A: actions
					clearGoToActions(annot.get("A"), linkTargets);
					
					// AA: additional actions
					PdfDictionary additionalActions = (PdfDictionary)annot.get("AA");
					
					if (additionalActions != null) {
						clearGoToActions(additionalActions.lookup("E"), linkTargets);
						clearGoToActions(additionalActions.lookup("X"), linkTargets);
						clearGoToActions(additionalActions.lookup("D"), linkTargets);
						clearGoToActions(additionalActions.lookup("U"), linkTargets);
						clearGoToActions(additionalActions.lookup("Fo"), linkTargets);
						clearGoToActions(additionalActions.lookup("Bl"), linkTargets);
					}
					
				}
				
			}
		});
		
	}
    
}
