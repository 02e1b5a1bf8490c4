/*
 * A row of radio buttons, one per entry of values, for the attribute id. Selecting a button hands
 * its value to the section, which writes it to the selected models. A refresh selects the button
 * matching the single model's attribute, or clears all of them for a multiple selection.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Radio buttons choosing the value of attribute id among values.
 */
public class RadioPropertyItem extends AbstractMFPropertyItem {

	/** The attribute edited. */
	public final String id;

	private final String[] values;

	private Button[] buttons;

	public RadioPropertyItem(String id, String labelText, String[] values, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.id = id;
		this.values = values;
	}

	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
		Composite group = propSection.getWidgetFactory().createComposite(parent);
		group.setLayout(new RowLayout(SWT.HORIZONTAL));
		buttons = new Button[values.length];
		for (int i = 0; i < values.length; i++) {
			final String value = values[i];
			final Button b = propSection.getWidgetFactory().createButton(group, value, SWT.RADIO);
			// SWT sends Selection to the button losing its selection as well; the check writes
			// only the newly chosen value.
			b.addListener(SWT.Selection, e -> {
				if (b.getSelection()) {
					propSection.valueChanged(id, value, "Change " + getLabelText());
				}
			});
			buttons[i] = b;
		}
		return group;
	}

	/** Selects the button of index (-1: none) without writing. */
	public void setSelection(int index) {
		// The buttons null check covers calls made before the controls are created.
		for (int i = 0; buttons != null && i < buttons.length; i++) {
			buttons[i].setSelection(i == index);
		}
	}

	/** The index of the value selected, or -1. */
	public int getSelection() {
		for (int i = 0; buttons != null && i < buttons.length; i++) {
			if (buttons[i].getSelection()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		handlePreRefresh(models, model, commonParent, data);
		int index = -1;
		// model is null for a multiple selection, so index stays -1 and every button ends up
		// cleared.
		if (model != null) {
			String value = model.valueOf("@" + id);
			for (int i = 0; i < values.length; i++) {
				// There is no break, so with duplicate entries the last matching index wins; a
				// value not in values leaves -1 and no button selected.
				if (values[i].equals(value)) {
					index = i;
				}
			}
		}
		setSelection(index);
		handlePostRefresh(models, model, commonParent, data);
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		for (int i = 0; buttons != null && i < buttons.length; i++) {
			buttons[i].setEnabled(ctrlEditable);
		}
	}
}
