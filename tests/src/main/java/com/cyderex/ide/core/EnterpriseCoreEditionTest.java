package com.cyderex.ide.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.enterprise.DestinationFileInfoCache;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.EnterpriseElementsDemoter;
import com.cyderex.ide.core.enterprise.EnterpriseElementsPromoter;
import com.cyderex.ide.core.enterprise.IDestintationInfoFactory;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.core.enterprise.SimilarElement;
import com.cyderex.ide.core.enterprise.SimilarElementFinder;
import com.cyderex.ide.core.enterprise.TargetEnterpriseSubProjectInfo;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The sub-projects of an enterprise project (with the logical ids it gives them),
 * cached per workspace project and dropped (with an event) when their model files change; who may edit what; the
 * similar elements an enterprise already holds; promoting an element of a web project into the enterprise project and
 * demoting (copying) one of the enterprise into a web model project. Enterprise modelling is an edition feature: the tests
 * put in place the Enterprise edition an accepted licence of it leaves, and check that without it edits are not
 * refused.
 */
public class EnterpriseCoreEditionTest {

	private final List<IProject> projects = new ArrayList<IProject>();

	private WRUIStartupPlugin.EditionId before;

	@Before
	public void acceptedLicence() throws Exception {
		CoreTests.acceptLicence(true);
	}

	@After
	public void close() throws Exception {
		for (IProject project : projects) {
			CoreTests.delete(project);
		}
		if (before != null) {
			CoreTests.edition(before);
			resetCore();
		}
		CoreTests.acceptLicence(false);
	}

	/** A new EnterpriseCore is made on next use (it listens to the workspace only when enterprise is on). */
	private static void resetCore() throws Exception {
		Field instance = EnterpriseCore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		EnterpriseCore core = (EnterpriseCore) instance.get(null);
		if (core != null) {
			Method stop = EnterpriseCore.class.getDeclaredMethod("stopWorkspaceListening");
			stop.setAccessible(true);
			stop.invoke(core);
		}
		instance.set(null, null);
	}

	private void enterprise() throws Exception {
		before = CoreTests.edition(WRUIStartupPlugin.EditionId.Enterprise_Platform);
		resetCore();
		Assume.assumeTrue("the edition is read as set", EnterpriseCore.isEnabled());
	}

	/** Sub-project files are read as the IDE writes them: the WebProject tag's id and enterpriseProject in double quotes. */
	private IProject project(String name, String natureId, String... files) throws Exception {
		IProject project = CoreTests.project(name, natureId, files);
		projects.add(project);
		return project;
	}

	/** Sub-projects are read from the enterprise model, cached, and dropped when a model file changes. */
	@Test
	public void subProjectsAreCachedUntilTheirModelChanges() throws Exception {
		enterprise();
		IProject ep = project("shop-ep", "com.cyderex.ide.EnterpriseNature", "Model.wr",
				"<WebProject id=\"prj0\" name='shop-ep'><SubProject name='shop-web' natureId='com.cyderex.ide.WebModelNature' projectId='wlog'/>"
						+ "<SubProject name='shop-data' natureId='com.cyderex.ide.DataModelNature'/></WebProject>");
		IProject web = project("shop-web", "com.cyderex.ide.WebModelNature", "Model.wr",
				"<WebProject id=\"web1\" name='shop-web' enterpriseProject=\"shop-ep\"/>", "Model/WebModel/Properties.wr", "<WebModel id='wm'/>");
		IProject data = ResourcesPlugin.getWorkspace().getRoot().getProject("shop-data");
		assertEquals(new HashSet<IProject>(Arrays.asList(ep, web, data)), EnterpriseCore.readSubProjects(ep));

		EnterpriseCore core = EnterpriseCore.getDefault();
		IEPSubProject webSub = core.getEPSubProject(web);
		assertEquals("com.cyderex.ide.WebModelNature", webSub.getNatureId());
		assertSame(webSub, core.getEPSubProject(web));
		IEnterpriseProject enterprise = (IEnterpriseProject) core.getEPSubProject(ep);
		assertEquals(new HashSet<IProject>(Arrays.asList(ep, web, data)), new HashSet<IProject>(enterprise.getProjects()));
		assertEquals("the logical id the enterprise gives the web model", "wlog", enterprise.getUsedProjectId("shop-web"));
		assertEquals("prj0", enterprise.getUsedProjectId("shop-ep"));
		assertNull("a project that does not exist has no sub-project", core.getEPSubProject(data));

		final List<IProject> invalidated = new ArrayList<IProject>();
		EnterpriseCore.IValidationListener listener = new EnterpriseCore.IValidationListener() {
			public void invalidated(EnterpriseCore.ValidationEvent event) {
				invalidated.add(event.project);
			}
		};
		core.addValidationListener(listener);
		try {
			web.getFile("Model/WebModel/Properties.wr").setContents(
					new ByteArrayInputStream("<WebModel id='wm' a='1'/>".getBytes(StandardCharsets.UTF_8)), true, false, null);
			CoreTests.notifyChanges();
			assertTrue(invalidated.toString(), invalidated.contains(web));
			assertNotSame(webSub, core.getEPSubProject(web));
		} finally {
			core.removeValidationListener(listener);
		}
	}

