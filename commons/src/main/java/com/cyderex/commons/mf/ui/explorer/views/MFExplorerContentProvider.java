package com.cyderex.commons.mf.ui.explorer.views;

import java.io.File;
import java.io.FileFilter;

import org.eclipse.ui.model.BaseWorkbenchContentProvider;

/**
 * The content of an explorer: the workspace resources, optionally grouped by working set.
 */
public class MFExplorerContentProvider extends BaseWorkbenchContentProvider {

	/** Files and folders of the file system shown: not hidden, not starting with '.'. */
	protected static final FileFilter FILE_FILTER = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return !file.isHidden() && !file.getName().startsWith(".");
		}
	};

	/** The files of an external style project shown: as FILE_FILTER, without version control folders. */
	protected static final FileFilter STYLE_PROJECT_FILTER = new FileFilter() {
		@Override
		public boolean accept(File file) {
			String name = file.getName();
			return FILE_FILTER.accept(file) && !(file.isDirectory() && ("CVS".equals(name) || "_svn".equals(name)));
		}
	};

	protected final MFExplorerView explorerView;

	private boolean showWorkingSets;

	public MFExplorerContentProvider(MFExplorerView explorerView) {
		this.explorerView = explorerView;
	}

	public MFExplorerView getExplorerView() {
		return explorerView;
	}

	public boolean isShowWorkingSets() {
		return showWorkingSets;
	}

	public void setShowWorkingSets(boolean showWorkingSets) {
		this.showWorkingSets = showWorkingSets;
	}
}
