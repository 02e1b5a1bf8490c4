/*
 * Action that, in a background job, writes the WRDoc file for the selected unit project and
 * converts it into a PDF guide in the same folder.
 */
package com.cyderex.ide.units.actions;

import com.cyderex.commons.doc.WRDocPlugin;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;

public class CreatePDFGuideAction extends AbstractCreateDocAction {

    public void run(IAction action) {
        final IUnitProject unitProject = getSelectedProject();
        if (unitProject == null) {
            return;
        }
        // A CoreException keeps its own status, and IO and transform errors are wrapped in an
        // error status for this bundle. Nothing broader is caught.
        Job job = new Job("Creating PDF guide") {
            public IStatus run(IProgressMonitor monitor) {
                try {
                    createPDF(unitProject, monitor);
                    return Status.OK_STATUS;
                } catch (CoreException e) {
                    return e.getStatus();
                } catch (IOException e) {
                    return Statuses.getErrorStatus(e, "Unable to write the WRDoc file", UnitsPlugin.getDefault().getBundle());
                } catch (TransformException e) {
                    return Statuses.getErrorStatus(e, "Unable to write the WRDoc file", UnitsPlugin.getDefault().getBundle());
                }
            }
        };
        job.schedule();
    }

    /**
     * Half of the 100 units cover writing the .wrdoc and half cover the PDF conversion. The PDF
     * shares the .wrdoc base name and folder, so Doc~/My_Unit.wrdoc becomes Doc~/My_Unit.pdf.
     */
    private void createPDF(IUnitProject unitProject, IProgressMonitor monitor) throws CoreException, IOException, TransformException {
        monitor.beginTask("Creating Components Reference Guide (PDF)", 100);
        try {
            IFile wrDocFile = createWRDoc(unitProject, new SubProgressMonitor(monitor, 50));
            // The base name is taken from the file-system location and drops both the folder and
            // the extension.
            String baseName = FilenameUtils.getBaseName(wrDocFile.getLocation().toFile().getAbsolutePath());
            IFile pdfFile = wrDocFile.getParent().getFile(new Path(baseName +".pdf"));
            WRDocPlugin.getDefault().createPDF(wrDocFile, pdfFile, new SubProgressMonitor(monitor, 50));
        } finally {
            monitor.done();
        }
    }
}
