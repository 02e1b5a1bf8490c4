package com.cyderex.model.query.webold;

import com.cyderex.model.query.Context;

import java.io.File;

/**
 * The files of a web project's content folder (WebContent).
 */
public class ContentFilesExplorer {

	private final Context context;

	public ContentFilesExplorer(Context context) {
		this.context = context;
	}

	public File getContentDir() {
		return new File(context.getProjectDir(), "WebContent");
	}

	/** The file of a content path such as "/WEB-INF/descr"; it may not exist. */
	public File getFile(String path) {
		String relative = path.startsWith("/") ? path.substring(1) : path;
		return new File(getContentDir(), relative);
	}
}
