/*
 * Action that, in a background job, generates the WRDoc file for the selected unit project and
 * then has the WRDoc plug-in turn it into an Eclipse help reference in the same folder.
 */
package com.cyderex.ide.units.actions;

import com.cyderex.commons.doc.WRDocPlugin;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;

public class CreateEclipseHelpReferenceAction extends AbstractCreateDocAction {

    public void run(IAction action) {
        // Nothing is scheduled when no usable unit project is selected. The job works on the
        // project selected at this point.
        final IUnitProject unitProject = getSelectedProject();
        if (unitProject == null) {
            return;
        }
        // Failures become the job's result status. A CoreException keeps its own status, while IO
        // and transform errors are wrapped in an error status for this bundle. Other throwables
        // are not caught here.
        Job job = new Job("Building Eclipse Help Reference") {
            public IStatus run(IProgressMonitor monitor) {
                try {
                    createEclipseHelpReference(unitProject, monitor);
                    return Status.OK_STATUS;
                } catch (CoreException e) {
                    return e.getStatus();
                } catch (IOException e) {
                    return Statuses.getErrorStatus(e, "Unable to create the Eclipse help reference", UnitsPlugin.getDefault().getBundle());
                } catch (TransformException e) {
                    return Statuses.getErrorStatus(e, "Unable to create the Eclipse help reference", UnitsPlugin.getDefault().getBundle());
                }
            }
        };
        job.schedule();
    }
    
    /**
     * Each step takes half of the 100 units: 50 to write the .wrdoc and 50 to build the help
     * reference. The reference goes into the file's parent folder, which is the Doc~ folder
     * created by createWRDoc; that is why the parent can be cast to IFolder.
     */
    private void createEclipseHelpReference(IUnitProject unitProject, IProgressMonitor monitor) throws CoreException, IOException, TransformException {
        monitor.beginTask("Creating Eclipse help reference", 100);
        try {
            IFile wrDocFile = createWRDoc(unitProject, new SubProgressMonitor(monitor, 50));
            WRDocPlugin.getDefault().createEclipseHelpReference(wrDocFile, (IFolder) wrDocFile.getParent(), new SubProgressMonitor(monitor, 50));
        } finally {
            monitor.done();
        }
    }
}
