package com.cyderex.commons.mf.ui.search;

import com.cyderex.commons.mf.IMFRootElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/** The search of one model file: its root and the patterns values are matched against. */
public interface ISearchProcessingContext {
	IMFRootElement getRoot();

	IFile getFile();

	IProject getProject();

	/** The patterns of the data, computed once per data in this context. */
	String[] getPatterns(SearchPatternData data);
}
