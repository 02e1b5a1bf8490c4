package com.cyderex.commons.mf.ui.dialogs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The wizard dialog of the MF wizards: with help; listeners hear every button pressed, and the
 * wizard (or its pages) may press Next and Cancel themselves.
 */
public class MFWizardDialog extends WizardDialog {

	/** The buttons of the wizard whose state pages may set. */
	public static final int[] BUTTON_IDS = { IDialogConstants.BACK_ID, IDialogConstants.NEXT_ID, IDialogConstants.FINISH_ID,
			IDialogConstants.CANCEL_ID };

	/** A button of the dialog was pressed. */
	public static final class ButtonSelectedEvent {
		public final MFWizardDialog dialog;
		public final int buttonId;

		public ButtonSelectedEvent(MFWizardDialog dialog, int buttonId) {
			this.dialog = dialog;
			this.buttonId = buttonId;
		}
	}

	public interface IButtonSelectionListener {
		/** Called before the dialog handles the button. */
		void buttonSelected(ButtonSelectedEvent event);
	}

	private final List<IButtonSelectionListener> buttonListeners = new CopyOnWriteArrayList<IButtonSelectionListener>();

	public MFWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
		setHelpAvailable(true);
	}

	public void addButtonSelectionListener(IButtonSelectionListener listener) {
		if (listener != null && !buttonListeners.contains(listener)) {
			buttonListeners.add(listener);
		}
	}

	public void removeButtonSelectionListener(IButtonSelectionListener listener) {
		buttonListeners.remove(listener);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		ButtonSelectedEvent event = new ButtonSelectedEvent(this, buttonId);
		for (IButtonSelectionListener listener : buttonListeners) {
			listener.buttonSelected(event);
		}
		super.buttonPressed(buttonId);
	}

	/** Goes to the next page, as the Next button does. */
	@Override
	public void nextPressed() {
		super.nextPressed();
	}

	/** Goes to the previous page, as the Back button does. */
	@Override
	public void backPressed() {
		super.backPressed();
	}

	/** Cancels the wizard, as the Cancel button does. */
	@Override
	public void cancelPressed() {
		super.cancelPressed();
	}
}
