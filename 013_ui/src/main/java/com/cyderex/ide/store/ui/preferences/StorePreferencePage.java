/*
 * Builds the workbench preference page for the store's two settings: a checkbox for installing
 * sample projects and a text field for items per page. The page reads its values from the plugin's
 * preference store, which init sets before createContents runs. Each edit of the text field
 * triggers a check that marks the field with an error decoration unless it holds a positive
 * integer. performOk, which performApply calls too, writes the checkbox value every time but
 * writes the page count only when it parses to a number above zero. performDefaults puts the
 * registered defaults back into the widgets without saving them.
 */
package com.cyderex.ide.store.ui.preferences;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.ide.store.ui.StoreUI;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class StorePreferencePage extends PreferencePage implements
    IWorkbenchPreferencePage {
  private Button checkBox;
  private ControlDecoration itemsPerPageTextDecoration;
  private Text itemsPerPageText;

  @Override
  public void init(IWorkbench workbench) {
    // Every later read and write goes to the plugin's store, so this must run before
    // createContents and performOk.
    setPreferenceStore(StoreUI.getDefault().getPreferenceStore());
  }

  @Override
  protected Control createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
    composite.setLayoutData(gd);
    // Two columns: the checkbox and the filler panel span both, while the label and the text field
    // share one row.
    GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(7, 5).applyTo(composite);

    // Install sample projects
    checkBox = new Button(composite, SWT.CHECK);
    checkBox.setText("Install sample projects along with items");
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).span(2, 1).applyTo(checkBox);
    // Shows the saved value, or the registered default if nothing has been saved yet.
    checkBox.setSelection(getPreferenceStore().getBoolean(StorePreferenceConstants.INSTALL_SAMPLE_PROJECTS_ALONG_WITH_ITEMS));
    
    // Items per page
    Label itemsPerPageLabel = new Label(composite, SWT.NONE);
    itemsPerPageLabel.setText("Items per page:");
    GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(false, false).applyTo(itemsPerPageLabel);
    
    itemsPerPageText = new Text(composite, SWT.BORDER);
    // The decoration sits at the field's top-left corner and shows the state set by
    // validateItemsPerPage.
    itemsPerPageTextDecoration = new ControlDecoration(itemsPerPageText, SWT.TOP | SWT.LEFT);
    GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.FILL).grab(false, false).hint(40, SWT.DEFAULT).applyTo(itemsPerPageText);
    itemsPerPageText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        validateItemsPerPage();
      }
    });
    // Both widgets now exist, so validation can run from here on. Its null guard skips any call
    // made before this point.
    itemsPerPageText.setText(Integer.toString(getPreferenceStore().getInt(StorePreferenceConstants.ITEMS_PER_PAGE)));
    // Validates the starting value so the decoration is right as soon as the page opens.
    validateItemsPerPage();
    
    // The empty panel takes up the leftover vertical space, which keeps the controls above it
    // packed at the top.
    Composite bottomEmptyPanel = new Composite(composite, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(bottomEmptyPanel);
    GridLayoutFactory.fillDefaults().applyTo(bottomEmptyPanel);
    
    return composite;
  }

  @Override
  public boolean performOk() {
    if(checkBox != null) {
      // Stored as the string "true" or "false", which getBoolean parses back when the page opens
      // again.
      String newValue = Boolean.toString(checkBox.getSelection());
      getPreferenceStore().setValue(StorePreferenceConstants.INSTALL_SAMPLE_PROJECTS_ALONG_WITH_ITEMS, newValue);
    }
    
    if(itemsPerPageText != null) {
      int itemsPerPage;
      try {
        // Any parse failure becomes -1, so the test below drops it. For example, "abc" or "0"
        // leaves the saved count as it was.
        itemsPerPage = Integer.parseInt(itemsPerPageText.getText().trim());
      } catch(Exception e) {
        itemsPerPage = -1;
      }
      if(itemsPerPage > 0) {
        getPreferenceStore().setValue(StorePreferenceConstants.ITEMS_PER_PAGE, itemsPerPage);
      }
    }
    
    // Returns true even when the count was not saved, so the page still closes.
    return true;
  }
  
  public void performApply() {
    performOk();
  }

  public void performDefaults() {
    if(checkBox != null) {
      checkBox.setSelection(getPreferenceStore().getDefaultBoolean(StorePreferenceConstants.INSTALL_SAMPLE_PROJECTS_ALONG_WITH_ITEMS));
    }
    if(itemsPerPageText != null) {
      int itemsPerPage = getPreferenceStore().getDefaultInt(StorePreferenceConstants.ITEMS_PER_PAGE);
      itemsPerPageText.setText(Integer.toString(itemsPerPage));
      validateItemsPerPage();
    }
  }

  /**
   * Shows an OK or error decoration on the items-per-page field. "7" passes, while "0", "-3" or
   * "x" throw and show the error message. The outer catch logs anything the decoration update
   * itself throws, so a failure inside the modify listener never reaches the caller.
   */
  private void validateItemsPerPage() {    
    try {
      if(itemsPerPageText == null || itemsPerPageTextDecoration == null) {
        return;
      }
      try {
        int itemsPerPage = Integer.parseInt(itemsPerPageText.getText().trim());
        Preconditions.checkState(itemsPerPage > 0);
        ControlDecorations.update(itemsPerPageTextDecoration, Status.OK_STATUS);
      } catch(Exception e) {
        ControlDecorations.update(itemsPerPageTextDecoration, Statuses.getErrorStatus(e, "Invalid value: expected a number greater than 0", StoreUI.getDefault().getBundle()));
      }
    } catch (Throwable exception) {
      Logs.logError(exception, StoreUI.getDefault().getBundle());
    }
  }
  
}
