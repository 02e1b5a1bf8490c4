package com.cyderex.ide.mobile.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.MobileProjectEditorTest;
import com.cyderex.ide.ui.wizards.DataServiceProjectWizard;
import com.cyderex.ide.ui.wizards.MobileProjectWizard;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Synchronize Domain Model on the domain model of a Mobile project opens
 * the Mobile Synchronizer on its Data Service project; Import All and Finish add the server's class to the mobile model.
 * Error path: a Data Service project that is not in the workspace is reported and no wizard opens. The mobile checks
 * read the mapping against the domain model of the Data Service project that its New wizard made.
 */
public class SynchronizeMobileDomainModelActionTest {

	private final IProject serverProject = ResourcesPlugin.getWorkspace().getRoot().getProject("BookServer");

	private final IProject mobileProject = ResourcesPlugin.getWorkspace().getRoot().getProject("BookMobile");

	/** Reading a model file checks its control value, which needs the state an accepted licence leaves. */
	@Before
	public void acceptedLicence() throws Exception {
		Constructor<Configuration> accepted = Configuration.class.getDeclaredConstructor(CredentialsInfo.class, Date.class,
				Configuration.BombRTMode.class, boolean.class);
		accepted.setAccessible(true);
		setConfiguration(accepted.newInstance(new CredentialsInfo("test", "", ""), null, Configuration.BombRTMode.DAYS_90, false));
	}

	private static void setConfiguration(Configuration configuration) throws Exception {
		Field current = Engine.class.getDeclaredField("currentConfiguration");
		current.setAccessible(true);
		current.set(null, configuration);
	}

	@After
	public void deleteProjects() throws Exception {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		setConfiguration(null);
		for (IProject project : new IProject[] { mobileProject, serverProject }) {
			if (project.exists()) {
				project.delete(true, true, null);
			}
		}
	}

