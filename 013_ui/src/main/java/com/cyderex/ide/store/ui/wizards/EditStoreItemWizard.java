/*
 * Provides a two-page wizard for an existing store item: the first page edits the item's fields
 * and attached files, and the second edits its description text. The description is fetched or
 * created before the pages are built, so the text page always has an element to bind. After the
 * controls exist, the wizard listens for page changes on a WizardDialog container and vetoes the
 * move to the description page when full validation fails. Finish validates again and then runs a
 * modify operation with the page's item and files. Cancel first lets the first page undo its file
 * settings.
 */
package com.cyderex.ide.store.ui.wizards;

import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizard;
import com.cyderex.commons.eclipse.ui.wizards.WizardConfiguration;
import com.cyderex.ide.store.core.model.IDescription;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.ui.graphics.StoreImage;
import com.cyderex.ide.store.ui.operations.StoreOperations;
import com.cyderex.mf.core.IModelDocument;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

/**
 * The wizard to edit a store item.
 */
public final class EditStoreItemWizard extends CommonWizard
		implements IWorkbenchWizard, IPageChangingListener {

	private EditStoreItemWizardPage editItemPage;
	private EditTextWizardPage editDescrPage;
	private final IItem item;
	private IDescription descr;

	public EditStoreItemWizard(IItem item) {
		super(new WizardConfiguration.Builder()
				.defaultPageImageDescriptor(StoreImage.STORE_WIZBAN.getDescriptor())
				.needsProgressMonitor(true)
				.windowTitle(getTitle(item))
				.build());
		this.item = item;
	}

	/**
	 * Builds the window title from the item's resource type; a type that renders as "Foo Bar" in
	 * capitalized words gives "Edit Foo Bar".
	 */
	private static String getTitle(IItem item) {
		return String.format("Edit %s", Enums2.toString(item.getResourceType(),
				WordFormat.CAPITALIZED_WORDS));
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// no-op
	}
	
	@Override
	public void addPages() {
		super.addPages();
		editItemPage = new EditStoreItemWizardPage(item);
		addPage(editItemPage);
		// getDescription() runs here, before the text page is built, because it may add a new
		// description element to the item's document.
		editDescrPage = new EditTextWizardPage(getDescription(), "Description", "Edit the description");
		addPage(editDescrPage);
	}
	
	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		IWizardContainer container = getContainer();
		// Page-changing events are only available from a WizardDialog; in any other container,
		// validation on Next is skipped and only performFinish validates.
		if (container instanceof WizardDialog) {
			WizardDialog dialog = (WizardDialog) container;
			dialog.addPageChangingListener(this);
		}
	}
	
	/**
	 * Returns the item's description, or creates an empty one and attaches it to the item inside a
	 * startUpdate/endUpdate pair when none exists. The finally block ends the update even if
	 * creation fails. The result is also kept in descr.
	 */
	private IDescription getDescription() {		
		descr = item.getDescription();
		if (descr == null) {
			IModelDocument doc = item.getDocument();
			try {
				doc.startUpdate();
				descr = doc.create(IDescription.class);
				item.setDescription(descr);
			} finally {
				doc.endUpdate();
			}
		}
		return descr;
	}

	@Override
	public boolean performFinish() {
		// Full validation may show a dialog; returning false keeps the wizard open for
		// corrections.
		if (!editItemPage.fullValidatePage()) {
			return false;
		}
		// The operation's status decides whether the wizard closes; a status that is not OK keeps
		// it open.
		boolean result = OperationRunner.runWithContext(StoreOperations.newModifyItemOperation(editItemPage.getItem(),
				editItemPage.getIconFile(),
				editItemPage.getScreenshotsFile(),
				editItemPage.getThumbnailFile()),
				getContainer()).isOk();
		return result;
	}
	
	@Override
	public void handlePageChanging(PageChangingEvent event) {
		// Only the forward move from the item page to the description page is checked; moving back
		// is never blocked.
		if (event.getCurrentPage() == editItemPage && event.getTargetPage() == editDescrPage) {
			if (!editItemPage.fullValidatePage()) {
				event.doit = false;
			}
		}		
	}
	
	@Override
	public boolean performCancel() {
		// The page restores or clears its file settings before the superclass handles
		// cancellation.
		editItemPage.performCancel();
		return super.performCancel();
	}

}
