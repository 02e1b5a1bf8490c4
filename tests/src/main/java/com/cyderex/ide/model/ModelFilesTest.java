/*
 * Builds workspace projects from inline model text, reads them with the registered persister, and
 * checks what the multi-file save and the id checker do with them. Each test adds its project to
 * the projects list so that the @After method can unregister and delete it. The licence flag is
 * switched on before every test and off afterwards, because reading a model depends on it. Save
 * tests assert on the set of files that writeModel reports as written. Unregistering before a
 * second read drops the model already registered for Model.wr, so the model is then read again.
 */
package com.cyderex.ide.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A model saved in the multi-file layout (only changed files rewritten, temp elements left out) and read
 * back. The pre-open id check of a multi-file model. Bad ids fixed with their references.
 * The referenced projects and the Groovy libraries of a project.
 */
public class ModelFilesTest {

	/**
	 * Nature id given to every project here; ModelIntegrityTest shows that projects without it
	 * drop the control code when they open.
	 */
	private static final String WEB_NATURE = "com.cyderex.ide.wrprojectnature";

	/**
	 * The attribute id 'c1#a1' passes the id check and the id 'bad' is the one the checker flags.
	 * attributeOrder lists both ids, so the tests can see that the reference is rewritten along
	 * with the id.
	 */
	private static final String MODEL = "<WebProject name='Shop'><DomainModel>"
			+ "<Class id='c1' name='Person' attributeOrder='c1#a1 bad'><Attribute id='c1#a1' name='oid' key='true' type='integer'/>"
			+ "<Attribute id='bad' name='name' type='string'/></Class></DomainModel>"
			+ "<WebModel><SiteView id='sv1' name='Public'><Page id='sv1#p1' name='Home'/></SiteView></WebModel></WebProject>";

	/**
	 * Every project made in a test, kept so that deleteProjects can remove each one.
	 */
	private final List<IProject> projects = new ArrayList<IProject>();

	@Before
	public void acceptLicence() throws Exception {
		// ModelIntegrityTest shows that reading is refused without an accepted licence, so each
		// test starts with one in place.
		ModelProjects.setLicenceAccepted(true);
	}

	@After
	public void deleteProjects() throws Exception {
		for (IProject project : projects) {
			ModelProjects.delete(project);
		}
		// Withdrawn only after the projects are deleted, so the static configuration set by
		// reflection does not carry over into later tests.
		ModelProjects.setLicenceAccepted(false);
	}

	private IProject project(String name, String model) throws Exception {
		// The control code is stamped in first, because a web-nature model whose stamp does not
		// match its text is refused on reading.
		IProject project = ModelProjects.create(name, ModelProjects.stamped(model), WEB_NATURE);
		projects.add(project);
		return project;
	}

