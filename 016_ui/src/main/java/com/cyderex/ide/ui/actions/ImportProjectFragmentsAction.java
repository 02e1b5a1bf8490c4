package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.wizards.ImportProjectFragmentsWizard;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action to import Project Fragment elements.
 */
public class ImportProjectFragmentsAction extends LazySelectionAction {

	/**
	 * Evaluates if an {@link IFile} is the model file at the root of its project.
	 * 
	 * @return <code>true</code> if the specified object is an {@link IFile} and
	 *         represents the <code>Model.wr</code> file of the project.
	 */
    private static final Predicate DIRTY_EDITOR_EVALUATOR = new Predicate(){
		@Override
		public boolean evaluate(final Object object) {
			if ( !(object instanceof IFile) ) {
				return false;
			}
			// Only a file directly inside the project folder matches, not one in a subfolder.
			final IFile file = (IFile)object;
			if ( file.getParent() != file.getProject() ) {
				return false;
			}
			// The name check ignores case, so "model.WR" also matches.
			return "Model.wr".equalsIgnoreCase(file.getName());
		}
	};

	/**
	 * The collection of source elements to import.
	 */
	private Collection<IMFElement> sourceElementsToImport = null;

	/**
	 * {@link ImportProjectFragmentsAction} class constructor.
	 * 
	 * @param part
	 *            the active part of the workbench.
	 */
	public ImportProjectFragmentsAction(final IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected final boolean calculateEnabled() {
        if ("".equals("")) { // Action currently disabled
            return false;
        }

		// Reset global variable
		sourceElementsToImport = null;

		// Checks if elements can be imported
		IMFElement webView = null;
		// The selection is stored for run() only if all of these elements pass the checks below.
		final List<IMFElement> modelElems = SelectionHelper
				.getModelElements(getSelection(), false);
		// Every element must lie under a top-level view, and all must share the same one. A domain
		// model view is rejected only after another element has already set the view, so a
		// selection whose elements share one domain model passes only when it has one element.
		for (final IMFElement elem : modelElems) {
			final IMFElement topLevelWebView = WebModelHelper
					.getAncestorOrSelfCydeRexView(elem);
			if (topLevelWebView == null) {
				return false;
			} else if (webView == null) {
				webView = topLevelWebView;
			} else if (topLevelWebView instanceof IDomainModel) {
				return false;
			} else if (webView != topLevelWebView) {
				return false;
			}
		}
		// An empty selection leaves the action disabled.
		if (webView == null) {
			return false;
		}

		// Sets global variables
		sourceElementsToImport = modelElems;
		return true;
	}

	@Override
	public void run() {
		try {
			// Without a stored selection from the enablement check there is nothing to import.
			if ( sourceElementsToImport == null || sourceElementsToImport.isEmpty() ) {
				return;
			}

			/*
             * Asks editor to save. The default checks for dirty container
             * file is stopped by custom evaluator.
             */
			boolean doExit = true;
			try {
                // The import goes ahead only if saving returns true. A false result or any
                // exception cancels it.
                doExit = !MFEditorHelper.saveDirtyEditors(null, true, DIRTY_EDITOR_EVALUATOR);
            } catch (final Throwable e) {
                doExit = true;
            }
			if ( doExit ) {
				return;
			}

			// Shows the wizard
			runWizardByContextualMenu(sourceElementsToImport);
		} catch (final Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin
					.getDefault().getBundle());
		} finally {
			// The selection is cleared on every exit path, so each run needs a fresh enablement
			// check.
			sourceElementsToImport = null;
		}
	}

	/**
	 * Opens the import wizard for the given elements.
	 * 
	 * @param sourceElementsToImport
	 *            the elements to import.
	 */
	private static final void runWizardByContextualMenu(final Collection<IMFElement> sourceElementsToImport) {

		// Gets current project
		final IFile file = MFPlugin.getDefault().getFile(
				sourceElementsToImport.iterator().next().getRootElement());
		// The project comes from the first element's root only, and an empty collection would fail
		// on next(). The run() guard prevents the empty case.
		final IProject sourceProject = file.getProject();
		Assert.isNotNull(sourceProject);

		// Gets ids
		final Collection<String> sourceElementsToImportIds = new HashSet<String>();
		// The HashSet drops duplicate ids, and elements with a blank id are not passed to the
		// wizard.
		for ( final IMFElement element : sourceElementsToImport) {
			final String id = element.valueOf("@id");
			if ( !StringUtils.isBlank(id) ) {
				sourceElementsToImportIds.add(id);
			}
		}

		// Import project fragments wizard
		final ImportProjectFragmentsWizard wizard = new ImportProjectFragmentsWizard(sourceProject){

			@Override
			protected void targetIdChanged(final SourceElementsWizardPage sourceElementsWizardPage)  {
				// The same id set is passed again each time the target changes.
				try {
					// Sets the source elements to import.
					sourceElementsWizardPage.setSourceElementsToImport(sourceElementsToImportIds);
				} catch (final Throwable exception) {
					Logs.logError(exception,
							exception.getLocalizedMessage(),
							WRUIPlugin.getDefault().getBundle());
				}
			}
		};

		// Open the wizard
		final WizardDialog dialog = new MFWizardDialog(Workbenches.getActiveShell(), wizard);
		dialog.create();
		// With no default button, Enter does not trigger a wizard button.
		dialog.getShell().setDefaultButton(null);
		dialog.open();
	}
}
