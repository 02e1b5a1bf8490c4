/*
 * Replaces an element's text on each execution, after flagging a text change with the operation
 * manager of the element's model.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

/**
 * Sets the text content of an element.
 */
public class SetTextMFOperation extends AbstractMFOperation {

	protected final IMFElement elem;
	protected final String text;
	protected final IMFRootElement rootElem;

	public SetTextMFOperation(IMFElement elem, String text, IMFRootElement rootElem) {
		super(elem.getModelId());
		this.elem = elem;
		this.text = text;
		this.rootElem = rootElem;
	}

	public Object execute() {
		// Only the change kind is recorded; unlike attributes, the old text is not kept by the
		// manager.
		MFRegistry.getOperationManager(getModelId()).textChanged(elem, rootElem);
		((MFElement) elem).setText(text);
		return null;
	}
}
