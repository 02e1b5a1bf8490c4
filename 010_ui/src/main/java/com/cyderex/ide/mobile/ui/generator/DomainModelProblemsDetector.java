/*
 * Produces warnings for the project's mobile domain model, checked against the domain model of a
 * referenced server project. detect first looks up the server model. If there is none, it returns
 * an empty list. Otherwise it passes each domain class and association element of the mobile
 * model, with the shared warnings list, to the per-element validation methods.
 */
package com.cyderex.ide.mobile.ui.generator;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.generator.contributors.AbstractProblemsDetector;
import com.cyderex.generator.contributors.Warning;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.model.query.Context;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class DomainModelProblemsDetector  extends AbstractProblemsDetector {

    @Override
    public boolean isEnabled(Context wr) {
        // The detector is enabled for every context.
        return true;
    }

    @Override
    public String getTaskName() {
        return "Mobile Domain Model";
    }

    @Override
    public List<Warning> detect(Context wr) {

        List<Warning> warnings = new ArrayList<Warning>();
        // The lookup can return null when no referenced project has the expected nature. In that
        // case there is nothing to compare against.
        IDomainModel serverDomainModel = getServerDomainModel(wr);
        if (serverDomainModel == null) {
            return warnings;
        }
        Element mobileDomainModel = wr.getProject().element("DomainModel");

        // ".//" selects DomainClass elements at any depth under DomainModel, including ones nested
        // in packages.
        for (Object obj : mobileDomainModel.selectNodes(".//DomainClass")) {
            Element domainClass = (Element) obj;
            validateDomainClass(domainClass, serverDomainModel, warnings);
        }

        // Without ".//", only Association elements that are direct children of the project element
        // are selected.
        for (Object obj : mobileDomainModel.selectNodes("Association")) {
            Element association = (Element) obj;
            validateAssociation(association, serverDomainModel, warnings);
        }

        return warnings;
    }

    private void validateDomainClass(Element domainClass, IDomainModel serverDomainModel, List<Warning> warnings) {

    }


    private void validateAssociation(Element association, IDomainModel serverDomainModel, List<Warning> warnings) {

    }


    private IDomainModel getServerDomainModel(Context wr) {
        // Only the first ReferencedProject whose natureId matches, and that resolves to a non-null
        // workspace project, is used. Its Model.wr file is loaded, or created, as a "webml" model.
        List<?> refProjects = wr.getProject().selectNodes("ReferencedProject");
        for (Object obj:refProjects) {
            Element refProject = (Element)obj;
            if ("com.cyderex.ide.DataServiceNature".equals(refProject.valueOf("@natureId"))) {
                IProject project = Workspaces.getRoot().getProject(refProject.valueOf("@name"));
                if (project != null) {
                    IFile modelFile = project.getFile("Model.wr");
                    IWebProject serverProject = (IWebProject) MFPlugin.getModelOrCreate(modelFile, "webml");
                    return serverProject.getDomainModel();
                }

            }
        }

        return null;
    }
}
