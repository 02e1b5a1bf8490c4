package com.cyderex.commons.mf.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/** A text with an optional check box in front of it (a property row whose value has an on/off flag). */
public class CheckBox2 extends Composite {

	private final Button checkbox;
	private final Text text;

	public CheckBox2(Composite parent, FormToolkit toolkit, boolean withCheckBox) {
		super(parent, SWT.NONE);
		if (toolkit != null) {
			toolkit.adapt(this);
		}
		GridLayout layout = new GridLayout(withCheckBox ? 2 : 1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		if (withCheckBox) {
			checkbox = toolkit != null ? toolkit.createButton(this, "", SWT.CHECK) : new Button(this, SWT.CHECK);
		} else {
			checkbox = null;
		}
		text = toolkit != null ? toolkit.createText(this, "", SWT.NONE) : new Text(this, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	public static CheckBox2 createCheckBox2(Composite parent, FormToolkit toolkit, boolean withCheckBox) {
		return new CheckBox2(parent, toolkit, withCheckBox);
	}

	/** The check box, null when created without one. */
	public Button getCheckbox() {
		return checkbox;
	}

	public Text getText() {
		return text;
	}
}
