/*
 * Finds the user name, password and serial text boxes of the startup wizard by the tag each was
 * given under KEY. It searches the composite's children depth first, so callers need no references
 * to the widgets.
 */
package com.cyderex.commons.startup.commons.dialogs;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/** Finds the activation fields of the startup wizard below a composite (e.g. the splash). */
public final class StartupWizardFields {

	/**
	 * StartupWizardPart tags each field's Text with one of the three values below under this data
	 * key.
	 */
	static final String KEY = StartupWizardFields.class.getName();
	static final String USERNAME = "username";
	static final String PASSWORD = "password";
	static final String SERIAL = "serial";

	private StartupWizardFields() {
	}

	public static Text findUsernameField(Composite composite) {
		return find(composite, USERNAME);
	}

	public static Text findPasswordField(Composite composite) {
		return find(composite, PASSWORD);
	}

	/** Null when the wizard has no serial field. */
	public static Text findSerialField(Composite composite) {
		return find(composite, SERIAL);
	}

	private static Text find(Composite composite, String field) {
		for (Control control : composite.getChildren()) {
			// The first match in child order wins; a tagged control that is not a Text is passed
			// over.
			if (control instanceof Text && field.equals(control.getData(KEY))) {
				return (Text) control;
			}
			if (control instanceof Composite) {
				Text text = find((Composite) control, field);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
