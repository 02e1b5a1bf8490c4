package com.cyderex.commons.mf.model;

import com.cyderex.commons.mf.IMFSaveProcessor;

/**
 * Base of the save processors of a model.
 */
public abstract class AbstractMFSaveProcessor implements IMFSaveProcessor {

	private final String modelId;

	protected AbstractMFSaveProcessor(String modelId) {
		this.modelId = modelId;
	}

	public final String getModelId() {
		return modelId;
	}
}
