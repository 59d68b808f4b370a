/*
 * Stacks a container's visible children top to bottom, each at its preferred size, with
 * verticalGap between them and above the first. Each child is centered horizontally but kept at
 * least horizontalGap plus the left inset from the edge, or it is left-aligned when the mode is
 * 10. The size methods add the same padding of two gaps per axis plus insets.
 */
package com.solvalio.pdf.ui;

import com.solvalio.layout.spacing.SpacedLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalStackLayout implements LayoutManager, SpacedLayout {
	/**
	 * Holds the mode; only the value 10 changes layoutContainer, switching it from centered to
	 * left-aligned.
	 */
	private int horizontalGap2;
	private int horizontalGap;
	private int verticalGap;
	
	public VerticalStackLayout(int inMode, int inhgap, int invgap){
		horizontalGap = inhgap;
		verticalGap = invgap;
		
		setMode(inMode);
	}
	
	public int getMode() {
		return horizontalGap2;
	}
	
	public void setMode(int inHorizontalgap2) {
		this.horizontalGap2 = inHorizontalgap2;
	}
	public int getHorizontalGap(){
		return horizontalGap;
	}
	public void setHorizontalGap(int inHorizontalgap) {
		this.horizontalGap = inHorizontalgap;
	}
	public int getVerticalGap(){
		return verticalGap;
	}
	public void setVerticalGap(int inVerticalgap) {
		this.verticalGap = inVerticalgap;
	}
	
	public void addLayoutComponent(String name, Component comp) {}
	public void removeLayoutComponent(Component comp) {}
	
	/**
	 * Example with zero insets, hgap 4 and vgap 5: visible children of 50x20 and 80x30 give a
	 * width of 80+8 = 88 and a height of 20+5+30+10 = 65.
	 */
	public Dimension preferredLayoutSize(Container parent){
		synchronized (parent.getTreeLock()){
			Dimension dim = new Dimension(0,0);
		
			int ncomponents = parent.getComponentCount();
			
			boolean first = true;
			
			for (int i = 0; i < ncomponents; i++){
				Component comp = parent.getComponent (i);
				if (comp.isVisible()){
					Dimension d = comp.getPreferredSize();
					
					dim.width = Math.max (dim.width, d.width);
					
					if (first) first = false;
					else dim.height += verticalGap;
					
					dim.height += d.height;
					
				}
			}
			
			Insets insets = parent.getInsets();
			
			dim.width += insets.left + insets.right + horizontalGap*2;
			dim.height += insets.top + insets.bottom + verticalGap*2;
			
			return dim;
		}
	}
	
	public Dimension minimumLayoutSize(Container parent){
		synchronized (parent.getTreeLock()){
			Dimension dim = new Dimension(0,0);
		
			int ncomponents = parent.getComponentCount();
			
			for (int i = 0; i < ncomponents; i++){
				Component comp = parent.getComponent (i);
				if (comp.isVisible()){
					Dimension d = comp.getMinimumSize();
					
					dim.height += d.height;
					dim.width = Math.max (dim.width, d.width);
					if (i > 0){
						dim.height += verticalGap;
					}
				}
			}
			
			Insets insets = parent.getInsets();
			
			dim.width += insets.left + insets.right + horizontalGap*2;
			dim.height += insets.top + insets.bottom + verticalGap*2;
			
			return dim;
		}
	}

	public void layoutContainer(Container parent){
	
		synchronized (parent.getTreeLock()){
			Insets insets = parent.getInsets();
			
			int x,y,w,h;
		
			
			y = insets.top + verticalGap;
			
			for (int i = 0; i < parent.getComponentCount(); i++){
				Component comp = parent.getComponent (i);
				if (comp.isVisible()){
					Dimension d = comp.getPreferredSize();

					// Centered x is parent width/2 minus child width/2, clamped to the left
					// margin: in a 200-wide parent an 80-wide child starts at 60, and a 250-wide
					// child starts at the margin.
					x = Math.max (horizontalGap + insets.left, parent.getWidth() / 2 - d.width / 2);
					if (horizontalGap2 == 10) { // Align on left side
						x = horizontalGap + insets.left;
					}
					w = d.width;
					h = d.height;
					
					// Children are never stretched or shrunk to fit the parent; extra space stays
					// empty and overflow is clipped.
					comp.setSize (w, h);
					comp.setLocation (x, y);
					
					y += h + verticalGap;
				}
			}
		}
	}

	
}
