/*
 * Builds the column of Add, Overwrite and Remove buttons next to the declared-resources table and
 * runs their actions against the page's resources model. Add and Overwrite both open an
 * add-resources tree dialog and add the chosen local resource to the model. They then notify the
 * page and queue selection of the new resource on the display thread. Remove detaches each
 * selected resource that is not inherited. Button enablement is recomputed from the read-only flag
 * and the current selection, both on each update and whenever the page's selected resource
 * changes.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.ui.dialogs.AddResourcesTreeDialog;
import com.cyderex.ide.styles.ui.dialogs.ResourcesTreeDialogData;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class DeclaredResourcesControlPart extends AbstractResourcesPagePart {

  /**
   * Assigned only in createControlPanel, so these stay null until the control is built.
   */
  private Button fAddButton;

  private Button fOverwriteButton;

  private Button fRemoveButton;

  DeclaredResourcesControlPart(DeclaredResourcesPart declaredResourcesPart) {
    super(declaredResourcesPart.fResourcesPage);
    // The listener is registered in the constructor, before any button exists, which is why the
    // handler below checks readiness first.
    fResourcesPage.addSelectedResourceChangedListener(new ResourcesPage.ISelectedResourceChangedListener() {

      @Override
      public void selectedResourceChanging(ResourcesPage.SelectedResourceChangingEvent event) {
      }

      @Override
      public void selectedResourceChanged(ResourcesPage.SelectedResourceChangedEvent event) {
        // Without this guard, a selection change arriving before createControlPanel would reach
        // updateButtonsState while the button fields are still null.
        if (!isControlReady()) {
          return;
        }
        updateButtonsState();
      }
    });
  }

  @Override
  Composite createControlPanel(Composite parent, FormToolkit toolkit) {
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setFont(panel.getParent().getFont());
    // Fixed width hint of 90 pixels, centred horizontally and filling vertically, so the buttons
    // form a narrow column beside the table.
    GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.FILL).grab(false, false).hint(90, SWT.DEFAULT).applyTo(panel);
    GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(panel);

    fAddButton = new Button(panel, SWT.NONE);
    fAddButton.setText("Add...");
    GridDataFactory.fillDefaults().grab(true, false).applyTo(fAddButton);
    fAddButton.addSelectionListener(new InternalSelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // Add and Overwrite share one handler; the flag selects the ADD_RESOURCE or OVERWRITE
        // dialog mode.
        performAddButton(false);
      }
    });
    fOverwriteButton = new Button(panel, SWT.NONE);
    fOverwriteButton.setText("Overwrite...");
    GridDataFactory.fillDefaults().grab(true, false).applyTo(fOverwriteButton);
    fOverwriteButton.addSelectionListener(new InternalSelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        performAddButton(true);
      }
    });
    fRemoveButton = new Button(panel, SWT.NONE);
    fRemoveButton.setText("Remove");
    GridDataFactory.fillDefaults().grab(true, false).applyTo(fRemoveButton);
    fRemoveButton.addSelectionListener(new InternalSelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        performRemoveButton();
      }
    });
    return panel;
  }

  /**
   * Any failure is logged rather than thrown, so errors never propagate out of the SWT selection
   * listener.
   */
  private void performAddButton(boolean overwrite) {
    try {
      final String newResourceName = doPerformAddButton(overwrite);
      // Null means the dialog was cancelled or returned no data, so nothing changed and no
      // notification is sent.
      if (newResourceName == null) {
        return;
      }
      fResourcesPage.notifiyModelChanged();

      // A one-element array lets the anonymous Runnable record an exception, because captured
      // locals must be final.
      final RuntimeException[] exceptions = new RuntimeException[1];
      Runnable runnable = new Runnable() {

        @Override
        public void run() {
          try {
            // Fails when the table cannot end up with exactly this resource selected. The error is
            // logged inside the runnable because it runs outside the surrounding try.
            Preconditions.checkState(fResourcesPage.selectedResourceModel(newResourceName),
                "Cannot select %s resource", new Object[]{newResourceName});
          } catch (RuntimeException exception) {
            exceptions[0] = exception;
          } catch (Throwable exception) {
            exceptions[0] = new RuntimeException(exception);
          }
          if (exceptions[0] != null) {
            Logs.logError(exceptions[0], StylesPlugin.getDefault().getBundle());
          }
        }
      };
      // asyncExec defers the selection to a later display cycle, after this handler and the change
      // notification have returned.
      Displays.getDisplay().asyncExec(runnable);
      if (exceptions[0] != null) {
        throw exceptions[0];
      }
    } catch (Throwable exception) {
      Logs.logError(exception, StylesPlugin.getDefault().getBundle());
    }
  }

  /**
   * Returns the name of the newly added resource, or null when the user cancels or the dialog
   * yields no result data.
   */
  private String doPerformAddButton(boolean overwrite) {
    AddResourcesTreeDialog.TreeContentProvider content = new AddResourcesTreeDialog.TreeContentProvider(fResourcesPage.getStyleProject());
    content.isEmpty();

    ResourcesTreeDialogData data = new ResourcesTreeDialogData();
    Collection<String> alreadyIncludedNames = Sets.newHashSet();
    final ResourceModel selectedResourceModel = fResourcesPage.getSingleSelectedResourceModel();
    final AddResourcesTreeDialog.WorkingMode workingMode;
    final ResourceModel masterResourceModel;
    if (!overwrite) {
      workingMode = AddResourcesTreeDialog.WorkingMode.ADD_RESOURCE;
      masterResourceModel = null;
      // In add mode the dialog is given every currently included name, so it can reject names that
      // are already taken.
      for (ResourceModel resourceModel : fResourcesPage.getResourcesModel().getIncludedResources()) {
        alreadyIncludedNames.add(resourceModel.name);
      }
    } else {
      // Overwrite requires a selected resource that is inherited. This matches updateButtonsState,
      // which enables Overwrite only for a single inherited selection.
      Preconditions.checkState(selectedResourceModel != null && selectedResourceModel.isInherited);
      workingMode = AddResourcesTreeDialog.WorkingMode.OVERWRITE;
      data.setName(selectedResourceModel.name);
      // The inherited resource becomes the master of the new local resource, and its name is
      // preset in the dialog.
      masterResourceModel = selectedResourceModel;
    }
    Map<String, Collection<String>> path2ResourceNames = fResourcesPage.getResourcesModel().getPath2ResourceNames();

    AddResourcesTreeDialog dialog = new AddResourcesTreeDialog(data, path2ResourceNames, content, Workbenches.getActiveShell(), workingMode, alreadyIncludedNames);
    if (dialog.open() != Window.OK) {
      return null;
    }
    data = dialog.getResultData();
    if (data == null) {
      return null;
    }

    String name = data.getName();
    IResource file = data.getSelection();
    fResourcesPage.getResourcesModel().addLocalResource(name, file, masterResourceModel);
    return name;
  }

  private void performRemoveButton() {
    try {
      boolean removed = doPerformRemoveButton();
      if (!removed) {
        return;
      }
      fResourcesPage.notifiyModelChanged();
    } catch (Throwable exception) {
      Logs.logError(exception, StylesPlugin.getDefault().getBundle());
    }
  }

  /**
   * Returns false only when nothing is selected. It still returns true when every selected item
   * was inherited and skipped, so the page is notified even then.
   */
  private boolean doPerformRemoveButton() {
    Set<ResourceModel> selectedResourceModels = fResourcesPage.getSelectedResourceModels();
    if (selectedResourceModels == null || selectedResourceModels.isEmpty()) {
      return false;
    }
    for (ResourceModel resourceModel : selectedResourceModels) {
      // Inherited resources cannot be removed here; each one is logged as a warning and the loop
      // goes on to the rest.
      if (resourceModel.isInherited) {
        Logs.logWarning("Cannot remove the following element: " + resourceModel);
        continue;
      }
      resourceModel.detach();
    }
    return true;
  }

  @Override
  void doDispose() {
  }

  @Override
  void doUpdate() {
    updateButtonsState();
  }

  /**
   * Add is enabled unless the page is read-only. Overwrite needs exactly one selected inherited
   * resource. Remove needs a non-empty selection that contains no inherited resource.
   */
  private void updateButtonsState() {
    if (fResourcesPage.isReadOnly()) {
      fAddButton.setEnabled(false);
      fOverwriteButton.setEnabled(false);
      fRemoveButton.setEnabled(false);
      return;
    }
    Set<ResourceModel> selectedResourceModels = fResourcesPage.getSelectedResourceModels();
    if (selectedResourceModels == null || selectedResourceModels.isEmpty()) {
      fAddButton.setEnabled(true);
      fOverwriteButton.setEnabled(false);
      fRemoveButton.setEnabled(false);
      return;
    }
    if (selectedResourceModels.size() == 1) {
      ResourceModel resourceModel = selectedResourceModels.iterator().next();
      if (resourceModel.isInherited) {
        fAddButton.setEnabled(true);
        fOverwriteButton.setEnabled(true);
        fRemoveButton.setEnabled(false);
      } else {
        fAddButton.setEnabled(true);
        fOverwriteButton.setEnabled(false);
        fRemoveButton.setEnabled(true);
      }
      return;
    }
    // For example, selecting one local and one inherited resource sets isInherited to true. That
    // disables Remove while Add stays enabled.
    boolean isInherited = false;
    for (ResourceModel resourceModel : selectedResourceModels) {
      isInherited |= resourceModel.isInherited;
      if (isInherited) {
        break;
      }
    }
    fAddButton.setEnabled(true);
    fOverwriteButton.setEnabled(false);
    fRemoveButton.setEnabled(!isInherited);
  }
}
