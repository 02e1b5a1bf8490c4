/*
 * Incremental builder registered under the ID below, whose hooks all do nothing. No file counts as
 * affected, building a resource returns false, and cleaning a project or resource performs no
 * work, so the base class's build cycle produces no output through this class.
 */
package com.cyderex.ide.styles.internal.core.resources;

import com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class WebStyleBuilder extends AbstractIncrementalBuilder {

    public final static String ID = "com.cyderex.ide.styles.webstylebuilder";

    public WebStyleBuilder() throws CoreException {
        // nothing to do
    }

    @Override
    protected void cleanProject(IProject project, boolean removed, IProgressMonitor monitor) {
        // nothing to do
    }


    @Override
    protected boolean isAffectedFile(IFile file) {
        return false;
    }

    @Override
    protected void cleanResource(IFile file, boolean removed, IProgressMonitor monitor) {
        // nothing to do
    }

    @Override
    protected boolean buildResource(IFile file, IProgressMonitor monitor) {
        return false;
    }

}
