package com.cyderex.commons.mf;

import java.io.IOException;

import org.dom4j.DocumentException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Tells which projects a model references, as saved in its file or as currently edited.
 */
public abstract class AbstractReferencedProjectsProvider {

	public abstract boolean isValidFor(IFile file);

	public abstract boolean isValidFor(IMFRootElement root);

	public abstract IProject[] getCurrentReferencedProjects(IMFRootElement root) throws IOException, DocumentException;

	public abstract IProject[] getSavedReferencedProjects(IFile modelFile);
}
