/*
 * Checks how reading a model is guarded. A stamped control code must match the content, a licence
 * must be in place, the edition and tool version recorded in the model must not exceed the running
 * ones, and enterprise natures need the enterprise edition. Every refusal shows up as an
 * MFException from ModelProjects.read. Saving through MFUIPlugin.saveProject is shown to stamp the
 * model again, and reading an older model converts it to the converter's last version. The oldest
 * documents are instead converted directly to a given version, to check single conversion rules.
 */
package com.cyderex.ide.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.AbstractMFModelConverter;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.enterprise.EnterpriseCore;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The control code and edition stamps checked when a model opens (behind the licence check) and
 * written again by the registered save processor when the model is saved; a model of a newer tool is refused. An older model
 * upgraded to the last version as it is read; enterprise sub-projects refused without the enterprise edition.
 */
public class ModelIntegrityTest {

	private static final String WEB_NATURE = "com.cyderex.ide.wrprojectnature";

	/**
	 * One parameter named 'lang'. Replacing that text after stamping changes the content without
	 * updating the code, which is how the altered model is made.
	 */
	private static final String MODEL = "<WebProject name='Shop'><WebModel><ContextParameter id='cp1' name='lang'/></WebModel></WebProject>";

	/**
	 * Every project made in a test, removed again by deleteProjects.
	 */
	private final List<IProject> projects = new ArrayList<IProject>();

	@Before
	public void acceptLicence() throws Exception {
		ModelProjects.setLicenceAccepted(true);
	}

	@After
	public void deleteProjects() throws Exception {
		for (IProject project : projects) {
			ModelProjects.delete(project);
		}
		// Withdrawn after deletion so the reflected configuration does not outlive the test.
		ModelProjects.setLicenceAccepted(false);
	}

	private IProject project(String model, String... natures) throws Exception {
		// Names run integrity0, integrity1 and so on from the list size, so each project in a test
		// gets its own name. A call with no natures makes a project with none.
		IProject project = ModelProjects.create("integrity" + projects.size(), model, natures);
		projects.add(project);
		return project;
	}

	private static void assertRefused(IProject project) throws Exception {
		// Any MFException counts as a refusal. A successful read fails the test, and other
		// exceptions propagate as errors.
		try {
			ModelProjects.read(project);
			fail("opened " + project);
		} catch (MFException e) {
			// refused
		}
	}

	@Test
	public void stampedModelOpensAndAlteredOneIsRefused() throws Exception {
		IProject good = project(ModelProjects.stamped(MODEL), WEB_NATURE);
		assertNotNull(ModelProjects.read(good).getElementById("cp1"));
		// Same stamped text with 'lang' changed to 'country' after stamping, so the stored code no
		// longer matches the content.
		assertRefused(project(ModelProjects.stamped(MODEL).replace("lang", "country"), WEB_NATURE));
		// projects of other kinds keep no control code: it is dropped on opening
		IMFRootElement other = ModelProjects.read(project(ModelProjects.stamped(MODEL)));
		// valueOf gives an empty string for a missing attribute, so this shows the control
		// attribute is gone.
		assertEquals("", other.valueOf("WebModel/@control"));
	}

	@Test
	public void noModelOpensWithoutLicence() throws Exception {
		IProject good = project(ModelProjects.stamped(MODEL), WEB_NATURE);
		// Withdrawn after the project exists, so only the read is affected.
		ModelProjects.setLicenceAccepted(false);
		assertRefused(good);
	}

