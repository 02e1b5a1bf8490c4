package com.cyderex.ide.model.validation;

import static com.cyderex.ide.model.validation.Validations.assertNotReported;
import static com.cyderex.ide.model.validation.Validations.assertReported;
import static org.junit.Assert.assertEquals;

import com.cyderex.model.ProjectType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mobile app, screens and project, and the mobile domain model and data-service mapping: a
 * mobile project with faults, validated by the mobile validator as FindProblemsJob builds it.
 */
public class MobileValidationTest {

	private static final String MODEL = "<WebProject id='wp' name='App'>"
			+ "<DomainModel id='dm' dataSyncPeriodically='true'>"
			+ "<Class id='c1' name='Note'><Attribute id='a1' name='oid' key='true' type='integer'/><Attribute id='a2' name='text' type='string'/></Class>"
			+ "<Class id='c2' name='Empty'/></DomainModel>"
			+ "<WebModel id='wm'><AppView id='av1' name='Main' home='zz'>"
			+ "<Screen id='scr1' name='Start'><Events id='ev1'><OnSelectEvent id='e1' name='select'/></Events></Screen>"
			+ "<Screen id='scr2' name='Other'/>"
			+ "</AppView></WebModel></WebProject>";

	private static List<String> problems;

	@BeforeClass
	public static void validate() throws Exception {
		problems = Validations.run(MODEL, ProjectType.MOBILE);
	}

	@Test
	public void appViewAndScreens() {
		assertReported(problems, "STRUCTURE.REFERENCE_INVALID@av1");
		assertReported(problems, "STRUCTURE.INVALID@scr1");
		assertNotReported(problems, "STRUCTURE.INVALID@scr2");
	}

	@Test
	public void domainModelAndSynchronization() {
		assertReported(problems, "DOMAIN.INCONSISTENCY@c2");
		assertNotReported(problems, "DOMAIN.INCONSISTENCY@c1");
		assertReported(problems, "STRUCTURE.MISSING@dm");
	}

	/**
	 * A screen's component is of the type its element names, in the ViewComponents bag; its type
	 * requires the plugins its definition's NativePlugins element names by local id (RequiredPlugin, as the type's
	 * Native Plugins page writes them), each the one of the type's own NativePlugins folder or else of the components
	 * project's, where the page imports them. Two instances of one plugin (Form's and Login's) are reported once, the
	 * one instance that two Forms share is not, nor a plugin of the type's folder that the type does not require.
	 */
	@Test
	public void nativePluginsOfTheComponentTypes() throws Exception {
		File plugin = Files.createTempDirectory("components").toFile();
		new File(plugin, "NativePlugins").mkdirs();
		new File(plugin, "Components/Login/NativePlugins").mkdirs();
		new File(plugin, "Components/Form").mkdirs();
		for (String file : new String[] { "NativePlugins/camera.xml", "NativePlugins/camera2.xml", "Components/Login/NativePlugins/camera.xml" }) {
			Files.write(new File(plugin, file).toPath(),
					("<plugin id='cordova-plugin-camera' version='" + file.length() + "'/>").getBytes(StandardCharsets.UTF_8));
		}
		String required = "<Component><NativePlugins><RequiredPlugin localId='%s'/></NativePlugins></Component>";
		Files.write(new File(plugin, "Components/Form/Component.xml").toPath(), String.format(required, "camera").getBytes(StandardCharsets.UTF_8));
		String model = "<WebProject id='wp' name='App'><WebModel id='wm'><AppView id='av1' name='Main' home='scr1'>"
				+ "<Screen id='scr1' name='Start'><ViewComponents><Form id='frm1' name='One'/><Form id='frm2' name='Two'/>%s"
				+ "</ViewComponents></Screen></AppView></WebModel></WebProject>";
		String conflict = "COMPONENT.NATIVE_PLUGINS_CONFLICT@";
		assertEquals(0, Validations.run(String.format(model, ""), ProjectType.MOBILE, plugin).stream()
				.filter(p -> p.startsWith(conflict)).count());
		// Login requiring the project's other instance, its own folder's, then none (its requirement removed)
		for (String login : new String[] { String.format(required, "camera2"), String.format(required, "camera"), "<Component/>" }) {
			Files.write(new File(plugin, "Components/Login/Component.xml").toPath(), login.getBytes(StandardCharsets.UTF_8));
			assertEquals(login, login.contains("camera") ? 1 : 0, Validations.run(String.format(model, "<Login id='lgn1' name='Three'/>"),
					ProjectType.MOBILE, plugin).stream().filter(p -> p.startsWith(conflict)).count());
		}
	}
}