	/**
	 * A sub-project whose model file header fails its check is answered as not shared and without an enterprise
	 * project instead of failing (the explorer's Delete asks both).
	 */
	@Test
	public void subProjectWithABadHeaderIsNotSharedAndHasNoEnterpriseProject() throws Exception {
		enterprise();
		IProject data = project("bad-data", "com.cyderex.ide.DataModelNature", "Model.wr",
				"<WebProject id=\"web1\" name='bad-data' enterpriseProject=\"shop-ep\"/>");
		IEPSubProject sub = EnterpriseCore.getDefault().getEPSubProject(data);
		assertFalse("a data model project's id must be prj1", sub.isShared());
		assertNull(sub.getRelativeEnterpriseProject());
	}

	/** A shared element of a web project being merged into an enterprise finds its look-alikes there. */
	@Test
	public void similarElementsOfTheEnterprise() throws Exception {
		enterprise();
		IProject ep = project("merge-ep", "com.cyderex.ide.EnterpriseNature", "Model.wr",
				"<WebProject id=\"prj0\" name='merge-ep'><WebModel id='wm0'>"
						+ "<ContextParameter id='cp0' name='lang' type='string'/></WebModel></WebProject>");
		IEnterpriseProject enterprise = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(ep);
		IWebProject importing = ModelQueriesTest.load("<WebProject id='imp'><WebModel id='w'>"
				+ "<ContextParameter id='c1' name='language' type='string'/>"
				+ "<ContextParameter id='c2' name='count' type='integer'/></WebModel></WebProject>");
		SimilarElementFinder finder = new SimilarElementFinder(enterprise);
		Collection<SimilarElement> same = finder.getSimilarElements(importing.getElementById("c1"));
		assertEquals(1, same.size());
		SimilarElement clone = same.iterator().next();
		assertEquals("cp0", clone.id);
		assertEquals("lang", clone.label);
		assertTrue("same kind of parameter", clone.isSimilar);
		assertFalse("another type", finder.getSimilarElements(importing.getElementById("c2")).iterator().next().isSimilar);
	}

