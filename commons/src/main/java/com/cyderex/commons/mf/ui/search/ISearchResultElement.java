package com.cyderex.commons.mf.ui.search;

import java.util.Comparator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/** One hit of a model search, shown under its {@link SearchResultElementsContainer}. */
public interface ISearchResultElement {

	/** Creates the marker the editor is sent to when the hit is opened. */
	interface IMarkerCreator {
		IMarker createMarker() throws CoreException;
	}

	/** Orders hits by label, then by location. */
	Comparator<ISearchResultElement> SEARCH_RESULT_COMPARATOR = new Comparator<ISearchResultElement>() {
		@Override
		public int compare(ISearchResultElement o1, ISearchResultElement o2) {
			int result = compareStrings(o1.getLabel(), o2.getLabel());
			return result != 0 ? result : compareStrings(o1.getLocation(), o2.getLocation());
		}

		private int compareStrings(String s1, String s2) {
			if (s1 == null) {
				return s2 == null ? 0 : -1;
			}
			return s2 == null ? 1 : s1.compareToIgnoreCase(s2);
		}
	};

	String getLabel();

	Image getImage();

	/** The model file of the hit (may be null for hits outside files). */
	IFile getFile();

	IProject getProject();

	/** The id of the model the hit belongs to. */
	String getModelId();

	/** The XPath of the hit in its model. */
	String getLocation();

	/** Whether the hit was found through another hit (recursive searches). */
	boolean isIndirect();

	void setIndirect(boolean indirect);

	/** The property tab shown when the hit is opened (null: the default one). */
	String getPropertyTabId();

	void setPropertyTabId(String propertyTabId);

	/** Whether the element belongs to another project (such hits are dropped). */
	boolean belongsToOtherProject();

	IMarkerCreator getMarkerCreator();

	SearchResultElementsContainer getContainer();
}
