/*
 * Persists webml models for Eclipse projects. Reading takes one of two paths. A multi-file project
 * is assembled by MultiFileProjectLoader into one dom4j document, converted to a root element, and
 * each source file is registered with the model element it produced; otherwise the project file's
 * contents are read as a single stream. Writing always goes through MultiFileProjectSaver, which
 * is given the factory's root constructor names. The class also supplies Groovy library folders, a
 * script parameter adapter, referenced Java projects and the files treated as model files.
 */
package com.cyderex.ide.model;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFModelResourcesInfo;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.PluggableMFExpander;
import com.cyderex.commons.mf.model.AbstractModelPersister;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;
import com.cyderex.commons.mf.ui.editors.script.ScriptClasspathInfo;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IncongruousSubProjectDeclarationException;
import com.cyderex.ide.core.resources.MultiFileProjectLoader;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.rtx.groovy.RuntimeGroovyParameterAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.IJavaProject;

public final class WRModelPersister extends AbstractModelPersister {

	/**
	 * Project-relative folder searched for Groovy libraries, both in the project itself and in its
	 * enterprise project.
	 */
	private static final IPath GROOVY_LIBRARY_PATH = new Path("WebContent/WEB-INF/groovy");

	public WRModelPersister() {
		super("webml");
	}

	@Override
	public String getModelFolderName() {
		return "Model";
	}

