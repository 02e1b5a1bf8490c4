/*
 * Represents one style page file whose name ends in ".suffix.page", backed either by a workspace
 * file or by a file in a plugin; the suffix selects the page type. Each constructor derives the
 * type, the bare name and the page path "styleName/name.suffix.page" from the file name.
 */
package com.cyderex.ide.styles.internal.core;

import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;

public final class StylePage extends AbstractStyleModelElement implements
		IStylePage {

	/**
	 * Lookup from file-name suffix to page type, filled once from every Type value.
	 */
	private static final Map<String, Type> TYPES = new HashMap<String, Type>();
	static {
		for (com.cyderex.ide.styles.core.IStylePage.Type type : com.cyderex.ide.styles.core.IStylePage.Type
				.values()) {
			TYPES.put(type.suffix, type);
		}
	}

	private final com.cyderex.ide.styles.core.IStylePage.Type type;

	// either one of the two below
	private final IFile wsFile;

	private final File pluginFile;

	private final String name;

	private final String page;

	public StylePage(IFile wsFile, IStyleModel styleModel, IStyleProject parent) {
		super(styleModel, parent);

		this.wsFile = wsFile;
		pluginFile = null;

		String suffix = getPageSuffix(wsFile.getName());
		type = TYPES.get(suffix);
		if (type == null) {
			throw new IllegalArgumentException(
					"Unrecognized style page for file: " + wsFile.getName());
		}
		// Strips the suffix, the dot before it and ".page" (1 + 5 = 6 characters). For
		// "Main.x.page" with suffix "x", 11 - 1 - 6 = 4 gives "Main". For "x.page" the length
		// would be -1, and max clamps it to an empty name.
		name = wsFile.getName().substring(0,
				Math.max(0, wsFile.getName().length() - suffix.length() - 6));
		page = computePage(parent, name, type);
	}

	public StylePage(File pluginFile, IStyleModel styleModel,
			IStyleProject parent) {
		super(styleModel, parent);

		wsFile = null;
		this.pluginFile = pluginFile;

		String suffix = getPageSuffix(pluginFile.getName());
		type = TYPES.get(suffix);
		if (type == null) {
			throw new IllegalArgumentException(
					"Unrecognized style page for file: " + pluginFile.getName());
		}
		name = pluginFile.getName().substring(0,
				Math.max(0, pluginFile.getName().length() - suffix.length() - 6));
		page = computePage(parent, name, type);
	}

	private static String computePage(IStyleProject styleProject, String name,
			com.cyderex.ide.styles.core.IStylePage.Type type) {
		return styleProject.getName() + '/' + name + '.' + type.suffix
				+ ".page";
	}

	/**
	 * Drops ".page" and returns what follows the last dot. If there is no dot after the first
	 * character, the whole remaining stem is returned, so "x.page" gives "x". Returns null when
	 * the name does not end in ".page".
	 */
	private String getPageSuffix(String fileName) {
		if (!fileName.endsWith(".page")) {
			return null;
		}
		fileName = fileName.substring(0, fileName.length() - 5);
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex > 0) {
			return fileName.substring(dotIndex + 1);
		}
		return fileName;
	}

	@Override
	public com.cyderex.ide.styles.core.IStylePage.Type getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPrefixedName() {
		return getStyleProject().getName() + '/' + getName();
	}

	@Override
	public String getPage() {
		return page;
	}

	@Override
	public IFile getWorkspaceFile() {
		return wsFile;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public File getFileSystemFile() {
		return pluginFile;
	}

	@Override
	public IStyleProject getStyleProject() {
		return (IStyleProject) getParent();
	}
}
