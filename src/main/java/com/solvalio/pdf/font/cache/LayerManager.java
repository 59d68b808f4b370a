/*
 * Reads a document's optional content groups into layer objects, and edits the catalog when layers
 * are removed. loadLayers fills the state sets from the default configuration before parsing any
 * group, because parseLayer reads those sets to pick each layer's starting state. layerByRef maps
 * every parsed group dictionary to its layer, while layers holds only the groups listed in Order,
 * in that order. deleteLayers redirects or drops references in pages, form resources, annotations
 * and OCProperties, then reloads and restores visibility. removeOptionalContent strips all of it.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.catalog.PageTreeWalker;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfLayer;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class LayerManager {

	/**
	 * Keyed by the resolved group dictionary and filled from OCGs, Order, radio groups and
	 * registerLayer, so it can hold layers that never appear in layers.
	 */
	private Hashtable<PdfDictionary, Layer> layerByRef = new Hashtable<PdfDictionary, Layer>();
	/**
	 * Holds only the layers parsed from Order or registered with updateLayerList set; getLayer
	 * indexes into this order.
	 */
	private Vector<Layer> layers = new Vector<Layer>();
	/**
	 * 1 means on and 0 means off. It is taken from BaseState and used for any group that is in
	 * neither ON nor OFF.
	 */
	private int defaultState = 1;
	private Vector<Vector<PdfLayer>> radioGroups;
	/**
	 * Rebuilt by each loadLayers call; every layer created by parseLayer takes its state from this
	 * set and the three below.
	 */
	private Set<PdfObject> onRefs = new HashSet<PdfObject>();
	private Set<PdfObject> offRefs = new HashSet<PdfObject>();
	/**
	 * Maps a group to the view state read from its Usage dictionary, but only for groups named in
	 * an auto-state entry whose event is View.
	 */
	private Map<PdfObject, String> usageStates = new HashMap<PdfObject, String>();
	private Set<PdfObject> lockedRefs = new HashSet<PdfObject>();

	public Vector<Layer> loadLayers(PdfDictionary catalog) throws PDFException {
	
		// Clearing first means a repeated call, such as the one deleteLayers makes, does not keep
		// stale layers.
		layerByRef.clear();
		layers.clear();
		
		PdfDictionary ocProperties = (PdfDictionary) catalog.getDirectResolved("OCProperties");
		if (ocProperties == null)
			return layers;
	
		PdfDictionary defaultConfig = (PdfDictionary) ocProperties.getDirectResolved("D");
		// A missing default configuration becomes an empty dictionary, so every lookup below finds
		// nothing and all groups start on.
		if (defaultConfig == null)
			defaultConfig = new PdfDictionary();
		PdfObject baseState = defaultConfig.getDirectResolved("BaseState");
		// Any BaseState other than the string OFF, including an absent one, counts as on.
		defaultState = baseState != null && CharUtils.equalStrings(baseState.asString(), "OFF") ? 0 : 1;
		
		onRefs = new HashSet<PdfObject>();
		PdfArray onArray = (PdfArray) defaultConfig.getDirectResolved("ON");
		if (onArray != null) {
			for (int i = 0; i < onArray.size(); i++)
				onRefs.add(onArray.getResolved(i));
		}
		
		offRefs = new HashSet<PdfObject>();
		PdfArray offArray = (PdfArray) defaultConfig.getDirectResolved("OFF");
		if (offArray != null) {
			for (int i = 0; i < offArray.size(); i++)
				offRefs.add(offArray.getResolved(i));
		}
		
		usageStates = new HashMap<PdfObject, String>();
		PdfArray autoStates = (PdfArray) defaultConfig.getDirectResolved("AS");
		if (autoStates != null) {
			for (int i = 0; i < autoStates.size(); i++) {
				PdfObject autoState = autoStates.getResolved(i);
				if (autoState != null && autoState instanceof PdfDictionary) {
					PdfObject event = ((PdfDictionary) autoState).getDirectResolved("Event");
					// Auto-state entries for other events are ignored.
					if (event != null && event instanceof PdfName && event.equalsString("View")) {
						PdfArray ocgArray = (PdfArray) ((PdfDictionary) autoState).getDirectResolved("OCGs");
						if (ocgArray != null) {
							for (int j = 0; j < ocgArray.size(); j++) {
								PdfObject ocg = ocgArray.getResolved(j);
								if (ocg != null && ocg instanceof PdfDictionary) {
									PdfObject usage = ((PdfDictionary) ocg).getDirectResolved("Usage");
									if (usage != null && usage instanceof PdfDictionary)
										usageStates.put(ocg, PdfLayer.readViewState((PdfDictionary) usage));
								}
							}
						}
					}
				}
			}
		}
		
		lockedRefs = new HashSet<PdfObject>();
		PdfObject lockedObj = defaultConfig.getResolved("locked");
		// Anything other than an array here leaves every layer unlocked.
		if (lockedObj instanceof PdfArray) {
			PdfArray lockedArray = (PdfArray) lockedObj;
			for (int i = 0; i < lockedArray.size(); i++) {
				lockedRefs.add(lockedArray.getResolved(i));
			}
		}

		// The OCGs are parsed once the default configuration's states are read (all on without
		// one). Layers that appear in Order are parsed again below and replace these map entries.
		PdfArray ocgs = (PdfArray) ocProperties.getDirectResolved("OCGs");
		if (ocgs != null) {
			for (int i = 0; i < ocgs.size(); i++) {
				PdfObject ocg = ocgs.getResolved(i);
				if (ocg != null && ocg instanceof PdfDictionary) {
					parseLayer((PdfDictionary) ocg, false);
				}
			}
		}
	
		// Parse 'Order' array to get ocg names						
		PdfArray order = (PdfArray) defaultConfig.getDirectResolved("Order");		
		// The null check sits in the loop condition, so a missing Order array leaves layers empty
		// even when OCGs exist.
		for (int i = 0; order != null && i < order.size(); i++) {		
			PdfObject entry = order.getResolved(i);
			if (entry instanceof PdfDictionary) {
				// A group listed twice in Order is parsed twice, so it appears twice in layers,
				// while the map keeps only the later object.
				parseLayer((PdfDictionary) entry, true);
			} else if (entry instanceof PdfArray) {		
				// If entry is an array it represents a nested set of layers.
				// A leading label, as Arts in [Arts (Item1 Item2)], is skipped because it is not a dictionary.		
				PdfArray group = (PdfArray) entry;
				for (int j = 0; j < group.size(); j++) {
					PdfObject child = group.getResolved(j);
					// Only one level of nesting is walked; an array inside the group is skipped.
					if (child instanceof PdfDictionary)
						parseLayer((PdfDictionary) child, true);
				}
			}
		}
		
		// Parse radio button groups
		PdfArray rbGroups = (PdfArray) defaultConfig.getResolved("rbgroups");
		// Radio groups are rebuilt on every load and share layer objects with the map through
		// getOrParseLayer.
		radioGroups = new Vector<Vector<PdfLayer>>();
		if (rbGroups != null) {
			for (int i = 0; i < rbGroups.size(); i++) {
				PdfArray group = (PdfArray) rbGroups.getResolved(i);
				Vector<PdfLayer> groupVector = new Vector<PdfLayer>();
				for (int j = 0; j < group.size(); j++) {
					PdfLayer layer = getOrParseLayer((PdfDictionary) group.getResolved(j));
					groupVector.add(layer);
					// Every member of a group is handed the same vector object, which is also
					// stored in radioGroups.
					layer.setGroup(groupVector);
				}
				radioGroups.add(groupVector);
			}
		}
		
		return layers;
	}

	
	/**
	 * State precedence: the default first, then ON over OFF, then a View usage state overrides
	 * both. For example, with BaseState OFF, a group in ON with usage state OFF ends at 0.
	 */
	private PdfLayer parseLayer(PdfDictionary layerDict, boolean updateLayerList) throws PDFException {
	
		String name = "nullName"; //$NON-NLS-1$			
		// A group without a Name gets the placeholder "nullName".
		if (((PdfByteString) layerDict.getDirectResolved("Name")) != null)
			name = ((PdfByteString) layerDict.getDirectResolved("Name")).getText();
	
		int state = defaultState;
		if (onRefs.contains(layerDict)) {
			state = 1;
		} else if (offRefs.contains(layerDict)) {
			state = 0;
		}
			
		String usageState = usageStates.get(layerDict);
		if (CharUtils.equalStrings(usageState, "ON")) {
			state = 1;
		} else if (CharUtils.equalStrings(usageState, "OFF")) {
			state = 0;
		}
		
		boolean locked = lockedRefs.contains(layerDict);
					
		// Each call builds a new layer and overwrites the map entry, so parsing a group again
		// replaces the mapped object, while any earlier copy in layers remains.
		PdfLayer layer = new PdfLayer(layerDict.getRef(), name, state, locked);
		layerByRef.put(layerDict, layer);
		if (updateLayerList)
			layers.add(layer);
		
		return layer;
	}


	/**
	 * Returns the cached layer, or parses one without adding it to layers, so such layers never
	 * appear in getLayer order.
	 */
	public PdfLayer getOrParseLayer(PdfDictionary layerDict) throws PDFException {
		PdfLayer layer = (PdfLayer) layerByRef.get(layerDict);
		if (layer == null)
			layer = parseLayer(layerDict, false);
		return layer;
	}
	
	
	/**
	 * Layers registered here are lost on the next loadLayers, since that call clears both
	 * collections.
	 */
	public void registerLayer(PdfDictionary dict, Layer layer, boolean updateLayerList) {
		layerByRef.put(dict, layer);
		if (updateLayerList)
			layers.add(layer);
	}
	
	
	public int getLayerCount() {
		return layers.size();
	}
	
	
	public Layer getLayer(int index) {
		return layers.get(index);
	}
	
	
	public Collection<Layer> getAllLayers() {
		// The values come from the map, so the result includes groups that are absent from Order.
		return layerByRef.values();
	}

	
	/**
	 * Removes the given layers from every page and annotation, and from OCProperties. When
	 * replacement is null, the references are removed instead of being redirected.
	 */
	public void deleteLayers(final PdfDictionary catalog, List<? extends Layer> toDelete, final PdfLayer replacement) throws PDFException {
		// Do nothing without a catalog
		if (catalog == null)
			return;
		
		// Delete layer references from each page
		for (Layer l: toDelete) {
			// Each layer to delete must be a PdfLayer. Its reference is what pages, resources and
			// annotations are compared with, and the whole page tree is walked once per deleted
			// layer.
			final PdfRef ref = ((PdfLayer) l).getDictionary();
			
			PageTreeWalker.walkPages((PdfDictionary) catalog.getResolved("Pages"), new PageTreeWalker.PageVisitor() {

				@Override
				public void visitPage(PdfDictionary page) throws PDFException {
					updateLayerRefs(page, ref, replacement);
					
					// Also update layer references on each page's annotations
					PdfObject annots = page.getResolved("Annots");
					if (!(annots instanceof PdfArray))
						return;
					
					for (int i = 0; i < ((PdfArray) annots).size(); i++) {
						PdfObject annot = ((PdfArray) annots).getResolved(i);							
						if (annot instanceof PdfDictionary) {
							PdfObject oc = ((PdfDictionary) annot).getRaw("OC");
							// Only an OC entry that is a reference equal to ref is changed; an
							// inline dictionary or a membership dictionary naming the group is
							// left as it is.
							if (oc instanceof PdfRef && ((PdfRef) oc).equals(ref)) {
								if (replacement != null)
									((PdfDictionary) annot).put("OC", replacement.getDictionary());
								else
									((PdfDictionary) annot).removeIgnoreCase("OC");
							}
						}
					}
				}
			});
		}
						
		PdfObject ocPropsObj = catalog.getResolved("OCProperties");
		if (ocPropsObj instanceof PdfDictionary) {						
			// Remove references to removed layers from OCGs and from every configuration's lists
			// (nested Order arrays and the auto states' OCGs included)
			Set<PdfObject> refs = new HashSet<PdfObject>();
			for (Layer layer: toDelete)
				refs.add(((PdfLayer) layer).getDictionary());
			removeRefs(((PdfDictionary) ocPropsObj).getResolved("OCGs"), refs);
			PdfObject configs = ((PdfDictionary) ocPropsObj).getResolved("Configs");
			// Index -1 stands for the default configuration D; each entry of Configs follows it.
			// Without a Configs array, only D is processed.
			for (int i = -1; i < (configs instanceof PdfArray ? ((PdfArray) configs).size() : 0); i++) {
				PdfObject config = i < 0 ? ((PdfDictionary) ocPropsObj).getResolved("D") : ((PdfArray) configs).getResolved(i);
				for (int k = 0; config instanceof PdfDictionary && k < CONFIG_LISTS.length; k++)
					removeRefs(((PdfDictionary) config).getResolved(CONFIG_LISTS[k]), refs);
			}
		}				
		
		// Re-populate list of layers. Keep visible/hidden state the same as 
		// before.
		Map<PdfRef, Boolean> visibility = new HashMap<PdfRef, Boolean>();
		// Visibility is saved by reference before the reload because loadLayers builds new layer
		// objects from the catalog's states, which would otherwise discard changes made since the
		// last load.
		for (int i = 0; i < getLayerCount(); i++)
			visibility.put(((PdfLayer) getLayer(i)).getDictionary(), getLayer(i).isVisible());
		loadLayers(catalog);
		for (int i = 0; i < getLayerCount(); i++) {
			Boolean visible = visibility.get(((PdfLayer) getLayer(i)).getDictionary());
			if (visible != null)
				getLayer(i).setVisible(visible);
		}
	
	}

	
	/**
	 * Keys of a configuration dictionary whose arrays may hold group references.
	 */
	private static final String[] CONFIG_LISTS = { "ON", "OFF", "Locked", "Order", "RBGroups", "AS" };

	/**
	 * Removes the references from an array, the arrays in it and the OCGs of the dictionaries in it.
	 */
	private static void removeRefs(PdfObject list, Set<PdfObject> refs) throws PDFException {
		if (!(list instanceof PdfArray))
			return;
		PdfArray array = (PdfArray) list;
		// Walks backward so that removing entry i does not shift entries still to be visited.
		for (int i = array.size() - 1; i >= 0; i--) {
			PdfObject entry = array.getResolved(i);
			// The raw entry, which is a reference, is checked against the set. Otherwise the
			// resolved entry is searched in turn: a nested array directly, and a dictionary such
			// as an auto-state entry through its OCGs array.
			if (refs.contains(array.get(i)))
				array.remove2(i);
			else
				removeRefs(entry instanceof PdfDictionary ? ((PdfDictionary) entry).getResolved("OCGs") : entry, refs);
		}
	}

	/**
	 * Recursion follows nested form XObjects, so references are handled at any depth of form
	 * resources.
	 */
	private void updateLayerRefs(PdfDictionary containerDict, PdfRef ref, PdfLayer replacement) throws PDFException {		
		// Update references in Page or Form XObject Resources
		PdfObject resources = containerDict.getResolved("Resources");
		if (resources instanceof PdfDictionary) {		
			// Go through Properties
			PdfObject properties = ((PdfDictionary) resources).getResolved("Properties");
			if (properties instanceof PdfDictionary) {
				for (Enumeration<?> e = ((PdfDictionary) properties).keys() ; e.hasMoreElements() ;) {
					String key = (String) e.nextElement();
					PdfObject value = ((PdfDictionary) properties).getRaw(key);										
					// As with annotations, only a direct reference equal to ref is redirected or
					// removed.
					if (value instanceof PdfRef && ((PdfRef) value).equals(ref)) {
						if (replacement != null)
							((PdfDictionary) properties).put(key, replacement.getDictionary());
						else
							((PdfDictionary) properties).removeIgnoreCase(key);
					}
				}
			}			
			// Go through XObjects
			PdfObject xObjects = ((PdfDictionary) resources).getResolved("XObject");
			if (xObjects instanceof PdfDictionary) {
				for (Enumeration<?> e = ((PdfDictionary) xObjects).keys() ; e.hasMoreElements() ;) {
		            String key = (String) e.nextElement();
		            // Non-dictionary XObjects are skipped. Each dictionary one has its own OC
		            // checked, and then its own Resources searched by the recursive call.
		            PdfObject xObject = ((PdfDictionary) xObjects).getResolved(key);
		            if (!(xObject instanceof PdfDictionary))
		            	continue;
		            
		            PdfObject oc = ((PdfDictionary) xObject).getRaw("OC");
					if (oc instanceof PdfRef && ((PdfRef) oc).equals(ref)) {
						if (replacement != null)
							((PdfDictionary) xObject).put("OC", replacement.getDictionary());
						else
							((PdfDictionary) xObject).removeIgnoreCase("OC");
					}
					
					updateLayerRefs((PdfDictionary) xObject, ref, replacement);
		        }										
			} 
		}		
	}


	public void removeOptionalContent(PdfDictionary catalog) throws PDFException {
		if (catalog == null)
			return;
		
		// OCProperties is removed before deleteLayers runs, so that call only strips page,
		// resource and annotation references, and its reload finds no groups. Only the layers
		// listed in Order are deleted this way.
		catalog.removeIgnoreCase("OCProperties");
		deleteLayers(catalog, layers, null);
		layerByRef.clear();
		layers.clear();
	}

}
