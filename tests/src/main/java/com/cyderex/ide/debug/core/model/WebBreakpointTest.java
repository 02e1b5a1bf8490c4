/*
 * Checks what a WebBreakpoint built on a model file exposes once registered with the breakpoint
 * manager. The type and group strings are read back as LocationType and StepGroup constants, and
 * the id joins the file with the type, group and location. A known type yields the run time's
 * debug locations, and the manager finds the same instance again from its marker. An unknown type
 * string leaves type, group and locations empty, yet the breakpoint can still be constructed. The
 * teardown removes every breakpoint of the "web.debugModel" model before deleting the project.
 */
package com.cyderex.ide.debug.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.debug.LocationStep;
import com.cyderex.rtx.debug.LocationType;
import com.cyderex.rtx.debug.StepGroup;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Model breakpoints: what their marker holds, and how the registered breakpoint type reads it back. */
public class WebBreakpointTest {

	private IProject project;

	private IFile modelFile;

	@Before
	public void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("bkp");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		modelFile = project.getFile("Model.wr");
		// The model content is a bare root element; the breakpoints need only the file.
		modelFile.create(new ByteArrayInputStream("<WebProject/>".getBytes(StandardCharsets.UTF_8)), true, null);
	}

	@After
	public void deleteProject() throws Exception {
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		// Passing true deletes the breakpoints' markers too. This is done before the project and
		// its file are deleted.
		manager.removeBreakpoints(manager.getBreakpoints("web.debugModel"), true);
		project.delete(true, true, null);
	}

	@Test
	public void locationsComeFromTheMarkerAndTheRunTimeProfile() throws Exception {
		// The arguments are the file, the type, the group, the location expression, two empty
		// strings and the label "List".
		WebBreakpoint breakpoint = new WebBreakpoint(modelFile, "VIEW_COMPONENT", "EXECUTE", "id('u1')", "", "", "List");
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		manager.addBreakpoint(breakpoint);

		assertSame(LocationType.VIEW_COMPONENT, breakpoint.getType());
		assertSame(StepGroup.EXECUTE, breakpoint.getGroup());
		assertEquals(modelFile, breakpoint.getModelFile());
		// For example, the id is the file's toString followed by
		// $[VIEW_COMPONENT,EXECUTE,id('u1')].
		assertEquals(modelFile + "$[VIEW_COMPONENT,EXECUTE,id('u1')]", breakpoint.getId());
		assertEquals(2, breakpoint.getWebDebugLocations().size());
		// Each of the two locations must have step PROPAGATE or EXECUTE. The loop does not require
		// both steps to appear.
		for (WebDebugLocation location : breakpoint.getWebDebugLocations()) {
			assertTrue(location.step == LocationStep.PROPAGATE || location.step == LocationStep.EXECUTE);
		}
		// the marker type and the breakpoint class are registered together (plugin.xml)
		assertSame(breakpoint, manager.getBreakpoint(breakpoint.getMarker()));
		assertEquals("Web Model Breakpoint", manager.getTypeName(breakpoint));

		// a type the run time does not know: no locations, but the breakpoint still loads
		WebBreakpoint unknown = new WebBreakpoint(modelFile, "PORTLET", "EXECUTE", "id('p1')", "", "", "");
		// The group comes back null as well, even though "EXECUTE" is a valid group string for a
		// known type.
		assertNull(unknown.getType());
		assertNull(unknown.getGroup());
		assertTrue(unknown.getWebDebugLocations().isEmpty());
	}
}
