package com.cyderex.ide.ui.wizards;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the Enterprise edition the Make shared wizard (PromoteEnterpriseElementsWizard) moves a context parameter
 * of a WebModel sub-project into the enterprise project, and the Make local wizard (DemoteEnterpriseElementsWizard) moves
 * one of the enterprise project into the WebModel project chosen on its page. (The project editors'
 * PromoteToEnterpriseProjectAction / DemoteFromEnterpriseProjectAction, which open these wizards on the selection, are
 * kept disabled by their base class.)
 */
public class EnterpriseRefactoringEditionTest {

	private static WRUIStartupPlugin.EditionId before;

	private final List<IProject> projects = new ArrayList<IProject>();

	private EnterpriseEditions.Watchdog watchdog;

	private IProject enterprise;

	private IProject web;

	@BeforeClass
	public static void enterpriseEdition() throws Exception {
		before = EnterpriseEditions.accept(WRUIStartupPlugin.EditionId.Enterprise_Platform);
	}

	@AfterClass
	public static void restore() throws Exception {
		EnterpriseEditions.accept(before);
	}

	/** An enterprise project with its domain model and a WebModel sub-project. */
	@Before
	public void enterprise() throws Exception {
		watchdog = new EnterpriseEditions.Watchdog();
		enterprise = project(EnterpriseEditions.create(null, "com.cyderex.ide.EnterpriseNature", "r3ent"));
		project(EnterpriseEditions.create(enterprise, "com.cyderex.ide.DataModelNature", "r3entdm"));
		web = project(EnterpriseEditions.create(enterprise, "com.cyderex.ide.WebModelNature", "r3entweb"));
	}

	@After
	public void cleanUp() throws Exception {
		watchdog.settle();
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		watchdog.stop();
		for (IProject project : projects) {
			EnterpriseEditions.delete(project);
		}
	}

	private IProject project(IProject project) {
		projects.add(0, project);
		return project;
	}

	/** The element of the project's model (as the editors load it) with the id given. */
	private static IMFElement element(IProject project, String id) {
		IMFRootElement root = MFPlugin.getModelOrCreate(project.getFile("Model.wr"), "webml");
		MFUIPlugin.initIdProvider(root, project);
		IMFElement element = root.getElementById(id);
		assertNotNull(id, element);
		return element;
	}

	/** Runs the wizard on the selected element as its action does, its dialog open (not blocking), finishing it. */
	private static boolean finish(IWorkbenchWizard wizard, IMFElement selected, Consumer<WizardDialog> fill) {
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(selected));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			fill.accept(dialog);
			return wizard.performFinish();
		} finally {
			dialog.close();
		}
	}

	@Test
	public void contextParameterIsMadeShared() throws Exception {
		String id = EnterpriseEditions.add(web, "WebModel", "<ContextParameter id=\"$ID#cp9\" name=\"shopLang\" type=\"string\"/>");
		assertTrue(finish(new PromoteEnterpriseElementsWizard(), element(web, id + "#cp9"), dialog -> {
		}));
		MFPlugin.getDefault().unregisterModel(web.getFile("Model.wr"));
		String shared = EnterpriseEditions.modelFiles(enterprise);
		Matcher parameter = Pattern.compile("<ContextParameter id=\"([^\"]+)\"[^>]*name=\"shopLang\"").matcher(shared);
		assertTrue(shared, parameter.find());
		assertTrue("the id of the enterprise project: " + parameter.group(1), parameter.group(1).startsWith("prj0#"));
		assertFalse(EnterpriseEditions.modelFiles(web), EnterpriseEditions.modelFiles(web).contains("\"shopLang\""));
	}

	@Test
	public void contextParameterIsMadeLocal() throws Exception {
		String id = EnterpriseEditions.add(enterprise, "WebModel", "<ContextParameter id=\"$ID#cp9\" name=\"shopCurrency\" type=\"string\"/>");
		assertTrue(finish(new DemoteEnterpriseElementsWizard(), element(enterprise, id + "#cp9"), dialog -> {
			IWizardPage target = dialog.getCurrentPage();
			try {
				Field viewer = target.getClass().getSuperclass().getDeclaredField("tableViewer");
				viewer.setAccessible(true);
				((TableViewer) viewer.get(target)).setSelection(new StructuredSelection(web), true);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}));
		MFPlugin.getDefault().unregisterModel(enterprise.getFile("Model.wr"));
		assertTrue(EnterpriseEditions.modelFiles(web), EnterpriseEditions.modelFiles(web).contains("\"shopCurrency\""));
		assertFalse(EnterpriseEditions.modelFiles(enterprise), EnterpriseEditions.modelFiles(enterprise).contains("\"shopCurrency\""));
	}
}
