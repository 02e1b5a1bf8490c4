/*
 * Drives the creation of a new store item across two pages. The first page edits the item and its
 * icon, screenshots and thumbnail files. The second edits a description held in a model document
 * of its own. On Finish the item page is fully validated, the description is attached and a
 * create-item operation runs in the wizard container. On success the returned id replaces the
 * item's id, and the wizard settings saved under the old id move to the new one.
 */
package com.cyderex.ide.store.ui.wizards;

import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.operations.OperationResult;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizard;
import com.cyderex.commons.eclipse.ui.wizards.WizardConfiguration;
import com.cyderex.ide.store.core.model.IDescription;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.core.model.StoreMetaModel;
import com.cyderex.ide.store.ui.graphics.StoreImage;
import com.cyderex.ide.store.ui.operations.StoreOperations;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.ModelReader;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public final class NewStoreItemWizard extends CommonWizard implements IWorkbenchWizard,
  IPageChangingListener {
  /**
   * Fixed at construction; it picks the window title and the kind of item the edit page builds.
   */
  private final ResourceType resType;
  /**
   * Set in addPages. performCancel, performFinish, handlePageChanging and getNewItemId all
   * dereference it, so addPages must run first.
   */
  private EditStoreItemWizardPage editItemPage;
  private EditTextWizardPage editDescrPage;
  private IDescription descr;

  public NewStoreItemWizard(ResourceType resType) {
    super(new WizardConfiguration.Builder()
      .defaultPageImageDescriptor(StoreImage.STORE_WIZBAN.getDescriptor())
      .needsProgressMonitor(true)
      .windowTitle(getTitle(resType))
      .build());

    this.resType = resType;
  }

  private static String getTitle(ResourceType resType) {
    return String.format("Create %s", Enums2.toString(resType, WordFormat.CAPITALIZED_WORDS));
  }

  public void init(IWorkbench workbench, IStructuredSelection selection) {}
  
  @Override
  public void addPages() {
    super.addPages();
    
    editItemPage = new EditStoreItemWizardPage(resType);
    addPage(editItemPage);
    
    // This page edits the same cached description that performFinish later attaches, so edits made
    // here reach the created item.
    editDescrPage = new EditTextWizardPage(getDescription(), "Description", "Edit the description");
    addPage(editDescrPage);
  }

  @Override
  public void createPageControls(Composite pageContainer) {
    super.createPageControls(pageContainer);
    
    IWizardContainer container = getContainer();
    // The listener is registered only when the container is a WizardDialog; in any other container
    // the move to the description page goes unchecked.
    if (container instanceof WizardDialog) {
      WizardDialog dialog = (WizardDialog) container;
      dialog.addPageChangingListener(this);
    }
  }
  
  private IDescription getDescription() {
    // Created lazily on first use and then cached, so addPages and performFinish work on one
    // instance.
    if (descr == null) {
      IModelDocument doc = new ModelReader().newDocument(IDescription.class, StoreMetaModel.INSTANCE);
      descr = (IDescription) doc.getRootElement();
    }
    return descr;
  }
  
  @Override
  public boolean performCancel() {
    editItemPage.performCancel();
    return super.performCancel();
  }

  @Override
  public boolean performFinish() {
    if(!editItemPage.fullValidatePage()) {
      return false;
    }
    
    IItem item = editItemPage.getItem();
    appendDescription(item, getDescription());
    OperationResult<Integer> result = OperationRunner.runWithContext(
      StoreOperations.newCreateItemOperation(
        item, 
        editItemPage.getIconFile(), 
        editItemPage.getScreenshotsFile(), 
        editItemPage.getThumbnailFile()),
        getContainer());
    if (result.isOk()) {
      // The id the item had before the operation, which is still the key of its saved wizard
      // settings.
      int oldId = item.getId();
      // The id change sits between startUpdate and endUpdate, with endUpdate in finally so the
      // update is closed even if setId throws.
      item.getDocument().startUpdate();
      try {
        item.setId(result.get());
      } finally {
        item.getDocument().endUpdate();
      }
      
      // Once a new item is created we get a real item id and settings must be copied
      EditWizardSettings.copyItemSettings(oldId, item.getId());
      EditWizardSettings.clearItemSettings(oldId);
    }
    
    return result.isOk();
  }
  
  private void appendDescription(IItem item, IDescription descr) {
    // A description that already has a parent was attached by an earlier Finish whose operation
    // failed, so a second Finish skips it rather than attaching it twice.
    if (descr.getParentElement() == null) {
      try {
        item.getDocument().startUpdate();
        item.setDescription(descr);
      } finally {
        item.getDocument().endUpdate();
      }
    }
  }

  @Override
  public void handlePageChanging(PageChangingEvent event) {
    // Only the forward step from the item page to the description page is checked; going back or
    // any other move is allowed.
    if (event.getCurrentPage() == editItemPage && event.getTargetPage() == editDescrPage) {
      if (!editItemPage.fullValidatePage()) {
        // Setting doit to false cancels the page change and keeps the item page shown.
        event.doit = false;
      }
    }
  }
  
  /**
   * After a successful Finish this is the id taken from the operation result; before that it is
   * whatever id the page's item holds.
   */
  public int getNewItemId() {
    return editItemPage.getItem().getId();
  }
  
}
