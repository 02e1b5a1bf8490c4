/*
 * Applies an attribute value to a model element each time it executes, after reporting the change
 * to the operation manager of the element's model.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

/**
 * Sets (null: removes) an attribute.
 */
public class SetAttributeMFOperation extends AbstractMFOperation {

	protected final IMFElement elem;
	protected final String name;
	protected final String value;
	protected final IMFRootElement rootElem;

	public SetAttributeMFOperation(IMFElement elem, String name, String value, IMFRootElement rootElem) {
		// The model id, read from the element, selects the operation manager at execution.
		super(elem.getModelId());
		this.elem = elem;
		this.name = name;
		this.value = value;
		this.rootElem = rootElem;
	}

	public final IMFElement getElement() {
		return elem;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}

	public Object execute() {
		// Reported before the value is set so the manager can read and keep the old value for the
		// delta.
		MFRegistry.getOperationManager(getModelId()).aboutToChangeAttribute(elem, name, rootElem);
		((MFElement) elem).setAttribute(name, value);
		return null;
	}

	@Override
	public String toString() {
		return "Set " + name + "=" + value + " on " + elem;
	}
}
