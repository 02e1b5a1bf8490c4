/*
 * Checks that running RunNewWizardAction from an intro site with a newWizardId parameter opens the
 * matching New wizard. A proxy site hands only service lookups to the first workbench window. A
 * repeating timer records the open wizard's class and closes the modal dialog so the run returns.
 */
package com.cyderex.ide.ui.samples.actions;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroSite;
import org.junit.Test;

/**
 * A Welcome-page link runs RunNewWizardAction with newWizardId, which opens that New wizard.
 */
public class RunNewWizardActionTest {

	@Test
	public void opensTheWizardNamedByTheLink() {
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		// Only getService is answered, from the window; every other site call returns null.
		IIntroSite site = (IIntroSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IIntroSite.class },
				(proxy, method, args) -> "getService".equals(method.getName()) ? window.getService((Class<?>) args[0]) : null);
		final Display display = window.getShell().getDisplay();
		// the new-wizard command runs in the active window
		window.getShell().forceActive();
		// Drains pending events so the activation takes effect before the action runs.
		while (display.readAndDispatch()) {
		}
		final String[] opened = new String[1];
		// the wizard dialog is modal: note which wizard it shows and close it
		Runnable closeWizard = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof WizardDialog) {
						WizardDialog dialog = (WizardDialog) shell.getData();
						opened[0] = dialog.getCurrentPage().getWizard().getClass().getName();
						dialog.close();
					}
				}
				// Re-arms every 200 ms, since the dialog may open after the first tick.
				display.timerExec(200, this);
			}
		};
		Properties params = new Properties();
		params.setProperty("newWizardId", "org.eclipse.ui.wizards.new.project");
		display.timerExec(200, closeWizard);
		try {
			new RunNewWizardAction().run(site, params);
		} finally {
			// A negative delay cancels the timer, so it stops inspecting shells after the run.
			display.timerExec(-1, closeWizard);
		}

		// opened stays null when no wizard dialog ever appeared.
		assertEquals("org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard", opened[0]);
	}
}
