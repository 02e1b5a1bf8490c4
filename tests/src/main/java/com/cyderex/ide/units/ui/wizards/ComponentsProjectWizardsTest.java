package com.cyderex.ide.units.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.junit.After;
import org.junit.Test;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentScope;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentModelChangedListener;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.ui.viewers.PluginElementsContentProvider;
import com.cyderex.ide.units.ui.viewers.PluginElementsLabelProvider;

/**
 * A Web Components project is created as its wizard does, a new
 * component is made in it by the component wizard's operation, and the components model reads it;
 * the tree and label providers show it. Creation is also tested for the legacy components project (the
 * one the store creates for component items).
 */
public class ComponentsProjectWizardsTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("WebComponents");

	@After
	public void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	/** Calls the method of that name declared by type (or by the object's class and its superclasses). */
	private static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
		for (Class<?> c = type != null ? type : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static void click(Object button, boolean selected) {
		((Button) button).setSelection(selected);
		((Button) button).notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void newLegacyComponentsProjectIsAJavaPluginProject() throws Exception {
		IProject legacy = ResourcesPlugin.getWorkspace().getRoot().getProject("LegacyComponents");
		try {
			UnitsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription(legacy.getName()), legacy,
					new NullProgressMonitor());
			assertEquals(ComponentsProjectType.WEB_OLD, ComponentsProjectType.getByComponentsProject(legacy));
			assertTrue(legacy.hasNature("org.eclipse.jdt.core.javanature"));
			assertTrue(legacy.getFile(".classpath").exists());
			assertTrue(legacy.getFile("build.properties").exists());
			assertTrue(IOUtils.toString(legacy.getFile("META-INF/MANIFEST.MF").getContents(), "UTF-8").contains("LegacyComponents"));
			assertTrue(legacy.getFolder("Components").exists());
		} finally {
			legacy.delete(true, true, null);
		}
	}

	@Test
	public void newWebComponentsProjectHoldsANewComponentThatTheModelReads() throws Exception {
		WebComponentsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription(project.getName()),
				project, new NullProgressMonitor());
		assertTrue(project.hasNature("com.cyderex.ide.units.webcomponentsnature"));
		assertEquals(ComponentsProjectType.WEB, ComponentsProjectType.getByComponentsProject(project));
		String pluginXml = IOUtils.toString(project.getFile("plugin.xml").getContents(), "UTF-8");
		assertTrue(pluginXml, pluginXml.contains("WebComponents") && pluginXml.contains("<units type=\"web\"/>"));
		for (String folder : new String[] { "Components", "Events", "ValidationRules", "NativePlugins", "src" }) {
			assertTrue(folder, project.getFolder(folder).exists());
		}

		// the wizard's pages fill its context, its Finish runs the creation operation with the project's maker;
		// the context, the maker and the wizard's base class are package-private: reached by reflection
		ComponentWizard wizard = new ComponentWizard();
		Object wizardContext = call(wizard, ComponentWizard.class.getSuperclass(), "getPluginElementWizardContext");
		call(wizardContext, null, "setTargetProject", project);
		call(wizardContext, null, "setPluginElementName", "Greeting");
		call(wizardContext, null, "setComponentScope", ComponentScope.BOTH);
		// on the details page the user ticks form based, picks the operation scope (which clears the box) and goes back
		wizard.addPages();
		Shell shell = new Shell();
		try {
			call(wizard.getPages()[1], null, "createControl", shell);
			Map<?, ?> scopes = (Map<?, ?>) field(wizard.getPages()[1], "buttonByScope");
			click(field(wizard.getPages()[1], "formBased"), true);
			click(scopes.get(ComponentScope.ONLY_OPERATION), true);
			click(scopes.get(ComponentScope.BOTH), true);
			click(scopes.get(ComponentScope.ONLY_OPERATION), false);
		} finally {
			shell.dispose();
		}
		Object maker = call(wizard, ComponentWizard.class, "getMaker", ComponentsProjectType.WEB);
		// the model adds the type from the workspace's POST_CHANGE event, which the workspace delivers later when another
		// thread is in a workspace operation meanwhile: as the explorer, the test waits for the model's event that brings it
		CountDownLatch added = new CountDownLatch(1);
		IComponentModelChangedListener listener = event -> {
			List<IUnitProject> read = UnitsPlugin.getUnitModel(ComponentsProjectType.WEB).getUnitProjects(new IProject[] { project });
			if (!read.isEmpty() && !read.get(0).getComponentTypes().isEmpty()) {
				added.countDown();
			}
		};
		UnitsPlugin.getDefault().addModelChangedListener(listener);
		try {
			((WorkspaceModifyOperation) call(wizard, ComponentWizard.class, "createCreationOperation", wizardContext, maker))
					.run(new NullProgressMonitor());
			Display display = Display.getCurrent();
			for (long end = System.currentTimeMillis() + 30000; added.getCount() > 0 && System.currentTimeMillis() < end;) {
				if (!display.readAndDispatch()) {
					Thread.sleep(10);
				}
			}
		} finally {
			UnitsPlugin.getDefault().removeModelChangedListener(listener);
		}

		IFolder component = project.getFolder("Components/Greeting");
		String descriptor = IOUtils.toString(component.getFile("Component.xml").getContents(), "UTF-8");
		assertTrue(descriptor, descriptor.contains("type=\"content|operation\"") && !descriptor.contains("formBased"));
		assertTrue(component.getFile("Images/16.png").exists());
		assertTrue(component.getFolder("Problems").exists());

		IUnitProject unitProject = UnitsPlugin.getUnitModel(ComponentsProjectType.WEB)
				.getUnitProjects(new IProject[] { project }).get(0);
		assertNotNull(unitProject);
		assertEquals("Greeting", unitProject.getComponentTypes().get(0).getName());

		// the explorer's tree and labels over the same model
		PluginElementsContentProvider tree = new PluginElementsContentProvider(new IProject[] { project });
		Object[] unitProjects = tree.getElements(UnitsPlugin.getUnitModel(ComponentsProjectType.WEB));
		assertEquals(1, unitProjects.length);
		Object[] types = tree.getChildren(unitProjects[0]);
		assertEquals("Greeting", ((ITopPluginType<?, ?, ?>) types[0]).getName());
		assertEquals(((ITopPluginType<?, ?, ?>) types[0]).getLabel(), new PluginElementsLabelProvider().getText(types[0]));
	}
}
