/*
 * Wraps a bordered drop-down CCombo2 that fills its grid cell and is adapted to the form toolkit,
 * and can map each shown label to a stored value at the same index. When a value array is set,
 * getText and setText translate between values and labels by position. Otherwise they pass the
 * combo's own text straight through.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.commons.mf.ui.swt.CCombo2;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ComboHelper {

	private CCombo2 combo;
	private String[] values;
	public static final String COMBO_HELPER = "COMBO_HELPER";
	
	
	public ComboHelper(Composite parent, FormToolkit toolkit) {
		combo = new CCombo2(parent,SWT.BORDER | SWT.DROP_DOWN);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = GridData.FILL;
		combo.setLayoutData(gridData);
		combo.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				combo = null;
				values =null;
			}
		});
		// Stores this helper on the widget under COMBO_HELPER, so code that holds only the combo
		// can get back to it.
		combo.setData(COMBO_HELPER, this);
		toolkit.adapt(combo);
	}
	
	public void setItems(String[] labels, String[] values){
		combo.setItems(labels);
		// values is matched to labels by index, so labels[i] is shown and values[i] is returned
		// for it.
		this.values = values;
	}
	
	public void setItems(String[] values){
		combo.setItems(values);
	}
	
	public String getText(){
		if (values!=null){
			int index = combo.getSelectionIndex();
			// With no selection the index is -1, so null is returned rather than any typed text.
			return index>-1 && index<values.length ? values[index] : null;
		}
		return combo.getText();
	}
	
	public void setText(String string){
		if (values!=null){
			int index = ArrayUtils.indexOf(values, string);
			// A value not found in values leaves string unchanged, so it is shown as given.
			if (index>-1 && index<values.length)
				string = combo.getItem(index);
		}
		combo.setText(string);
	}

	public void setEnabled(boolean enabled) {
		combo.setEnabled(enabled);
	}
	
	public void setEditable(boolean editable) {
		combo.setEditable(editable);
	}

	public CCombo2 getCombo() {
		return combo;
	}
	
}