	private static void create(IProject project, String nature, String model) throws Exception {
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
		description.setNatureIds(new String[] { nature });
		project.create(description, null);
		project.open(null);
		project.getFile("Model.wr").create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	private static Button find(Composite parent, String text) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Button && text.equals(((Button) control).getText())) {
				return (Button) control;
			}
			Button found = control instanceof Composite ? find((Composite) control, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static ToolItem findTool(Composite parent, String toolTip) {
		for (Control control : parent.getChildren()) {
			if (control instanceof ToolBar) {
				for (ToolItem item : ((ToolBar) control).getItems()) {
					if (toolTip.equals(item.getToolTipText())) {
						return item;
					}
				}
			}
			ToolItem found = control instanceof Composite ? findTool((Composite) control, toolTip) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void importAllAndFinishAddTheServerClass() throws Exception {
		create(serverProject, "com.cyderex.ide.DataServiceNature", "<WebProject id='srv'><DomainModel id='dm'>"
				+ "<Class id='cls1' name='Book'><Attribute id='att1' name='oid' type='integer' key='true'/>"
				+ "<Attribute id='att2' name='title' type='string'/></Class><DataServices id='ds'><ServiceClass id='sc1' class='cls1'/>"
				+ "</DataServices><UserServices id='us'/></DomainModel></WebProject>");
		create(mobileProject, "com.cyderex.ide.MobileNature", "<WebProject id='mob'><ReferencedProject name='BookServer' "
				+ "natureId='com.cyderex.ide.DataServiceNature'/><DomainModel id='dm'/></WebProject>");
		final IWebProject mobile = (IWebProject) MFPlugin.getModelOrCreate(mobileProject.getFile("Model.wr"), "webml");
		MFUIPlugin.initIdProvider(mobile, mobileProject);
		List<String> steps = synchronize(mobile);

		assertEquals(steps.toString(), "finish", steps.get(steps.size() - 1));
		IDomainClass book = mobile.getDomainModel().getAllDomainClasses().iterator().next();
		assertEquals("Book", book.valueOf("@name"));
		assertEquals("cls1", book.valueOf("@serverClass"));
	}

	/**
	 * The Data Service project of the New wizard the product registers holds the user class and the
	 * user services its checks ask for, and a new Mobile project its user class, so the synchronizer of the Mobile project,
	 * pointed at the Data Service project with the picker, shows the user and imports it.
	 */
	@Test
	public void theUserClassOfANewDataServiceProjectIsImported() throws Exception {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		DataServiceProjectWizard dataService = new DataServiceProjectWizard();
		dataService.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog newProject = new WizardDialog(display.getActiveShell(), dataService);
		newProject.setBlockOnOpen(false);
		newProject.open();
		first(newProject.getShell(), Text.class).setText(serverProject.getName());
		find(newProject.getShell(), IDialogConstants.FINISH_LABEL).notifyListeners(SWT.Selection, new Event());
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		MobileProjectWizard.createProject(mobileProject, null, null, new NullProgressMonitor());
		final IWebProject mobile = (IWebProject) MFPlugin.getModelOrCreate(mobileProject.getFile("Model.wr"), "webml");
		MFUIPlugin.initIdProvider(mobile, mobileProject);
		List<String> steps = synchronize(mobile);

		assertEquals(steps.toString(), "finish", steps.get(steps.size() - 1));
		assertEquals("User", mobile.getDomainModel().getElementById("MUser").valueOf("@serverClass"));
		// the mobile checks read the mapped User of the new Data Service project, not yet edited
		String problems = MobileProjectEditorTest.findModelProblems(mobileProject, IWebProject::getDomainModel);
		assertFalse(problems, problems.contains("Invalid class mapping"));
		assertFalse(problems, problems.contains("Invalid attribute mapping"));
	}

	/** Runs Synchronize Domain Model on the mobile model's domain model as a user: the steps taken, Finish last when it worked. */
	private static List<String> synchronize(IWebProject mobile) {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		final List<String> steps = new ArrayList<String>();
		final int[] finishing = { 0 };
		// the picker, the wizard and its confirmation are modal: OK, Import All, OK, Finish; Cancel if Finish stays off
		Runnable user = new Runnable() {
			@Override
			public void run() {
				display.timerExec(300, this);
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof WizardDialog) {
						ToolItem importAll = findTool(shell, "Import All Elements");
						Button finish = find(shell, IDialogConstants.FINISH_LABEL);
						if (finish != null && finish.isEnabled()) {
							steps.add("finish");
							finish.notifyListeners(SWT.Selection, new Event());
						} else if (importAll != null && importAll.isEnabled() && !steps.contains("import")) {
							steps.add("import");
							importAll.notifyListeners(SWT.Selection, new Event());
						} else if (steps.contains("finish") ? ++finishing[0] > 20 : steps.add("wait") && steps.size() > 20) {
							// a Finish runs its update in the dialog's progress part: the ticks meanwhile are no step
							((WizardDialog) shell.getData()).close();
						}
					} else if (shell.getData() instanceof Dialog && find(shell, IDialogConstants.OK_LABEL) != null) {
						Table projects = first(shell, Table.class);
						if (projects != null && projects.getItemCount() == 0) {
							continue; // the picker's list is filled a moment later
						} else if (projects != null) {
							projects.setSelection(0);
							projects.notifyListeners(SWT.Selection, new Event());
						}
						steps.add(shell.getText());
						find(shell, IDialogConstants.OK_LABEL).notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		};
		SynchronizeMobileDomainModelAction action = new SynchronizeMobileDomainModelAction();
		action.setSelection(new StructuredSelection(mobile.getDomainModel()));
		display.timerExec(300, user);
		try {
			action.run();
		} finally {
			display.timerExec(-1, user);
		}
		return steps;
	}

	/** The first control of the type in the composite's tree. */
	private static <T extends Control> T first(Composite parent, Class<T> type) {
		for (Control control : parent.getChildren()) {
			T found = type.isInstance(control) ? type.cast(control) : control instanceof Composite ? first((Composite) control, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void aMissingDataServiceProjectIsReported() throws Exception {
		IWebProject mobile = (IWebProject) MFRegistry.getModelFactory("webml").createRootElement(MFPlugin.createReader("webml")
				.read(new StringReader("<WebProject id='mob'><ReferencedProject name='NoSuchServer' "
						+ "natureId='com.cyderex.ide.DataServiceNature'/><DomainModel id='dm'/></WebProject>")));
		final Display display = PlatformUI.getWorkbench().getDisplay();
		final String[] shown = new String[1];
		// the message is modal: note its title and close it
		Runnable closeDialogs = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof Dialog) {
						shown[0] = shell.getText();
						((Dialog) shell.getData()).close();
					}
				}
				display.timerExec(300, this);
			}
		};
		SynchronizeMobileDomainModelAction action = new SynchronizeMobileDomainModelAction();
		action.setSelection(new StructuredSelection(mobile.getDomainModel()));
		display.timerExec(300, closeDialogs);
		try {
			action.run();
		} finally {
			display.timerExec(-1, closeDialogs);
		}

		assertEquals("Synchronize Domain Model", shown[0]);
	}
}
