package com.solvalio.pdf.support;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.util.Diagnostics;

import java.util.HashSet;
import java.util.Vector;

/**
 * A layer backed by an OCG dictionary reference. Visibility is held only in memory, while the name
 * and usage settings are written into the dictionary.
 */
public class PdfLayer extends Layer {
	private PdfRef dictionary;

	private boolean visible;
	private boolean defaultVisible;
	private String name;
	private boolean locked = false;
	private Vector<PdfLayer> group;
	private HashSet<LayerListener> listeners;

	/** 
	 * Creates a new instance of PdfLayer. 
	 *  
	 * @param dictionary The OCG dictionary representing this layer.
	 * @param name The layer's name
	 * @param state The default state of this layer
	 * @param locked true if the layer is locked.
	 */
	public PdfLayer(PdfRef dictionary, String name, int state, boolean locked) {
		this.name = name;
		// Only state 1 means visible; any other value means hidden. The current and default
		// visibility both start from it.
		defaultVisible = (state == 1);
		visible = (state == 1);
		this.dictionary = dictionary;
		this.locked = locked;

	}

	public PdfRef getDictionary() {
		return dictionary;
	}

	/** 
	 * 	@see com.solvalio.pdf.Layer#getName() 
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	/** 
	 * 	@see com.solvalio.pdf.Layer#setName(java.lang.String) 
	 */
	@Override
	public void setName(String name) {
		this.name = name;
		writeName(name);
		firePropertyChanged();
	}

	/** 
	 * 	@see com.solvalio.pdf.Layer#isVisible() 
	 */
	@Override
	public boolean isVisible() {
		return visible;
	}

	/** 
	 * 	@see com.solvalio.pdf.Layer#setVisible(boolean) 
	 */
	@Override
	public void setVisible(boolean visible) {
		// Nothing happens, and no listener fires, when the value is unchanged.
		if (this.visible != visible) {
			this.visible = visible;
			
			// if this is a radio button list then turn off all other layers
			if (visible && group != null)
				for (int i = 0; i < group.size(); ++i) {
					// Other group members are turned off through the field, not setVisible, so
					// they notify none of their own listeners.
					if (group.get(i) != this)
						group.get(i).visible = false;
				}
			
			fireListeners(new ListenerAction(){
				@Override
				public void apply(LayerListener listener) {
					listener.stateChanged(PdfLayer.this, visible);
				}});
		}
	}

	/**
	 * Creates a group for automatic radio button like behavior. If one of the
	 * layers in this group is set visible, then the rest will be automatically
	 * hidden.
	 * 
	 * @param group A vector of PdfLayer objects
	 */
	public void setGroup(Vector<PdfLayer> group) {
		// The vector is kept by reference, so later changes to it affect this layer.
		this.group = group;
	}

	/**
	 * 	@see com.solvalio.pdf.Layer#addLayerListener(com.solvalio.pdf.LayerListener)
	 */
	@Override
	public void addLayerListener(LayerListener listener) {
		if (listeners == null)
			listeners = new HashSet<LayerListener>();
		
		// A HashSet holds each listener once and gives no fixed notification order.
		listeners.add(listener);
	}
	
	/**
	 * 	@see com.solvalio.pdf.Layer#removeLayerListener(com.solvalio.pdf.LayerListener)
	 */
	@Override
	public void removeLayerListener(LayerListener listener) {
		if (listeners != null)
			listeners.remove(listener);
	}

	private void writeName(String name) {
		// Failures are reported, not thrown, so the in-memory name still changes and listeners
		// still fire.
		try {
			PdfObject pdfo = dictionary.resolve();
			if (pdfo != null && pdfo instanceof PdfDictionary) {
				((PdfDictionary) pdfo).put("Name", new PdfByteString(name));
			}
		} catch (Throwable t) {
			Diagnostics.report(t);
		}
	}

