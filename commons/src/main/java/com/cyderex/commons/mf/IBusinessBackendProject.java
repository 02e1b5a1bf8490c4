package com.cyderex.commons.mf;

import com.google.common.collect.ImmutableBiMap;

import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * The back-end project of a business process project: it resolves the action definitions the
 * process refers to.
 */
public interface IBusinessBackendProject {

	IProject getProject();

	IMFElement getElementById(String id);

	/**
	 * Adds the external parameter names of the referenced action definition (input or output side)
	 * and their id-to-name pairs.
	 */
	void computeExternalParamterInfo(String actionDefinitionIdRef, boolean inputFlag, List<String> paramNames,
			ImmutableBiMap.Builder<String, String> nameByIdMapBuilder);
}
