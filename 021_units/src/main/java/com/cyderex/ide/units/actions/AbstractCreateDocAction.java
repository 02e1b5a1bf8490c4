/*
 * Base for object actions that generate documentation from a selected unit project.
 * selectionChanged records the first selected project, and getSelectedProject resolves it to the
 * model element for its components type. createWRDoc renders a Groovy template into a .wrdoc file,
 * which subclasses then convert.
 */
package com.cyderex.ide.units.actions;

import com.cyderex.commons.doc.WRDocPlugin;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.osgi.framework.Bundle;

public abstract class AbstractCreateDocAction implements IObjectActionDelegate {

    /**
     * Reset on every selection change; null when the first selected element is not a project.
     */
    private IProject project;

    public void setActivePart(IAction action, IWorkbenchPart targetPart) {}

    public void selectionChanged(IAction action, ISelection selection) {
        project = null;
        if (selection == null) {
            return;
        }
        if (selection instanceof IStructuredSelection) {
            Object obj = ((IStructuredSelection) selection).getFirstElement();
            if (obj instanceof IProject) {
                project = (IProject) obj;
            }
        }
    }
    
    /**
     * Returns null when nothing is selected, when the project has no supported components type, or
     * when the model element for it is not a unit project.
     */
    public IUnitProject getSelectedProject() {
        if (project == null) {
            return null;
        }
        ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);
        if (type == null) {
            return null;
        }
        IPluginModelElement modelElem = UnitsPlugin.getUnitModel(type).getElementByResource(project);
        if (modelElem instanceof IUnitProject) {
            return (IUnitProject) modelElem;
        }
        return null;
    }
    
    /**
     * Progress is reported as 10 units for loading the template, 10 for preparing the target file
     * and 80 for rendering, which makes up the 100 begun here. The output goes to the Doc~ folder
     * in the project and is named after the external name with spaces turned into underscores, so
     * "My Unit" gives Doc~/My_Unit.wrdoc.
     */
    protected IFile createWRDoc(IUnitProject unitProject, IProgressMonitor monitor) throws CoreException, IOException, TransformException {
        monitor.beginTask("Creating WRDoc", 100);
        try {
            Bundle bundle = Platform.getBundle("com.cyderex.ide.units");
            // FileLocator.toFileURL yields a file-system URL even when the bundle is packed, which
            // the File-based template lookup needs.
            URL templateURL = FileLocator.toFileURL(bundle.getEntry("WRDoc/UnitProject2WRDoc.template"));
            File templateFile = new File(templateURL.getFile());
            GroovyTemplate template = WRDocPlugin.getDefault().getGroovyRegistry().getGroovyTemplate(templateFile, null, WRDocPlugin.getDefault().getGroovyClassLoader());
            monitor.worked(10);
            IFolder docFolder = unitProject.getProject().getFolder("Doc~");
            if (!docFolder.exists()) {
                docFolder.create(true/*force*/, true/*local*/, null);
            }
            IFile wrDocFile = docFolder.getFile(StringUtils.replace(unitProject.getExternalName(), " ", "_") + ".wrdoc");
            // Any existing file is deleted first because IFile.create fails when the resource
            // already exists.
            if (wrDocFile.exists()) {
                wrDocFile.delete(true, null);
            }
            monitor.worked(10);
            // The template receives the unit project and a console logger under these two names.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("unitProject", unitProject);
            map.put("logger", Logger.getLogger("CydeRexConsoleLogger"));
            StringWriter writer = new StringWriter();
            template.evaluate(map, writer);
            wrDocFile.create(IOUtils.toInputStream(writer.toString()), true/*force*/, null);
            monitor.worked(80);
            return wrDocFile;
        } finally {
            monitor.done();
        }
    }
}
