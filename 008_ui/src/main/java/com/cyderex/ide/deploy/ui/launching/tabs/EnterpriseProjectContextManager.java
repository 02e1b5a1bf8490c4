/*
 * Maps each project of the current enterprise tree to its project context, using the shared
 * builder for one base attribute. recomputeContexts discards the whole map and rebuilds it from a
 * project list. getContext must only be asked for projects from the last list: a null project
 * gives the empty context, and an unknown project makes checkNotNull throw.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.ide.deploy.core.IEnterpriseProjectContext;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;

final class EnterpriseProjectContextManager {
    
    private final EnterpriseProjectContextBuilder enterpriseProjectContextBuilder;
    /**
     * Insertion order is kept, so getAllAvailableContexts returns contexts in the order of the
     * last project list; a project listed twice keeps its first position but gets the context
     * built last.
     */
    private final Map<IProject, IEnterpriseProjectContext> contextByProject =
        new LinkedHashMap<>();

    EnterpriseProjectContextManager(final DeployLaunchAttribute baseAttribute) {
        this.enterpriseProjectContextBuilder =
            EnterpriseProjectContextBuilder.get(baseAttribute);
    }
    
    IEnterpriseProjectContext getEmpty(){
        return enterpriseProjectContextBuilder.empty();
    }
    

    IEnterpriseProjectContext getContext(final IProject project) {
        if (project == null) {
            return getEmpty();
        }
        final IEnterpriseProjectContext context = contextByProject.get(project);
        Preconditions.checkNotNull(context,
            "Context not available for project %s", project);
        return context;
    }

    void recomputeContexts(final List<IProject> allProjects) {
        // Cleared first, so a null or empty list leaves no contexts and getContext then succeeds
        // only for null.
        contextByProject.clear();
        if (allProjects == null || allProjects.isEmpty()) {
            return;
        }
        for (final IProject project : allProjects) {
            contextByProject.put(project, enterpriseProjectContextBuilder.build(project));
        }
    }
    public List<? extends ILaunchAttributeProviderContext> getAllAvailableContexts() {
        // Returns a new list on each call, so callers can change it without affecting the map.
        return Lists.newArrayList(contextByProject.values());
    }
}
