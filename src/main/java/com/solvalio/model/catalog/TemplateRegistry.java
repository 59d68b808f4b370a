/*
 * Reads and edits the Pages and Templates name trees of a catalog's Names dictionary, with a
 * sorted cache of each tree's names. The constructor finds both trees once; the name lists stay
 * null until collectNames first walks them. Every edit updates tree and cache together, inserting
 * names at their sorted place so the cache keeps the tree's order. A tree that empties is dropped
 * from Names, and Names from the catalog. The static mergeTemplates brings another document's
 * trees in, renaming clashes and then fixing TemplateInstantiated entries on that document's
 * pages.
 */
package com.solvalio.model.catalog;

import com.solvalio.pdf.PDFException;
import com.solvalio.catalog.PageTreeWalker;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.NameTreeUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The page templates of a document: the Pages (visible) and Templates (hidden) name trees of the
 * catalog's Names dictionary.
 */
public class TemplateRegistry {
	/**
	 * Root of the Pages tree, null when the catalog has none or its last entry went; addTemplate
	 * creates it on demand.
	 */
	private PdfDictionary pagesTree;

	private PdfDictionary templatesTree;
	
	/**
	 * Null means not yet collected or no tree; collectNames fills each list once.
	 */
	private Vector<String> pageNames = null;
	private Vector<String> templateNames = null;
	
	public TemplateRegistry(PdfDictionary dCatalog ) throws PDFException {		
		// A catalog without Names leaves both trees null, so every lookup later finds nothing.
		PdfDictionary dNames = (PdfDictionary) dCatalog.getResolved("Names");
		if (dNames != null) {
			pagesTree = (PdfDictionary) dNames.getResolved("Pages");
			templatesTree =  (PdfDictionary) dNames.getResolved("Templates");
		}		
	}
	
	
	
	/**
	 * Collects the page and template names, caching them on first use.
	 * @return all page names followed by all template names
	 * @throws PDFException 
	 */
	public Vector<String> collectNames() throws PDFException {
		Vector<String> allNames = new Vector<String>();
		
		// Each list is filled at most once; later calls only copy the cache, so tree changes made
		// outside this object are not seen.
		if (pageNames == null && pagesTree != null) {
			pageNames = new Vector<String>();
			
			NameTreeUtil.collectNames(pageNames, pagesTree);
		}
		
		if (pageNames != null)
			allNames.addAll(pageNames);
		
		if (templateNames == null && templatesTree != null) {
			templateNames = new Vector<String>();
			
			NameTreeUtil.collectNames(templateNames, templatesTree);
		}
		
		if (templateNames != null)
			allNames.addAll(templateNames);
		
		return allNames;
	}
		
	
	/**
	 * The names of all templates, shown (Pages tree) and hidden (Templates tree).
	 */
	public Vector<String> getTemplateNames() throws PDFException {
		return collectNames();
	}

	/**
	 * The names of the templates that are shown as pages (the Pages tree), or null.
	 */
	public Vector<String> getUsedTemplates() throws PDFException {
		collectNames();
		return pageNames;
	}
	
	public PdfDictionary getTemplate(String templateName) throws PDFException {
		// Collects only when neither list exists; a list for an absent tree stays null.
		if (templateNames == null && pageNames == null) {
			collectNames();
		}
		
		// Hidden templates are searched first, so a name present in both trees returns the
		// Templates entry.
		if (templateNames != null && templateNames.contains(templateName)) {
			PdfObject oTemplate = NameTreeUtil.lookupName(templatesTree, templateName);
			if (oTemplate != null)
				oTemplate = oTemplate.resolve();
			// A value that does not resolve to a dictionary falls through to the Pages tree.
			if (oTemplate instanceof PdfDictionary) {
				return (PdfDictionary) oTemplate;
			}
		} 
		
		if (pageNames != null && pageNames.contains(templateName)) {
			PdfObject oTemplate = NameTreeUtil.lookupName(pagesTree, templateName);
			if (oTemplate != null)
				oTemplate = oTemplate.resolve();
			if (oTemplate instanceof PdfDictionary) {
				return (PdfDictionary) oTemplate;
			}
		}
		
		return null;
	}
	
	
	
