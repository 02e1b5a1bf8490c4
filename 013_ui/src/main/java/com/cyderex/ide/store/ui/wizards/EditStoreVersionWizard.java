/*
 * Provides a two-page wizard for an existing store version: the first page edits the version and
 * its files for the given tool versions, and the second edits its release notes. Release notes are
 * fetched or created in the version's document before the text page is built. When the container
 * is a WizardDialog, moving from the version page to the release-notes page requires full
 * validation. Finish validates again and then runs a modify operation with the version and its
 * binary, templates, sample project and style project files. Cancel lets the version page undo its
 * settings first.
 */
package com.cyderex.ide.store.ui.wizards;

import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizard;
import com.cyderex.commons.eclipse.ui.wizards.WizardConfiguration;
import com.cyderex.ide.store.core.model.IReleaseNotes;
import com.cyderex.ide.store.core.model.IToolVersion;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.ui.graphics.StoreImage;
import com.cyderex.ide.store.ui.operations.StoreOperations;
import com.cyderex.mf.core.IModelDocument;

import java.util.List;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

/**
 * The wizard to edit a store version.
 */
public final class EditStoreVersionWizard extends CommonWizard
		implements IWorkbenchWizard, IPageChangingListener {
	
	private final IVersion version;
	private final List<IToolVersion> toolVersions;
	private EditStoreVersionWizardPage editVersionPage;
	private EditTextWizardPage editReleaseNotesPage;
	private IReleaseNotes relNotes;

	public EditStoreVersionWizard(IVersion version, List<IToolVersion> toolVersions) {
		super(new WizardConfiguration.Builder()
				.defaultPageImageDescriptor(StoreImage.STORE_WIZBAN.getDescriptor())
				.needsProgressMonitor(true)
				.windowTitle("Edit Version")
				.build());
		this.version = version;
		this.toolVersions = toolVersions;
	}
	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// no-op
	}
	
	@Override
	public void addPages() {
		super.addPages();
		editVersionPage = new EditStoreVersionWizardPage(version, toolVersions);
		addPage(editVersionPage);
		// getReleaseNotes() runs before the text page is built, since it may add a release-notes
		// element to the version's document.
		editReleaseNotesPage = new EditTextWizardPage(getReleaseNotes(), "Release Notes", "Edit the release notes");
		addPage(editReleaseNotesPage);
	}
	
	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		IWizardContainer container = getContainer();
		// Without a WizardDialog, no page-change check is installed and validation happens only on
		// Finish.
		if (container instanceof WizardDialog) {
			WizardDialog dialog = (WizardDialog) container;
			dialog.addPageChangingListener(this);
		}
	}
	
	/**
	 * Returns the version's release notes, or creates empty ones and attaches them inside a
	 * startUpdate/endUpdate pair; the finally block ends the update even if creation throws. The
	 * result is also kept in relNotes.
	 */
	private IReleaseNotes getReleaseNotes() {		
		relNotes = version.getReleaseNotes();
		if (relNotes == null) {
			IModelDocument doc = version.getDocument();
			try {
				doc.startUpdate();
				relNotes = doc.create(IReleaseNotes.class);
				version.setReleaseNotes(relNotes);
			} finally {
				doc.endUpdate();
			}
		}
		return relNotes;
	}

	@Override
	public boolean performFinish() {
		// A failed full validation keeps the wizard open.
		if (!editVersionPage.fullValidatePage()) {
			return false;
		}
		// The wizard closes only when the operation's status is OK.
		boolean result = OperationRunner.runWithContext(
				StoreOperations.newModifyVersionOperation(editVersionPage.getVersion(),
						editVersionPage.getBinaryFile(),
						editVersionPage.getTemplatesFile(),
						editVersionPage.getSampleProjectFile(),
						editVersionPage.getStyleProjectFile()),
				getContainer()).isOk();
		return result;
	}
	
	@Override
	public boolean performCancel() {
		// The page undoes its settings before the superclass handles cancellation.
		editVersionPage.performCancel();
		return super.performCancel();
	}
	
	@Override
	public void handlePageChanging(PageChangingEvent event) {
		// Only the forward step to the release-notes page is validated; going back is always
		// allowed.
		if (event.getCurrentPage() == editVersionPage && event.getTargetPage() == editReleaseNotesPage) {
			if (!editVersionPage.fullValidatePage()) {
				event.doit = false;
			}
		}
	}

}
