package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Component that allows for multiple role selection.
 * It can be used in any wizards.
 */
final class RolesSelectionPart {

  private static final Object INPUT = new Object();

  private boolean disposed;

  /**
   * The panel used as control for this wizard part.
   */
  private Composite fControlPanel;

  /**
   * The viewer for the list of roles.
   */
  private CheckboxTableViewer listViewer;

  /**
   * The button used for selecting all the roles.
   */
  private Button selectAllButton;

  /**
   * The button used for deselecting all the roles.
   */
  private Button deselectAllButton;

  /**
   * The content provider for this role selection control.
   */
  private IStructuredContentProvider fContentProvider;

  /**
   * The roles checked by the user in the current role list.
   */
  private IRole[] fCheckedRoles;

  /**
   * @param roles
   *          the roles to display.
   * @param wizardPage
   *          NewWebViewWizardPage the page owner of this role selection control.
   */
  RolesSelectionPart(IRoles roles, NewWebViewWizardPage wizardPage) {
    // The role list is copied into an array once, so roles added to or removed from IRoles later
    // never appear in the list.
    IRole[] input = roles.getRoleList().toArray(new IRole[0]);
    fContentProvider = new IStructuredContentProvider() {
      
      @Override
      public void dispose() {
        
      }
      
      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        
      }
      
      @Override
      public Object[] getElements(Object inputElement) {
        return input;
      }
    };
  }

  /**
   * Checks if is in a coherent state and is not disposed.
   */
  private void checkState() {
    Preconditions.checkState(!disposed, "Disposed");
  }


  /**
   * Creates an SWT control implementing this role selection part.
   * 
   * @param parent
   *          the parent of the new control.
   * @return a sub-class of Control of SWT toolkit.
   */
  public Control createControl(Composite parent) {
    checkState();
    // The control can be created only once per instance.
    Preconditions.checkState(fControlPanel == null, "Control already created");
    fControlPanel = createControlPanel(parent);
    Preconditions.checkNotNull(fControlPanel);
    return fControlPanel;
  }

  /**
   * Builds the panel holding the checkable role list and the select / deselect
   * all buttons.
   * 
   * @param parent
   *          the parent component.
   * @return the view.
   */
  @SuppressWarnings("deprecation")
  private Composite createControlPanel(Composite parent) {
    Composite mainPanel = new Composite(parent, SWT.NONE);
    mainPanel.setFont(mainPanel.getParent().getFont());
    GridLayoutFactory.fillDefaults().applyTo(mainPanel);

    Label titleLabel = new Label(mainPanel, SWT.NONE);
    titleLabel.setText("Roles:");
    GridDataFactory.fillDefaults().grab(true, false).applyTo(titleLabel);

    Composite listPanel = new Composite(mainPanel, SWT.NONE);
    listPanel.setFont(listPanel.getParent().getFont());
    GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL)
        .grab(true, true).span(1, 1).applyTo(listPanel);
    GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false)
        .margins(0, 0).applyTo(listPanel);

    listViewer = CheckboxTableViewer.newCheckList(listPanel, SWT.BORDER
        | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);

    Table table = listViewer.getTable();
    GridDataFactory.fillDefaults().grab(true, true).applyTo(table);
    listViewer.setLabelProvider(new WorkbenchLabelProvider());
    listViewer.setComparator(
        WebMLTreeChildrenComparator.INSTANCE.asViewerComparator());
    listViewer.setContentProvider(fContentProvider);
    listViewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
    // The content provider must be set before the input. INPUT is only a non-null token: the
    // provider ignores it and always returns the roles captured at construction.
    listViewer.setInput(INPUT);
    listViewer.addCheckStateListener(new ICheckStateListener() {

      @Override
      public void checkStateChanged(CheckStateChangedEvent event) {
        updateCheckedRoles();
      }
    });

    Composite buttonComposite = DialogUtils.createComposite(listPanel,
        SWT.NONE);
    GridData gd = new GridData(GridData.FILL_VERTICAL);
    buttonComposite.setLayoutData(gd);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    buttonComposite.setLayout(layout);

    selectAllButton = DialogUtils.createButton(buttonComposite, "Select All");
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.verticalAlignment = SWT.BEGINNING;
    selectAllButton.setLayoutData(gd);
    selectAllButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // Programmatic setAllChecked does not fire check state listeners, so the stored roles and
        // listeners are updated explicitly afterwards.
        listViewer.setAllChecked(true);
        listViewer.refresh();
        updateCheckedRoles();
      }
    });

    deselectAllButton = DialogUtils.createButton(buttonComposite,
        " Deselect All ");
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.verticalAlignment = SWT.BEGINNING;
    deselectAllButton.setLayoutData(gd);
    
    deselectAllButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        listViewer.setAllChecked(false);
        listViewer.refresh();
        updateCheckedRoles();
      }
    });

    // Adds a spacer after the buttons
    Composite spacerComposite = DialogUtils.createComposite(buttonComposite,
        SWT.NONE);
    gd = new GridData();
    gd.horizontalAlignment = SWT.FILL;
    gd.heightHint = 10;
    spacerComposite.setLayoutData(gd);

    // Initial sync. With nothing checked, the old and new id sets are both empty, so no event is
    // sent.
    updateCheckedRoles();
    
    // by default, disable the table and buttons of this page.
    setEnabled(false);

    return mainPanel;
  }

  /**
   * Computes the roles checked in the list and stores the result in
   * fCheckedRoles, notifying listeners if the checked set changed.
   */
  private void updateCheckedRoles() {

    // Failures are logged and swallowed. If they happen after fCheckedRoles is reset, it stays
    // null and getCheckedRoles reports no roles.
    try {

      // Selections are compared by role @id, so an event fires only when the set of checked ids
      // changes, not when the order changes or the same roles come back as new objects.
      Set<String> oldIds = Sets.newHashSet();
      if (fCheckedRoles != null) {
        for (IRole role : fCheckedRoles)
          oldIds.add(role.valueOf("@id"));
      }

      Set<String> newIds = Sets.newHashSet();

      fCheckedRoles = null;

      // compute the list of selected roles.
      Object[] objs = listViewer.getCheckedElements(); 
      fCheckedRoles = new IRole[objs != null ? objs.length : 0];
      for (int i = 0; i < fCheckedRoles.length; i++) {
        fCheckedRoles[i] = (IRole) objs[i];
      }

      for (IRole role : fCheckedRoles)
        newIds.add(role.valueOf("@id"));

      // notifies listeners if the selection changed
      if (!oldIds.equals(newIds)) {
        notifySelectionChanged(new SelectionChangedEvent());
      }

    } catch (Exception exception) {
      Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
    }
  }

  /**
   * Return the roles checked by the user in the current role list.
   * 
   * @return the roles checked by the user.
   */
  public IRole[] getCheckedRoles() {
    checkState();

    // Still null before the control is created.
    if (fCheckedRoles == null)
      return new IRole[0];

    // Returns the stored array itself, so changes made by the caller alter this part's state until
    // the next check change.
    return fCheckedRoles;
  }

  /**
   * Disposes this object and all allocated resources.
   */
  public void dispose() {
    // A second dispose throws. The finally block marks this part disposed even if clearing fails.
    checkState();
    try {
      fSelectionListeners.clear();
      fCheckedRoles = null;
      fContentProvider = null;
    } finally {
      disposed = true;
    }
  }

  /** Enable / disable this control. */
  public void setEnabled(boolean enabled) {
    // Calling this before createControl, or after dispose, only logs the resulting exception
    // instead of propagating it.
    try {
      checkState();

      listViewer.getControl().setEnabled(enabled);
      selectAllButton.setEnabled(enabled);
      deselectAllButton.setEnabled(enabled);
    } catch (Exception exception) {
      Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
    }
  }

  // -- Inner classes ------------------------------------------------------

  /**
   * Interface for role selection listeners. Implementers will receive
   * notifications when the role selection changes.
   */
  public interface ISelectionListener {

    /**
     * Receives event that the role selection changed.
     * 
     * @param event
     *          contains all information about the role selection event.
     */
    public void selectionChanged(SelectionChangedEvent event);
  }

  /**
   * The event that denotes that the role selection changed.
   */
  public static final class SelectionChangedEvent {

    public final long time;
    private String asString;

    private SelectionChangedEvent() {
      this.time = System.currentTimeMillis();
    }

    private String computeAsString() {
      return new StringBuilder().append(getClass().getSimpleName())
          .append(" {time=").append(time).append('}').toString();
    }

    @Override
    public String toString() {
      // Built lazily and cached, which is valid because the event is immutable.
      if (asString == null)
        asString = computeAsString();
      if (asString == null)
        asString = super.toString();
      return asString;
    }
  }

  /**
   * The list of listeners that need to be notified when the role selection
   * changes.
   */
  private final List<ISelectionListener> fSelectionListeners = Lists
      .newArrayList();

  /** Adds the specified listener to the listeners to be notified. */
  public final void addSelectionListener(ISelectionListener listener) {
    // Null and duplicate listeners are ignored, so each listener is notified at most once per
    // event.
    if (fSelectionListeners == null || listener == null
        || fSelectionListeners.contains(listener))
      return;
    fSelectionListeners.add(listener);
  }

  /** Removes the specified listener from the listeners to be notified. */
  public final void removeSelectionListener(ISelectionListener listener) {
    if (fSelectionListeners == null || listener == null
        || !fSelectionListeners.contains(listener))
      return;
    fSelectionListeners.remove(listener);
  }

  /** Notifies all the listeners about the specified event. */
  private final void notifySelectionChanged(SelectionChangedEvent event) {
    // Iterates over a copy, so a listener may add or remove listeners while being notified, and
    // one listener that throws is logged without stopping the others.
    for (ISelectionListener listener : Lists.newArrayList(fSelectionListeners)) {
      try {
        listener.selectionChanged(event);
      } catch (Exception exception) {
        Logs.logError(exception, exception.getLocalizedMessage(),
            WRUIPlugin.getDefault().getBundle());
      }
    }
  }

}
