/*
 * Import steps for an external WR5 project, plugged into the hooks of a generic import job.
 * handlePreImport switches off the team label manager, and the finally block of handlePostImport
 * switches it back on, so the two hooks must run as a pair. manageNatureFile adds the project
 * nature and copies the referenced projects listed in the source .project file. After import, a
 * top-level folder whose name differs from "Deploy" only in case is moved to "Deploy".
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.ui.jobs.AbstractImportExternalProjectJob;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.TeamLabelManagerNew;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Imports a WR5 project. It adds the CydeRex project nature, copies the old project references
 * and normalises the case of the Deploy folder.
 */
public final class ImportWR5ProjectJob extends AbstractImportExternalProjectJob {
    public ImportWR5ProjectJob(String jobName, String projectName, File sourceDir) {
        super(jobName, projectName, sourceDir);
    }

    @Override
	protected IStatus createErrorStatus(Throwable e) {
        // Any failure becomes an error status tied to the WR UI plugin bundle, with a fixed
        // message.
        return Statuses.getErrorStatus(e, "Unable to import the project", WRUIPlugin.getDefault().getBundle());
    }

    @Override
	protected void manageNatureFile(IProject targetProject) throws CoreException {
        // add imported project natures
        ProjectNatures.addNature(targetProject, "com.cyderex.ide.wrprojectnature", null);

        // References are read from the .project file in the original source directory, not from
        // the imported copy.
        List<IProject> oldRefProjectList = getReferencedProjects(new File(this.sourceDir, ".project"));
        // The target project's description is only rewritten when at least one reference was
        // found, so an empty or missing list leaves it untouched.
        if (oldRefProjectList != null && !oldRefProjectList.isEmpty()) {
            IProjectDescription description = targetProject.getDescription();
            description.setReferencedProjects(oldRefProjectList.toArray(new IProject[0]));
            targetProject.setDescription(description, null);
        }
    }

    @Override
    protected void handlePreImport() {
        // disable team listener
        TeamLabelManagerNew.getDefault().setEnabled(false);
    }

    @Override
	protected void handlePostImport() {
        try {
            final IProject targetProject = Workspaces.getRoot().getProject(this.getProjectName());

            // since in wr5 the folder Deploy could have different case
            // we need to set the right name
            IFolder deployFolder = targetProject.getFolder("Deploy");
            // This return still runs the finally block, so the team listener is re-enabled on
            // every path.
            if (deployFolder.exists())
                // already ok
                return;

            IResource[] resources;
            // Only the project's top-level members are searched. The first accessible folder
            // matching case-insensitively, such as "deploy", is moved to "Deploy", and the loop
            // stops there.
            for (IResource res : resources = targetProject.members()) {
                if (res == null || !res.isAccessible())
                    continue;

                if (res instanceof IFolder
                        && ((IFolder) res).getName().equalsIgnoreCase(deployFolder.getName())) {
                    IFolder oldDeployFolder = (IFolder) res;
                    // move files in new created Deploy folder
                    oldDeployFolder.move(deployFolder.getFullPath(), true, null);
                    return;
                }
            }

        } catch (Throwable e) {
            // Failures are logged as warnings and not rethrown, so a failed rename does not fail
            // the import.
            Logs.logWarning(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
        } finally {
            // enable team listener
            TeamLabelManagerNew.getDefault().setEnabled(true);
        }
    }

}
