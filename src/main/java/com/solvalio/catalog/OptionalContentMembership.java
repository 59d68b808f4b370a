/*
 * Decides whether content tied to one or more layers is shown by combining each layer's visibility
 * under one policy: all on, any on, any off or all off. It is built either from a single Layer or
 * from a dictionary, which is read as a membership dictionary when its Type is OCMD and as a
 * single group otherwise; the LayerManager supplies the layers. The policy is any on unless the
 * dictionary names another.
 */
package com.solvalio.catalog;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.LayerManager;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.PdfLayer;

import java.util.Vector;

public class OptionalContentMembership {
	/**
	 * layers (optional content groups) of this membership
	 */
	private Vector<Layer> layers = new Vector<Layer>();
	private static final int ALL_ON = 1;
	private static final int ANY_ON = 2;
	private static final int ANY_OFF = 3;
	private static final int ALL_OFF = 4;
	/**
	 * Starts as ANY_ON (2) and keeps that value when the dictionary has no p entry or names an
	 * unknown policy.
	 */
	private int visibilityMode = 2;

	public OptionalContentMembership(Layer layer) {
		layers.add(layer);
	}

	/**
	 * The groups and the policy are read from the lowercase keys ocgs and p. ocgs may be an array
	 * of group dictionaries, where groups the manager returns as null are skipped, or a single
	 * group dictionary.
	 */
	public OptionalContentMembership(PdfDictionary ocmd, LayerManager fm) throws PDFException {
		PdfName type = (PdfName)ocmd.getResolved("Type");
		if (type != null && type.equalsString("OCMD")) {
			PdfObject ocgso = ocmd.getResolved("ocgs");
			if (ocgso != null) {
				if (ocgso instanceof PdfArray) {
					PdfArray arr = (PdfArray)ocgso;
					for (int i = 0; i < arr.size(); i++) {
						PdfDictionary layerDict = (PdfDictionary)arr.getResolved(i);
						PdfLayer layer = fm.getOrParseLayer(layerDict);
						if (layer != null)
							layers.add(layer);
					}
				} else if(ocgso instanceof PdfDictionary){
					PdfLayer layer = fm.getOrParseLayer((PdfDictionary)ocgso);
					layers.add(layer);
				}
			}

			PdfName vm = (PdfName)ocmd.getResolved("p");
			if (vm != null) {
				if (vm.equalsString("AnyOn")) {
					visibilityMode = ANY_ON;
				} else if (vm.equalsString("AnyOff")) {
					visibilityMode = ANY_OFF;
				} else if (vm.equalsString("AllOff")) {
					visibilityMode = ALL_OFF;
				} else if (vm.equalsString("AllOn")) {
					visibilityMode = ALL_ON;
				}
			}
		} else { // not a OCMD but a OCG
			PdfLayer layer = fm.getOrParseLayer(ocmd);
			layers.add(layer);
		}
	}

	/**
	 * A membership with no layers is visible. With two layers, one visible and one hidden: ALL_ON
	 * gives false, ANY_ON gives true, ANY_OFF gives true and ALL_OFF gives false.
	 */
	public boolean isVisible() {
		if (layers.size() == 0) {
			return true;
		} else if (visibilityMode == ALL_ON) {
			for (int i = 0; i < layers.size(); i++) {
				if (!layers.get(i).isVisible())
					return false;
			}
			return true;
		} else if (visibilityMode == ALL_OFF) {
			for (int i = 0; i < layers.size(); i++) {
				if (layers.get(i).isVisible())
					return false;
			}
			return true;
		} else if (visibilityMode == ANY_ON) {
			for (int i = 0; i < layers.size(); i++) {
				if (layers.get(i).isVisible())
					return true;
			}
			return false;
		} else if (visibilityMode == ANY_OFF) {
			for (int i = 0; i < layers.size(); i++) {
				if (!layers.get(i).isVisible())
					return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * The usage check is an AND over the members that are PdfLayer; other Layer kinds are not
	 * counted, and an empty membership returns true.
	 */
	public boolean isEnabledFor(String usage) {
		boolean enabled = true;
		for (int i = 0; i < layers.size(); i++) {
			Layer l = layers.get(i);
			if (l instanceof PdfLayer)
				enabled &= ((PdfLayer)l).isOnFor(usage);
		}
		return enabled;
	}

	/**
	 * Attaches the listener to every member layer so that a change to any of them can reach it.
	 */
	public void addLayerListener2(LayerListener ll) {
		for (int i = 0; i < layers.size(); i++)
			layers.get(i).addLayerListener(ll);
	}

	public void removeLayerListener2(LayerListener ll) {
		for (int i = 0; i < layers.size(); i++)
			layers.get(i).removeLayerListener(ll);
	}

	/**
	 * Returns null for no layers, the lone group's dictionary for one layer, and a new array of
	 * group dictionaries for more; every member must be a PdfLayer for the cast to hold.
	 */
	public PdfObject getOCGReference() {
		if (layers.size() < 1) {
			return null;
		} else if (layers.size() == 1) {
			return ((PdfLayer)layers.get(0)).getDictionary();
		} else {
			PdfArray arr = new PdfArray();
			for (int i = 0; i < layers.size(); i++)
				arr.add(((PdfLayer)layers.get(i)).getDictionary());
			return arr;
		}
	}

	/**
	 * returns true if membership includes layer
	 */
	public boolean containsLayer(PdfLayer layer) {
		// Compares the groups' dictionaries with equals, not the Layer objects themselves.
		for (int i = 0; i < layers.size(); i++) {
			if (layer.getDictionary().equals(((PdfLayer)layers.get(i)).getDictionary()))
				return true;
		}
		return false;
	}
	
	/**
	 * A lone layer is returned only under ANY_ON, where the membership's visibility equals that
	 * layer's own. A membership built from one Layer always qualifies, because its mode stays
	 * ANY_ON.
	 */
	public Layer getSingleLayer() {
		if (layers.size() == 1 && visibilityMode == ANY_ON) {
			return layers.get(0);
		} else {
			return null;
		}
	}
}