	@Test
	public void savedInFilesAndReadBack() throws Exception {
		IProject project = project("multifile", MODEL);
		IMFRootElement root = ModelProjects.read(project);
		IFile modelFile = project.getFile("Model.wr");
		// At this point the project holds only the single Model.wr text, so the first multi-file
		// save must report files it wrote.
		assertFalse(ModelProjects.persister().writeModel(root, modelFile, true).isEmpty());
		Set<IFile> files = MultiFileProjectSaver.getModelFiles(project, true);
		// More than one model file shows that the model was split across files.
		assertTrue(files.toString(), files.size() > 1);
		Map<IFile, String> saved = new HashMap<IFile, String>();
		for (IFile file : files) {
			saved.put(file, ModelProjects.text(file));
			// Temporary elements must never be written to disk.
			assertFalse(file + " holds temp elements", saved.get(file).contains("<temp:"));
		}
		// A second save with nothing changed in between. The loop below reports any rewritten file
		// whose text differs by name, and the set must then be empty, so unchanged files are not
		// touched.
		Set<IFile> rewritten = ModelProjects.persister().writeModel(root, modelFile, true);
		for (IFile file : rewritten) {
			assertEquals(file.toString(), saved.get(file), ModelProjects.text(file));
		}
		assertTrue(rewritten.toString(), rewritten.isEmpty());

		MFUpdater updater = root.getModelUpdater();
		// Renaming class c1 through the updater should leave exactly one file to rewrite, the one
		// holding that class.
		updater.prepareToSetAttribute(root.getElementById("c1"), "name", "Client", getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		updater.update(true);
		Set<IFile> changed = ModelProjects.persister().writeModel(root, modelFile, true);
		assertEquals(changed.toString(), 1, changed.size());
		assertTrue(ModelProjects.text(changed.iterator().next()).contains("Client"));

		// The page from the web model must still be found after reading back.
		ModelProjects.unregister(project);
		IMFRootElement again = ModelProjects.read(project);
		assertEquals("Client", again.getElementById("c1").valueOf("@name"));
		assertNotNull(again.getElementById("sv1#p1"));
	}

	@Test
	public void idsCheckedAndFixedWithTheirReferences() throws Throwable {
		IProject project = project("ids", MODEL);
		IMFRootElement root = ModelProjects.read(project);
		// Checks ids as for the WEB_OLD project type. The result holds the elements whose ids fail
		// and a details text, which is used as the failure message.
		MultiFileProjectChecker.CheckInfo info = MultiFileProjectChecker.checkSyntaxId(root, ComponentsProjectType.WEB_OLD);
		assertEquals(info.getDetails(), 1, info.getInvalidElements().size());
		IMFElement bad = info.getInvalidElements().iterator().next();
		assertEquals("bad", bad.valueOf("@id"));

		// Gives the flagged element a new id starting with 'c1#' and rewrites the references to
		// it. That is why attributeOrder becomes 'c1#a1 ' followed by the new id.
		MultiFileProjectConverterHelper.fixSyntaxId(root, project,
				MultiFileProjectConverterHelper.ReplacerConfiguration.get().initIdProvider(true));
		String newId = bad.valueOf("@id");
		assertTrue(newId, newId.startsWith("c1#"));
		assertEquals("c1#a1 " + newId, root.getElementById("c1").valueOf("@attributeOrder"));
		// A second check after the rewrite finds nothing.
		assertTrue(MultiFileProjectChecker.checkSyntaxId(root, ComponentsProjectType.WEB_OLD).isEmpty());
	}

	/**
	 * Siblings whose ids are fixed together get ids of their own (each new id is kept from the next
	 * sibling's), which pass the check once saved and read again.
	 */
	@Test
	public void siblingsFixedTogetherGetIdsOfTheirOwn() throws Throwable {
		// No id here has a '#' path, so two classes and their attributes go through one rewrite
		// call together.
		IProject project = project("siblings", "<WebProject id='prj1' name='Store'><DomainModel>"
				+ "<Class id='Book' name='Book'><Attribute id='bookOid' name='oid' key='true' type='integer'/>"
				+ "<Attribute id='bookTitle' name='title' type='string'/></Class>"
				+ "<Class id='Author' name='Author'><Attribute id='authorOid' name='oid' key='true' type='integer'/></Class>"
				+ "</DomainModel><WebModel><Locale id='lcl1' language='en'/></WebModel></WebProject>");
		IMFRootElement root = ModelProjects.read(project);
		MultiFileProjectConverterHelper.fixSyntaxId(root, project,
				MultiFileProjectConverterHelper.ReplacerConfiguration.get().initIdProvider(true));
		Set<String> ids = new HashSet<String>();
		// Set.add returns false for a repeated id, so any two elements given the same id fail here
		// with that id as the message.
		for (IMFElement element : root.selectElements("//*[@id]")) {
			assertTrue(element.valueOf("@id"), ids.add(element.valueOf("@id")));
		}
		// Saved and read back from its files, so the check below runs on what was written.
		ModelProjects.persister().writeModel(root, project.getFile("Model.wr"), true);
		ModelProjects.unregister(project);
		IMFRootElement again = ModelProjects.read(project);
		assertEquals(3, again.selectElements("DomainModel/Class/Attribute").size());
		MultiFileProjectChecker.CheckInfo info = MultiFileProjectChecker.checkSyntaxId(again, ComponentsProjectType.WEB_OLD);
		assertTrue(info.getDetails(), info.isEmpty());
	}

	@Test
	public void referencedProjectsAndGroovyLibraries() throws Exception {
		// The webml version instruction, enableProjectDependencies and a ReferencedProjects block
		// make the model declare one dependency, on compA. The text is not stamped and the model
		// is never opened; only its saved references are read.
		String model = "<?webml version=\"8.6.0.0\"?>" + MODEL.replace("<WebProject ", "<WebProject enableProjectDependencies=\"true\" ")
				.replace("</WebProject>", "<ReferencedProjects><ReferencedProject id=\"rp1\" name=\"compA\"/></ReferencedProjects></WebProject>");
		IProject project = ModelProjects.create("refs", model, WEB_NATURE);
		projects.add(project);
		// Reads the references from the saved Model.wr. compA is never created, yet the result
		// names it.
		IProject[] referenced = MFPlugin.getSavedReferencedProjects(project.getFile("Model.wr"));
		assertEquals(Arrays.toString(referenced), "compA", referenced[0].getName());

		// Each folder level is created in turn because IFolder.create needs its parent to exist.
		project.getFolder("WebContent").create(true, true, null);
		project.getFolder("WebContent/WEB-INF").create(true, true, null);
		project.getFolder("WebContent/WEB-INF/groovy").create(true, true, null);
		project.getFolder("WebContent/WEB-INF/groovy/util").create(true, true, null);
		IFile library = project.getFile("WebContent/WEB-INF/groovy/util/Dates.groovy");
		library.create(new ByteArrayInputStream("def today() { new Date() }".getBytes()), true, null);
		// Libraries are named by dotted path under WebContent/WEB-INF/groovy without the
		// extension, so util/Dates.groovy becomes 'util.Dates'. Both directions of that mapping
		// are checked, and an unknown name gives null.
		IGroovyModel groovyModel = ModelProjects.persister().getGroovyModel(project);
		assertEquals(library, groovyModel.getLibrary("util.Dates").getSourceFile());
		assertEquals("util.Dates", groovyModel.getLibraryName(library));
		assertNull(groovyModel.getLibrary("util.Missing"));
	}
}
