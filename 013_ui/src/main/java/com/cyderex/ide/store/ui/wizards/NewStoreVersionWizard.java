/*
 * Creates a new version of an existing store item across two pages. The first holds the version
 * details with its binary, templates, sample project and style project files. The second holds
 * release notes kept in a model document of their own. Finish validates the version page, attaches
 * the release notes and runs a create-version operation in the wizard container. On success it
 * swaps the version's id for the returned one and moves the wizard settings saved under the old
 * id.
 */
package com.cyderex.ide.store.ui.wizards;

import com.cyderex.commons.eclipse.ui.operations.OperationResult;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizard;
import com.cyderex.commons.eclipse.ui.wizards.WizardConfiguration;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IReleaseNotes;
import com.cyderex.ide.store.core.model.IToolVersion;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.StoreMetaModel;
import com.cyderex.ide.store.ui.graphics.StoreImage;
import com.cyderex.ide.store.ui.operations.StoreOperations;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.ModelReader;

import java.util.List;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public final class NewStoreVersionWizard extends CommonWizard implements IWorkbenchWizard,
  IPageChangingListener {

  /**
   * The item, next ordinal and tool versions are passed unchanged to the version page; the item
   * also goes to the create operation.
   */
  private final IItem item;
  private final int nextOrdinal;
  private final List<IToolVersion> toolVersions;
  
  private EditStoreVersionWizardPage editVersionPage;
  private EditTextWizardPage editReleaseNotesPage;
  /**
   * Created lazily in getReleaseNotes and cached, so the release-notes page and performFinish
   * share one instance.
   */
  private IReleaseNotes relNotes;

  public NewStoreVersionWizard(IItem item, int nextOrdinal, List<IToolVersion> toolVersions) {
    super(new WizardConfiguration.Builder()
      .defaultPageImageDescriptor(StoreImage.STORE_WIZBAN.getDescriptor())
      .needsProgressMonitor(true)
      .windowTitle("Create Version")
      .build());
    
    this.item = item;
    this.nextOrdinal = nextOrdinal;
    this.toolVersions = toolVersions;
  }
  
  public void init(IWorkbench workbench, IStructuredSelection selection) {}
  
  @Override
  public void addPages() {
    super.addPages();
    
    editVersionPage = new EditStoreVersionWizardPage(nextOrdinal, toolVersions, item);
    addPage(editVersionPage);
    
    editReleaseNotesPage = new EditTextWizardPage(getReleaseNotes(), "Release Notes", "Edit the release notes");
    addPage(editReleaseNotesPage);
  }
  
  @Override
  public void createPageControls(Composite pageContainer) {
    super.createPageControls(pageContainer);
    
    IWizardContainer container = getContainer();
    // The page-changing check is installed only for a WizardDialog; other containers skip the
    // forward validation.
    if (container instanceof WizardDialog) {
      WizardDialog dialog = (WizardDialog) container;
      dialog.addPageChangingListener(this);
    }
  }
  
  private IReleaseNotes getReleaseNotes() {
    if (relNotes == null) {
      IModelDocument doc = new ModelReader().newDocument(IReleaseNotes.class, StoreMetaModel.INSTANCE);
      relNotes = (IReleaseNotes) doc.getRootElement();
    }
    return relNotes;
  }
  
  @Override
  public boolean performCancel() {
    // The page's own cancel handling runs before the superclass decides whether the wizard closes.
    editVersionPage.performCancel();
    return super.performCancel();
  }

  @Override
  public boolean performFinish() {
    if (!editVersionPage.fullValidatePage()) {
      return false;
    }

    IVersion version = editVersionPage.getVersion();
    // Attached before the operation runs, so the version passed to it already carries the release
    // notes.
    appendReleaseNotes(version, getReleaseNotes());

    OperationResult<Integer> result = OperationRunner.runWithContext(
      StoreOperations.newCreateVersionOperation(
        version,
        item,
        editVersionPage.getBinaryFile(),
        editVersionPage.getTemplatesFile(),
        editVersionPage.getSampleProjectFile(), 
        editVersionPage.getStyleProjectFile()),
        getContainer());

    if (result.isOk()) {
      // Captured before setId, because the saved settings are still stored under this id.
      int oldId = version.getId();
      version.getDocument().startUpdate();
      try {
        // result.get() is the id produced by the operation. Because endUpdate is in finally, the
        // update block closes even if setId throws.
        version.setId(result.get());
      } finally {
        version.getDocument().endUpdate();
      }
      
      // Once a new version is created we get a real version id and settings must be copied
      EditWizardSettings.copyVersionSettings(oldId, version.getId());
      EditWizardSettings.clearVersionSettings(oldId);
    }

    // Returning false keeps the wizard open, so Finish can be tried again after a failed
    // operation.
    return result.isOk();
  }
  
  private void appendReleaseNotes(IVersion version, IReleaseNotes releaseNotes) {
    // A parent means the notes were attached by an earlier Finish that failed; skipping them
    // avoids attaching them twice.
    if (releaseNotes.getParentElement() == null) {
      try {
        version.getDocument().startUpdate();
        version.setReleaseNotes(releaseNotes);
      } finally {
        version.getDocument().endUpdate();
      }
    }
  }
  
  @Override
  public void handlePageChanging(PageChangingEvent event) {
    // Only the forward step from the version page to the release-notes page is vetoed, and only
    // when full validation fails; doit = false keeps the version page shown.
    if (event.getCurrentPage() == editVersionPage && event.getTargetPage() == editReleaseNotesPage) {
      if (!editVersionPage.fullValidatePage()) {
        event.doit = false;
      }
    }
  }
  
}
