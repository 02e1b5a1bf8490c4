package com.cyderex.ide.units.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Optional;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.junit.After;
import org.junit.Test;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

/**
 * A new event in a mobile components project (the only kind the event wizard offers),
 * made by the wizard's Finish operation, and read back by the components model; the
 * components project type a project needs.
 */
public class EventWizardTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("MobileEvents");

	@After
	public void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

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

	@Test
	public void newEventIsCreatedAndRead() throws Exception {
		MobileComponentsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription(project.getName()),
				project, new NullProgressMonitor());
		assertEquals(ComponentsProjectType.MOBILE, ComponentsProjectType.getByComponentsProject(project));
		// a mobile project needs mobile components, whose built-in ones the mobile generator holds
		assertEquals(ComponentsProjectType.MOBILE, ComponentsProjectType.getSupportedType("com.cyderex.ide.MobileNature"));
		assertEquals("BuiltinComponents", ComponentsProjectType.MOBILE.getBuiltinDirectory().getName());

		EventWizard wizard = new EventWizard();
		Object wizardContext = call(wizard, EventWizard.class.getSuperclass(), "getPluginElementWizardContext");
		call(wizardContext, null, "setTargetProject", project);
		call(wizardContext, null, "setPluginElementName", "Shake");
		Object maker = call(wizard, EventWizard.class, "getMaker", ComponentsProjectType.MOBILE);
		((WorkspaceModifyOperation) call(wizard, EventWizard.class, "createCreationOperation", wizardContext, maker))
				.run(new NullProgressMonitor());

		IFolder event = project.getFolder("Events/Shake");
		assertTrue(event.getFile("Event.xml").exists());
		assertTrue(event.getFile("Images/10.png").exists());
		assertTrue(event.getFile("Images/18.png").exists());
		// the components model hears of the new files from the workspace's change notices, which a busy workspace sends late
		Optional<IUnitProject> read = Optional.empty();
		for (long end = System.currentTimeMillis() + 30000; !read.isPresent() && System.currentTimeMillis() < end;) {
			read = UnitsPlugin.getUnitModel(ComponentsProjectType.MOBILE).getUnitProjects(new IProject[] { project }).stream()
					.filter(p -> p.isWorkspaceProject() && !p.getEventTypes().isEmpty()).findFirst();
			if (!read.isPresent()) {
				Thread.sleep(50);
			}
		}
		assertEquals("Shake", read.get().getEventTypes().get(0).getName());
	}
}
