package com.cyderex.commons.mf;

import org.eclipse.core.resources.IProject;

/**
 * Adjusts a model just before it is saved.
 */
public interface IMFSaveProcessor {

	String getModelId();

	void process(IMFRootElement rootElem, IProject project);
}
