/*
 * Provides the "Declared Resources" section, which lays out the resource table and its button
 * column side by side in a two-column grid. It forwards dispose, update, listener registration and
 * select-by-name requests to those two parts. Both parts are built from this section's page.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.StylesPlugin;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class DeclaredResourcesPart extends AbstractResourcesSectionPart {

  private final DeclaredResourcesTablePart fDeclaredResourcesTablePart;

  private final DeclaredResourcesControlPart fDeclaredResourcesControlPart;

  DeclaredResourcesPart(ResourcesPage resourcesPage) {
    super(resourcesPage, "Declared Resources", false, true);
    fDeclaredResourcesTablePart = new DeclaredResourcesTablePart(this);
    fDeclaredResourcesControlPart = new DeclaredResourcesControlPart(this);
  }

  @Override
  void fillContentPanel(Composite contentPanel, FormToolkit toolkit) {
    Composite panel = new Composite(contentPanel, SWT.NONE);
    panel.setFont(panel.getParent().getFont());
    GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
    GridLayoutFactory.swtDefaults().numColumns(2).applyTo(panel);

    // Creation order fixes the columns: the table goes on the left and the buttons on the right.
    fDeclaredResourcesTablePart.createControl(panel, toolkit);
    fDeclaredResourcesControlPart.createControl(panel, toolkit);
  }

  @Override
  void doDispose() {
    // Each part is disposed in its own try block, so a failure in the table part does not prevent
    // the button part from being disposed.
    try {
      fDeclaredResourcesTablePart.dispose();
    } catch (Throwable exception) {
      Logs.logError(exception, StylesPlugin.getDefault().getBundle());
    }
    try {
      fDeclaredResourcesControlPart.dispose();
    } catch (Throwable exception) {
      Logs.logError(exception, StylesPlugin.getDefault().getBundle());
    }
  }

  @Override
  void doUpdate() {
    fDeclaredResourcesTablePart.update();
    fDeclaredResourcesControlPart.update();
  }

  void addResTableSelectionListener(DeclaredResourcesTablePart.IResTableSelectionListener listener) {
    fDeclaredResourcesTablePart.addResTableSelectionListener(listener);
  }

  /**
   * True only if the table ends up with that named resource as its sole selection.
   */
  boolean selectedResourceModel(String resourceName) {
    return fDeclaredResourcesTablePart.selectedResourceModel(resourceName);
  }
}
