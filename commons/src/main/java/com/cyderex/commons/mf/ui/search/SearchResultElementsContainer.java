/*
 * Groups the hits found in one model file; the tree provider lists them as the container's
 * children. The list is copied when set and handed out read-only, so callers change it only
 * through setResultElements.
 */
package com.cyderex.commons.mf.ui.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** The hits of a search in one model file. */
public class SearchResultElementsContainer {
	/** Marker type of search hits. */
	public static final String SEARCH_MARKER = "org.eclipse.search.searchmarker";

	private final IFile file;
	private List<ISearchResultElement> resultElements = new ArrayList<ISearchResultElement>();

	public SearchResultElementsContainer(IFile file) {
		this.file = file;
	}

	public final IFile getFile() {
		return file;
	}

	public IProject getProject() {
		return file != null ? file.getProject() : null;
	}

	public final List<ISearchResultElement> getResultElements() {
		return Collections.unmodifiableList(resultElements);
	}

	public final void setResultElements(List<ISearchResultElement> resultElements) {
		// A null list clears the hits, and the copy keeps later changes to the caller's list out
		// of the container.
		this.resultElements = resultElements != null ? new ArrayList<ISearchResultElement>(resultElements) : new ArrayList<ISearchResultElement>();
	}

	/** Creates a search marker on the file (the editor just opens). */
	public ISearchResultElement.IMarkerCreator getMarkerCreator() {
		return new ISearchResultElement.IMarkerCreator() {
			@Override
			public IMarker createMarker() throws CoreException {
				// Without a file no marker is created and null is returned.
				return file != null ? file.createMarker(SEARCH_MARKER) : null;
			}
		};
	}
}