	@Override
	public final MFModelResourcesInfo.ResourcesInfo readModel(IFile projectFile, IProgressMonitor monitor)
			throws MFException, CoreException {
		// Used only for the enterprise debug timing in the finally block.
		long startTime = System.currentTimeMillis();
		try {
			IMFModelConverter converter = MFRegistry.getModelConverter(getModelId());
			// The multi-file path is taken only when the converter registered for this model id is
			// a WebMLModelConverter that reports the project as multi-file. Anything else reads
			// the file contents directly.
			if (converter instanceof WebMLModelConverter && WebMLModelConverter.isMultiFileProject(projectFile)) {
				MFModelResourcesInfo.ResourcesInfo newResourcesInfo = readModelFromMultiFile(projectFile.getProject(), getModelId(), monitor);
				return newResourcesInfo;
			}
			IMFRootElement oldRootElement = readModel(projectFile.getContents(), projectFile.getProject());
			return new MFModelResourcesInfo.ResourcesInfo(oldRootElement);
		} finally {
			// Failures in the timing log are logged and swallowed, so they cannot replace the
			// read's result or its exception.
			try {
				if (EnterpriseCore.isEnabled() && WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
					long deltaT = System.currentTimeMillis() - startTime;
					WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Read MFRootElement of project %s in %s [ms]",
							WRModelPersister.class, projectFile != null ? projectFile.getProject() : null, deltaT);
				}
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			}
		}
	}

	/**
	 * Loads every model file into one document, moves the namespace declaration to its root and
	 * converts the document to an IMFRootElement. It then registers each file with the model
	 * element attached to its dom4j element. Loader, consistency and document errors come back
	 * wrapped in MFException.
	 */
	private static final MFModelResourcesInfo.ResourcesInfo readModelFromMultiFile(IProject project, String modelId,
			IProgressMonitor monitor) throws MFException, CoreException {
		try {
			MultiFileProjectLoader.ReaderContext readerContext = new MultiFileProjectLoader.ReaderContext(
					MultiFileProjectLoader.IValidation.NO_REQUIRED_UPDATER,
					MultiFileProjectSaver.getProjectIdsReplacer(project), monitor);
			Document doc = MultiFileProjectLoader.readModel(project, readerContext);

			Element dom4jRootElement = doc.getRootElement();
			MFPlugin.setNamespaceToTop(dom4jRootElement, modelId);
			SubMonitor bindingSubMonitor = readerContext.createBindingSubMonitor();
			IMFRootElement rootElement = convert(doc, modelId, project, bindingSubMonitor);
			MFModelResourcesInfo.ResourcesInfo resourcesInfo = new MFModelResourcesInfo.ResourcesInfo(rootElement);
			for (Map.Entry<IFile, Element> entry : readerContext.getDom4jElementsByFiles().entrySet()) {
				Element dom4jElement = entry.getValue();
				// The converted model element is expected in the dom4j element's data. A null
				// there makes the whole read fail with IllegalArgumentException.
				IMFElement mainElement = (IMFElement) dom4jElement.getData();
				if (mainElement == null) {
					throw new IllegalArgumentException("Unknown element " + dom4jElement.getQualifiedName());
				} else {
					resourcesInfo.register(entry.getKey(), mainElement);
				}
			}
			// The expander is attached only after every file has been registered.
			rootElement.setElementExpander(new PluggableMFExpander(project, rootElement));
			return resourcesInfo;
		} catch (IncongruousSubProjectDeclarationException e) {
			throw new MFException(e);
		} catch (IMFModelConverter.ModelConverterException e) {
			throw new MFException(e);
		} catch (DocumentException e) {
			throw new MFException(e);
		}
	}

	@Override
	public Set<IFile> writeModel(IMFRootElement inputModel, IFile file, boolean registering)
			throws IOException, CoreException {
		IProject project = file.getProject();
		String modelId = inputModel.getModelId();
		MFFactory factory = MFRegistry.getModelFactory(modelId);
		// The folder-level list and the leaf set are passed to the saver along with the root, and
		// the saver's file set is returned as is.
		final List<String> folderQualifiedNames = factory.getRootConstructorQualifiedNames();
		final Set<String> leafRootQualifiedNames = factory.getLeafRootConstructorQualifiedNames();
		return MultiFileProjectSaver.saveAsMultiFileProject(inputModel, project, folderQualifiedNames,
				leafRootQualifiedNames, registering);
	}

	@Override
	public IGroovyModel getGroovyModel(IProject project) {
		if (project == null) {
			return null;
		}
		// The project's own folder is always searched. For data-model, web-model or module
		// projects whose sub-project is not shared, the enterprise project's folder is added after
		// it when that project is accessible.
		IFolder localLibFolder = project.getFolder(GROOVY_LIBRARY_PATH);
		IFolder[] libraryFolders = { localLibFolder };
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
				|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
				|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
			try {
				IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(project);
				Preconditions.checkNotNull(epSubProject, "Missing sub project for %s", project);
				if (!epSubProject.isShared()) {
					IProject ep = epSubProject.getRelativeEnterpriseProject().getProject();
					if (ep != null && ep.isAccessible()) {
						libraryFolders = new IFolder[] { localLibFolder, ep.getFolder(GROOVY_LIBRARY_PATH) };
					}
				}
			} catch (Throwable exception) {
				Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
			}
		}
		return MFPlugin.getGroovyModel(project, libraryFolders);
	}

	/**
	 * Created lazily on first request and then reused for every project.
	 */
	private static IGroovyParameterAdapter SCRIPT_PARAMETER_ADAPTER = null;

	@Override
	public IGroovyParameterAdapter getScriptParameterAdapter(IProject project) {
		if (SCRIPT_PARAMETER_ADAPTER == null) {
			SCRIPT_PARAMETER_ADAPTER = new RuntimeGroovyParameterAdapter(null);
		}
		return SCRIPT_PARAMETER_ADAPTER;
	}

	@Override
	public List<IJavaProject> getReferencedJavaProjects(IProject project) throws IOException, CoreException {
		IFile modelFile = project.getFile("Model.wr");
		if (modelFile == null || !modelFile.exists()) {
			return null;
		}

		if (projectDependenciesEnabled(modelFile)) {
			return ScriptClasspathInfo.filterJavaProjects(project.getReferencedProjects());
		}
		return null;
	}

	/**
	 * Reads the whole Model.wr as text and looks for the literal attribute with a leading space
	 * and double quotes, so other spellings such as single quotes don't match. The stream is
	 * closed in finally even when reading throws.
	 */
	private boolean projectDependenciesEnabled(IFile modelFile) throws IOException, CoreException {
		InputStream input = null;
		try {
			input = modelFile.getContents();
			String modelString = IOUtils.toString(input);
			if (modelString.indexOf(" enableProjectDependencies=\"true\"") != -1) {
				return true;
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
		return false;
	}

	@Override
	public boolean isAffectedByDelete(IFile file) {
		// Model.wr
		// Facets in Model/
		return file.getName().endsWith(".wr");
	}

	@Override
	public Collection<IFile> getEditableFiles(IProject project) {
		return Collections.singleton(project.getFile("Model.wr"));
	}

	@Override
	public IMFCommentProvider getCommentProvider() {
		return WebMLCommentProvider.INSTANCE;
	}
}
