package com.cyderex.commons.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** What the common dialogs share: the buttons and message of a configuration. */
final class DialogSupport {

	interface ButtonFactory {
		Button createButton(Composite parent, int id, String label, boolean defaultButton);
	}

	private DialogSupport() {
	}

	static void createButtons(DialogConfiguration config, Composite parent, ButtonFactory factory) {
		for (Integer id : config.getButtons()) {
			factory.createButton(parent, id, DialogConfiguration.getButtonLabel(id), id == config.getDefaultButton());
		}
	}

	/**
	 * Shows the configuration's area title and message above the area, when there is one, and
	 * returns the composite that the dialog's own controls go into.
	 */
	static Composite wrapArea(DialogConfiguration config, Composite area) {
		if (config.getAreaTitle() == null && config.getAreaMessage() == null) {
			return area;
		}
		if (config.getAreaTitle() != null) {
			Label title = new Label(area, SWT.WRAP);
			title.setText(config.getAreaTitle());
			title.setFont(org.eclipse.jface.resource.JFaceResources.getBannerFont());
			GridDataFactory.fillDefaults().grab(true, false).applyTo(title);
		}
		if (config.getAreaMessage() != null) {
			Label message = new Label(area, SWT.WRAP);
			message.setText(config.getAreaMessage());
			message.setFont(area.getFont());
			GridDataFactory.fillDefaults().grab(true, false).applyTo(message);
		}
		Composite inner = new Composite(area, SWT.NONE);
		inner.setFont(area.getFont());
		GridLayoutFactory.fillDefaults().spacing(IDialogConstants.HORIZONTAL_SPACING, IDialogConstants.VERTICAL_SPACING)
				.applyTo(inner);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(inner);
		return inner;
	}
}
