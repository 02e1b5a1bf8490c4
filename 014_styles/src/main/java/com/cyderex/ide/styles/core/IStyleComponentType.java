/*
 * Describes a style component type: its component layouts, its workspace and file system folders,
 * its name and its owning project.
 */
package com.cyderex.ide.styles.core;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFolder;

public interface IStyleComponentType extends IStyleModelElement, Comparable<IStyleComponentType> {
	List<IElementLayout> getComponentLayouts();
	
	IFolder getWorkspaceFolder();

    File getFileSystemFolder();
	
	String getName();
	
	IStyleProject getProject();
}
