/*
 * Action that, in a background job, writes the WRDoc file for the selected unit project and
 * converts it into an HTML guide beside it.
 */
package com.cyderex.ide.units.actions;

import com.cyderex.commons.doc.WRDocPlugin;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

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
import org.xml.sax.SAXException;

public class CreateHTMLGuideAction extends AbstractCreateDocAction {

    public void run(IAction action) {
        final IUnitProject unitProject = getSelectedProject();
        if (unitProject == null) {
            return;
        }
        // Throwable is caught after CoreException because the conversion can also throw SAX,
        // transformer and parser configuration errors. Every failure other than a CoreException is
        // reported as an error status for this bundle, so the job does not end with an uncaught
        // exception.
        Job job = new Job("Creating HTML guide") {
            public IStatus run(IProgressMonitor monitor) {
                try {
                    createHTML(unitProject, monitor);
                    return Status.OK_STATUS;
                } catch (CoreException e) {
                    return e.getStatus();
                } catch (Throwable e) {
                    return Statuses.getErrorStatus(e, "Unable to write the WRDoc file", UnitsPlugin.getDefault().getBundle());
                }
            }
        };
        job.schedule();
    }
   
    /**
     * Half of the 100 units go to writing the .wrdoc and half to the conversion. The HTML file
     * takes the .wrdoc base name, so Doc~/My_Unit.wrdoc yields Doc~/My_Unit.html.
     */
    private void createHTML(IUnitProject unitProject, IProgressMonitor monitor) throws CoreException, IOException, TransformException, SAXException, TransformerException, ParserConfigurationException {
        monitor.beginTask("Creating Components Reference Guide (HTML)", 100);
        try {
            IFile wrDocFile = createWRDoc(unitProject, new SubProgressMonitor(monitor, 50));
            // The base name is taken from the file-system location and drops both the folder and
            // the extension.
            String baseName = FilenameUtils.getBaseName(wrDocFile.getLocation().toFile().getAbsolutePath());
            IFile htmlFile = wrDocFile.getParent().getFile(new Path(baseName +".html"));
            WRDocPlugin.getDefault().createHTML(wrDocFile, htmlFile, new SubProgressMonitor(monitor, 50));
        } finally {
            monitor.done();
        }
    }
}
