package com.cyderex.ide.core.enterprise;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;

/**
 * Extends IEPSubProject, so EnterpriseProjectRetriever can hand back an enterprise project
 * wherever a sub project's parent is asked for.
 */
public interface IEnterpriseProject extends IEPSubProject {
	
	@Nonnull
	Collection<? extends IEPSubProject> getEPSubProjects();
	
	/**
	 * Return the default sub project for hold the WebModel.
	 */
	IProject getDefaultWebModelProject();

	@Nonnull
	Collection<IEPSubProjectHandle> getProjectHandles();
	
	/**
	 * @return not null
	 */
	@Nonnull
	Collection<IProject> getProjects();

	/**
	 * @return not null
	 */
	@Nonnull
	Collection<? extends IEPSubProject> getDataModelProjects();

	/**
	 * @return not null
	 */
	@Nonnull
	Set<String> getAllUsedIds();

	boolean isReservedAttributeFor(String attrName, IMFElement element);
	
	IProject[] getReferencedProjects();

	/**
	 * @param projectName
	 */
	String getUsedProjectId(String projectName);
	
	/**
	 * @return the Eclipse project as key and the WebML project id as value.
	 */
	Map<IProject, String> getUsedProjectIds();

	MultiFileProjectSaver.IProjectIdsReplacer getProjectIdsReplacer(IProject ownerWebProject);
	

}
