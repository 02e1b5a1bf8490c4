package com.cyderex.model.query;

import com.cyderex.model.query.webold.ContentFilesExplorer;
import com.cyderex.model.query.webold.WebModelExplorer;
import com.google.common.base.Optional;

import java.io.File;

/**
 * The explorer of the projects that generate web applications (old web and web client): it adds
 * the web model and the content files to the common queries.
 */
public abstract class WebExplorer extends Explorer {

	private WebModelExplorer webModel;
	private ContentFilesExplorer contentFiles;

	protected WebExplorer(Context context) {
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
