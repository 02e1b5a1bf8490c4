package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.IMFElement;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Orders elements by the rank of their public type ({@link #fillIndicesMap}; unranked kinds come
 * last), then by label ignoring case.
 */
public abstract class MFTreeChildrenComparator implements IMFTreeChildrenComparator {

	private final String modelId;

	private Map<Class<? extends IMFElement>, Integer> indices;

	private final ViewerComparator viewerComparator = new ViewerComparator() {
		@Override
		public int category(Object element) {
			return element instanceof IMFElement ? getIndex((IMFElement) element) : Integer.MAX_VALUE;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof IMFElement && e2 instanceof IMFElement) {
				return MFTreeChildrenComparator.this.compare((IMFElement) e1, (IMFElement) e2);
			}
			return super.compare(viewer, e1, e2);
		}
	};

	protected MFTreeChildrenComparator(String modelId) {
		this.modelId = modelId;
	}

	public String getModelId() {
		return modelId;
	}

	/** The label provider whose texts order elements of the same rank. */
	protected abstract ILabelProvider getLabelProvider();

	/** Puts the rank of each kind into indices, starting at index. */
	protected abstract void fillIndicesMap(Map<Class<? extends IMFElement>, Integer> indices, int index, String modelId);

	/** The rank of the element's kind. */
	public int getIndex(IMFElement element) {
		return getCategory(element.getPublicType());
	}

	/** The rank of a public type (unranked kinds come last). */
	public synchronized int getCategory(Class<? extends IMFElement> publicType) {
		if (indices == null) {
			indices = new HashMap<Class<? extends IMFElement>, Integer>();
			fillIndicesMap(indices, 0, modelId);
		}
		Integer i = indices.get(publicType);
		return i == null ? Integer.MAX_VALUE : i;
	}

	/** Two elements by rank then label; anything else by its text (label or toString), ignoring case. */
	@Override
	public int compare(Object o1, Object o2) {
		if (o1 instanceof IMFElement && o2 instanceof IMFElement) {
			IMFElement e1 = (IMFElement) o1;
			IMFElement e2 = (IMFElement) o2;
			int c = Integer.compare(getIndex(e1), getIndex(e2));
			if (c != 0) {
				return c;
			}
			return compareElements(e1, e2);
		}
		return String.valueOf(textOf(o1)).compareToIgnoreCase(String.valueOf(textOf(o2)));
	}

	private String textOf(Object o) {
		if (o instanceof String) {
			return (String) o;
		}
		if (o instanceof org.eclipse.core.resources.IResource) {
			return ((org.eclipse.core.resources.IResource) o).getName();
		}
		ILabelProvider lp = getLabelProvider();
		String text = lp != null && o instanceof IMFElement ? lp.getText(o) : null;
		return text != null ? text : String.valueOf(o);
	}

	/** Two elements of the same rank: by label, ignoring case. Subclasses order some kinds otherwise. */
	protected int compareElements(IMFElement o1, IMFElement o2) {
		ILabelProvider lp = getLabelProvider();
		String t1 = lp != null ? lp.getText(o1) : o1.valueOf("@name");
		String t2 = lp != null ? lp.getText(o2) : o2.valueOf("@name");
		return String.valueOf(t1).compareToIgnoreCase(String.valueOf(t2));
	}

	@Override
	public ViewerComparator asViewerComparator() {
		return viewerComparator;
	}
}
