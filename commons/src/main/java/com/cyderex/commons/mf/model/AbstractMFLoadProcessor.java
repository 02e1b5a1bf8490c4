package com.cyderex.commons.mf.model;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;

import org.eclipse.core.resources.IProject;

/**
 * Checks or adjusts a model just after it is loaded; an MFException refuses the model.
 */
public abstract class AbstractMFLoadProcessor {

	private final String modelId;

	protected AbstractMFLoadProcessor(String modelId) {
		this.modelId = modelId;
	}

	public final String getModelId() {
		return modelId;
	}

	public abstract void process(IMFRootElement rootElem, IProject project) throws MFException;
}
