package com.cyderex.model.query.webold;

import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;
import com.google.common.base.Optional;

import java.io.File;

/**
 * The explorer of web projects.
 */
public class OldWebExplorer extends Explorer {

	private WebModelExplorer webModel;
	private ContentFilesExplorer contentFiles;

	public OldWebExplorer(Context context) {
		super(context);
	}

	public synchronized WebModelExplorer webModel() {
		if (webModel == null) {
			webModel = new WebModelExplorer(this);
		}
		return webModel;
	}

	public synchronized ContentFilesExplorer contentFiles() {
		if (contentFiles == null) {
			contentFiles = new ContentFilesExplorer(getContext());
		}
		return contentFiles;
	}

	/** The file of a path of the project's web content, if it exists. */
	public Optional<File> getContentFileOptional(String path) {
		File file = contentFiles().getFile(path);
		return file.exists() ? Optional.of(file) : Optional.<File> absent();
	}
}
