/*
 * Reads a model from a workspace file or a stream: the reader MFPlugin gives for the model id
 * parses it, then convert applies the registered converter, builds the root with the registered
 * factory and hands it to the load processor. Every registry lookup uses the one model id fixed at
 * construction. Writing, delete checks and editable files are left to subclasses, and the optional
 * services below return null.
 */
package com.cyderex.commons.mf.model;

import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.AbstractMFModelConverter;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFModelResourcesInfo;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;

/**
 * Reads a model: the document is parsed with the model's document factory, converted to the last
 * version, bound to model elements and checked by the model's load processor.
 */
public abstract class AbstractModelPersister implements IModelPersister {

	/**
	 * Key for every lookup in MFPlugin and MFRegistry: reader, converter, factory and load
	 * processor.
	 */
	private final String modelId;

	protected AbstractModelPersister(String modelId) {
		this.modelId = modelId;
	}

	public final String getModelId() {
		return modelId;
	}

	public MFModelResourcesInfo.ResourcesInfo readModel(IFile projectFile, IProgressMonitor monitor) throws MFException, CoreException {
		// The stream is opened before the try, so the finally block only ever closes a stream that
		// was really opened; a CoreException from getContents propagates with nothing to close.
		InputStream input = projectFile.getContents();
		try {
			// The file's project goes to the stream variant, so the load processor gets it.
			return new MFModelResourcesInfo.ResourcesInfo(readModel(input, projectFile.getProject()));
		} finally {
			try {
				// A failing close is swallowed so it cannot replace the model already read or an
				// exception thrown while reading.
				input.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/**
	 * Reads a model from a stream (the project may be null).
	 */
	public IMFRootElement readModel(InputStream input, IProject project) throws MFException {
		Document doc;
		try {
			// Parse errors become MFException, so callers deal with one exception type.
			doc = MFPlugin.createReader(modelId).read(input);
		} catch (DocumentException e) {
			throw new MFException(e);
		}
		try {
			// No progress monitor is available on this path, so null is passed.
			return convert(doc, modelId, project, null);
		} catch (IMFModelConverter.ModelConverterException e) {
			throw new MFException(e);
		} catch (DocumentException e) {
			throw new MFException(e);
		}
	}

	/**
	 * Converts a parsed document to the last version of the model, binds its elements and runs the
	 * load processor.
	 */
	public static IMFRootElement convert(Document doc, String modelId, IProject project, IProgressMonitor monitor)
			throws IMFModelConverter.ModelConverterException, MFException, DocumentException {
		// Only an AbstractMFModelConverter is applied; with any other converter, or none, the
		// document is bound exactly as parsed.
		IMFModelConverter converter = MFRegistry.getModelConverter(modelId);
		if (converter instanceof AbstractMFModelConverter) {
			((AbstractMFModelConverter) converter).convert(doc, project);
		}
		MFFactory factory = MFRegistry.getModelFactory(modelId);
		// A missing factory is the one hard failure here; a missing converter or load processor is
		// simply skipped.
		if (factory == null) {
			throw new MFException("No model factory for " + modelId);
		}
		IMFRootElement root = factory.createRootElement(doc);
		// An MFException from the processor propagates out of convert, and thus out of readModel.
		AbstractMFLoadProcessor processor = MFRegistry.getLoadProcessor(modelId);
		if (processor != null) {
			processor.process(root, project);
		}
		return root;
	}

	/**
	 * Null here means the model has no such folder or service; subclasses override what their
	 * model provides.
	 */
	public String getModelFolderName() {
		return null;
	}

	public IGroovyModel getGroovyModel(IProject project) {
		return null;
	}

	public IGroovyParameterAdapter getScriptParameterAdapter(IProject project) {
		return null;
	}

	public List<IJavaProject> getReferencedJavaProjects(IProject project) throws IOException, CoreException {
		return null;
	}

	public IMFCommentProvider getCommentProvider() {
		return null;
	}
}
