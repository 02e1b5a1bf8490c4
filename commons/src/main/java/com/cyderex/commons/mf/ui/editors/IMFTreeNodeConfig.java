package com.cyderex.commons.mf.ui.editors;

import java.util.List;

import org.eclipse.gef.EditPolicy;

import com.cyderex.commons.mf.IMFElement;

/** How an element type is shown in the outline tree of a graph editor. */
public interface IMFTreeNodeConfig<E extends IMFElement> {

	String getModelId();

	IMFTreeNodePresentation getPresentation();

	/** The child items of the element (model elements and other objects). */
	List<Object> getModelChildren(E element);

	EditPolicy createTreeContainerEditPolicy();

	IMFDirectEditHandler getDirectEditHandler();

	IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler();
}