	public void removeTemplate(String name, PdfDictionary dCatalog) throws PDFException {
		if (templateNames == null && pageNames == null) {
			collectNames();
		}
		
		if (templateNames != null && templateNames.contains(name)) {
		
			NameTreeUtil.removeName(templatesTree, name);
			
			// Once the tree dictionary has no keys left its entry leaves Names, and Names leaves
			// the catalog if that empties it.
			if (templatesTree.size() == 0) {
				PdfDictionary dNames = (PdfDictionary) dCatalog.getResolved("Names");
				dNames.removeExact("Templates");
				templatesTree = null;
				
				if (dNames.size() == 0) {
					dCatalog.removeExact("Names");
				}
			}
			
			templateNames.remove(name);
		}
		
		
		if (pageNames != null && pageNames.contains(name)) {
		
			NameTreeUtil.removeName(pagesTree, name);
			
			if (pagesTree.size() == 0) {
				PdfDictionary dNames = (PdfDictionary) dCatalog.getResolved("Names");
				dNames.removeExact("Pages");
				pagesTree = null;

				if (dNames.size() == 0) {
					dCatalog.removeExact("Names");
				}
			}
			
			pageNames.remove(name);
		}
	}
	
	public void addTemplate(String name, PdfDictionary template, boolean bPage, PdfDictionary dCatalog) throws PDFException {
		// bPage picks the shown Pages tree, otherwise the hidden Templates tree; a missing Names
		// dictionary and tree are created first.
		if (bPage) {
			
			if (pagesTree == null) {
				PdfDictionary dNames = (PdfDictionary) dCatalog.getResolved("Names");
				if (dNames == null) {
					dNames = new PdfDictionary();
					dCatalog.put("Names", dNames);
				}
				
				pagesTree = new PdfDictionary();
				dNames.put("Pages", pagesTree);
			}
						
			// An indirect page goes in by reference so the tree points at the same object; a
			// direct one is stored as is.
			NameTreeUtil.putName(pagesTree, name, template.getRef() != null ? template.getRef() : template);
			// With a cache the name goes before the first name that sorts after it, so adding B to
			// A, C gives A, B, C; without one, collectNames reads the updated tree.
			if (pageNames != null) {
				PdfByteString nameKey = new PdfByteString(name);
				
				for (int i = 0; i < pageNames.size(); ++i) {
					if (NameTreeUtil.compareNames(nameKey, new PdfByteString(pageNames.get(i))) < 0) {
						pageNames.insertElementAt(name, i);
						return;
					}
				}
				
				pageNames.add(name);
			} else {
				collectNames();
			}
		} else {
			
			if (templatesTree == null) {
				PdfDictionary dNames = (PdfDictionary) dCatalog.getResolved("Names");
				if (dNames == null) {
					dNames = new PdfDictionary();
					dCatalog.put("Names", dNames);
				}
				
				templatesTree = new PdfDictionary();
				dNames.put("Templates", templatesTree);
			}
			
			// The template stays an indirect object: the tree and its widgets' P refer to it.
			PdfRef ref = dCatalog.getXref().register(template);
			NameTreeUtil.putName(templatesTree, name, ref);

			
			PdfObject oPageAnnots = template.getResolved("Annots");

			// Without an Annots array no annotation is changed.
			if (oPageAnnots != null && oPageAnnots instanceof PdfArray) {
				for (int j = 0; j < ((PdfArray) oPageAnnots).size(); ++j) {
					PdfObject oAnnot = ((PdfArray) oPageAnnots).getResolved(j);
					if (oAnnot instanceof PdfDictionary) {
						// Only widget annotations get the template as parent entry; it is removed from all others.
						if (CharUtils.nameEquals(((PdfDictionary) oAnnot).getResolved("Subtype"), "Widget")) {
							((PdfDictionary) oAnnot).put("P", ref);
						} else {
							((PdfDictionary) oAnnot).removeIgnoreCase("P");
						}
					}
				}
			}
			
			if (templateNames != null) {
				PdfByteString nameKey = new PdfByteString(name);
				
				for (int i = 0; i < templateNames.size(); ++i) {
					if (NameTreeUtil.compareNames(nameKey, new PdfByteString(templateNames.get(i))) < 0) {
						templateNames.insertElementAt(name, i);
						return;
					}
				}
				
				templateNames.add(name);
			} else {
				collectNames();
			}
		}
		
	}

	
	public void renameName(String oldName, String newName) throws PDFException {
		if (templateNames == null && pageNames == null) {
			collectNames();
		}
		
		if (templateNames != null && templateNames.contains(oldName)) {
			if (templatesTree != null) {
				// The value is read before removal and put back under the new name, so the entry
				// keeps its content; the cache is re-sorted by removing and inserting at the new
				// place.
				PdfObject oContent = NameTreeUtil.lookupName(templatesTree, oldName);
				NameTreeUtil.removeName(templatesTree, oldName);
				NameTreeUtil.putName(templatesTree, newName, oContent);
			}
			
			templateNames.remove(oldName);
			
			for (int i = 0; i < templateNames.size(); ++i) {
				if (NameTreeUtil.compareNames(new PdfByteString(newName), new PdfByteString(templateNames.get(i))) < 0) {
					templateNames.insertElementAt(newName, i);
					// Returning here means a name found in the Templates list is not also renamed
					// in the Pages list.
					return;
				}
			}
			
			templateNames.add(newName);
	
		} 
		
		if (pageNames != null && pageNames.contains(oldName)) {
			if (pagesTree != null) {
				PdfObject oContent = NameTreeUtil.lookupName(pagesTree, oldName);
				NameTreeUtil.removeName(pagesTree, oldName);
				NameTreeUtil.putName(pagesTree, newName, oContent);
			}
			
			pageNames.remove(oldName);
			
			for (int i = 0; i < pageNames.size(); ++i) {
				if (NameTreeUtil.compareNames(new PdfByteString(newName), new PdfByteString(pageNames.get(i))) < 0) {
					pageNames.insertElementAt(newName, i);
					return;
				}
			}
			
			pageNames.add(newName);
		} 
		
	}
	
