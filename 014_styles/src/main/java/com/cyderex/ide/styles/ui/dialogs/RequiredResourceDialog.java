/*
 * Modal dialog that lets the user pick one resource name from a read-only combo and give a version
 * range, returning the choice as a RequiredResource. Two ResourceVersionPart editors hold the
 * lower (included) and upper (excluded) bounds. Both validate through the same cross-check, so a
 * status change in either bound flushes the other, and the OK button is recomputed. OK is enabled
 * only when both parts report an OK status and a combo item is selected.
 */
package com.cyderex.ide.styles.ui.dialogs;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.styles.ResourceVersionComparator;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.internal.editors.RequiredResource;
import com.cyderex.ide.styles.internal.editors.ResourceVersionPart;
import com.cyderex.ide.styles.internal.editors.ResourceVersionPart.StatusChangedEvent;
import com.cyderex.ide.styles.internal.editors.ResourceVersionPart.VersionChangeAdapter;
import com.cyderex.ide.styles.internal.editors.ResourceVersionPart.VersionChangedEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;

public class RequiredResourceDialog extends SelectionDialog {
  /**
   * Sorted copy of the constructor's values, fixed once built and loaded into the combo by
   * createSelectionComponent.
   */
  private final String[]         comboValues;
  private Combo                  comboField;
  private final ResourceVersionPart   minResourceVersionPart;
  private final ResourceVersionPart    maxResourceVersionPart;
  /**
   * Last status each version part reported through statusChanged. Both start as OK so an untouched
   * dialog is not blocked by version errors.
   */
  private IStatus                minVerStatus = Status.OK_STATUS;
  private IStatus                maxVerStatus = Status.OK_STATUS;
  public RequiredResourceDialog(Shell parentShell,Collection<String> values) {
    super(parentShell);
    setTitle("Add Required Resource");
    setHelpAvailable(false);
    setShellStyle(SWT.CLOSE | SWT.BORDER | SWT.TITLE);
    // Copying into a new list leaves the caller's collection untouched while sorting it
    // case-insensitively, e.g. b, A, c becomes A, b, c.
    List<String> list = Lists.newArrayList(values);
    Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
    this.comboValues = list.toArray(new String[0]);
    // The part's own validate is replaced by the shared min/max check, so the status it gets from
    // validate depends on both bounds, not just its own text.
    this.minResourceVersionPart = new ResourceVersionPart(false) {
      @Override
      protected IStatus validate(String version) {
        return RequiredResourceDialog.this.validateVersions();
      }
    };
    this.minResourceVersionPart.addVersionChangeListener(new VersionChangeAdapter() {
      @Override
      public void statusChanged(StatusChangedEvent event) {
        // The lower bound's status changed, so the upper part is flushed too, since its validity
        // also depends on this value. The listener reads maxResourceVersionPart only when the
        // event fires, after the constructor has assigned it.
        minVerStatus = event.status;
        maxResourceVersionPart.flush();
        updateButtonStatus();
      }

      @Override
      public void versionChanged(VersionChangedEvent event) {
        updateButtonStatus();
      }
    });
    this.maxResourceVersionPart = new ResourceVersionPart(false) {
      @Override
      protected IStatus validate(String version) {
        return RequiredResourceDialog.this.validateVersions();
      }
    };
    maxResourceVersionPart.addVersionChangeListener(new VersionChangeAdapter() {
      @Override
      public void statusChanged(StatusChangedEvent event) {
        // Mirror of the min listener: record the upper bound's status and flush the lower part,
        // whose validity also depends on this value.
        maxVerStatus = event.status;
        minResourceVersionPart.flush();
        updateButtonStatus();
      }

      @Override
      public void versionChanged(VersionChangedEvent event) {
        updateButtonStatus();
      }
    });
  }

