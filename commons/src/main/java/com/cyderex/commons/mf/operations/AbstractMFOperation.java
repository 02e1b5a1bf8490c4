package com.cyderex.commons.mf.operations;

/**
 * Base of the operations of a model.
 */
public abstract class AbstractMFOperation implements IMFOperation {

	private final String modelId;

	protected AbstractMFOperation(String modelId) {
		this.modelId = modelId;
	}

	public final String getModelId() {
		return modelId;
	}
}
