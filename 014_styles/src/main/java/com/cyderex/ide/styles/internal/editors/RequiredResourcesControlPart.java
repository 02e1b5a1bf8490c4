/*
 * Provides the Add and Remove buttons beside the required resources table and hands every edit to
 * the owning RequiredResourcesPart. The constructor subscribes to that part's selection events so
 * button enablement follows the table selection, ignoring events until the control is ready. Add
 * collects the names of the available resource models, lets the user pick a resource in a dialog
 * and passes the result to the owner; Remove passes the owner's current selection back to it. Each
 * update rewrites the button labels and recomputes their enabled state.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.internal.core.ResourceModelType;
import com.cyderex.ide.styles.ui.dialogs.RequiredResourceDialog;

import java.util.Collection;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class RequiredResourcesControlPart extends AbstractResourcePart {

  private final RequiredResourcesPart fRequiredResourcesPart;
  private Button fAddButton;
  private Button fRemoveButton;
  
  /**
   * The listener is registered before createControlPanel creates the buttons, so the readiness
   * check keeps it from touching null button fields.
   */
  RequiredResourcesControlPart(RequiredResourcesPart requiredResourcesPart) {
    this.fRequiredResourcesPart = requiredResourcesPart;
    fRequiredResourcesPart.addRequiredResourcesSelectionListener(new RequiredResourcesPart.IRequiredResourcesSelectionListener() {
      @Override
      public void requiredResourcesSelectionChanged(RequiredResourcesPart.RequiredResourcesSelectionChangedEvent event) {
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
    // Width hint of 90 pixels. SWT.DEFAULT keeps the default height.
    GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.FILL).grab(false, false).hint(90, SWT.DEFAULT).applyTo(panel);
    GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(panel);
    
    fAddButton = new Button(panel, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, false).applyTo(fAddButton);
    fAddButton.addSelectionListener(new AbstractResourcesPagePart.InternalSelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        performAddButton();
      }
    });
    
    fRemoveButton = new Button(panel, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, false).applyTo(fRemoveButton);
    fRemoveButton.addSelectionListener(new AbstractResourcesPagePart.InternalSelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        performRemoveButton();
      }
    });
    return panel;
  }
  
  /**
   * Any Throwable from the dialog or the model is logged here so it does not escape the button's
   * selection handler.
   */
  private void performAddButton() {
    try {
      doPerformAddButton();
    } catch (Throwable exception) {
      Logs.logError(exception, StylesPlugin.getDefault().getBundle());
    }
  }
  
  private void doPerformAddButton() {
    Collection<ResourceModel> availableResourceModels = fRequiredResourcesPart.getAvailableResourceModels();
    // Collecting into a set means models sharing a name are offered once.
    Set<String> names = Sets.newHashSet();
    for (ResourceModel resourceModel : availableResourceModels) {
      names.add(resourceModel.name);
    }
    RequiredResourceDialog dialog = new RequiredResourceDialog(
        Workbenches.getActiveShell(),
        names);
    // Cancel or any other close result leaves the resources unchanged.
    if (dialog.open() != IDialogConstants.OK_ID) {
      return;
    }
    RequiredResource resToAdd = dialog.getRequiredResource();
    if (resToAdd == null) {
      return;
    }
    fRequiredResourcesPart.addRequiredResource(resToAdd);
  }
  
  private void performRemoveButton() {
    try {
      doPerformRemoveButton();
    } catch (Throwable exception) {
      Logs.logError(exception, StylesPlugin.getDefault().getBundle());
    }
  }
  
  private void doPerformRemoveButton() {
    // An empty or null selection makes Remove a no-op even if the button was somehow enabled.
    Set<RequiredResource> selectedSelectedRequiredResources = fRequiredResourcesPart.getSelectedRequiredResources();
    if (selectedSelectedRequiredResources == null || selectedSelectedRequiredResources.isEmpty()) {
      return;
    }
    fRequiredResourcesPart.removeRequiredResources(selectedSelectedRequiredResources);
  }

  /**
   * Nothing of its own to release; the buttons belong to the panel created above.
   */
  @Override
  void doDispose() {
  }
  
  @Override
  void doUpdate() {
    updateButtonsState();
  }

  /**
   * Add is enabled only when the owner is not read-only and the contextual model is not of UNKNOWN
   * type; a null contextual model leaves Add enabled. Remove is enabled only when the owner is
   * editable and at least one resource is selected.
   */
  private void updateButtonsState() {
    fAddButton.setText("Add...");
    fRemoveButton.setText("Remove");
    boolean enabled = fRequiredResourcesPart.isEnabled();
    boolean addButtonEnabled = enabled;
    if (addButtonEnabled) {
      // dynamic enablement
      ResourceModel resourceModel = fRequiredResourcesPart.getContextualResourceModel();
      if (resourceModel != null && ResourceModelType.UNKNOWN==resourceModel.getType()) {
        // instance of unknown model: cannot add any required resource
        addButtonEnabled = false;
      }
    }
    fAddButton.setEnabled(addButtonEnabled);
    
    Set<RequiredResource> selectedRequiredResources = fRequiredResourcesPart.getSelectedRequiredResources();
    if (selectedRequiredResources == null || selectedRequiredResources.isEmpty()) {
      fRemoveButton.setEnabled(false);
    }
    else {
      fRemoveButton.setEnabled(enabled);
    }
  }
}
