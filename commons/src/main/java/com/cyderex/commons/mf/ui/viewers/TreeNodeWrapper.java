package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import java.util.List;

/**
 * The root of an outline tree: wraps the element shown by a graph editor (its input element),
 * so the tree shows that element as a node of its own.
 */
public class TreeNodeWrapper {

	/** Elements shown under the wrapped element besides its children. */
	public interface IExtraChildrenProvider {

		List<IMFElement> getExtraChildren(IMFElement graphEditorInputElement, MFGraphEditor graphEditor);
	}

	private final IMFElement graphEditorInputElement;

	public TreeNodeWrapper(IMFElement graphEditorInputElement) {
		this.graphEditorInputElement = graphEditorInputElement;
	}

	public IMFElement getGraphEditorInputElement() {
		return graphEditorInputElement;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TreeNodeWrapper && ((TreeNodeWrapper) obj).graphEditorInputElement == graphEditorInputElement;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(graphEditorInputElement);
	}
}
