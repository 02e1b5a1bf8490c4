package com.cyderex.ide.deploy.ui.dialogs;

import static com.cyderex.ide.deploy.DeployTests.CLOSE_DIALOGS;
import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static com.cyderex.ide.deploy.ui.launching.tabs.ProvidersTabTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationFilteredTree;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.ui.launching.AbstractLaunchConfigurationTab2;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.core.launching.LocalLaunchConfigurationDelegate;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;
import com.cyderex.ide.deploy.ui.launching.tabs.ProvidersTabTest;
import com.cyderex.ide.deploy.ui.launching.tabs.TasksTab;
import com.cyderex.ide.deploy.ui.views.DeployLightweightDecoratorContributor;
import com.cyderex.ide.ui.editors.DomainModelEditor;

/**
 * Opening a project's .launch file shows the Build configurations dialog on that
 * configuration, with the Main, Model, Providers and Tasks tabs of a local web generation, and lists only the
 * configurations of that project. An Android build configuration opens with the mobile build tabs.
 * A .launch file is decorated with the icon of its deploy type. Build As, in the context menu
 * of a project's file in the Project Explorer and of a class in the project's model editor, lists the project's
 * build configurations.
 */
public class DeployConfigurationsDialogTest {

	private final IProject shop = ResourcesPlugin.getWorkspace().getRoot().getProject("dialogshop");
	private final IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("dialogother");
	private final IProject mobile = ResourcesPlugin.getWorkspace().getRoot().getProject("dialogmobile");
	private final List<String> listed = new ArrayList<String>();
	private final List<String> tabs = new ArrayList<String>();
	private final List<Class<?>> tabClasses = new ArrayList<Class<?>>();
	private String selected;
	private ILaunchConfigurationType newOfType;
	private boolean returned;
	private String reloadedAppName;

	/** A web project with a local configuration in its Deploy folder, where the product makes them. */
	private static ILaunchConfiguration createProject(IProject project) throws Exception {
		return createProject(project, "com.cyderex.ide.wrprojectnature", LocalLaunchConfigurationDelegate.TYPE_ID,
				DeployConstants.LaunchMode.DEPLOY);
	}

