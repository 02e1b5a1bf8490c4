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
 * Jobs 001-028 (mobile app, screens and project) and 001-029 (mobile domain model and data-service mapping): a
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
	 * Issue 118: a screen's component is of the type its element names, in the ViewComponents bag; the native plugins
	 * of its type's NativePlugins folder are required: two instances of one plugin (Form's and Login's) are reported
	 * once, the one instance that two Forms share is not.
	 */
	@Test
	public void nativePluginsOfTheComponentTypes() throws Exception {
		File plugin = Files.createTempDirectory("components").toFile();
		for (String type : new String[] { "Form", "Login" }) {
			File nativePlugins = new File(plugin, "Components/" + type + "/NativePlugins");
			nativePlugins.mkdirs();
			Files.write(new File(plugin, "Components/" + type + "/Component.xml").toPath(), "<Component/>".getBytes(StandardCharsets.UTF_8));
			Files.write(new File(nativePlugins, "camera.xml").toPath(),
					("<plugin id='cordova-plugin-camera' version='" + type.length() + "'/>").getBytes(StandardCharsets.UTF_8));
		}
		String model = "<WebProject id='wp' name='App'><WebModel id='wm'><AppView id='av1' name='Main' home='scr1'>"
				+ "<Screen id='scr1' name='Start'><ViewComponents><Form id='frm1' name='One'/><Form id='frm2' name='Two'/>%s"
				+ "</ViewComponents></Screen></AppView></WebModel></WebProject>";
		String conflict = "COMPONENT.NATIVE_PLUGINS_CONFLICT@";
		assertEquals(0, Validations.run(String.format(model, ""), ProjectType.MOBILE, plugin).stream()
				.filter(p -> p.startsWith(conflict)).count());
		assertEquals(1, Validations.run(String.format(model, "<Login id='lgn1' name='Three'/>"), ProjectType.MOBILE, plugin)
				.stream().filter(p -> p.startsWith(conflict)).count());
	}
}
