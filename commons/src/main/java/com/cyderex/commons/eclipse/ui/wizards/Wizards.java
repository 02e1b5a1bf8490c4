package com.cyderex.commons.eclipse.ui.wizards;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.jface.dialogs.IDialogPage;

public class Wizards {

	protected Wizards() {
	}

	/** Opens the wizard in a dialog for the user; see {@link #openDialog(Shell, IWizard, boolean)}. */
	public static int openDialog(Shell shell, IWizard wizard) {
		return openDialog(shell, wizard, false);
	}

	/**
	 * Opens the wizard in a dialog and waits for it to close; a wizard that listens to page
	 * changes (IPageChangingListener, IPageChangedListener) is registered with the dialog.
	 * Returns Window.OK when finished. In silent mode nobody answers: the wizard is finished with
	 * its pages as they start, as its Finish button finishes it.
	 */
	public static int openDialog(Shell shell, IWizard wizard, boolean silent) {
		WizardDialog dialog = new WizardDialog(shell, wizard);
		if (wizard instanceof IPageChangingListener) {
			dialog.addPageChangingListener((IPageChangingListener) wizard);
		}
		if (wizard instanceof IPageChangedListener) {
			dialog.addPageChangedListener((IPageChangedListener) wizard);
		}
		if (silent) {
			dialog.create();
			boolean finished = wizard.performFinish();
			dialog.close();
			return finished ? Window.OK : Window.CANCEL;
		}
		return dialog.open();
	}

	/** Selects all of the text, with the focus in it, the first time it is shown on its page. */
	public static void selectAllOnFirstShow(final Text text, IDialogPage page) {
		text.addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event event) {
				text.removeListener(SWT.Paint, this);
				text.selectAll();
				text.setFocus();
			}
		});
	}
}
