package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.gef.EditPolicy;

import com.cyderex.commons.mf.IMFElement;

/**
 * A tree node configuration: subclasses give the presentation and add the children in
 * fillModelChildren; the presentation then orders them.
 */
public abstract class AbstractMFTreeNodeConfig<E extends IMFElement> implements IMFTreeNodeConfig<E> {

	/** The element whose children are being collected, and the list they go into. */
	public static class ModelChildrenInfo<E extends IMFElement> {

		private final E modelElement;

		private final List<Object> children = new ArrayList<Object>();

		public ModelChildrenInfo(E modelElement) {
			this.modelElement = modelElement;
		}

		public E getModelElement() {
			return modelElement;
		}

		public List<Object> getChildren() {
			return children;
		}
	}

	private final String modelId;

	private IMFTreeNodePresentation presentation;

	public AbstractMFTreeNodeConfig(String modelId) {
		this.modelId = modelId;
	}

	public String getModelId() {
		return modelId;
	}

	protected abstract IMFTreeNodePresentation computePresentation();

	public IMFTreeNodePresentation getPresentation() {
		if (presentation == null) {
			presentation = computePresentation();
		}
		return presentation;
	}

	@SuppressWarnings("unchecked")
	/** The element's text in the tree (data: what the presentation may use; unused by default). */
	public String getText(E element, Object data) {
		IMFTreeNodePresentation presentation = getPresentation();
		return presentation != null ? presentation.getText(element) : null;
	}

	public List<Object> getModelChildren(E element) {
		ModelChildrenInfo<E> info = new ModelChildrenInfo<E>(element);
		fillModelChildren(info);
		IMFTreeNodePresentation treePresentation = getPresentation();
		return treePresentation == null ? info.getChildren()
				: (List<Object>) treePresentation.processModelChildren(info.getChildren());
	}

	/** Adds the children of the element; this base adds none. */
	protected void fillModelChildren(ModelChildrenInfo<E> modelChildrenInfo) {
	}

	public EditPolicy createTreeContainerEditPolicy() {
		return null;
	}

	public IMFDirectEditHandler getDirectEditHandler() {
		return null;
	}

	public IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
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
		for (Object item : items) {
			if (item != null) {
				((List) list).add(item);
			}
		}
	}
}
