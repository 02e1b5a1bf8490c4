/*
 * Context-menu action that deletes problem markers for the current project after confirmation. run
 * asks the user unless the IDE runs in tests mode, then calls clearProblems and reports any
 * CoreException in an exception dialog. clearProblems resolves the project from the inherited web
 * project's file. For a project with the enterprise nature, it clears every sub-project instead of
 * the project itself.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Implements the 'Clear Problems' contextual action.
 * 
 */
public class ClearProblemsAction extends AbstractFindProblemsAction {

    public ClearProblemsAction(IWorkbenchPart part) {
        super(part);
        // The id is the fully qualified class name.
        setId(getClass().getName());
        setText("Clear Problems");
        setDescription(getText());
        setImageDescriptor(WebMLImages.CLEAR_PROBLEMS.getDescriptor());
    }

    public void run() {
        Shell shell = Workbenches.getActiveShell();
        if (!RunningMode.isTestsMode()
                && !MessageDialog
                        .openQuestion(
                                shell,
                                "Confirm Delete",
                                "Are you sure you want to delete the problems of the current project?")) {
            return;
        }
        // A marker deletion failure is shown to the user rather than propagated.
        try {
            clearProblems();
        } catch (CoreException e) {
            ExceptionDialog.openException(shell, "Problems",
                    "Unable to clear problems", e);
        }
    }

    /**
     * Has no confirmation of its own; a CoreException from deleteMarkers passes through to the
     * caller.
     */
    public void clearProblems() throws CoreException {
        IProject prj = MFPlugin.getDefault().getFile(getWebProject())
                .getProject();
        if (ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature")) {
            // In an enterprise project, each project listed by its sub-project model has its
            // markers cleared.
            IEnterpriseProject enterpriseProject = (IEnterpriseProject) EnterpriseCore
                    .getDefault().getEPSubProject(prj);
            for (IProject subProject : enterpriseProject.getProjects()) {
                // true also removes markers of problem subtypes, and DEPTH_INFINITE covers every
                // resource under the project.
                subProject.deleteMarkers(IMarker.PROBLEM, true,
                        IResource.DEPTH_INFINITE);
            }
        } else {
            prj.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
        }
    }
}
