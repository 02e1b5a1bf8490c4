package com.cyderex.ide.tests;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs JUnit 4 on every *Test class of this bundle inside the running platform: it starts the
 * workbench, runs the tests in its UI thread once it is up, closes it, prints each failure and
 * the closing line "N passed, N failed", and ends with exit code 1 when a test failed or none ran. With the argument
 * -editionTests it runs only the *EditionTest classes, else all others.
 */
public class PlatformTestApplication implements IApplication {

	private Result result;
	/** The *Test classes that could not be loaded, with the error. */
	private final List<String> loadFailures = new ArrayList<>();

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// -editionTests: the run of the *EditionTest classes, which put another edition in place (a static final, which
		// code compiled meanwhile keeps): they start in an IDE of their own
		boolean editionTests = List.of((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS))
				.contains("-editionTests");
		List<Class<?>> classes = testClasses(editionTests);
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public void initialize(IWorkbenchConfigurer configurer) {
					// the project images that the product's IDE workbench declares (a project's label with its nature's image)
					configurer.declareImage(IDE.SharedImages.IMG_OBJ_PROJECT,
							AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui.ide", "icons/full/obj16/prj_obj.png"), true);
					configurer.declareImage(IDE.SharedImages.IMG_OBJ_PROJECT_CLOSED,
							AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui.ide", "icons/full/obj16/cprj_obj.png"), true);
					// and the workbench adapters of resources it registers (a project's label and image, in a job too)
					IDE.registerAdapters();
				}

				@Override
				public String getInitialWindowPerspectiveId() {
					// a perspective gives the window its editor area: tests open editors
					return "org.eclipse.ui.resourcePerspective";
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new WorkbenchWindowAdvisor(configurer) {
						@Override
						public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBarConfigurer) {
							// the menus of the IDE's menu bar that editor contributors place theirs beside
							return new ActionBarAdvisor(actionBarConfigurer) {
								@Override
								protected void fillMenuBar(IMenuManager menuBar) {
									menuBar.add(new MenuManager("&File", IWorkbenchActionConstants.M_FILE));
									// with the groups the text editors' contributors add their actions to
									MenuManager edit = new MenuManager("&Edit", IWorkbenchActionConstants.M_EDIT);
									for (String group : new String[] { IWorkbenchActionConstants.EDIT_START, IWorkbenchActionConstants.UNDO_EXT,
											IWorkbenchActionConstants.CUT_EXT, IWorkbenchActionConstants.FIND_EXT,
											IWorkbenchActionConstants.ADD_EXT, "group.assist", "group.information",
											IWorkbenchActionConstants.EDIT_END, IWorkbenchActionConstants.MB_ADDITIONS }) {
										edit.add(new GroupMarker(group));
									}
									menuBar.add(edit);
									menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
								}
							};
						}

						@Override
						public void openIntro() {
							// the product's Welcome page is no part of the tests
						}
					};
				}

				@Override
				public void postStartup() {
					display.asyncExec(() -> {
						try {
							result = new JUnitCore().run(classes.toArray(new Class<?>[0]));
						} finally {
							// the startup events still queued are handled before the display goes
							while (display.readAndDispatch()) {
							}
							PlatformUI.getWorkbench().close();
						}
					});
				}
			});
		} finally {
			display.dispose();
		}
		ResourcesPlugin.getWorkspace().save(true, null);
		if (result == null) {
			System.out.println("The tests did not run: the workbench ended first");
			return Integer.valueOf(1);
		}
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED " + failure.getTestHeader());
			System.out.println(failure.getTrace());
		}
		for (String failure : loadFailures) {
			System.out.println("FAILED to load " + failure);
		}
		int failed = result.getFailureCount() + loadFailures.size();
		System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + failed + " failed");
		// none ran: a failure, unless PLATFORM_TESTS chose only classes of the other run
		boolean chosen = System.getenv("PLATFORM_TESTS") != null && !System.getenv("PLATFORM_TESTS").trim().isEmpty();
		return Integer.valueOf(failed > 0 || result.getRunCount() == 0 && !chosen ? 1 : 0);
	}

	/** The concrete top-level classes of this bundle whose name ends with "Test" (those of PLATFORM_TESTS when set). */
	private List<Class<?>> testClasses(boolean editionTests) {
		Bundle bundle = FrameworkUtil.getBundle(PlatformTestApplication.class);
		List<String> names = new ArrayList<>();
		Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true);
		for (URL entry : entries == null ? Collections.<URL>emptyList() : Collections.list(entries)) {
			String path = entry.getPath();
			names.add(path.substring(1, path.length() - ".class".length()).replace('/', '.'));
		}
		Collections.sort(names);
		names.removeIf(name -> name.endsWith("EditionTest") != editionTests);
		// the XSD chooser test runs first: in the full run its dialog is gone right after it opens (cause not found; it passes alone)
		names.sort(java.util.Comparator.comparing(name -> name.endsWith(".XsdProviderHelperTest") ? 0 : 1));
		// PLATFORM_TESTS=Name1,Name2 (simple class names) runs only those
		String only = System.getenv("PLATFORM_TESTS");
		if (only != null && !only.trim().isEmpty()) {
			List<String> wanted = java.util.Arrays.asList(only.trim().split("\\s*,\\s*"));
			names.removeIf(name -> !wanted.contains(name.substring(name.lastIndexOf('.') + 1)));
		}
		List<Class<?>> classes = new ArrayList<>();
		for (String name : names) {
			try {
				Class<?> type = bundle.loadClass(name);
				if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
					classes.add(type);
				}
			} catch (ClassNotFoundException | LinkageError e) {
				loadFailures.add(name + ": " + e);
			}
		}
		return classes;
	}

	@Override
	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
