/*
 * Describes one project taking part in an enterprise: its workspace project, nature, ids, owning
 * enterprise and whether it is shared. It also has hooks that rewrite its document and model when
 * a project is replaced by another, and that report stored element ids and visibility rules.
 */
package com.cyderex.ide.core.enterprise;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFOperationManager;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;

public
interface IEPSubProject {
	IProject getProject();

	String getName();

	String getNatureId();

	String getPhysicalProjectId();

	String getRelativeEnterpriseProjectName();

	IEnterpriseProject getRelativeEnterpriseProject();
	
	/**
	 * A project with neither the enterprise nature nor an enterpriseProject attribute must return
	 * true here for EnterpriseProjectRetriever to resolve it.
	 */
	boolean isShared();

	/**
	 * @param doc
	 * @param project
	 * @param newEpSubProject
	 */
	void updateDocument(org.dom4j.Document doc, IProject project,
			@Nonnull IEnterpriseProject newEpSubProject);
	
	
	/**
	 * Updates the model.
	 */
	int updateModel(IMFRootElement rootElement,
			MFOperationManager operationManager, IProject oldProject,
			IProject newProject);

	/**
	 * @param rootElement
	 * @param operationManager
	 * @param oldProject
	 * @param newProject
	 * @param affectedProjects
	 */
	int updateOwnerModel(IMFRootElement rootElement,
			MFOperationManager operationManager, IProject oldProject,
			IProject newProject, @Nonnull Collection<IProject> affectedProjects);

	Set<String> getStoredElementIdsRecursively();
	
	IElementsVisibilityProvider getElementsVisibilityProvider();
	
}