  /**
   * Returns an error only when both edited versions are non-empty, comparable and min is not
   * strictly below max. An empty bound is accepted, and a comparator exception is treated as OK
   * rather than as a range error. Example: if the comparator orders 2.0 after 1.5, then min 2.0
   * and max 1.5 compare positive and yield the "min > max" error.
   */
  private IStatus validateVersions(){
    String minVersion = minResourceVersionPart.getEditingVersion();
    String maxVersion = maxResourceVersionPart.getEditingVersion();
    if(Strings.isNullOrEmpty(minVersion) || Strings.isNullOrEmpty(maxVersion)){
      return Status.OK_STATUS;
    }
    int res;
    try {
      res = ResourceVersionComparator.INSTANCE.compare(minVersion, maxVersion);
    } catch (Throwable t) {
      return Status.OK_STATUS;
    }
    // Equal bounds are rejected, e.g. from 1.0 to 1.0, since the upper bound is excluded.
    if(res >= 0){
      return Statuses.getErrorStatus(null, "min > max", StylesPlugin.getDefault().getBundle());
    } else {
      return Status.OK_STATUS;
    }
  }

  /**
   * getButton(OK) is non-null only once the button bar exists, and createButtonsForButtonBar calls
   * this right after creating it. A selection index of -1 means no resource is chosen yet.
   */
  private void updateButtonStatus(){
    getButton(OK).setEnabled(minVerStatus.isOK()&&maxVerStatus.isOK()&&comboField.getSelectionIndex()!=-1);
  }

  protected void createButtonsForButtonBar(Composite parent) {
    // The dialog area, and so comboField, is created before the button bar, so this can read the
    // combo and start with OK disabled until a resource is picked.
    super.createButtonsForButtonBar(parent);
    updateButtonStatus();
  }
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    createSelectionComponent(area);
    return area;
  }
  private void createSelectionComponent(Composite area) {
    Composite selComponent = DialogUtils.createComposite(area, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true,true).applyTo(selComponent);
    // Three columns: the resource label takes one and the combo spans the other two, while each
    // version label spans two.
    GridLayoutFactory.fillDefaults().numColumns(3).spacing(5, 5).applyTo(selComponent);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(DialogUtils.createLabel(selComponent, "Resource:", SWT.NONE));
    // Read-only, so the only possible values are the sorted comboValues, and the selection index
    // identifies the chosen name.
    comboField = new Combo(selComponent, SWT.READ_ONLY);
    comboField.setFont(comboField.getFont());
    comboField.setItems(comboValues);
    GridDataFactory.fillDefaults().grab(true,false).span(2,1).hint(200,SWT.DEFAULT).indent(4, 0).applyTo(comboField);
    // Choosing an item fires a modify event, which re-evaluates the OK button.
    comboField.addModifyListener(new ModifyListener() {
      
      @Override
      public void modifyText(ModifyEvent e) {
        updateButtonStatus();
      }
    });

    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2,1).applyTo(DialogUtils.createLabel(selComponent, "From version (included):", SWT.NONE));
    minResourceVersionPart.createControl(selComponent);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2,1).applyTo(DialogUtils.createLabel(selComponent, "To version (excluded):", SWT.NONE));
    maxResourceVersionPart.createControl(selComponent);
  }
  
  protected void okPressed() {
    // OK is enabled only with a selection, so the index here is not -1. Each bound is read with
    // getVersion, not the editing text that validateVersions checks.
    Object selectedElem = comboField.getItem(comboField.getSelectionIndex());
    String name =(String)selectedElem;
    RequiredResource requiredResource = RequiredResource.get(name, minResourceVersionPart.getVersion(), maxResourceVersionPart.getVersion());
    // Stored as the dialog result so getRequiredResource can read it after the dialog closes.
    setSelectionResult(new Object[]{requiredResource});
    super.okPressed();
  }
  public RequiredResource getRequiredResource() {
    // The result stays null unless okPressed ran, so a cancelled dialog yields null.
    Object[] res = getResult();
    if(res!=null && res.length>0){
        return (RequiredResource) res[0];
    }
    return null;
  }
}
