package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;

/**
 * Creates a new (detached) element of a public type; execute returns it.
 */
public class CreateMFOperation extends AbstractMFOperation {

	private final Class<? extends IMFElement> publicType;

	public CreateMFOperation(Class<? extends IMFElement> publicType, String modelId) {
		super(modelId);
		this.publicType = publicType;
	}

	public Object execute() {
		return MFRegistry.getModelFactory(getModelId()).createElement(publicType);
	}
}
