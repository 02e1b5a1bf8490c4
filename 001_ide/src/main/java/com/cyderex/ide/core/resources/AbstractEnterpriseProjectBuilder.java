/*
 * Base builder that widens the set of projects affected by a changed file. It starts from the
 * file's own project and requires that project to have a sub project registered with
 * EnterpriseCore. It then scans every workspace project with the enterprise nature, and when an
 * enterprise project's project list contains the file's project, it adds that whole list. Any
 * failure is logged and the projects gathered so far are returned.
 */
package com.cyderex.ide.core.resources;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

abstract class AbstractEnterpriseProjectBuilder extends WRCoreBuilder {

    public AbstractEnterpriseProjectBuilder() throws CoreException {
        super();
    }

    @Override
    protected final Collection<IProject> getCandidateAffactedProjects(
            IFile candidateResource) {
        // A set, so a project listed by several enterprise projects appears once.
        Set<IProject> result = Sets.newHashSet();
        try {
            // A null file yields an empty set.
            if (candidateResource != null) {
                final IProject resourceProject = candidateResource
                        .getProject();
                result.add(resourceProject);
                IEPSubProject sub = EnterpriseCore.getDefault()
                        .getEPSubProject(resourceProject);
                // A missing sub project throws here, and the catch below logs it. The result then
                // holds only the resource's own project, added just above.
                Preconditions.checkNotNull(sub,
                        "Missing sub project for %s", resourceProject);
                for (IProject project : Workspaces.getProjects(
                        WorkspacePredicates.hasNature(
                                "com.cyderex.ide.EnterpriseNature"))) {
                    IEnterpriseProject ep = (IEnterpriseProject) EnterpriseCore
                            .getDefault().getEPSubProject(project);
                    // An enterprise-nature project with no registered sub project is logged and
                    // skipped, and the scan goes on.
                    if (ep == null) {
                        Logs.logError("Missing enterprise project for "
                                + project);
                    } else {
                        Collection<IProject> enterpriseProjects = ep.getProjects();
                        if (enterpriseProjects.contains(resourceProject)) {
                            result.addAll(enterpriseProjects);
                        }
                    }
                }
            }
        } catch (Throwable exception) {
            Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
        }
        return result;
    }

}
