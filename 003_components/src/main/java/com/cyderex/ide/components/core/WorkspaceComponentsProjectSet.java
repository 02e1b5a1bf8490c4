/*
 * Holds the workspace components projects of one ComponentsProjectType, indexed both by IProject
 * and by absolute filesystem path. On first access it scans every workspace project whose detected
 * type equals this type. add and remove keep both maps in step, and a second project with the same
 * path is rejected.
 */
package com.cyderex.ide.components.core;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.Workspaces;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IProject;

final class WorkspaceComponentsProjectSet {

    private final ComponentsProjectType type;

    /**
     * Null until initProjects runs. It is then a synchronized map.
     */
    private Map<IProject, IComponentsProject> projects;

    /**
     * Mirrors projects, keyed by each project's absolute path.
     */
    private final Map<String, IComponentsProject> projectsByAbsolutePath = Maps.newHashMap();

    public WorkspaceComponentsProjectSet(ComponentsProjectType type) {
        this.type = Preconditions.checkNotNull(type);
    }

    public synchronized Iterable<IComponentsProject> getAll() {
        initProjects();
        // Returns a snapshot, so later adds and removes do not show through.
        return ImmutableList.copyOf(projects.values());
    }

    public IComponentsProject get(IProject project) {
        initProjects();
        return projects.get(project);
    }

    public synchronized IComponentsProject add(IProject project) {
        initProjects();
        return doAdd(project);
    }

    public synchronized IComponentsProject remove(IProject project) {
        initProjects();
        return doRemove(project);
    }

    private IComponentsProject doRemove(IProject project) {
        IComponentsProject compProject = projects.get(project);
        if (compProject != null) {
            String path = compProject.getAbsolutePath();
            // The path entry must point to this very project instance, or IllegalStateException is
            // thrown. The path entry is dropped before the project entry.
            Preconditions.checkState(projectsByAbsolutePath.get(path) == compProject, "Wrong project with path %s", new Object[] { path });
            projectsByAbsolutePath.remove(path);
        }
        return projects.remove(project);
    }

    private IComponentsProject doAdd(IProject project) {
        // The WorkspaceComponentsProject constructor also checks the type. If the path is already
        // known, IllegalStateException is thrown and neither map changes, so adding the same
        // IProject twice fails.
        IComponentsProject compProject =
            new WorkspaceComponentsProject(project, type);
        String path = compProject.getAbsolutePath();
        Preconditions.checkState(
            !projectsByAbsolutePath.containsKey(path),
            "Project with path %s has been already added",
            new Object[] { path });
        projects.put(project, compProject);
        projectsByAbsolutePath.put(path, compProject);
        return compProject;
    }

    private synchronized void initProjects() {
        if (projects == null) {
            projects = Collections.synchronizedMap(Maps.<IProject, IComponentsProject> newHashMap());
            // Only projects whose first matching type equals this set's type are taken.
            for (IProject project : Workspaces.getRoot().getProjects()) {
                if (ComponentsProjectType.getByComponentsProject(project) == type) {
                    doAdd(project);
                }
            }
        }
    }

    public synchronized IComponentsProject getComponentsProjectByAbsolutePath(String path) {
        initProjects();
        return projectsByAbsolutePath.get(path);
    }
}