	public void setPrintVisible(boolean visible) throws PDFException {

		PdfObject opdf = dictionary.resolve();
		if (opdf instanceof PdfDictionary) {
			PdfDictionary dicUse = new PdfDictionary();
			dicUse.put("PrintState", (visible ? new PdfName("ON") : new PdfName("OFF")));

			// Keeps any other Usage entries and replaces only the Print entry. setUsage, by
			// contrast, replaces the whole Usage dictionary.
			PdfDictionary dicLayer = (PdfDictionary) ((PdfDictionary) opdf).getResolved("Usage");
			if (dicLayer == null) {
				dicLayer = new PdfDictionary();
				((PdfDictionary) opdf).put("Usage", dicLayer);
			}
			dicLayer.put("Print", dicUse);
		}
	}
	
	public void setUsage(boolean view, boolean print) throws PDFException {
		PdfObject opdf = dictionary.resolve();

		if (opdf != null && opdf instanceof PdfDictionary) {
			PdfDictionary dicUse = new PdfDictionary();
			dicUse.put("ViewState", (view ? new PdfName("ON") : new PdfName("OFF")));

			PdfDictionary dic = new PdfDictionary();
			dic.put("PrintState", (print ? new PdfName("ON") : new PdfName("OFF")));

			// Any other categories already in Usage are dropped.
			PdfDictionary dicLayer = new PdfDictionary();
			dicLayer.put("Print", dic);
			dicLayer.put("View", dicUse);

			((PdfDictionary) opdf).put("Usage", dicLayer);
		}
	}

	/**
	 * A missing dictionary, a missing Usage entry, or a read error all count as on.
	 */
	public boolean isOnFor(String appLayer) {
		try {
			PdfObject opdf = dictionary.resolve();
			if (opdf == null || !(opdf instanceof PdfDictionary))
				return true;

			PdfObject ouse = ((PdfDictionary) opdf).getDirectResolved("Usage");
			if (ouse == null || !(ouse instanceof PdfDictionary))
				return true;

			return isStateOn((PdfDictionary) ouse, appLayer);
		} catch (PDFException e) {
			Diagnostics.report(e);
		}

		return true;
	}

	/**
	 * Reads the state for the given usage category from a usage dictionary.
	 * 
	 * @param oUse The usage dictionary of the layer
	 * @param appLayer The usage category name
	 * @return false if the category state is OFF, true otherwise
	 */
	public static boolean isStateOn(PdfDictionary oUse, String appLayer) throws PDFException {
		PdfObject o = oUse.getDirectResolved(appLayer);
		if (o != null && o instanceof PdfDictionary) {
			// The state key is the category name plus "State", so "Print" reads "PrintState".
			o = ((PdfDictionary) o).getDirectResolved(appLayer + "State");
			if (o != null && o instanceof PdfName) {
				if (o.equalsName("ON"))
					return true;
				else if (o.equalsName("OFF"))
					return false;
			}
		}

		// unspecified states default to ON
		return true;
	}

	public static String readViewState(PdfDictionary oUse) throws PDFException {
		// read Use dictionary for view state value
		PdfObject o = oUse.getDirectResolved("View");

		if (o != null && o instanceof PdfDictionary) {
			o = ((PdfDictionary) o).getDirectResolved("ViewState");
			if (o != null && o instanceof PdfName) {
				if (o.equalsName("ON"))
					return "ON";
				else if (o.equalsName("OFF"))
					return "OFF";
			}
		}

		// Returns null when no valid ViewState exists, unlike isStateOn, which defaults to on.
		return null;
	}

	@Override
	public void setDefaultState(int state) {
		// Changes only the default; the current visibility is untouched.
		this.defaultVisible = (state == 1);
		firePropertyChanged();
	}

	@Override
	public int getDefaultState() {
		return (defaultVisible ? 1 : 0);
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public void setLocked(boolean locked) {
		this.locked = locked;
		firePropertyChanged();
	}

	private void fireListeners(ListenerAction action) {
		if (listeners == null)
			return;
		
		// A listener must not add or remove listeners during this loop, or the iteration fails.
		for (LayerListener listener : listeners)
			action.apply(listener);
	}

	private void firePropertyChanged() {
		fireListeners(new ListenerAction(){
			@Override
			public void apply(LayerListener listener) {
				listener.propertyChanged(PdfLayer.this);
			}});
	}

	interface ListenerAction {
		void apply (LayerListener listener);
	}
}
