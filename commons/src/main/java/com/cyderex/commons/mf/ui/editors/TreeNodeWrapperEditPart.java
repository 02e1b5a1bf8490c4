package com.cyderex.commons.mf.ui.editors;

import java.util.Collections;
import java.util.List;

import org.eclipse.gef.editparts.AbstractTreeEditPart;

import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper;

/**
 * The root item of an outline: its only child is the element the graph editor shows (none when
 * the editor shows no element).
 */
public class TreeNodeWrapperEditPart extends AbstractTreeEditPart {

	private final boolean showInputElement;

	public TreeNodeWrapperEditPart(boolean showInputElement) {
		this.showInputElement = showInputElement;
	}

	@Override
	protected List<?> getModelChildren() {
		Object model = getModel();
		if (!showInputElement || !(model instanceof TreeNodeWrapper)
				|| ((TreeNodeWrapper) model).getGraphEditorInputElement() == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(((TreeNodeWrapper) model).getGraphEditorInputElement());
	}
}
