/*
 * Tests enterprise sub-project creation and the hiding of enterprise wizards. Before each test, an
 * accepted Configuration is written reflectively into Engine's static field, and a repeating
 * display timer starts that records and closes any dialog shell. Each test calls the private
 * EnterpriseSubProjectCreator.create reflectively and inspects natures, Model.wr contents and the
 * exceptions thrown. After each test, the timer is stopped, the configuration is cleared and both
 * projects are deleted.
 */
package com.cyderex.ide.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.mf.MFException;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.ui.views.WebProjectPerspectiveContributor;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The enterprise project wizards' creator makes an enterprise project (physical id "prj0"); its
 * sub-projects need the Enterprise edition (the model converter's edition check: the test IDE runs the product's
 * Web Platform Community edition, a static final the running code has read) and their enterprise project, and the
 * perspective contributor hides the enterprise wizards outside that edition.
 */
public class EnterpriseSubProjectsTest {

	private static final String ENTERPRISE = "com.cyderex.ide.EnterpriseNature";

	private static final String DATA_MODEL = "com.cyderex.ide.DataModelNature";

	/**
	 * These are workspace handles by name only, so the projects exist only once create has made
	 * them; "ent" is also the value expected in the sub-project's enterpriseProject attribute.
	 */
	private final IProject enterprise = ResourcesPlugin.getWorkspace().getRoot().getProject("ent");

	private final IProject domainModel = ResourcesPlugin.getWorkspace().getRoot().getProject("entdm");

	/**
	 * Holds the titles of dialogs the timer closed; the test expects it to stay empty after a
	 * successful creation.
	 */
	private final List<String> dialogs = new ArrayList<String>();

	/**
	 * Each test has its own instance, so the timer closure reads the flag of the test that started
	 * it.
	 */
	private boolean done;

	/**
	 * Writes the static currentConfiguration field of Engine; restore passes null to clear it.
	 */
	private static void setConfiguration(Configuration configuration) throws Exception {
		Field current = Engine.class.getDeclaredField("currentConfiguration");
		current.setAccessible(true);
		current.set(null, configuration);
	}

	@Before
	public void enterpriseEdition() throws Exception {
		// The constructor is not public, so it is looked up by its four parameter types and opened
		// with setAccessible.
		Constructor<Configuration> accepted = Configuration.class.getDeclaredConstructor(CredentialsInfo.class, Date.class,
				Configuration.BombRTMode.class, boolean.class);
		accepted.setAccessible(true);
		setConfiguration(accepted.newInstance(new CredentialsInfo("test", "", ""), null, Configuration.BombRTMode.DAYS_90, false));
		// a failed creation reports in a modal message: noted and closed
		final Display display = Display.getCurrent();
		// The timer checks every 300 ms so a modal message cannot block the test's event loop.
		display.timerExec(300, new Runnable() {
			@Override
			public void run() {
				if (done) {
					return; // its last run comes in a later test's event loop: that one's dialogs are not its own
				}
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof Dialog) {
						dialogs.add(shell.getText());
						((Dialog) shell.getData()).close();
					}
				}
				// It reschedules itself only until restore sets done, so the chain ends after the
				// test.
				if (!done) {
					display.timerExec(300, this);
				}
			}
		});
	}

	@After
	public void restore() throws Exception {
		// Set first so no later timer run closes or records dialogs for this test.
		done = true;
		setConfiguration(null);
		// The sub-project is deleted before the enterprise project that owns it.
		domainModel.delete(true, true, null);
		enterprise.delete(true, true, null);
	}

	/** EnterpriseSubProjectCreator.create, as the project editor's "Add ... Project" actions call it. */
	private static String create(IProject owner, String natureId, String name) throws Throwable {
		Method create = EnterpriseSubProjectCreator.class.getDeclaredMethod("create", IProject.class, String.class,
				String.class, IRunnableContext.class);
		create.setAccessible(true);
		try {
			return (String) create.invoke(null, owner, natureId, name, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		} catch (InvocationTargetException e) {
			// Rethrowing the cause lets tests catch MFException, NullPointerException or
			// IllegalArgumentException directly, not the reflective wrapper.
			throw e.getCause();
		}
	}

	private static String model(IProject project) throws Exception {
		// getContents(true) reads the file even when the workspace is out of sync with the disk.
		try (InputStream in = project.getFile("Model.wr").getContents(true)) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	@Test
	public void enterpriseWizardsAreHiddenOutsideTheEnterpriseEdition() throws Exception {
		SetMultimap<String, String> hidden = HashMultimap.create();
		new WebProjectPerspectiveContributor().getInvalidWizardIds(hidden);
		// The wizard is hidden exactly when the edition is off: when EnterpriseCore.isEnabled() is
		// false, the expected value true must match a hidden id.
		assertEquals(!EnterpriseCore.isEnabled(), hidden.get("com.cyderex.ide.ui.enterprise").contains(EnterpriseProjectWizard.class.getName()));
		assertEquals(!EnterpriseCore.isEnabled(), hidden.get("com.cyderex.ide.ui.enterprise").contains(DomainModelProjectWizard.class.getName()));
	}

	@Test
	public void enterpriseProjectIsMadeAndItsSubProjectsNeedTheEnterpriseEdition() throws Throwable {
		// The first project made gets "prj0"; the sub-project made next gets "prj1".
		assertEquals("prj0", create(null, ENTERPRISE, enterprise.getName()));
		assertTrue(enterprise.hasNature(ENTERPRISE));
		assertTrue(model(enterprise), model(enterprise).contains("id=\"prj0\""));
		assertTrue(dialogs.toString(), dialogs.isEmpty());
		// Which branch runs depends on the edition the running code has read.
		if (EnterpriseCore.isEnabled()) {
			assertEquals("prj1", create(enterprise, DATA_MODEL, domainModel.getName()));
			assertTrue(model(domainModel).contains("enterpriseProject=\"ent\""));
			assertTrue(model(enterprise).contains("natureId=\"" + DATA_MODEL + "\""));
		} else {
			try {
				create(enterprise, DATA_MODEL, domainModel.getName());
				fail("a sub-project needs the Enterprise edition");
			} catch (MFException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("requires CydeRex Enterprise Platform"));
				assertFalse(domainModel.exists());
			}
		}
	}

	@Test
	public void subProjectNeedsItsEnterpriseProject() throws Throwable {
		try {
			// With a null owner, a sub-project nature fails with NullPointerException and leaves
			// no project behind.
			create(null, DATA_MODEL, domainModel.getName());
			fail("a domain model project belongs to an enterprise project");
		} catch (NullPointerException expected) {
			assertFalse(domainModel.exists());
		}
		create(null, ENTERPRISE, enterprise.getName());
		try {
			// A second creation under the same name fails with an "already exists" message.
			create(null, ENTERPRISE, enterprise.getName());
			fail("the project exists");
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("already exists"));
		}
	}
}
