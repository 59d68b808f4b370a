/*
 * Shows each list entry as a label rather than its raw value, using parallel lists: a value at
 * some index in values is shown as the label at the same index. setMapping swaps both lists at
 * once.
 */
package com.solvalio.pdf.ui;

import com.solvalio.pdf.support.CharUtils;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class ChoiceCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 8023406407045527064L;
	
	List<String> labels;
	List<?> values;
	
	
	public ChoiceCellRenderer (List<?> values, List<String> labels) {
		this.values = values;
		this.labels = labels;
	}

	@Override
	public Component getListCellRendererComponent (JList list, 
												   Object value, 
												   int index, 
												   boolean isSelected, 
												   boolean cellHasFocus) {
		String sVal = CharUtils.asString(value);
		if (values != null) {
			// indexOf matches by equals, so with duplicate values the first match's label is used.
			// A value not found, or with no label at its index, is shown as its own string form.
			int ind = values.indexOf(value);
			if (ind >= 0 && ind < labels.size())
				sVal = CharUtils.asString((Object) labels.get(ind));
		}
		
		return super.getListCellRendererComponent(list, sVal, index, isSelected, cellHasFocus);
	}
	
	
	public void setMapping(List<?> values, List<String> labels) {
		this.values = values;
		this.labels = labels;
	}
}