	/** A context parameter of a web project is promoted (moved) into the enterprise project's model file. */
	@Test
	public void promotedElementMovesIntoTheEnterpriseProject() throws Exception {
		enterprise();
		IProject ep = project("promo-ep", "com.cyderex.ide.EnterpriseNature", "Model.wr",
				CoreTests.stamped("<WebProject id='prj0' name='promo-ep'><WebModel id='wm0'/></WebProject>"));
		IProject src = project("promo-web", "com.cyderex.ide.wrprojectnature", "Model.wr", CoreTests.stamped(
				"<WebProject id='prj'><WebModel id='wm'><ContextParameter id='cp1' name='lang' type='string'/></WebModel></WebProject>"));
		IWebProject srcModel = CoreTests.model(src);
		MFElement parameter = (MFElement) srcModel.getElementById("cp1");
		// the promote wizard marks the elements it moves with their new owner before moving them
		parameter.setAttribute("ownerProjectId", "prj0");
		try {
			parameter.setAttribute("ownerProjectName", "promo-ep");
		} catch (ModelAccessException e) {
			// as in the wizard: once owned by the enterprise project, the element refuses changes here
		}
		// the target as the promote wizard describes it: the enterprise project itself
		TargetEnterpriseSubProjectInfo target = new TargetEnterpriseSubProjectInfo("promo-ep",
				"com.cyderex.ide.EnterpriseNature", null, null) {
		};
		EnterpriseElementsPromoter.splitAndAppend(srcModel, target, Collections.singleton(parameter),
				new HashSet<IDestintationInfoFactory.AttributesToMove>(), new HashSet<String>(),
				new ArrayList<WRImportMultiFileProjectContext.ReplaceIdInfo>(), new DestinationFileInfoCache(), null);
		assertNull("moved out of the web project", srcModel.getElementById("cp1"));
		// re-saved as a multi-file project: the web model part is in Model/WebModel/Properties.wr
		String epModel = CoreTests.modelFilesText(ep);
		assertTrue(epModel, epModel.contains("<ContextParameter") && epModel.contains("\"lang\""));
	}

	/** An element of the enterprise project is demoted (copied) into a web model project's files. */
	@Test
	public void demotedElementIsCopiedIntoTheWebModelProject() throws Exception {
		enterprise();
		IProject ep = project("demote-ep", "com.cyderex.ide.EnterpriseNature", "Model.wr", CoreTests.stamped(
				"<WebProject id='prj0' name='demote-ep'><SubProject name='demote-web' natureId='com.cyderex.ide.WebModelNature'/>"
						+ "<WebModel id='wm0'><ContextParameter id='cp0' name='lang' type='string'/></WebModel></WebProject>"));
		IProject web = project("demote-web", "com.cyderex.ide.WebModelNature", "Model.wr",
				"<WebProject id=\"webx\" name='demote-web' enterpriseProject=\"demote-ep\"><WebModel id='wmx'/></WebProject>");
		IEnterpriseProject enterprise = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(ep);
		EnterpriseElementsDemoter.demote(enterprise, Collections.singleton(web),
				Collections.<IProject, Collection<String>> singletonMap(ep, Collections.singleton("cp0")), false);
		String files = CoreTests.modelFilesText(web);
		assertTrue(files, files.contains("<ContextParameter") && files.contains("\"lang\""));
		assertTrue("copied, not moved", CoreTests.modelFilesText(ep).contains("cp0"));
	}

	/** Elements of another project and types a project kind may not hold are refused, only under enterprise. */
	@Test
	public void whoMayEditWhat() throws Exception {
		IProject project = project("owned", "com.cyderex.ide.wrprojectnature", "Model.wr",
				"<WebProject id='prj'><WebModel id='wm'><Locale id='lcl1' language='en'/>"
						+ "<Locale id='lcl2' language='it' ownerProjectId='other'/></WebModel></WebProject>");
		IWebProject root = CoreTests.model(project);
		MFElement foreign = (MFElement) root.getElementById("lcl2");
		assertFalse("enterprise off: nothing is refused", EnterpriseCore.getDefault().checkModifyAccess(foreign));

		enterprise();
		assertTrue(EnterpriseCore.belongsToOtherProject(foreign));
		assertTrue(EnterpriseCore.getDefault().checkModifyAccess(foreign));
		assertFalse(EnterpriseCore.getDefault().checkModifyAccess(root.getElementById("lcl1")));
		assertFalse(EnterpriseCore.canBeContainedBy(ILocale.class, "com.cyderex.ide.DataModelNature"));
		assertFalse(EnterpriseCore.canBeContainedBy(IDomainModel.class, "com.cyderex.ide.EnterpriseNature"));
		assertTrue(EnterpriseCore.canBeContainedBy(ILocale.class, "com.cyderex.ide.wrprojectnature"));
	}
}
