package com.cyderex.ide.deploy.ui.launching.tabs;

import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.core.launching.LocalLaunchConfigurationDelegate;
import com.cyderex.ide.ui.wizards.WebProjectWizard;

/**
 * On a project made by the Web Project wizard, its Web Application configuration opens with a
 * valid Main tab, and the Tasks tab shows the properties of the selected task; the values set there are the ones the
 * configuration keeps (the plan runs with them: LocalLaunchTest, DatabasesLaunchTest).
 */
public class TaskPropertiesTest {

	private static final String TASK = DeployLaunchAttribute.TASKS.getKey() + ".task";

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("taskweb");

	@Before
	public void setUp() throws Exception {
		acceptLicence();
		WebProjectWizard.createProject(project, null, null, new NullProgressMonitor());
	}

	@After
	public void tearDown() throws Exception {
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		clearLicence();
	}

	/** The control the card shows for the property labelled so (a row is its label, a decoration, its control). */
	private static Control row(Composite card, String label) {
		Control[] children = card.getChildren();
		for (int i = 0; i + 2 < children.length; i++) {
			if (children[i] instanceof Label && label.equals(((Label) children[i]).getText())) {
				return children[i + 2];
			}
		}
		return null;
	}

	private static Composite stack(Composite composite) {
		for (Control child : composite.getChildren()) {
			if (child instanceof Composite && ((Composite) child).getLayout() instanceof StackLayout) {
				return (Composite) child;
			}
			Composite found = child instanceof Composite ? stack((Composite) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A deploy plan of the project whose second task is the given one, saved. */
	private ILaunchConfiguration planWith(Map<String, String> task) throws Exception {
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(LocalLaunchConfigurationDelegate.TYPE_ID), project, "plan",
				DeployConstants.LaunchMode.DEPLOY);
		configuration.setAttribute(TASK + 0, java.util.Collections.singletonMap("type", "Generate Web Application"));
		configuration.setAttribute(TASK + 1, task);
		return configuration.doSave();
	}

	/** Selects the second task in the dialog's Tasks tab, as a click does, and answers the card of its properties. */
	private static Composite secondTaskCard(LaunchConfigurationsDialog dialog) {
		Composite tasks = (Composite) ProvidersTabTest.tab(dialog, "Tasks").getControl();
		Table table = ProvidersTabTest.find(tasks, Table.class, null);
		table.setSelection(1);
		Event event = new Event();
		event.item = table.getItem(1);
		table.notifyListeners(SWT.Selection, event);
		return (Composite) ((StackLayout) stack(tasks).getLayout()).topControl;
	}

	@Test
	public void selectedTaskShowsItsPropertiesAndTheTabKeepsTheirValues() throws Throwable {
		Map<String, String> sql = new HashMap<String, String>();
		sql.put("type", "Execute SQL");
		sql.put("separator", ";");
		sql.put("enableTransaction", "false");
		ILaunchConfiguration saved = planWith(sql);

		ProvidersTabTest.inDialog(saved.getFile(), dialog -> {
			Composite card = secondTaskCard(dialog);
			Text separator = (Text) row(card, "Statement Separator");
			assertNotNull("the Execute SQL task's properties are shown", separator);
			separator.setText("GO");
			Button transaction = (Button) row(card, "Enable SQL Transaction");
			transaction.setSelection(true);
			transaction.notifyListeners(SWT.Selection, new Event());
			ProvidersTabTest.find(dialog.getShell(), Button.class, "Apply").notifyListeners(SWT.Selection, new Event());
			assertNull("the Main tab takes the wizard's project", ProvidersTabTest.tab(dialog, "Main").getErrorMessage());
		});

		Map<String, String> kept = saved.getAttribute(TASK + 1, (Map<String, String>) null);
		assertEquals("GO", kept.get("separator"));
		assertEquals("true", kept.get("enableTransaction"));
	}

	/** Up moves the selected folder of a Copy Additional Folders task before the one above it, in the order the configuration keeps. */
	@Test
	public void upMovesAFolderBeforeTheOneAboveIt() throws Throwable {
		project.getFolder("first").create(true, true, null);
		project.getFolder("second").create(true, true, null);
		Map<String, String> copy = new HashMap<String, String>();
		copy.put("type", "Copy Additional Folders");
		copy.put("webContentFolders", "first|second");
		ILaunchConfiguration saved = planWith(copy);

		ProvidersTabTest.inDialog(saved.getFile(), dialog -> {
			Composite card = secondTaskCard(dialog);
			Table folders = ProvidersTabTest.find(card, Table.class, null);
			folders.setSelection(1);
			Event selected = new Event();
			selected.item = folders.getItem(1);
			folders.notifyListeners(SWT.Selection, selected);
			ProvidersTabTest.find(card, Button.class, "Up").notifyListeners(SWT.Selection, new Event());
			ProvidersTabTest.find(dialog.getShell(), Button.class, "Apply").notifyListeners(SWT.Selection, new Event());
		});

		assertEquals("second|first", saved.getAttribute(TASK + 1, (Map<String, String>) null).get("webContentFolders"));
	}
}
