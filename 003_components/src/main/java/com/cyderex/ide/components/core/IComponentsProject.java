/*
 * Contract for a components project: its name, type and validation rules, the workspace project or
 * bundle behind it, resource access, and its absolute path.
 */
package com.cyderex.ide.components.core;

import com.google.common.io.ByteSource;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;
import org.osgi.framework.Bundle;

public interface IComponentsProject {

    String getName();

    @Nonnull
    public ComponentsProjectType getType();

    Iterable<IValidationRule> getValidationRules();

    IProject getWorkspaceProject();

    boolean isImplicitPluginProject();

    Bundle getBundle();

    /**
     * In WorkspaceComponentsProject, returns null unless the path names an accessible file.
     */
    ByteSource getResourceInput(String resource);

    String getAbsolutePath();

}
