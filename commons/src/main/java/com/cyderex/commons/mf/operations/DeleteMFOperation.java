/*
 * Removes elements from their parents, telling the model's operation manager about each one just
 * before it is taken out; execute always returns null.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

import java.util.Collection;
import java.util.Collections;

/**
 * Removes elements from their parents.
 */
public class DeleteMFOperation extends AbstractMFOperation {

	protected final IMFElement elem;
	protected final Collection<? extends IMFElement> elems;
	protected final IMFRootElement rootElem;

	public DeleteMFOperation(IMFElement elem, IMFRootElement rootElem) {
		super(elem.getModelId());
		this.elem = elem;
		this.elems = Collections.singletonList(elem);
		this.rootElem = rootElem;
	}

	public DeleteMFOperation(Collection<? extends IMFElement> elems, IMFRootElement rootElem) {
		super(rootElem.getModelId());
		// With an empty collection getElement returns null and execute does nothing; the model id
		// comes from the root element, so that must not be null.
		this.elem = elems.isEmpty() ? null : elems.iterator().next();
		this.elems = elems;
		this.rootElem = rootElem;
	}

	public final IMFElement getElement() {
		return elem;
	}

	public Object execute() {
		MFOperationManager manager = MFRegistry.getOperationManager(getModelId());
		for (IMFElement e : elems) {
			IMFElement parent = e.getParentElement();
			// An element with no parent is skipped without notifying the manager.
			if (parent == null) {
				continue;
			}
			// Called first so the element is still attached while the manager is told.
			manager.aboutToDelete(e, rootElem);
			((MFElement) parent).removeChild(e);
		}
		return null;
	}

	@Override
	public String toString() {
		return "Delete " + elems;
	}
}
