/*
 * Resolves the enterprise project for a workspace project. It first parses the project's Model.wr
 * with the webml document factory, then checks the project's enterprise nature and the root
 * element's enterpriseProject attribute. A project with the nature is its own enterprise project,
 * and a project that names one in the attribute is resolved through the workspace root. A project
 * with neither must be a shared sub project, and the project returned by its
 * getFakeEnterpriseProjectForShared is used. Each lookup goes through the EnterpriseCore sub
 * project registry.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.core.WRCorePlugin;

import java.io.IOException;

import org.dom4j.DocumentException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class EnterpriseProjectRetriever {

	/**
	 * IOException or DocumentException comes from reading or parsing Model.wr, before any
	 * enterprise lookup runs.
	 */
	public static IEnterpriseProject get(IProject project)
			throws IncongruousSubProjectDeclarationException,
			DocumentUpdaterException, IOException, DocumentException {
		IFile file = project.getFile("Model.wr");
		org.dom4j.Document doc = Documents.parse(Workspaces.asCharSource(file),
				MFRegistry.getDocumentFactory("webml"));
		return getEnterpriseProject(doc, project);
	}

	static EnterpriseProject getEnterpriseProject(final org.dom4j.Document doc,
			final IProject project) throws DocumentUpdaterException,
			IncongruousSubProjectDeclarationException {
		try {
			EnterpriseProject mainEPSubProject = null;
			boolean isEP = ProjectNatures.hasNature(project,
					"com.cyderex.ide.EnterpriseNature");
			String enterpriseProjectName = doc.getRootElement().attributeValue(
					"enterpriseProject");
			// With neither marker the sub project must be shared. Otherwise checkState throws
			// IllegalStateException, which the Throwable catch below logs and turns into a null
			// result.
			if (!isEP && Strings.isNullOrEmpty(enterpriseProjectName)) {
				AbstractEPSubProject subProject = (AbstractEPSubProject) EnterpriseCore
						.getDefault().getEPSubProject(project);
				boolean isShared = subProject.isShared();
				Preconditions.checkState(isShared,
						"Sub project %s must be shared", project);
				EnterpriseProject enterpriseProject = subProject
						.getFakeEnterpriseProjectForShared();
				Preconditions
						.checkNotNull(enterpriseProject,
								"Cannot build enterprise model structure for shared project %s",
								project);
				return enterpriseProject;
			}
			IProject enterpriseProject = null;
			if (isEP) {
				enterpriseProject = project;
			} else {
				// The name can only be non-empty here, because the branch above already returned
				// when both the nature and the attribute are absent.
				Preconditions.checkState(!Strings
						.isNullOrEmpty(enterpriseProjectName));
				enterpriseProject = Workspaces.getRoot().getProject(
						enterpriseProjectName);
				// Rethrown unchanged by its own catch clause below rather than logged.
				if (!enterpriseProject.isAccessible()) {
					throw new MissingEnterpriseProjectException(project,
							enterpriseProject);
				}
			}
			// For a project with the enterprise nature, an inaccessible project skips the registry
			// lookup and ends in the null return below.
			if (enterpriseProject != null && enterpriseProject.isAccessible()) {
				mainEPSubProject = (EnterpriseProject) EnterpriseCore
						.getDefault().getEPSubProject(enterpriseProject);
			}
			if (mainEPSubProject != null) {
				return mainEPSubProject;
			}
			// A sub project whose parent cannot be resolved is an error, while an enterprise
			// project with no registry entry only yields null.
			if(!isEP) {
				throw new DocumentUpdaterException(
						"Cannot load an enterprise subproject without the parent Enterprise Project");
			}
			return null;
		} catch (MissingEnterpriseProjectException exception) {
			// These two exception types pass through to the caller without logging.
			throw exception;
		} catch (DocumentUpdaterException exception) {
			throw exception;
		} catch (Throwable exception) {
			// Every other throwable, including the checkState failures and class cast failures
			// above, is logged against the core plugin bundle and becomes a null result.
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRCorePlugin.getDefault().getBundle());
			return null;
		}
	}
}
