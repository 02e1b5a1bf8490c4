package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.AbstractWebMLSelectionHandler;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IWorkbenchPart;

/**
 * @see GoToMFElementAction
 */
public abstract class WebMLGoToWebModelElementAction extends GoToMFElementAction {

	/**
	 * Creates a new instance for the given part.
	 * 
	 * @param part
	 */
	public WebMLGoToWebModelElementAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Creates a new instance for given arguments.
	 * 
	 * @param part
	 * @param element
	 */
	public WebMLGoToWebModelElementAction(IWorkbenchPart part,
			IMFElement element) {
		super(part, element);
	}

	/**
	 * The graph editor path is used here as computed, without the project id update.
	 */
	protected IMFElement getGraphEditorElement(IMFElement targetElement) {
		String xPath = AbstractWebMLSelectionHandler
				.computeGraphEditorPath(targetElement);
		return targetElement.selectSingleElement(xPath);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.actions.GoToMFElementAction#getTargetProjectFile(com.cyderex.commons.mf.IMFElement)
	 */
	@Override
	protected IFile getTargetProjectFile(IMFElement targetElement) {
		// Elements with an owner project resolve to that project's Model.wr. All others fall back
		// to the superclass.
		IProject prj = EnterpriseCore.retrieveOwnerProject(targetElement);
		if (prj != null) {
			return prj.getFile("Model.wr");
		}
		return super.getTargetProjectFile(targetElement);
	}

	/**
	 * Always returns <code>WebProjectEditor.class.getName()</code>.
	 * 
	 * @return a {@link String}
	 */
	protected final String getEditorId() {
		return WebProjectEditor.class.getName();
	}

	/**
	 * Any failure is logged and the path is returned unchanged, so navigation still uses the
	 * original path.
	 */
	private String updatePath(IMFElement targetElement, String path) {
		try {
			IProject ownerProject = getTargetProjectFile(targetElement)
					.getProject();
			IMFRootElement rootElement = targetElement.getRootElement();
			return doUpdateXPath(path, ownerProject, rootElement);
		} catch (Throwable exception) {
			Logs.logError(exception,
					"Error updating path " + path
							+ " for target element " + targetElement,
					WRUIPlugin.getDefault().getBundle());
		}
		return path;
	}

	/**
	 * Replaces only the first occurrence of "<usedId>#" with "<physicalId>#". If there is no
	 * physical id, the prefix is removed instead. For example, with used id P1 and physical id P2,
	 * "P1#page1" becomes "P2#page1". With an empty physical id it becomes "page1".
	 */
	private static final String doUpdateXPath(String path, IProject ownerProject, IMFRootElement rootElement) {
		MultiFileProjectSaver.IProjectIdsReplacer epProjectIds;
		// A missing or non-existent project yields no replacer, and the path is returned as is.
		if (ownerProject != null && ownerProject.exists()) {
			epProjectIds = MultiFileProjectSaver.getProjectIdsReplacer(ownerProject,
					rootElement);
		} else {
			epProjectIds = null;
		}
		if (epProjectIds == null || epProjectIds.isEmpty()) {
			// No known id to replace
			return path;
		}
		String usedProjectId = epProjectIds.getUsedProjectId();
		String physicalProjectId = epProjectIds.getPhysicalProjectId();
		String searchString = usedProjectId + '#';
		String replacement;
		if (Strings.isNullOrEmpty(physicalProjectId)) {
			replacement = "";			
		} else {
			replacement = physicalProjectId + '#';
		}
		String newPath = StringUtils.replaceOnce(path, searchString, replacement);
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
			WRCoreDebug.ENTERPRISE_PROJECT.debug("Update " + path + " replacing once " + searchString + " with "
					+ replacement + " => " + newPath);
		}
		// Throws IllegalStateException when the result is empty, e.g. a path that is just "P1#"
		// with the prefix removed. updatePath catches it and returns the original path.
		Preconditions.checkState(!Strings.isNullOrEmpty(newPath));
		return newPath;
	}

	protected final String updateTargetXPath(IMFElement targetElement, String xpath) {
		return updatePath(targetElement, xpath);
	}
	
	/**
	 * Returns the path of the graph editor to use for the given arguments.
	 * 
	 * @param targetElement
	 * @param xPath
	 * 
	 * @return a {@link String}
	 */
	protected final String getGraphEditorPath(IMFElement targetElement,
			String xPath) {
		String path = doGetGraphEditorPath(targetElement, xPath);
		path = updatePath(targetElement, path);
		return path;
	}
	
	/**
	 * Returns the path of the graph editor to use for the given arguments.
	 * 
	 * @param targetElement
	 * @param xPath
	 * 
	 * @return a {@link String}
	 */
	protected String doGetGraphEditorPath(IMFElement targetElement, String xPath) {
		return AbstractWebMLSelectionHandler
				.computeGraphEditorPath(targetElement);
	}

	/**
	 * Returns the result of
	 * {@link #doGetGraphEditorInputPath(IMFElement, IMFElement)}, with the
	 * project id updated for the owner project of the target element.
	 * 
	 * @see #doGetGraphEditorInputPath(IMFElement, IMFElement)
	 */
	protected final String getGraphEditorInputPath(IMFElement targetElement,
			IMFElement graphEditorElement) {
		// The same id update is applied as for getGraphEditorPath, so both paths refer to the same
		// project id.
		String path = doGetGraphEditorInputPath(targetElement, graphEditorElement);
		path = updatePath(targetElement, path);
		return path;
	}

	/**
	 * Always returns
	 * <code>AbstractWebMLSelectionHandler.computeGraphEditorInputPath(targetElement)</code>
	 * .
	 * 
	 * @param targetElement
	 * @param graphEditorElement
	 * 
	 * @return a {@link String}
	 */
	protected final String doGetGraphEditorInputPath(IMFElement targetElement, IMFElement graphEditorElement) {
		return AbstractWebMLSelectionHandler
				.computeGraphEditorInputPath(targetElement);
	}

}
