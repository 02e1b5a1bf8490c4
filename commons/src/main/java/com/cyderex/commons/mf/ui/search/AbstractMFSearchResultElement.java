package com.cyderex.commons.mf.ui.search;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * A hit on a model element. The element shown and opened is {@link #getSelectableElement}; its
 * label, location and editor paths are computed at construction, its image when first asked for.
 * Two hits are equal when they have the same file and location.
 */
public abstract class AbstractMFSearchResultElement implements ISearchResultElement {

	/** Marker attributes read by the model editors when a hit is opened. */
	public static final String MARKER_XPATH = "xpath";
	public static final String MARKER_GRAPH_EDITOR_PATH = "graphEditorPath";
	public static final String MARKER_GRAPH_EDITOR_INPUT_PATH = "graphEditorInputPath";
	public static final String MARKER_PROPERTY_TAB_ID = "propertyTabId";

	/** The element's identity in its model. */
	public static final class ElementInfo {
		/** The XPath of the element in its model. */
		public final String id;
		/** The element's id attribute (may be empty). */
		public final String elementId;
		public final String qualifiedName;

		public ElementInfo(String id, String elementId, String qualifiedName) {
			this.id = id;
			this.elementId = elementId;
			this.qualifiedName = qualifiedName;
		}
	}

	/** Identifies a hit: the element info and the file. */
	public static final class SearchResultElementId {
		public final ElementInfo info;
		public final IFile file;

		public SearchResultElementId(ElementInfo info, IFile file) {
			this.info = info;
			this.file = file;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SearchResultElementId)) {
				return false;
			}
			SearchResultElementId other = (SearchResultElementId) obj;
			return eq(info.id, other.info.id) && eq(file, other.file);
		}

		@Override
		public int hashCode() {
			return (info.id != null ? info.id.hashCode() : 0) * 31 + (file != null ? file.hashCode() : 0);
		}

		private static boolean eq(Object o1, Object o2) {
			return o1 == null ? o2 == null : o1.equals(o2);
		}
	}

	private final IMFElement element;
	private final IFile file;
	private final SearchResultElementsContainer container;
	private final String label;
	private final String modelId;
	private final String graphEditorPath;
	private final String graphEditorInputPath;
	private final SearchResultElementId searchResultElementId;
	private Image image;
	private boolean imageComputed;
	private boolean indirect;
	private String propertyTabId;

	protected AbstractMFSearchResultElement(IMFElement elem, IFile file, SearchResultElementsContainer container) {
		this.file = file;
		this.container = container;
		IMFElement selectable = getSelectableElement(elem);
		this.element = selectable != null ? selectable : elem;
		this.label = computeLabel(this.element, file);
		this.modelId = this.element != null ? this.element.getModelId() : null;
		this.graphEditorPath = computeGraphEditorPath(this.element);
		this.graphEditorInputPath = computeGraphEditorInputPath(this.element);
		String xPath = this.element != null ? this.element.getXPath() : null;
		String elementId = this.element != null ? this.element.valueOf("@id") : null;
		String qName = this.element != null ? this.element.getQualifiedName() : null;
		this.searchResultElementId = new SearchResultElementId(new ElementInfo(xPath, elementId, qName), file);
	}

	/** The element shown for a hit on element (default: the element itself). */
	protected IMFElement getSelectableElement(IMFElement element) {
		return element;
	}

	public abstract String computeLabel(IMFElement element, IFile file);

	public abstract Image computeImage(IMFElement element, IFile file);

	/** The path of the graph editor showing the element (null: the model's main one). */
	public String computeGraphEditorPath(IMFElement element) {
		return null;
	}

	/** The path of the input of the graph editor showing the element (null: the model's main one). */
	public String computeGraphEditorInputPath(IMFElement element) {
		return null;
	}

	public final IMFElement getElement() {
		return element;
	}

	public final SearchResultElementId getSearchResultElementId() {
		return searchResultElementId;
	}

	public final String getGraphEditorPath() {
		return graphEditorPath;
	}

	public final String getGraphEditorInputPath() {
		return graphEditorInputPath;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public Image getImage() {
		if (!imageComputed) {
			imageComputed = true;
			image = computeImage(element, file);
		}
		return image;
	}

	@Override
	public IFile getFile() {
		return file;
	}

	@Override
	public IProject getProject() {
		return file != null ? file.getProject() : container != null ? container.getProject() : null;
	}

	@Override
	public String getModelId() {
		return modelId;
	}

	@Override
	public String getLocation() {
		return searchResultElementId.info.id;
	}

	@Override
	public boolean isIndirect() {
		return indirect;
	}

	@Override
	public void setIndirect(boolean indirect) {
		this.indirect = indirect;
	}

	@Override
	public String getPropertyTabId() {
		return propertyTabId;
	}

	@Override
	public void setPropertyTabId(String propertyTabId) {
		this.propertyTabId = propertyTabId;
	}

	@Override
	public boolean belongsToOtherProject() {
		return false;
	}

	@Override
	public SearchResultElementsContainer getContainer() {
		return container;
	}

	/** A search marker on the file carrying the location, the editor paths and the property tab. */
	@Override
	public IMarkerCreator getMarkerCreator() {
		return new IMarkerCreator() {
			@Override
			public IMarker createMarker() throws CoreException {
				if (file == null) {
					return null;
				}
				IMarker marker = file.createMarker(SearchResultElementsContainer.SEARCH_MARKER);
				if (getLocation() != null) {
					marker.setAttribute(MARKER_XPATH, getLocation());
				}
				if (graphEditorPath != null) {
					marker.setAttribute(MARKER_GRAPH_EDITOR_PATH, graphEditorPath);
				}
				if (graphEditorInputPath != null) {
					marker.setAttribute(MARKER_GRAPH_EDITOR_INPUT_PATH, graphEditorInputPath);
				}
				if (propertyTabId != null) {
					marker.setAttribute(MARKER_PROPERTY_TAB_ID, propertyTabId);
				}
				return marker;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return searchResultElementId.equals(((AbstractMFSearchResultElement) obj).searchResultElementId);
	}

	@Override
	public int hashCode() {
		return searchResultElementId.hashCode();
	}

	@Override
	public String toString() {
		return label + " [" + getLocation() + "]";
	}
}
