/*
 * Links the model framework to the storage of one model id: it names the model id and its folder,
 * reads a model from a workspace file or a stream, writes one back and says which files it owns.
 * Optional accessors give the Groovy libraries, the script parameter adapter, the referenced Java
 * projects and the comment provider of a project.
 */
package com.cyderex.commons.mf.model;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFModelResourcesInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads and writes the models of one model id from and to the workspace.
 */
public interface IModelPersister {

	String getModelId();

	String getModelFolderName();

	MFModelResourcesInfo.ResourcesInfo readModel(IFile projectFile, IProgressMonitor monitor) throws MFException, CoreException;

	/**
	 * Returns the set of files the write touched; what registering changes is decided by each
	 * implementation.
	 */
	Set<IFile> writeModel(IMFRootElement inputModel, IFile file, boolean registering) throws IOException, CoreException;

	/** Reads a model from a stream (the project may be null). */
	IMFRootElement readModel(java.io.InputStream input, IProject project) throws MFException;

	com.cyderex.commons.mf.model.groovymodel.IGroovyModel getGroovyModel(IProject project);

	com.cyderex.commons.transform.groovy.IGroovyParameterAdapter getScriptParameterAdapter(IProject project);

	java.util.List<org.eclipse.jdt.core.IJavaProject> getReferencedJavaProjects(IProject project) throws IOException, CoreException;

	com.cyderex.commons.mf.IMFCommentProvider getCommentProvider();

	/**
	 * Tells whether deleting this file concerns the models of this persister.
	 */
	boolean isAffectedByDelete(IFile file);

	Collection<IFile> getEditableFiles(IProject project);
}
