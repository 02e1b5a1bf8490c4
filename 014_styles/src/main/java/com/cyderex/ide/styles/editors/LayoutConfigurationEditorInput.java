/*
 * Editor input that identifies a style project's Layout.xml by the project alone. equals and
 * hashCode follow the project, so two inputs for the same project match. getAdapter offers only
 * IStyleProject, which makes LayoutConfigurationEditor take its project-based path in init.
 */
package com.cyderex.ide.styles.editors;

import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class LayoutConfigurationEditorInput implements IEditorInput {

    private IStyleProject styleProject;

    public LayoutConfigurationEditorInput(IStyleProject styleProject) {
        this.styleProject = styleProject;
    }

    /**
     * Returns false once the style model no longer knows a project with this name and nature.
     * Otherwise a workspace project needs an accessible Layout.xml at its root, and any other
     * project needs the file under its absolute path.
     */
    public boolean exists() {
        if (StylesPlugin.getStyleModel().getStyleProject(styleProject.getName(), styleProject.getNatureId(),
                null) == null) {
            return false;
        }
        if (styleProject.isWorkspaceProject()) {
            return styleProject.getProject().getFile("Layout.xml").isAccessible(); //$NON-NLS-1$
        }
        return new File(
                styleProject.getAbsolutePath() + File.separator + "Layout.xml").exists(); //$NON-NLS-1$
    }

    public ImageDescriptor getImageDescriptor() {
        return StylesImages.getDescriptor(styleProject);
    }

    public String getName() {
        return styleProject.getName();
    }

    public IPersistableElement getPersistable() {
        // With no persistable element, the workbench cannot restore this input in a later session.
        return null;
    }

    public String getToolTipText() {
        return styleProject.getName() + "/Layout.xml"; //$NON-NLS-1$
    }

    public Object getAdapter(Class adapter) {
        if (adapter == IStyleProject.class) {
            return styleProject;
        }
        return null;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof LayoutConfigurationEditorInput)) {
            return false;
        }
        return this.styleProject.equals(((LayoutConfigurationEditorInput) obj).styleProject);
    }

    public int hashCode() {
        return styleProject.hashCode();
    }

}
