/*
 * Describes a named style unit type that holds element layouts and is located through a workspace
 * folder or a file-system folder.
 */
package com.cyderex.ide.styles.core;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFolder;

public interface IStyleUnitType extends IStyleModelElement, Comparable {

	public abstract List<IElementLayout> getUnitLayouts();

	public abstract IFolder getWorkspaceFolder();

	public abstract File getFileSystemFolder();
	
	public String getName();

}
