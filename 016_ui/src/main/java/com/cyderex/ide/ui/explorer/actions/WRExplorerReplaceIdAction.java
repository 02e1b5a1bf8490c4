/*
 * Checks whether the internal identifiers of the selected project's model match its structure and,
 * if they do not and the user agrees, fixes them and saves the Model.wr editor. run takes the
 * project from getWRProject and the root from getOpenProject. It passes that same root to
 * checkSyntaxId and to fixSyntaxId, so the fix rewrites exactly the model that was checked.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.MultiFileProjectChecker;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Aligns the internal identifiers of the selected open project with its structure (the same fix
 * the Web Project editor offers on activation), then saves the project's editor.
 */
public class WRExplorerReplaceIdAction extends AbstractWRExplorerOutputAction {

	public WRExplorerReplaceIdAction(IWorkbenchSite site) {
		super(site);
		setText("Align Internal Identifiers");
		setToolTipText(getText());
	}

	/** Enabled for one open web or data-service project whose model is loaded. */
	public void selectionChanged(IStructuredSelection selection) {
		setEnabled(ConfigurationOptionsHelper.supportCydeRexCtxSubMenu() && getWRProject(selection) != null);
	}

	public void run(IStructuredSelection selection) {
		IProject project = getWRProject(selection);
		if (project == null) {
			return;
		}
		IMFRootElement rootElement = getOpenProject(project);
		MultiFileProjectChecker.CheckInfo checkInfo = MultiFileProjectChecker.checkSyntaxId(rootElement,
				ComponentsProjectType.getSupportedType(project));
		// A null check result is treated like an empty list of invalid elements: nothing to fix.
		if (checkInfo == null || checkInfo.getInvalidElements().isEmpty()) {
			MessageDialog.openInformation(getShell(), getText(), "All internal identifiers are aligned.");
			return;
		}
		// Answering no leaves the model unchanged and saves nothing.
		if (!MessageDialog.openQuestion(getShell(), getText(),
				"One or more internal identifiers are not aligned with the current project structure.\nFix and save the project now?")) {
			return;
		}
		try {
			MultiFileProjectConverterHelper.fixSyntaxId(rootElement, project,
					MultiFileProjectConverterHelper.ReplacerConfiguration.get().initIdProvider(true)
							.jobName("Identifiers Alignment"));
			// Only an open editor on the project's Model.wr is saved; when none is open, the fixed
			// model stays unsaved here.
			IEditorPart editor = getSite().getPage().findEditor(new FileEditorInput(project.getFile("Model.wr")));
			if (editor != null) {
				editor.doSave(new NullProgressMonitor());
			}
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			ExceptionDialog.openException(getShell(), "Error", "Error aligning the internal identifiers", e);
		}
	}
}
