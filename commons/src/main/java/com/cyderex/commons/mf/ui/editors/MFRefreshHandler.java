package com.cyderex.commons.mf.ui.editors;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;

import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;

/**
 * Collects the edit parts of a viewer that a model change makes stale (a refresh strategy says
 * which models), then refreshes each of them once.
 */
public class MFRefreshHandler<M, P extends EditPart> {

	/** The project of the model (for strategies that look at its settings). */
	public final IProject project;

	private final Map<?, ?> editPartRegistry;

	private final Set<P> toRefresh = new LinkedHashSet<P>();

	public MFRefreshHandler(Map<?, ?> editPartRegistry, IProject project) {
		this.editPartRegistry = editPartRegistry;
		this.project = project;
	}

	public Map<?, ?> getEditPartRegistry() {
		return editPartRegistry;
	}

	@SuppressWarnings("unchecked")
	public void prepareToRefresh(M model) {
		if (model == null) {
			return;
		}
		Object part = editPartRegistry.get(model);
		if (part != null) {
			toRefresh.add((P) part);
		}
	}

	public void prepareToRefresh(Collection<? extends M> models) {
		if (models != null) {
			for (M model : models) {
				prepareToRefresh(model);
			}
		}
	}

	/**
	 * The parent of the changed element, and its former parent when it moved or went away; for a bag, also the element
	 * holding it, which shows the bag's elements (a page its components).
	 */
	@SuppressWarnings("unchecked")
	public void prepareToRefreshParent(IMFElementDelta delta) {
		for (IMFElement parent : new IMFElement[] { delta.getElement().getParentElement(), delta.getOldParentElement() }) {
			prepareToRefresh((M) parent);
			if (parent instanceof IBag) {
				prepareToRefresh((M) parent.getParentElement());
			}
		}
	}

	/** Every element of the type changed in one of the kinds. */
	@SuppressWarnings("unchecked")
	public void prepareToRefreshAll(Class<?> type, int kinds, MFElementChangedEvent event) {
		for (IMFElementDelta delta : event.getDeltas(type, kinds)) {
			prepareToRefresh((M) delta.getElement());
		}
	}

	/** The parents of the elements of the type changed in one of the kinds. */
	public void prepareToRefreshAllParents(Class<?> type, int kinds, MFElementChangedEvent event) {
		for (IMFElementDelta delta : event.getDeltas(type, kinds)) {
			prepareToRefreshParent(delta);
		}
	}

	/** The parents of the elements of the type whose attribute changed. */
	public void prepareToRefreshAllParents(Class<?> type, String attributeName, MFElementChangedEvent event) {
		for (IMFElementDelta delta : event.getDeltas(type, IMFElementDelta.ATTRIBUTE_CHANGED)) {
			if (delta.isAttributeChanged(attributeName)) {
				prepareToRefreshParent(delta);
			}
		}
	}

	/** The parents (old and new) of the elements of the type that were added or removed. */
	public void prepareToRefreshAllParentsDueStructureChanges(Class<?> type, MFElementChangedEvent event) {
		for (IMFElementDelta delta : event.getDeltas(type, IMFElementDelta.ADDED | IMFElementDelta.REMOVED)) {
			prepareToRefreshParent(delta);
		}
	}

	/** Refreshes the collected parts still in their viewer, once each. */
	public void refresh() {
		for (P part : toRefresh) {
			if (part.isActive()) {
				part.refresh();
			}
		}
		toRefresh.clear();
	}

	public boolean isEmpty() {
		return toRefresh.isEmpty();
	}

	/** Elements of the event that are still attached. */
	static boolean attached(IMFElement element) {
		return element != null && (element.getParentElement() != null || element.getRootElement() == element);
	}
}