	/**
	 * Clashing names are first renamed inside the merged document; then copies of its trees, with
	 * references mapped through mergedObjects, are merged into this catalog's trees, creating
	 * Names, Templates or Pages as needed; finally every rename is applied to TemplateInstantiated
	 * entries of the merged document's pages.
	 */
	public static void mergeTemplates(PdfDictionary dCatalog, PdfDictionary dMergedCatalog, Hashtable<PdfObject, PdfRef> mergedObjects) throws PDFException {
		Hashtable<String, String> htRenamedTemplates = new Hashtable<String, String>(); //maps old name to new name
		
		// Collect the names in the merged catalog.
		PdfDictionary dMergedNames = (PdfDictionary) dMergedCatalog.getResolved("Names");
		
		if (dMergedNames != null) {
			/*
			 * Get the current set of name values in the document
			 */
			TemplateRegistry currentDoc = new TemplateRegistry(dCatalog);
			Vector<String> currentSet = currentDoc.collectNames();
			
			TemplateRegistry mergedDoc = new TemplateRegistry(dMergedCatalog);
			Vector<String> mergedSet = mergedDoc.collectNames();
			
			// With no names to bring in, neither trees nor pages are touched.
			if (mergedSet.size() == 0) {
				return;  // Abort if there are no names in the merged document
			}
			
			for (int i = 0; i < mergedSet.size(); ++i) {
			
				//Naming conflict
				if (currentSet.contains(mergedSet.get(i))) {
					// Rename the entry in the merged document to a free name
					String newName = mergedSet.get(i).toString();
					String oldName = newName;
					String newestName;
					
					// Suffixes are tried from _0 upward until neither document uses one: with only
					// T taken the result is T_0, with T and T_0 taken it is T_1.
					int iStrLen = 0;
					
					newestName = oldName + "_" + iStrLen;
					while (currentSet.contains(newestName) || mergedSet.contains(newestName)) {
						newestName = oldName + "_" + iStrLen;
						++iStrLen;
					}
						
					mergedDoc.renameName(oldName, newestName);
					// The merged list is updated at once so later clashes also avoid names already
					// given out.
					mergedSet.set(i, newestName);
					htRenamedTemplates.put(oldName, newestName);
				}
			}
			
			
			
			//Now merge templates and pages entries
			
			//merge templates
			PdfDictionary dMergedTemplates = (PdfDictionary) dMergedNames.getResolved("Templates");
			
			if (dMergedTemplates != null){
				// A duplicate is merged so the merged document's own tree stays as it was, and
				// replaceRefs points its values at the objects already copied into this document.
				dMergedTemplates = (PdfDictionary) dMergedTemplates.duplicate();
				dMergedTemplates.replaceRefs(mergedObjects);
				
				PdfDictionary dSourceNames = (PdfDictionary) dCatalog.getResolved("Names");
				if (dSourceNames == null) {
					dSourceNames = new PdfDictionary();
					dCatalog.put("Names", dSourceNames);
				}
				
				PdfDictionary dSourceTemplates =  (PdfDictionary) dSourceNames.getResolved("Templates");
				if (dSourceTemplates == null) {
					dSourceTemplates = new PdfDictionary();
					dSourceNames.put("Templates", dSourceTemplates);
				}					

				//merge all values, then update instances
				htRenamedTemplates.putAll(NameTreeUtil.mergeNameTrees(dSourceTemplates, dMergedTemplates));
				
			}			
			
			PdfDictionary dMergedPages = (PdfDictionary) dMergedNames.getResolved("Pages");
			if (dMergedPages != null) {
				dMergedPages = (PdfDictionary) dMergedPages.duplicate();
				
				dMergedPages.replaceRefs(mergedObjects);
				
				PdfDictionary dSourceNames = (PdfDictionary) dCatalog.getResolved("Names");
				if (dSourceNames == null) {
					dSourceNames = new PdfDictionary();
					dCatalog.put("Names", dSourceNames);
				}
				
				PdfDictionary dSourcePages =  (PdfDictionary) dSourceNames.getResolved("Pages");
				if (dSourcePages == null) {
					dSourcePages = new PdfDictionary();
					dSourceNames.put("Pages", dSourcePages);
				}					

				//merge all values, then update instances
				htRenamedTemplates.putAll(NameTreeUtil.mergeNameTrees(dSourcePages, dMergedPages));
				
			}
		}
		
		if (htRenamedTemplates.size() > 0) {
			// Only the merged document's pages are rewritten, since the renamed templates came
			// from its trees.
			remapTemplateInstances(dMergedCatalog, htRenamedTemplates);
		}
	}
	