	private static ILaunchConfiguration createProject(IProject project, String nature, String typeId,
			DeployConstants.LaunchMode mode) throws Exception {
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { nature });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		String model = "<WebProject id='prj' name='" + project.getName() + "'><ServiceDataProviders id='sdp'/><DomainModel id='dm'/><WebModel id='wm'/></WebProject>";
		project.getFile("Model.wr").create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
		return DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(typeId), project, null, mode);
	}

	/** Reading the model is behind the licence: the state an accepted licence leaves. */
	@Before
	public void setUp() throws Exception {
		acceptLicence();
	}

	@After
	public void tearDown() throws Exception {
		for (IProject project : new IProject[] { shop, other, mobile }) {
			MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
			if (project.exists()) {
				project.delete(true, true, null);
			}
		}
		clearLicence();
	}

	private static LaunchConfigurationFilteredTree findTree(Composite composite) {
		for (Control child : composite.getChildren()) {
			if (child instanceof LaunchConfigurationFilteredTree) {
				return (LaunchConfigurationFilteredTree) child;
			}
			if (child instanceof Composite) {
				LaunchConfigurationFilteredTree tree = findTree((Composite) child);
				if (tree != null) {
					return tree;
				}
			}
		}
		return null;
	}

	/**
	 * Reads what the open dialog shows once it shows a configuration selected (as a user waits for it), then closes
	 * it; past the deadline it reads what is shown, or closes every dialog still open.
	 */
	private void inspectWhenOpen(final Display display, final long deadline) {
		display.timerExec(500, new Runnable() {
			public void run() {
				LaunchConfigurationsDialog dialog = (LaunchConfigurationsDialog) LaunchConfigurationsDialog
						.getCurrentlyVisibleLaunchConfigurationDialog();
				if (returned) {
					return;
				}
				boolean open = dialog != null && dialog.getShell() != null && dialog.getTabs() != null;
				if (!open || (System.currentTimeMillis() < deadline && !(findTree(dialog.getShell()).getViewer()
						.getStructuredSelection().getFirstElement() instanceof ILaunchConfiguration))) {
					if (System.currentTimeMillis() < deadline) {
						inspectWhenOpen(display, deadline);
					} else {
						CLOSE_DIALOGS.run();
					}
					return;
				}
				try {
					for (ILaunchConfigurationTab tab : dialog.getTabs()) {
						tabs.add(tab.getName());
						tabClasses.add(tab.getClass());
					}
					LaunchConfigurationFilteredTree tree = findTree(dialog.getShell());
					Object selection = tree.getViewer().getStructuredSelection().getFirstElement();
					selected = selection instanceof ILaunchConfiguration ? ((ILaunchConfiguration) selection).getName() : null;
					tree.getLaunchConfigurationViewer().expandAll();
					for (TreeItem type : tree.getViewer().getTree().getItems()) {
						for (TreeItem configuration : type.getItems()) {
							listed.add(configuration.getText());
						}
					}
				} finally {
					// what the dialog does after opening (selection, tab refresh) is let run first
					final LaunchConfigurationsDialog shown = dialog;
					display.timerExec(1500, new Runnable() {
						public void run() {
							if (newOfType != null) {
								pressNew(shown, display, System.currentTimeMillis() + 60000);
							} else {
								shown.close();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Presses the dialog's New on the type {@link #newOfType}, as its toolbar button does; once the dialog shows the
	 * configuration it makes as kept in the project (where the Main tab's step saves it; the dialog then makes its
	 * tabs anew), or past the deadline, presses Reload from Project, answers Yes, reads the App Name reloaded, and
	 * closes the dialog.
	 */
	private void pressNew(final LaunchConfigurationsDialog dialog, final Display display, final long deadline) {
		try {
			findTree(dialog.getShell()).getViewer().setSelection(new StructuredSelection(newOfType), true);
			Method getNewAction = LaunchConfigurationsDialog.class.getDeclaredMethod("getNewAction");
			getNewAction.setAccessible(true);
			((IAction) getNewAction.invoke(dialog)).run();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		display.timerExec(500, new Runnable() {
			public void run() {
				Object shown = findTree(dialog.getShell()).getViewer().getStructuredSelection().getFirstElement();
				if (!(shown instanceof ILaunchConfiguration && ((ILaunchConfiguration) shown).getFile() != null)
						&& System.currentTimeMillis() < deadline) {
					display.timerExec(500, this);
					return;
				}
				pressWhenOpen(display, "Confirm", "Yes", System.currentTimeMillis() + 5000, new Runnable() {
					public void run() {
						try {
							reloadedAppName = LaunchConfigurations.getString(DeployLaunchAttribute.APP_NAME,
									((AbstractLaunchConfigurationTab2) dialog.getTabs()[0]).getCurrentConfiguration());
						} catch (CoreException e) {
							throw new IllegalStateException(e);
						} finally {
							dialog.close();
						}
					}
				});
				find(dialog.getShell(), Button.class, "Reload from Project").notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	@Test
	public void opensOnTheConfigurationOfTheProject() throws Exception {
		ILaunchConfiguration configuration = createProject(shop);
		createProject(other);
		Display display = Display.getCurrent();
		inspectWhenOpen(display, System.currentTimeMillis() + 60000);

		try {
			assertTrue(DeployUI.runDefaultOpenAction(configuration.getFile()));
		} finally {
			returned = true;
		}

		assertEquals("dialogshop", selected);
		assertEquals(Arrays.asList("Main", "Model", "Providers", "Tasks"), tabs);
		assertTrue(tabClasses.get(3) == TasksTab.class);
		assertEquals("only the project's configurations are listed", Arrays.asList("dialogshop"), listed);
	}

	/** Opening the file again while its dialog is shown is refused and leaves that dialog the one shown. */
	@Test
	public void aSecondOpenLeavesTheShownDialogInPlace() throws Throwable {
		final ILaunchConfiguration configuration = createProject(shop);
		ProvidersTabTest.inDialog(configuration.getFile(), new ProvidersTabTest.DialogAction() {
			public void run(LaunchConfigurationsDialog dialog) throws Exception {
				assertTrue(DeployUI.runDefaultOpenAction(configuration.getFile()));
				assertSame(dialog, LaunchConfigurationsDialog.getCurrentlyVisibleLaunchConfigurationDialog());
			}
		});
	}

	/** Presses the button of the open shell with the title, if it opens before the deadline; then runs next. */
	private static void pressWhenOpen(final Display display, final String title, final String button,
			final long deadline, final Runnable next) {
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (title.equals(shell.getText()) && shell.isVisible()) {
						find(shell, Button.class, button).notifyListeners(SWT.Selection, new Event());
						display.timerExec(1500, next);
						return;
					}
				}
				if (System.currentTimeMillis() < deadline) {
					pressWhenOpen(display, title, button, deadline, next);
				} else {
					next.run();
				}
			}
		});
	}

	/**
	 * Another project typed in the Main tab of a project's configuration asks whether to overwrite the
	 * configuration; Yes loads that project's settings in every tab, Apply writes them in that project's configuration.
	 * The dialog's Reload from Project is shown. The settings loaded hold the project's Properties.
	 */
	@Test
	public void anotherProjectLoadsItsSettings() throws Exception {
		ILaunchConfiguration configuration = createProject(shop);
		createProject(other);
		String model = "<WebProject id='prj' name='dialogother' httpPort='8282'><ServiceDataProviders id='sdp'/><DomainModel id='dm'/><WebModel id='wm'/>"
				+ "<Property id='p1' name='mailHost' value='smtp.shop.test'/></WebProject>";
		other.getFile("Model.wr").setContents(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, false, null);
		final Display display = Display.getCurrent();
		final boolean[] reloadShown = new boolean[1];
		display.timerExec(60000, CLOSE_DIALOGS);
		display.timerExec(500, new Runnable() {
			public void run() {
				final LaunchConfigurationsDialog dialog = (LaunchConfigurationsDialog) LaunchConfigurationsDialog
						.getCurrentlyVisibleLaunchConfigurationDialog();
				if (dialog == null || dialog.getShell() == null || dialog.getTabs() == null || !(findTree(dialog.getShell())
						.getViewer().getStructuredSelection().getFirstElement() instanceof ILaunchConfiguration)) {
					display.timerExec(500, this);
					return;
				}
				find((Composite) dialog.getTabs()[0].getControl(), Text.class, "dialogshop").setText("dialogother");
				pressWhenOpen(display, "Confirm", "Yes", System.currentTimeMillis() + 5000, new Runnable() {
					public void run() {
						reloadShown[0] = find(dialog.getShell(), Button.class, "Reload from Project").getVisible();
						find(dialog.getShell(), Button.class, "Apply").notifyListeners(SWT.Selection, new Event());
						dialog.close();
					}
				});
			}
		});
		try {
			assertTrue(DeployUI.runDefaultOpenAction(configuration.getFile()));
		} finally {
			display.timerExec(-1, CLOSE_DIALOGS);
		}

		ILaunchConfiguration applied = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfiguration(other.getFile("Deploy/dialogshop.launch"));
		assertEquals("8282", applied.getAttribute("model.general.httpPort", ""));
		assertEquals(Collections.singletonMap("mailHost", "smtp.shop.test"),
				applied.getAttribute(DeployLaunchAttribute.MODEL_PROPERTIES.getKey(), Collections.<String, String> emptyMap()));
		assertTrue("Reload from Project is shown", reloadShown[0]);
	}

	@Test
	public void launchFilesShowTheirDeployType() throws Exception {
		ILaunchConfiguration configuration = createProject(shop);
		DeployLightweightDecoratorContributor decorator = new DeployLightweightDecoratorContributor();

		assertEquals(DeployImage.LOCAL_DEPLOY.getDescriptor(), decorator.getImageDescriptor(configuration.getFile()));
		assertNull(decorator.getImageDescriptor(shop.getFile("Model.wr")));
	}

	/**
	 * An Android build configuration opens with the mobile build tabs. New on the Android type,
	 * with the project's model editor active, makes a configuration of that project that the Main tab's step fills
	 * with the defaults of every tab (the Providers tab's while no provider is selected) and saves; Reload from Project
	 * then runs through. No error of the dialog's code is logged. Reload from Project takes the App Name from
	 * the model.
	 */
	@Test
	public void opensAnAndroidBuildConfiguration() throws Exception {
		ILaunchConfiguration configuration = createProject(mobile, "com.cyderex.ide.MobileNature",
				"com.cyderex.ide.deploy.core.AndroidMobileLaunchConfigurationType", DeployConstants.LaunchMode.BUILD);
		String model = "<WebProject id='prj' name='dialogmobile' sample2='true' appName='Plugins Demo'><ServiceDataProviders id='sdp'/>"
				+ "<DomainModel id='dm'/><WebModel id='wm'/></WebProject>";
		mobile.getFile("Model.wr").setContents(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, false,
				null);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IDE.openEditor(page, mobile.getFile("Model.wr"), "com.cyderex.ide.ui.editors.WebProjectEditor");
		newOfType = configuration.getType();
		final List<String> errors = new ArrayList<String>();
		ILogListener log = new ILogListener() {
			public void logging(IStatus status, String plugin) {
				// the errors of the dialog's deploy code, logged by it or by the workbench's event loop
				if (status.getSeverity() == IStatus.ERROR && status.getException() != null
						&& Arrays.toString(status.getException().getStackTrace()).contains("com.cyderex.ide.deploy.ui")) {
					errors.add(status.getException().toString());
				}
			}
		};
		Platform.addLogListener(log);
		inspectWhenOpen(Display.getCurrent(), System.currentTimeMillis() + 60000);
		try {
			assertTrue(DeployUI.runDefaultOpenAction(configuration.getFile()));
		} finally {
			returned = true;
			Platform.removeLogListener(log);
			page.closeAllEditors(false);
		}

		assertEquals(configuration.getName(), selected);
		assertEquals(4, tabClasses.size());
		assertEquals("AndroidMainTab", tabClasses.get(0).getSimpleName());
		assertEquals("AndroidProvidersTab", tabClasses.get(2).getSimpleName());
		assertTrue(tabClasses.get(3) == TasksTab.class);
		assertEquals("[]", errors.toString());
		ILaunchConfiguration created = null;
		for (ILaunchConfiguration each : DeployCore.getLaunchConfigurations(mobile,
				new String[] { newOfType.getIdentifier() })) {
			created = each.equals(configuration) ? created : each;
		}
		assertTrue("the new configuration is not saved in the project", created != null);
		assertEquals(mobile.getFolder("Build"), created.getFile().getParent());
		assertEquals("Plugins Demo", reloadedAppName);
	}

	private static void flush() {
		while (Display.getCurrent().readAndDispatch()) {
			// the pending UI events
		}
	}

	/** The items of the context menu's Build As, the menu shown as a right click shows it. */
	private static List<String> buildAs(Menu contextMenu) {
		contextMenu.notifyListeners(SWT.Show, new Event());
		List<String> items = new ArrayList<String>();
		for (MenuItem item : contextMenu.getItems()) {
			if ("Build As".equals(item.getText())) {
				item.getMenu().notifyListeners(SWT.Show, new Event());
				for (MenuItem buildItem : item.getMenu().getItems()) {
					if ((buildItem.getStyle() & SWT.SEPARATOR) == 0) {
						items.add(buildItem.getText().replaceFirst("^&\\d+ ", ""));
					}
				}
			}
		}
		contextMenu.notifyListeners(SWT.Hide, new Event());
		return items;
	}

	/** The model editor's Build As lists the configurations as the Project Explorer's does. */
	@Test
	public void buildAsInTheModelEditorListsTheProjectsConfigurations() throws Exception {
		createProject(shop);
		createProject(other);
		String model = "<WebProject xmlns:gr='http://www.cyderex.com/2006/WebML/Graph' id='prj' name='dialogshop' sample2='true'>"
				+ "<ServiceDataProviders id='sdp'/><DomainModel id='dm'><Class id='cls1' name='Book' gr:x='40' gr:y='40'/>"
				+ "</DomainModel><WebModel id='wm'/></WebProject>";
		shop.getFile("Model.wr").setContents(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, false, null);
		List<String> expected = Arrays.asList("dialogshop", "Build Configurations...");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart explorer = page.showView(IPageLayout.ID_PROJECT_EXPLORER);
		flush();
		long end = System.currentTimeMillis() + 30000;
		StructuredSelection modelFile = new StructuredSelection(shop.getFile("Model.wr"));
		while (!modelFile.equals(explorer.getSite().getSelectionProvider().getSelection()) && System.currentTimeMillis() < end) {
			((ISetSelectionTarget) explorer).selectReveal(modelFile);
			Thread.sleep(50);
			flush();
		}
		// a right click activates the part it is made on (an earlier launch's console may have taken the activation)
		page.activate(explorer);
		assertEquals(expected, buildAs(((Viewer) explorer.getSite().getSelectionProvider()).getControl().getMenu()));

		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(page, shop.getFile("Model.wr"), "com.cyderex.ide.ui.editors.WebProjectEditor");
		try {
			MFGraphEditor domainPage = null;
			for (MFGraphEditor graphPage : editor.getGraphEditorList()) {
				domainPage = graphPage instanceof DomainModelEditor ? graphPage : domainPage;
			}
			editor.setActiveEditor(domainPage);
			domainPage.getGraphicalViewer().setSelection(new StructuredSelection(
					domainPage.getGraphicalViewer().getEditPartRegistry().get(editor.getInputModel().getElementById("cls1"))));
			flush();
			page.activate(editor);
			assertEquals(expected, buildAs(domainPage.getGraphicalViewer().getControl().getMenu()));
		} finally {
			page.closeAllEditors(false);
		}
	}
}