	@Test
	public void savedModelIsStamped() throws Exception {
		IProject project = project(ModelProjects.stamped(MODEL), WEB_NATURE);
		IMFRootElement root = ModelProjects.read(project);
		IMFElement parameter = root.getElementById("cp1");
		MFUpdater updater = root.getModelUpdater();
		// Changes the content so that the old stamp no longer fits and the save has to produce a
		// new one.
		updater.prepareToSetAttribute(parameter, "name", "country", getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		updater.update(true);
		// the editor's save: the registered save processor stamps the model, the persister writes it
		MFUIPlugin.saveProject(root, project.getFile("Model.wr"), new NullProgressMonitor());
		// The expected code is computed from the live DOM document in the same way, so the stamp
		// must match the edited content.
		Document doc = ((MFElement) root).getDOMElement().getDocument();
		assertEquals(WebMLModelConverter.computeControlValue(doc).controlCodeValue, root.valueOf("WebModel/@control"));
		// The edition attribute must start with the running edition's id followed by ' # '.
		assertTrue(root.valueOf("WebModel/@edtLvl").startsWith(WRUIStartupPlugin.EDITION_ID.id + " # "));
		assertFalse(root.valueOf("@toolVersion").isEmpty());
		// the stamped model, read again from its files, passes the check
		ModelProjects.unregister(project);
		// The re-stamped files pass the check when read again, and they carry the new name.
		assertEquals("country", ModelProjects.read(project).getElementById("cp1").valueOf("@name"));
	}

	@Test
	public void modelOfHigherEditionOrNewerToolIsRefused() throws Exception {
		WRUIStartupPlugin.EditionId higher = WRUIStartupPlugin.EditionId.Enterprise_Platform;
		// Skipped unless the running edition's editing level is below Enterprise_Platform;
		// otherwise the model would not be of a higher edition.
		Assume.assumeTrue(WRUIStartupPlugin.EDITION_ID.editingLevel < higher.editingLevel);
		Document doc = new SAXReader().read(new StringReader(ModelProjects.stamped(MODEL)));
		doc.getRootElement().element("WebModel").addAttribute("edtLvl", higher.id + " # 20260101");
		// The edition control value is computed after edtLvl is added, so it matches the edition
		// just written.
		doc.getRootElement().element("WebModel").addAttribute("edtLvlCtrl",
				WebMLModelConverter.computeEditingControlValue(doc).controlCodeValue);
		assertRefused(project(doc.asXML(), WEB_NATURE));

		// The model claims the last version the webml converter knows, so only toolVersion 999.0.0
		// marks it as newer.
		String last = ((AbstractMFModelConverter) MFRegistry.getModelConverter("webml")).getLastVersion();
		// asXML emits an XML declaration, which is removed so that the webml version instruction
		// leads the text.
		String newer = "<?webml version=\"" + last + "\"?>" + ModelProjects.stamped(MODEL).replaceFirst("<\\?xml[^>]*>", "")
				.replace("<WebProject ", "<WebProject toolVersion='999.0.0' ");
		assertRefused(project(newer, WEB_NATURE));
	}

	@Test
	public void enterpriseProjectsNeedTheEnterpriseEdition() throws Exception {
		// Skipped when the enterprise edition is enabled.
		Assume.assumeFalse(EnterpriseCore.isEnabled());
		// Unstamped model under the enterprise data model nature.
		assertRefused(project(MODEL, "com.cyderex.ide.DataModelNature"));
	}

	@Test
	public void olderModelIsUpgradedOnReading() throws Exception {
		String old = "<?webml version=\"8.1.0.0\"?><WebProject name='App'><WebModel><Locale id='lcl1' language='en'/></WebModel></WebProject>";
		IMFRootElement root = ModelProjects.read(project(old, "com.cyderex.ide.MobileNature"));
		// 8.2.0.0: mobile locales get the default patterns
		assertEquals(7, root.selectElements("WebModel/Locale/PatternConfiguration").size());
		assertEquals("M/d/yy", root.valueOf("WebModel/Locale/PatternConfiguration[@type='date']/@pattern"));
		AbstractMFModelConverter converter = (AbstractMFModelConverter) MFRegistry.getModelConverter("webml");
		// The document read now reports the converter's last version.
		assertEquals(converter.getLastVersion(), converter.getVersion(((MFElement) root).getDOMElement().getDocument()));
	}


	/** An old model converted as far as the WebML-to-IFML project converter takes it (to 7.9.9.9). */
	private Document convertedForIfml(String old) throws Exception {
		// The project only gives the converter a context. The document converted is a fresh parse
		// of the same text, not a model read from the project.
		IProject project = project(old, WEB_NATURE);
		Document doc = new SAXReader().read(new StringReader(old));
		return ((AbstractMFModelConverter) MFRegistry.getModelConverter("webml")).doConvertDocument(doc,
				MFRegistry.getModelFactory("webml"), project, "7.9.9.9", null);
	}

	@Test
	public void oldCustomRuleOutsideViewComponentsIsKeptOnConversion() throws Exception {
		Document doc = convertedForIfml("<?webml version=\"4.1.2\"?><WebProject name='App'><WebModel><SiteView id='sv1' name='Main'>"
				+ "<Page id='page1' name='Home'><ContentUnits><EntryUnit id='enu1' name='Form'>"
				+ "<ValidationRule id='vr1' predicate='custom' class='com.acme.Check'/></EntryUnit></ContentUnits>"
				+ "</Page></SiteView></WebModel></WebProject>");
		// Exactly one custom rule remains after conversion.
		assertEquals(1, doc.selectNodes("//ValidationRule[@predicate='custom']").size());
	}

	@Test
	public void openWindowLinkWithMissingTargetIsConverted() throws Exception {
		// The link points to 'opu1', which no element in the model has.
		Document doc = convertedForIfml("<?webml version=\"4.2.5\"?><WebProject name='App'><WebModel><SiteView id='sv1' name='Main'>"
				+ "<Page id='page1' name='Home'><ContentUnits><EntryUnit id='enu1' name='Form'>"
				+ "<Link id='ln1' name='Go' to='opu1' ajaxEnabled='true' ajaxOpenWindow='true'/></EntryUnit></ContentUnits>"
				+ "</Page></SiteView></WebModel></WebProject>");
		// The conversion completes and leaves the link without ajaxOpenWindow.
		assertEquals("", doc.valueOf("//Link[@id='ln1']/@ajaxOpenWindow"));
	}
}
