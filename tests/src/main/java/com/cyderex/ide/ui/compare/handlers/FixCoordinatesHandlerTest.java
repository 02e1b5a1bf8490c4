/*
 * Builds a FixCoordinatesHandler for a fresh project and, through reflection, borrows its own
 * structure creator and differencer, so three versions of a model file are read and compared as
 * the handler compares them. analyze keeps local and base equal (class Book at x 10), varies only
 * the remote version, runs the handler's private analyzeFile on a FileCompareInfo marked as an
 * incoming change, and reports its three private predicates as name=value pairs. A moved class
 * must show no structural difference; a renamed one must show an incoming structural difference.
 */
package com.cyderex.ide.ui.compare.handlers;

import static org.junit.Assert.assertTrue;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IStructureCreator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.graphics.Image;
import org.junit.After;
import org.junit.Test;

/**
 * The rule Reconcile Graphical Coordinates rests on, run locally (the Synchronize view and its repository
 * are not available here): the handler's three-way compare of a model file's local, remote and base versions tells a
 * file whose only incoming differences are diagram positions (merged automatically) from one with a semantic change.
 */
public class FixCoordinatesHandlerTest {

	/**
	 * The two %s are the class name and its gr:x; gr:y is fixed at 40, so a version can differ
	 * from the base only in the name, the x position or both.
	 */
	private static final String MODEL = "<WebProject id='prj' xmlns:gr='http://www.cyderex.com/2006/WebML/Graph'>"
			+ "<DomainModel id='dm'><Class id='cls1' name='%s' gr:x='%s' gr:y='40'/></DomainModel></WebProject>";

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Reconcile");

	/** One version of Model.wr. */
	private static final class Version implements IStreamContentAccessor, ITypedElement {
		/**
		 * The whole version text; getContents encodes it anew on each call, so the creator can
		 * read a version more than once.
		 */
		private final String xml;

		Version(String xml) {
			this.xml = xml;
		}

		@Override
		public InputStream getContents() {
			return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public String getName() {
			return "Model.wr";
		}

		@Override
		public Image getImage() {
			return null;
		}

		@Override
		public String getType() {
			return "wr";
		}
	}

	@After
	public void deleteProject() throws Exception {
		setConfiguration(null);
		if (project.exists()) {
			project.delete(true, true, null);
		}
	}

	private static void setConfiguration(Configuration configuration) throws Exception {
		Field current = Engine.class.getDeclaredField("currentConfiguration");
		current.setAccessible(true);
		current.set(null, configuration);
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, not its superclasses, so the names
	 * passed must be fields declared on FixCoordinatesHandler.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** What the handler finds in the file whose remote version has that name and x position (local: Book at 10). */
	private String analyze(FixCoordinatesHandler handler, String remoteName, String remoteX) throws Exception {
		// Reading all three versions with the handler's own creator gives tree nodes of the kind
		// its differencer and analyzeFile work on.
		IStructureCreator creator = (IStructureCreator) field(handler, "fStructureCreator");
		Differencer differencer = (Differencer) field(handler, "differencer");
		// Local and base are two reads of the same text, so every difference comes from the remote
		// side, which a three-way compare reports as incoming (right) changes.
		Object local = creator.getStructure(new Version(String.format(MODEL, "Book", "10")));
		Object base = creator.getStructure(new Version(String.format(MODEL, "Book", "10")));
		Object remote = creator.getStructure(new Version(String.format(MODEL, remoteName, remoteX)));
		// The true flag makes the compare three-way, with base as ancestor, local as left and
		// remote as right.
		DiffNode diff = (DiffNode) differencer.findDifferences(true, null, null, base, local, remote);

		// The nested class is looked up by its binary name, Outer$Inner, since it is not visible
		// to this test.
		Class<?> infoType = Class.forName(FixCoordinatesHandler.class.getName() + "$FileCompareInfo");
		Constructor<?> newInfo = infoType.getDeclaredConstructor(IFile.class, ITreeContentProvider.class, int.class);
		newInfo.setAccessible(true);
		// Answers every query with nothing: no elements, no children and no parent, so the info
		// built below has no tree around the file.
		ITreeContentProvider noParents = new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return new Object[0];
			}

			@Override
			public Object[] getChildren(Object parent) {
				return new Object[0];
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				return false;
			}
		};
		// CHANGE | RIGHT gives the file the kind of an incoming change, the case in which
		// analyzeFile sorts its differences into graphical and structural ones.
		Object info = newInfo.newInstance(project.getFile("Model.wr"), noParents, Differencer.CHANGE | Differencer.RIGHT);
		Method analyzeFile = FixCoordinatesHandler.class.getDeclaredMethod("analyzeFile", infoType, DiffNode.class);
		analyzeFile.setAccessible(true);
		// analyzeFile is static, so the receiver is null; it records what it finds in the diff
		// tree into info.
		analyzeFile.invoke(null, info, diff);
		StringBuilder found = new StringBuilder();
		// Each predicate is read after the analysis and appended as name=value with a space; trim
		// removes the last space.
		for (String test : new String[] { "hasGraphicalDiff", "hasStructuralDiff", "hasIncomingStructuralDiff" }) {
			Method m = infoType.getDeclaredMethod(test);
			m.setAccessible(true);
			found.append(test).append('=').append(m.invoke(info)).append(' ');
		}
		return found.toString().trim();
	}

	@Test
	public void positionOnlyChangesAreToldFromSemanticOnes() throws Exception {
		Constructor<Configuration> accepted = Configuration.class.getDeclaredConstructor(CredentialsInfo.class, Date.class,
				Configuration.BombRTMode.class, boolean.class);
		accepted.setAccessible(true);
		setConfiguration(accepted.newInstance(new CredentialsInfo("test", "", ""), null, Configuration.BombRTMode.DAYS_90, false));
		project.create(null);
		project.open(null);
		FixCoordinatesHandler handler = new FixCoordinatesHandler();
		Method setProject = FixCoordinatesHandler.class.getDeclaredMethod("setProject", IProject.class);
		setProject.setAccessible(true);
		// setProject is private, so it is called by reflection, before any analysis, to tie the
		// handler to this project.
		setProject.invoke(handler, project);

		String positionOnly = analyze(handler, "Book", "99");
		// Moving Book from x 10 to 99 must count as no structural difference; the graphical flag
		// is printed but not asserted.
		assertTrue(positionOnly, positionOnly.contains("hasStructuralDiff=false"));
		String renamed = analyze(handler, "Novel", "10");
		// Renaming Book to Novel at the same position must set both structural predicates, which
		// are the last two in the string.
		assertTrue(renamed, renamed.endsWith("hasStructuralDiff=true hasIncomingStructuralDiff=true"));
	}
}
