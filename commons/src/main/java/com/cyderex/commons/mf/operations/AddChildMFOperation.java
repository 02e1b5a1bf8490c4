/*
 * Attaches a detached element under a parent when executed, inserting it before a given sibling or
 * at the end, then reports the addition to the operation manager of the parent's model and returns
 * the element.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

/**
 * Adds an element (detached) to a parent, before a sibling or at the end.
 */
public class AddChildMFOperation extends AbstractMFOperation {

	protected final IMFElement elem;
	protected final IMFElement parent;
	protected final IMFElement before;
	protected final IMFRootElement rootElem;

	public AddChildMFOperation(IMFElement elem, IMFElement parent, IMFElement before, IMFRootElement rootElem) {
		// The operation belongs to the parent's model, so parent must not be null; elem, before
		// and rootElem are stored as given.
		super(parent.getModelId());
		this.elem = elem;
		this.parent = parent;
		this.before = before;
		this.rootElem = rootElem;
	}

	public final IMFElement getElement() {
		return elem;
	}

	public final IMFElement getParent() {
		return parent;
	}

	public Object execute() {
		((MFElement) parent).addChild(elem, before);
		// The manager is told only after the child is attached, and rootElem is passed along with
		// the element.
		MFRegistry.getOperationManager(getModelId()).added(elem, rootElem);
		return elem;
	}

	@Override
	public String toString() {
		return "Add " + elem + " to " + parent;
	}
}
