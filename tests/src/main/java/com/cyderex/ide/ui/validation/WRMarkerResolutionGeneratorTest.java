/*
 * Checks that the resolution generator builds quick fixes from a problem marker's serialized
 * entries. The marker holds one real removeElement fix, one value that is not a serialized fix,
 * and one key whose suffix is not a number. Only the first may yield a resolution, and its label
 * must survive the round trip. A fresh project is made before each test and deleted after it.
 */
package com.cyderex.ide.ui.validation;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IMarkerResolution;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The quick fixes of a model problem are the fixes serialized in its marker
 * ("wrresolution.N", as FindProblemsJob writes them); a broken entry is skipped.
 */
public class WRMarkerResolutionGeneratorTest {

	private IProject project;

	@Before
	public void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("quickfix");
		project.create(null);
		project.open(null);
	}

	@After
	public void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	@Test
	public void resolutionsComeFromTheSerializedFixes() throws Exception {
		IFile file = project.getFile("Model.wr");
		file.create(new ByteArrayInputStream("<WebProject/>".getBytes()), true, null);
		IMarker marker = file.createMarker("com.cyderex.ide.core.problem");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The fix goes through Java serialization and then Base64, giving a string that a
			// marker attribute can hold.
			out.writeObject(WRFixFactory.INSTANCE.removeElement("Remove the element"));
		}
		marker.setAttribute("wrresolution.1", Base64.getEncoder().encodeToString(bytes.toByteArray()));
		// These two entries must produce nothing: one has a value that does not decode to a fix,
		// and the other has a key that does not fit the numbered pattern.
		marker.setAttribute("wrresolution.2", "not a fix");
		marker.setAttribute("wrresolution.x", "ignored");

		IMarkerResolution[] resolutions = new WRMarkerResolutionGenerator().getResolutions(marker);
		assertEquals(1, resolutions.length);
		assertEquals("Remove the element", resolutions[0].getLabel());
	}
}
