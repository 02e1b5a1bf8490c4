package com.cyderex.commons.eclipse.ui.fieldassist;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class ControlDecorations {

	protected ControlDecorations() {
	}

	private static ControlDecoration create(Control control, String decorationId, String description) {
		ControlDecoration decoration = new ControlDecoration(control, SWT.LEFT | SWT.TOP);
		FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(decorationId);
		decoration.setImage(fieldDecoration.getImage());
		decoration.setDescriptionText(description != null ? description : fieldDecoration.getDescription());
		return decoration;
	}

	/** Marks the control as a field that must be filled in. */
	public static ControlDecoration addMandatoryDecoration(Control control) {
		return create(control, FieldDecorationRegistry.DEC_REQUIRED, null);
	}

	/** An information mark whose hover shows the message. */
	public static ControlDecoration addInfoDecoration(Control control, String message) {
		ControlDecoration decoration = create(control, FieldDecorationRegistry.DEC_INFORMATION, message);
		decoration.setShowHover(true);
		return decoration;
	}

	/**
	 * Validates the text on each change: the error mark shows the validator's message while it
	 * answers one, and the button (when given) is enabled only while it answers none.
	 */
	public static ControlDecoration addErrorDecoration(final Text text, final Button button, final IInputValidator validator) {
		final ControlDecoration decoration = create(text, FieldDecorationRegistry.DEC_ERROR, null);
		final Runnable validate = new Runnable() {
			public void run() {
				if (text.isDisposed()) {
					return;
				}
				String error = validator.isValid(text.getText());
				if (error != null) {
					decoration.setDescriptionText(error);
					decoration.show();
				} else {
					decoration.hide();
				}
				if (button != null && !button.isDisposed()) {
					button.setEnabled(error == null);
				}
			}
		};
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate.run();
			}
		});
		validate.run();
		return decoration;
	}

	/**
	 * Shows the status on the decoration: an error, warning or information mark with the status
	 * message, nothing when the status is OK (or null).
	 */
	public static void update(ControlDecoration decoration, IStatus status) {
		if (decoration == null) {
			return;
		}
		String id;
		if (status == null || status.isOK()) {
			decoration.hide();
			return;
		}
		switch (status.getSeverity()) {
		case IStatus.ERROR:
		case IStatus.CANCEL:
			id = FieldDecorationRegistry.DEC_ERROR;
			break;
		case IStatus.WARNING:
			id = FieldDecorationRegistry.DEC_WARNING;
			break;
		default:
			id = FieldDecorationRegistry.DEC_INFORMATION;
		}
		decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(id).getImage());
		decoration.setDescriptionText(status.getMessage());
		decoration.show();
	}
}
