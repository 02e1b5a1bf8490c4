/*
 * Covers the model-query context of a project, the stored and predefined workspace variables, and
 * the cache kept by WorkspaceChangeObserver. Before each test the licence is accepted and a
 * "services" project is created. It holds Model.wr, a model part under Model/WebModel and an
 * unrelated file under Other. After each test that project is deleted, along with `other` if a
 * test created it, and the licence is withdrawn.
 */
package com.cyderex.ide.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.ide.model.IWebProject;
import com.cyderex.model.ProjectType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The model-query context of a project, the workspace variables resolved for a
 * project, and the observer that drops the cached data of a model file when the file changes.
 */
public class WorkspaceServicesTest {

	/**
	 * The root model file holds a domain model and a web model with one page. The separate
	 * Model/WebModel/Properties.wr part is what the observer test edits.
	 */
	private static final String MODEL = "<WebProject id='prj'><DomainModel id='dm'/><WebModel id='wm'><SiteView id='sv1'>"
			+ "<Page id='page1' name='Home'/></SiteView></WebModel></WebProject>";

	private IProject project;

	/**
	 * Only contextOfAProject sets this field, so close checks it for null before deleting.
	 */
	private IProject other;

	@Before
	public void open() throws Exception {
		CoreTests.acceptLicence(true);
		project = CoreTests.project("services", "com.cyderex.ide.wrprojectnature", "Model.wr", MODEL,
				"Model/WebModel/Properties.wr", "<WebModel/>", "Other/notes.wr", "<Notes/>");
	}

	@After
	public void close() throws Exception {
		CoreTests.delete(project);
		if (other != null) {
			CoreTests.delete(other);
		}
		CoreTests.acceptLicence(false);
	}

	/** The context knows the project's kind and its explorer answers on the model. */
	@Test
	public void contextOfAProject() throws Exception {
		IWebProject root = CoreTests.model(project);
		assertEquals(ProjectType.WEBPROJECT, WRContext.getProjectType(root));
		// Asked with true, the same web project is reported as a web model, the kind a web project
		// has inside an enterprise.
		assertEquals("a web project of an enterprise is a web model", ProjectType.WEBMODEL,
				WRContext.getProjectType(project, true));
		WRContext context = new WRContext(root);
		assertSame(project, context.getProject());
		assertNotNull(context.getExplorer());
		// The project is created with a null nature, and the type query for it must throw a
		// CoreException whose message names the project.
		other = CoreTests.project("plain", null);
		try {
			WRContext.getProjectType(other, false);
			fail("a project without a CydeRex nature has no type");
		} catch (CoreException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("plain"));
		}
	}

	/** Stored variables and the predefined ones are resolved in a text for a project. */
	@Test
	public void variablesAreStoredAndResolved() throws Exception {
		IWebProject root = CoreTests.model(project);
		// The stored variables are captured first and written back in finally, so the test leaves
		// them as it found them. The assertion after the finally confirms that "out" has been
		// removed again.
		Map<String, String> saved = WRVariablesUtils.getVariables();
		try {
			Map<String, String> vars = new HashMap<String, String>(saved);
			vars.put("out", "/srv/apps");
			WRVariablesUtils.storeVariables(vars);
			Map<String, String> read = WRVariablesUtils.getVariables();
			assertEquals("/srv/apps", read.get("out"));
			assertTrue(read.containsKey(WRVariablesUtils.DEPLOY_LOC_VAR));
			assertTrue(WRVariablesUtils.isPredefinedVariable(WRVariablesUtils.DEPLOY_LOC_VAR));
			assertTrue(WRVariablesUtils.isReadOnlyVariable(WRVariablesUtils.PROJECT_NAME_VAR));
			String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
			// Worked example: ${out} becomes /srv/apps, ${project_name} becomes services, and
			// ${date} becomes today's date as yyyyMMdd. ${unknown} matches no variable and is left
			// in the text unchanged.
			assertEquals("/srv/apps/services/" + day + "/${unknown}",
					WRVariablesUtils.resolveVariables("${out}/${project_name}/${date}/${unknown}", root));
		} finally {
			WRVariablesUtils.storeVariables(saved);
		}
		assertFalse(WRVariablesUtils.getVariables().containsKey("out"));
	}

	/**
	 * The subclass only exposes a constructor, giving the observer a concrete type whose instances
	 * can be compared by identity.
	 */
	private static final class Data extends WorkspaceChangeObserver.DefaultFileData {
		Data(IFile file) {
			super(file);
		}
	}

	/** A change under Model (or of Model.wr) drops the cached data; other files keep theirs. */
	@Test
	public void changedModelFilesLoseTheirCachedData() throws Exception {
		// doCreateData supplies a new Data for each file the first time it is asked for.
		// updateStatuses does nothing because only cache behaviour is checked here.
		WorkspaceChangeObserver<Data> observer = new WorkspaceChangeObserver<Data>(WRCoreDebug.ENTERPRISE_PROJECT) {
			@Override
			public Data doCreateData(IFile file) {
				return new Data(file);
			}

			@Override
			public void updateStatuses(IFile file) {
			}
		};
		// The observer receives changes only between start and stop, and stop runs in finally.
		observer.start();
		try {
			IFile part = project.getFile("Model/WebModel/Properties.wr");
			IFile notes = project.getFile("Other/notes.wr");
			Data partData = observer.getData(part);
			Data notesData = observer.getData(notes);
			// A second request for the same unchanged file returns the cached instance.
			assertSame(partData, observer.getData(part));

			notes.setContents(new ByteArrayInputStream("<Notes a='1'/>".getBytes(StandardCharsets.UTF_8)), true, false, null);
			// notifyChanges is called after each workspace edit so the observer has processed the
			// change before the cache is checked.
			CoreTests.notifyChanges();
			// A file outside Model keeps its cached data after it changes.
			assertSame("outside Model", notesData, observer.getData(notes));
			part.setContents(new ByteArrayInputStream("<WebModel a='1'/>".getBytes(StandardCharsets.UTF_8)), true, false, null);
			CoreTests.notifyChanges();
			assertNotSame(partData, observer.getData(part));
			partData = observer.getData(part);
			// Closing and reopening the project drops the data of every one of its files.
			project.close(null);
			project.open(null);
			CoreTests.notifyChanges();
			assertNotSame("closing the project drops all its files", partData, observer.getData(part));
			partData = observer.getData(part);
			// Deleting the root Model.wr also drops the data of the part files under Model.
			project.getFile("Model.wr").delete(true, null);
			CoreTests.notifyChanges();
			assertNotSame("removing Model.wr drops all the project's files", partData, observer.getData(part));
		} finally {
			observer.stop();
		}
	}
}
