/*
 * Declares what the web debug adapters need from the registered presentation, on top of the
 * platform debug model and editor presentation interfaces: value texts for variables and labels,
 * tree path elements and images for breakpoints.
 */
package com.cyderex.ide.debug.ui.adapters;

import com.cyderex.ide.debug.core.model.WebBreakpoint;
import com.cyderex.ide.debug.core.model.WebVariable;

import org.eclipse.debug.ui.IDebugEditorPresentation;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Debug model presentation contributed for the web debug model.
 */
public interface IWebDebugModelPresentation
extends
	IDebugModelPresentation,
	IDebugEditorPresentation {

	/**
	 * WebDebugAdapterProvider keeps a registered presentation only when this returns
	 * "web.debugModel".
	 */
	String getModelIdentifier();

	String getValueText(WebVariable variable);

	String getElementText(WebBreakpoint breakpoint);

	Iterable<Object> getPathElements(WebBreakpoint breakpoint);

	ImageDescriptor getBreakpointImageDescriptor(
		WebBreakpoint breakpoint);
}
