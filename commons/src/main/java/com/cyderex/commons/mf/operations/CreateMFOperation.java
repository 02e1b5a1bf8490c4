package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;

/**
 * Creates a new (detached) element of a public type; execute returns it.
 */
public class CreateMFOperation<T extends IMFElement> extends AbstractMFOperation {

	private final Class<? extends T> publicType;

	public CreateMFOperation(Class<? extends T> publicType, String modelId) {
		super(modelId);
		this.publicType = publicType;
	}

	@SuppressWarnings("unchecked")
	public T execute() {
		return (T) MFRegistry.getModelFactory(getModelId()).createElement(publicType);
	}
}
