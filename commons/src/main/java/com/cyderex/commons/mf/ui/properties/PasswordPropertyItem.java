/*
 * A masked text field for an encrypted attribute. It shows the value decrypted with the help of
 * the companion flag attribute. On commit it builds, for every selected model, a command writing
 * the encrypted text and one writing the flag. Both go to the section as a single compound
 * command, run as one undoable step.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A masked password field. The model keeps the password encrypted in attrName and marks it with
 * cryptedAttrName="true"; the field shows the decrypted value.
 */
public class PasswordPropertyItem extends TextFieldPropertyItem {

	private final String cryptedAttrName;

	public PasswordPropertyItem(String attrName, String labelText, String cryptedAttrName, boolean readOnly,
			int externalEditorsCount) {
		super(attrName, labelText, readOnly, externalEditorsCount);
		this.cryptedAttrName = cryptedAttrName;
	}

	@Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		Control c = super.createPropertyControl(parent, propSection);
		((Text) c).setEchoChar('*');
		return c;
	}

	@Override
	public String getModelValue(IMFElement model) {
		return PasswordHelper.decrypt(model.valueOf("@" + getAttributeName()), model.valueOf("@" + cryptedAttrName));
	}

	@Override
	protected void commit(String newValue) {
		// Leaving the field without a change is skipped when the typed text equals both the
		// field's text and the value last shown, so no empty undo step is added.
		if (newValue.equals(getText()) && newValue.equals(getShownValue())) {
			return;
		}
		if (validate(newValue) != null) {
			return;
		}
		// An empty password is stored as "" and its flag attribute removed (null), so a cleared
		// field carries no encryption marker.
		String encrypted = newValue.isEmpty() ? "" : PasswordHelper.encrypt(newValue);
		CompoundCommand cmd = new CompoundCommand("Change " + getLabelText());
		for (IMFElement m : propSection.getModels()) {
			cmd.add(new SetAttributeCommand(m, getAttributeName(), encrypted, m.getModelId(),
					propSection.getEditPartViewer()));
			cmd.add(new SetAttributeCommand(m, cryptedAttrName, newValue.isEmpty() ? null : "true", m.getModelId(),
					propSection.getEditPartViewer()));
		}
		// Passing a command as the value makes valueChanged run it as it is, rather than building
		// one attribute command per model.
		propSection.valueChanged(getAttributeName(), cmd, "Change " + getLabelText());
	}
}
