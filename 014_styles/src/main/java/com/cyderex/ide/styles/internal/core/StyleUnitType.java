/*
 * Model element for a style unit type named after its folder. It is built either from a workspace
 * folder or from a file-system directory, and the other location is left null. Its layout list is
 * synchronized. Each add or remove also binds or unbinds the layout's workspace file in the owning
 * StyleModel, so resource lookups stay in step with the list.
 */
package com.cyderex.ide.styles.internal.core;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.IStyleUnitType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFolder;

public class StyleUnitType extends AbstractStyleModelElement implements IStyleUnitType {

	private List<IElementLayout> unitLayouts;
	private IFolder folder;
	private File dir;
	private String name;

	public StyleUnitType(IFolder dir, IStyleModel styleModel, IStyleProject styleProject) {
		super(styleModel, styleProject);
		this.folder = dir;
		this.name = dir.getName();
		unitLayouts = Collections.synchronizedList(new ArrayList<IElementLayout>());
	}

	public StyleUnitType(File dir, IStyleModel styleModel, IStyleModelElement parent) {
		super(styleModel, parent);
		this.dir = dir;
		this.name = dir.getName();
		unitLayouts = Collections.synchronizedList(new ArrayList<IElementLayout>());
	}

	@Override
	public List<IElementLayout> getUnitLayouts() {
		// Returns a snapshot copy, so callers can iterate without holding the synchronized list's
		// lock.
		return new ArrayList<IElementLayout>(unitLayouts);
	}
	
	/**
	 * The style model must be a StyleModel, because the binding step casts to it.
	 */
	public void addUnitLayout(IElementLayout unitLayout) {
		unitLayouts.add(unitLayout);
		((StyleModel) getStyleModel()).bindResource(unitLayout.getWorkspaceFile(), unitLayout);
	}
	
	public boolean removeUnitLayout(IElementLayout unitLayout) {
		((StyleModel) getStyleModel()).unbindResource(unitLayout.getWorkspaceFile());
		return unitLayouts.remove(unitLayout);
	}

	@Override
	public IFolder getWorkspaceFolder() {
		return folder;
	}

	@Override
	public File getFileSystemFolder() {
		return dir;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int compareTo(Object obj) {
		// Orders by name using case-sensitive String ordering. obj must be an IStyleUnitType, or
		// the cast fails.
		return getName().compareTo(((IStyleUnitType) obj).getName());
	}

}
