/*
 * Represents a named component type folder inside a style project, backed either by a workspace
 * folder or by a plain file system directory. It keeps the list of component layouts found there.
 * Adding or removing a layout also binds or unbinds its workspace file in the owning StyleModel,
 * which keeps the model's resource lookup in step with this list.
 */
package com.cyderex.ide.styles.internal.core;

import com.google.common.base.Preconditions;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleComponentType;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFolder;

public final class StyleComponentType extends AbstractStyleModelElement
		implements IStyleComponentType {

	/**
	 * Synchronized list; getComponentLayouts hands out a copy, so callers never iterate it
	 * directly.
	 */
	private final List<IElementLayout> componentLayouts = Collections
			.synchronizedList(new ArrayList<IElementLayout>());

	// either one of the two below
	private final IFolder folder;

	private final File dir;

	private final String name;

	private final IStyleProject project;

	/**
	 * Workspace form: the name comes from the folder, and the file system directory stays null.
	 */
	public StyleComponentType(IFolder folder, IStyleModel styleModel,
			IStyleProject project) {
		super(styleModel, project);

		this.folder = folder;
		name = folder.getName();
		this.dir = null;
		this.project = Preconditions.checkNotNull(project);
	}

	public StyleComponentType(File dir, IStyleModel styleModel,
			IStyleProject project) {
		super(styleModel, project);

		folder = null;
		this.dir = dir;
		name = dir.getName();
		this.project = Preconditions.checkNotNull(project);
	}

	@Override
	public IStyleProject getProject() {
		return project;
	}

	@Override
	public List<IElementLayout> getComponentLayouts() {
		return new ArrayList<IElementLayout>(componentLayouts);
	}

	/**
	 * The style model must be a StyleModel because of the cast. The layout's workspace file
	 * becomes a key in the model's resource lookup.
	 */
	public void addComponentLayout(IElementLayout componentLayout) {
		componentLayouts.add(componentLayout);
		((StyleModel) getStyleModel()).bindResource(
				componentLayout.getWorkspaceFile(), componentLayout);
	}

	public boolean removeComponentLayout(IElementLayout componentLayout) {
		((StyleModel) getStyleModel()).unbindResource(componentLayout
				.getWorkspaceFile());
		return componentLayouts.remove(componentLayout);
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

	/**
	 * Orders component types by name, case-sensitively, as String.compareTo does.
	 */
	@Override
	public int compareTo(IStyleComponentType obj) {
		return getName().compareTo(obj.getName());
	}
}
