package com.cyderex.ide.core.enterprise;

import java.util.Collection;

import org.dom4j.Document;
import org.eclipse.core.resources.IProject;

/**
 * Both updating and cache refreshing report failure through DocumentUpdaterException.
 */
interface IDocumentUpdater {
	/**
	 * Updates the document of the given project.
	 * 
	 * @param project
	 * @param doc
	 * @throws DocumentUpdaterException
	 */
	void updateDocument(IProject project, Document doc) throws DocumentUpdaterException;

	Collection<IEPSubProject> refreshCache(IProject subProject, IProject project) throws DocumentUpdaterException; 
	
	Collection<String> getRequiredNatureIds();
}
