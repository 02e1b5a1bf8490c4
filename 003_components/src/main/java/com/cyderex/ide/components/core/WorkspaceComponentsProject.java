/*
 * Components project backed by a workspace IProject. The constructor checks that the project's
 * detected type equals the given one and caches the project location's absolute path. Validation
 * rules are delegated, file by file, to a WorkspaceValidationRuleSet. Resources are read from
 * workspace files, and there is no bundle.
 */
package com.cyderex.ide.components.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.osgi.framework.Bundle;

final class WorkspaceComponentsProject extends AbstractComponentsProject {

    private final IProject project;

    private final WorkspaceValidationRuleSet validationRules;

    private final String absolutePath;

    WorkspaceComponentsProject(IProject project, ComponentsProjectType type) {
        super(type);
        this.project = project;
        // Throws IllegalArgumentException when the first type detected from the project's natures
        // differs from the given one, for example a project with the mobile nature passed with
        // WEB.
        Preconditions.checkArgument(ComponentsProjectType.getByComponentsProject(project) == type);
        validationRules = new WorkspaceValidationRuleSet(project);
        // Computed once and reused by getAbsolutePath. It must be non-empty, or
        // IllegalArgumentException is thrown.
        absolutePath = project.getLocation().toFile().getAbsolutePath();
        Preconditions.checkArgument(!Strings.isNullOrEmpty(absolutePath));
    }

    @Override
    public String getName() {
        return project.getName();
    }

    /**
     * Returns null when the file cannot be parsed, after the error has been logged.
     */
    public IValidationRule addValidationRule(IFile file) {
        return validationRules.add(file);
    }

    public IValidationRule getValidationRule(IFile file) {
        return validationRules.get(file);
    }

    public IValidationRule removeValidationRule(IFile file) {
        return validationRules.remove(file);
    }

    @Override
    public Iterable<IValidationRule> getValidationRules() {
        return validationRules.getAll();
    }

    @Override
    public IProject getWorkspaceProject() {
        return project;
    }

    @Override
    public boolean isImplicitPluginProject() {
        return false;
    }

    @Override
    public Bundle getBundle() {
        return null;
    }

    @Override
    public ByteSource getResourceInput(String path) {
        // The path is resolved relative to the project. Folders, missing members and inaccessible
        // files give null.
        IResource res = project.findMember(path);
        if (res instanceof IFile && res.isAccessible()) {
            return Workspaces.asByteSource((IFile) res);
        }
        return null;
    }

    @Override
    public String getAbsolutePath() {
        return absolutePath;
    }
}