	private static void remapTemplateInstances(PdfDictionary dCatalog, final Hashtable<String, String> htRenamedTemplates) throws PDFException {
		PdfDictionary dPageTree = (PdfDictionary) dCatalog.getResolved("Pages");
		
		PageTreeWalker.walkPages(dPageTree, new PageTreeWalker.PageVisitor() {

			public void visitPage(PdfDictionary dPage) throws PDFException {
				PdfObject oPS = dPage.getResolved("TemplateInstantiated");
				// A page changes only when its TemplateInstantiated names a renamed template; the
				// new name is written as a PDF name.
				if (oPS != null && htRenamedTemplates.containsKey(oPS.asString())) {
					dPage.put("TemplateInstantiated", new PdfName( htRenamedTemplates.get(oPS.asString())));
				}								
			}
			
		});
	}

	
	/**
	 * Looks for name entries that refer to the given page and, if bRemove
	 * is set, removes them.
	 * @param dPage the page dictionary
	 * @param bRemove whether matching entries are removed
	 * @return true if an entry for the page was found
	 */
	public boolean hasTemplate(PdfDictionary dPage, boolean bRemove) throws PDFException {
		// Only the Pages tree is searched; hidden templates never match.
		if (pagesTree != null)
			return removeFromTree(pagesTree, dPage, bRemove);
		
		return false;
	}
	
	private boolean removeFromTree(PdfDictionary dNode, PdfDictionary dPage, boolean bRemove) throws PDFException {
		boolean bFound = false;
		
		PdfArray aNames = (PdfArray) dNode.getResolved("Names");
		if (aNames != null) {
			// Names arrays hold key, value pairs, so values sit at odd indices; walking back in
			// steps of 2 from the last value keeps earlier pairs in place when one is removed.
			for (int i = aNames.size() - 1; i > -1; i -= 2) {
				// Identity comparison: the resolved value must be the very same dictionary object,
				// not an equal copy.
				if (aNames.getResolved(i) == dPage) {
					bFound = true;
					if (!bRemove) return bFound;
					
					String name = aNames.getResolved(i - 1).asString();
					NameTreeUtil.removeName(dNode, name);
					if (pageNames != null) {
						pageNames.remove(name);
					}
				}
			}
		}
		
		PdfArray aKids = (PdfArray) dNode.getResolved("Kids");
		if (aKids != null) {
			for (int i = 0; i < aKids.size(); ++i) {
				PdfDictionary dKid = (PdfDictionary) aKids.getResolved(i);
				// Kids are searched depth first; without removal the first hit ends the search,
				// with removal every subtree is visited.
				bFound |= removeFromTree(dKid, dPage, bRemove);
				if (bFound && !bRemove) return bFound;
			}
		}

		return bFound;
	}
}
