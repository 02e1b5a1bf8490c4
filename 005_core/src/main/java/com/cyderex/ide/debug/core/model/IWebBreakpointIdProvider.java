/*
 * Per debug model, maps a context string within a project to a breakpoint location and its items.
 */
package com.cyderex.ide.debug.core.model;

import org.eclipse.core.resources.IProject;

public interface IWebBreakpointIdProvider {

    String getModelIdentifier();
    
    String computeLocation(String context, IProject project);
    
    Iterable<String> computeItems(String context, IProject project);

}
