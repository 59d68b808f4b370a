package com.solvalio.navigation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.NameTreeUtil;
import com.solvalio.pdf.util.ObjectUtil;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfReference;

import java.util.Hashtable;
import java.util.Vector;

public class NameTree {
	private PdfDictionary pagesTree;

	private PdfDictionary templatesTree;
	
	private Vector<String> pageNames = null;
	private Vector<String> templateNames = null;
	
	public NameTree(PdfDictionary dCatalog ) throws PDFException {		
		PdfDictionary dNames = (PdfDictionary) dCatalog.get("Names");
		if (dNames != null) {
			pagesTree = (PdfDictionary) dNames.get("Pages");
			templatesTree =  (PdfDictionary) dNames.get("Templates");
		}		
	}
	
	
	
	/**
	 * Collects the page and template names, caching them on first use.
	 * @return all page names followed by all template names
	 * @throws PDFException 
	 */
	public Vector<String> collectNames() throws PDFException {
		Vector<String> allNames = new Vector<String>();
		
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
		
	
	public Vector<String> getTemplateNames() {
		return templateNames;
	}
	
	public PdfDictionary getTemplate(String templateName) throws PDFException {
		if (templateNames == null && pageNames == null) {
			collectNames();
		}
		
		if (templateNames != null && templateNames.contains(templateName)) {
			PdfObject oTemplate = NameTreeUtil.getNamedValue(templatesTree, templateName);
			if (oTemplate instanceof PdfDictionary) {
				return (PdfDictionary) oTemplate;
			}
		} 
		
		if (pageNames != null && pageNames.contains(templateName)) {
			PdfObject oTemplate = NameTreeUtil.getNamedValue(pagesTree, templateName);
			if (oTemplate instanceof PdfDictionary) {
				return (PdfDictionary) oTemplate;
			}
		}
		
		return null;
	}
	
	
	
	public void removeName(String name, PdfDictionary dCatalog) throws PDFException {
		if (templateNames == null && pageNames == null) {
			collectNames();
		}
		
		if (templateNames != null && templateNames.contains(name)) {
		
			NameTreeUtil.removeName(templatesTree, name);
			
			if (templatesTree.size() == 0) {
				PdfDictionary dNames = (PdfDictionary) dCatalog.get("Names");
				dNames.remove("Templates");
				templatesTree = null;
				
				if (dNames.size() == 0) {
					dCatalog.remove("Names");
				}
			}
			
			templateNames.remove(name);
		}
		
		
		if (pageNames != null && pageNames.contains(name)) {
		
			NameTreeUtil.removeName(pagesTree, name);
			
			if (pagesTree.size() == 0) {
				PdfDictionary dNames = (PdfDictionary) dCatalog.get("Names");
				dNames.remove("Pages");
				pagesTree = null;

				if (dNames.size() == 0) {
					dCatalog.remove("Names");
				}
			}
			
			pageNames.remove(name);
		}
	}
	
	public void addEntry(String name, PdfDictionary template, boolean bPage, PdfDictionary dCatalog) throws PDFException {
		if (bPage) {
			
			if (pagesTree == null) {
				PdfDictionary dNames = (PdfDictionary) dCatalog.get("Names");
				if (dNames == null) {
					dNames = new PdfDictionary();
					dCatalog.put("Names", dNames);
				}
				
				pagesTree = new PdfDictionary();
				dNames.put("Pages", pagesTree);
			}
						
			NameTreeUtil.addName(pagesTree, name, template);
			if (pageNames != null) {
				PdfString nameKey = new PdfString(name);
				
				for (int i = 0; i < pageNames.size(); ++i) {
					if (NameTreeUtil.compareNameKeys(nameKey, new PdfString(pageNames.get(i))) < 0) {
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
				PdfDictionary dNames = (PdfDictionary) dCatalog.get("Names");
				if (dNames == null) {
					dNames = new PdfDictionary();
					dCatalog.put("Names", dNames);
				}
				
				templatesTree = new PdfDictionary();
				dNames.put("Templates", templatesTree);
			}
			
			NameTreeUtil.addName(templatesTree, name, template);

			
			PdfObject oPageAnnots = template.lookup("Annots");

			if (oPageAnnots != null && oPageAnnots instanceof PdfArray) {
				for (int j = 0; j < ((PdfArray) oPageAnnots).size(); ++j) {
					PdfObject oAnnot = ((PdfArray) oPageAnnots).get(j);
					if (oAnnot instanceof PdfDictionary) {
						// Only widget annotations get the template as parent entry; it is removed from all others.
						if (ObjectUtil.nameEquals(((PdfDictionary) oAnnot).lookup("Subtype"), "Widget")) {
							((PdfDictionary) oAnnot).put("P", template);
						} else {
							((PdfDictionary) oAnnot).removeEntry("P");
						}
					}
				}
			}
			
			if (templateNames != null) {
				PdfString nameKey = new PdfString(name);
				
				for (int i = 0; i < templateNames.size(); ++i) {
					if (NameTreeUtil.compareNameKeys(nameKey, new PdfString(templateNames.get(i))) < 0) {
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
				PdfObject oContent = NameTreeUtil.getNamedValue(templatesTree, oldName);
				NameTreeUtil.removeName(templatesTree, oldName);
				NameTreeUtil.addName(templatesTree, newName, oContent);
			}
			
			templateNames.remove(oldName);
			
			for (int i = 0; i < templateNames.size(); ++i) {
				if (NameTreeUtil.compareNameKeys(new PdfString(newName), new PdfString(templateNames.get(i))) < 0) {
					templateNames.insertElementAt(newName, i);
					return;
				}
			}
			
			templateNames.add(newName);
	
		} 
		
		if (pageNames != null && pageNames.contains(oldName)) {
			if (pagesTree != null) {
				PdfObject oContent = NameTreeUtil.getNamedValue(pagesTree, oldName);
				NameTreeUtil.removeName(pagesTree, oldName);
				NameTreeUtil.addName(pagesTree, newName, oContent);
			}
			
			pageNames.remove(oldName);
			
			for (int i = 0; i < pageNames.size(); ++i) {
				if (NameTreeUtil.compareNameKeys(new PdfString(newName), new PdfString(pageNames.get(i))) < 0) {
					pageNames.insertElementAt(newName, i);
					return;
				}
			}
			
			pageNames.add(newName);
		} 
		
	}
	
	public static void mergeNames(PdfDictionary dCatalog, PdfDictionary dMergedCatalog, Hashtable<PdfObject, PdfReference> mergedObjects) throws PDFException {
		Hashtable<String, String> htRenamedTemplates = new Hashtable<String, String>(); //maps old name to new name
		
		// Collect the names in the merged catalog.
		PdfDictionary dMergedNames = (PdfDictionary) dMergedCatalog.lookup("Names");
		
		if (dMergedNames != null) {
			/*
			 * Get the current set of name values in the document
			 */
			NameTree currentDoc = new NameTree(dCatalog);
			Vector<String> currentSet = currentDoc.collectNames();
			
			NameTree mergedDoc = new NameTree(dMergedCatalog);
			Vector<String> mergedSet = mergedDoc.collectNames();
			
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
					
					int iStrLen = 0;
					
					newestName = oldName + "_" + iStrLen;
					while (currentSet.contains(newestName) || mergedSet.contains(newestName)) {
						newestName = oldName + "_" + iStrLen;
						++iStrLen;
					}
						
					mergedDoc.renameName(oldName, newestName);
					mergedSet.set(i, newestName);
					htRenamedTemplates.put(oldName, newestName);
				}
			}
			
			
			
			//Now merge templates and pages entries
			
			//merge templates
			PdfDictionary dMergedTemplates = (PdfDictionary) dMergedNames.get("Templates");
			
			if (dMergedTemplates != null){
				dMergedTemplates = (PdfDictionary) dMergedTemplates.copy();
				dMergedTemplates.remapReferences(mergedObjects);
				
				PdfDictionary dSourceNames = (PdfDictionary) dCatalog.lookup("Names");
				if (dSourceNames == null) {
					dSourceNames = new PdfDictionary();
					dCatalog.put("Names", dSourceNames);
				}
				
				PdfDictionary dSourceTemplates =  (PdfDictionary) dSourceNames.get("Templates");
				if (dSourceTemplates == null) {
					dSourceTemplates = new PdfDictionary();
					dSourceNames.put("Templates", dSourceTemplates);
				}					

				//merge all values, then update instances
				htRenamedTemplates.putAll(NameTreeUtil.mergeNameTree(dSourceTemplates, dMergedTemplates));
				
			}			
			
			PdfDictionary dMergedPages = (PdfDictionary) dMergedNames.get("Pages");
			if (dMergedPages != null) {
				dMergedPages = (PdfDictionary) dMergedPages.copy();
				
				dMergedPages.remapReferences(mergedObjects);
				
				PdfDictionary dSourceNames = (PdfDictionary) dCatalog.lookup("Names");
				if (dSourceNames == null) {
					dSourceNames = new PdfDictionary();
					dCatalog.put("Names", dSourceNames);
				}
				
				PdfDictionary dSourcePages =  (PdfDictionary) dSourceNames.get("Pages");
				if (dSourcePages == null) {
					dSourcePages = new PdfDictionary();
					dSourceNames.put("Pages", dSourcePages);
				}					

				//merge all values, then update instances
				htRenamedTemplates.putAll(NameTreeUtil.mergeNameTree(dSourcePages, dMergedPages));
				
			}
		}
		
		if (htRenamedTemplates.size() > 0) {
			remapTemplateInstances(dMergedCatalog, htRenamedTemplates);
		}
	}
	
	private static void remapTemplateInstances(PdfDictionary dCatalog, final Hashtable<String, String> htRenamedTemplates) throws PDFException {
		PdfDictionary dPageTree = (PdfDictionary) dCatalog.lookup("Pages");
		
		PageTree.visitPages(dPageTree, new PageTree.PageVisitor() {

			public void visit(PdfDictionary dPage) throws PDFException {
				PdfObject oPS = dPage.get("TemplateInstantiated");
				if (oPS != null && htRenamedTemplates.containsKey(oPS.getStringValue())) {
					dPage.set("TemplateInstantiated", new PdfName( htRenamedTemplates.get(oPS.getStringValue())));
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
	public boolean removePage(PdfDictionary dPage, boolean bRemove) throws PDFException {
		if (pagesTree != null)
			return removeFromTree(pagesTree, dPage, bRemove);
		
		return false;
	}
	
	private boolean removeFromTree(PdfDictionary dNode, PdfDictionary dPage, boolean bRemove) throws PDFException {
		boolean bFound = false;
		
		PdfArray aNames = (PdfArray) dNode.get("Names");
		if (aNames != null) {
			for (int i = aNames.size() - 1; i > -1; i -= 2) {
				if (aNames.get(i) == dPage) {
					bFound = true;
					if (!bRemove) return bFound;
					
					String name = aNames.get(i - 1).getStringValue();
					NameTreeUtil.removeName(dNode, name);
					if (pageNames != null) {
						pageNames.remove(name);
					}
				}
			}
		}
		
		PdfArray aKids = (PdfArray) dNode.get("Kids");
		if (aKids != null) {
			for (int i = 0; i < aKids.size(); ++i) {
				PdfDictionary dKid = (PdfDictionary) aKids.get(i);
				bFound |= removeFromTree(dKid, dPage, bRemove);
				if (bFound && !bRemove) return bFound;
			}
		}

		return bFound;
	}
}
