package com.cyderex.ide.units.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentScope;
import com.cyderex.ide.units.UnitsPlugin;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.junit.After;
import org.junit.Test;

/**
 * Job 021-12: the 5.x export wizard's Finish zips a component under Units/ with its
 * Unit.properties (name, author, version); a 5.x unit archive, unpacked, is imported into
 * Units/&lt;name&gt; of a legacy components project, its other files at the project root.
 */
public class WR5UnitsExportImportTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Web5Components");
	private final IProject legacy = ResourcesPlugin.getWorkspace().getRoot().getProject("Legacy5Components");
	private final File dir = new File(System.getProperty("java.io.tmpdir"), "wr5units" + System.nanoTime());

	@After
	public void cleanUp() throws Exception {
		project.delete(true, true, null);
		legacy.delete(true, true, null);
		FileUtils.deleteQuietly(dir);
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
	@SuppressWarnings("unchecked")
	public void componentIsExportedAndAUnitImported() throws Exception {
		WebComponentsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription(project.getName()),
				project, new NullProgressMonitor());
		ComponentWizard componentWizard = new ComponentWizard();
		Object componentContext = call(componentWizard, ComponentWizard.class.getSuperclass(), "getPluginElementWizardContext");
		call(componentContext, null, "setTargetProject", project);
		call(componentContext, null, "setPluginElementName", "Greeting");
		call(componentContext, null, "setComponentScope", ComponentScope.BOTH);
		Object maker = call(componentWizard, ComponentWizard.class, "getMaker", ComponentsProjectType.WEB);
		((WorkspaceModifyOperation) call(componentWizard, ComponentWizard.class, "createCreationOperation", componentContext, maker))
				.run(new NullProgressMonitor());

		// what the export wizard's pages put in its context: the component, the place and name of the zip
		dir.mkdirs();
		WR5ExportUnitWizard export = new WR5ExportUnitWizard();
		export.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		Field contextField = WR5ExportUnitWizard.class.getDeclaredField("wizardContext");
		contextField.setAccessible(true);
		Map<String, Object> context = (Map<String, Object>) contextField.get(export);
		context.put("unit", UnitsPlugin.getUnitModel(ComponentsProjectType.WEB)
				.getUnitProjects(new IProject[] { project }).get(0).getComponentTypes().get(0));
		context.put("location", dir.getPath());
		context.put("name", "greeting");
		assertTrue(export.performFinish());
		List<String> entries = new ArrayList<>();
		Properties properties = new Properties();
		try (ZipFile zip = new ZipFile(new File(dir, "greeting.zip"))) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				entries.add(entry.getName().replace('\\', '/'));
			}
			properties.load(zip.getInputStream(zip.getEntry("Unit.properties")));
		}
		assertTrue(entries.toString(), entries.contains("Units/Component.xml"));
		assertTrue(entries.toString(), entries.contains("Units/Images/16.png"));
		assertEquals("Greeting", properties.getProperty("name"));

		// a 5.x unit archive as the import page unpacks it
		File unpacked = new File(dir, "unpacked");
		Files.createDirectories(new File(unpacked, "Units/Images").toPath());
		Files.write(new File(unpacked, "Units/Unit.xml").toPath(), "<Unit id=\"Clock\"/>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(unpacked, "Units/Images/16.png").toPath(), new byte[] { 1 });
		Files.write(new File(unpacked, "Unit.properties").toPath(), "name=Clock\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(unpacked, "readme.txt").toPath(), "clock".getBytes(StandardCharsets.UTF_8));
		legacy.create(null);
		legacy.open(null);
		IProjectDescription description = legacy.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.units.wrunitsnature" });
		legacy.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		WR5ImportUnitHelper.importUnitFiles(unpacked, "Clock", legacy);
		assertTrue(legacy.getFile("Units/Clock/Unit.xml").exists());
		assertTrue(legacy.getFile("Units/Clock/Images/16.png").exists());
		assertTrue(legacy.getFile("readme.txt").exists());
		assertTrue("Unit.properties is not copied", !legacy.getFile("Unit.properties").exists());
	}
}
