/*
 * Base for a graph node's configuration. The final getModelChildren always runs the overridable
 * doGetModelChildren first, then hands that list to the presentation to process when one was
 * given. The other hooks answer empty lists or null. The static appendToList helpers let
 * subclasses build child lists while dropping nulls.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPolicy;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

/** A node configuration with no children, connections, policies or handlers unless overridden. */
public abstract class AbstractMFGraphNodeConfig implements IMFGraphNodeConfig {

	private final IMFGraphNodePresentation presentation;

	public AbstractMFGraphNodeConfig(IMFGraphNodePresentation presentation) {
		this.presentation = presentation;
	}

	public IMFGraphNodePresentation getPresentation() {
		return presentation;
	}

	public abstract IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context);

	/**
	 * Final so the presentation step cannot be skipped; with a null presentation the subclass's
	 * list is returned as is.
	 */
	public final List<?> getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
		List<?> children = doGetModelChildren(modelElem, context);
		return presentation != null ? presentation.processModelChildren(children, context) : children;
	}

	protected List<?> doGetModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
		// An immutable empty list, so a subclass that wants to add children must build its own
		// list rather than append to this one.
		return Collections.emptyList();
	}

	public List<?> getModelSourceConnections(IMFElement modelElem) {
		return Collections.emptyList();
	}

	public List<?> getModelTargetConnections(IMFElement modelElem) {
		return Collections.emptyList();
	}

	public MFLayoutEditPolicy createLayoutEditPolicy() {
		return null;
	}

	public EditPolicy createGraphicalNodeEditPolicy() {
		return null;
	}

	public IMFDirectEditHandler getDirectEditHandler() {
		return null;
	}

	public IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
		return null;
	}

	/** Appends the item when it is not null. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static void appendToList(List<?> list, Object item) {
		if (item != null) {
			((List) list).add(item);
		}
	}

	/** Appends the non-null items to the list. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static void appendToList(List<?> list, Collection<?> items) {
		if (items == null) {
			return;
		}
		// Null items are skipped one by one, so a collection [a, null, b] adds a and then b.
		for (Object item : items) {
			if (item != null) {
				((List) list).add(item);
			}
		}
	}
}
