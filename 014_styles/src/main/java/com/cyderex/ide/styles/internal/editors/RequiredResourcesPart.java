/*
 * Lays out a table part and the button part in a two-column panel and mediates between them: the
 * table reports selection changes, this class stores the selection and re-broadcasts it to its own
 * listeners, which include the button part. Subclasses supply the data side: the contextual and
 * available resource models, the current required resources, add and remove, and the read-only
 * state. Update and dispose are forwarded to both children, table first.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.StylesPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Part showing the required resources table together with its add/remove controls.
 */
abstract class RequiredResourcesPart extends AbstractResourcePart {

  protected final ResourcesPage fResourcesPage;
  
  private final RequiredResourcesTablePart fRequiredResourcesTablePart;
  private final RequiredResourcesControlPart fRequiredResourcesControlPart;
  
  /**
   * Null before the first read and after dispose; getSelectedRequiredResources turns null into an
   * empty set.
   */
  private Set<RequiredResource> selectedRequiredResources;
  
  RequiredResourcesPart(ResourcesPage resourcesPage) {
    this.fResourcesPage = Preconditions.checkNotNull(resourcesPage);
    // The control part registers itself as a selection listener in its constructor; the listener
    // list, although declared further down, is already initialized when this body runs.
    fRequiredResourcesTablePart = new RequiredResourcesTablePart(this);
    fRequiredResourcesControlPart = new RequiredResourcesControlPart(this);
    fRequiredResourcesTablePart.addRequiredTableSelectionListener(new RequiredResourcesTablePart.IRequiredTableSelectionListener() {
      @Override
      public void selectionChanged(RequiredResourcesTablePart.SelectionChangedEvent event) {
        // A null event or a null set is treated as an empty selection; since Set equality is by
        // content, a repeated identical selection notifies no one.
        Set<RequiredResource> newSelectedRequiredResources = (event != null)? 
            event.selectedRequiredResources 
            : null;
        
        if (newSelectedRequiredResources == null) {
          newSelectedRequiredResources = Collections.emptySet();
        }
        if (newSelectedRequiredResources.equals(getSelectedRequiredResources())) {
          return;
        }
        selectedRequiredResources = newSelectedRequiredResources;
        notifyRequiredResourcesSelectionChanged(
            new RequiredResourcesSelectionChangedEvent(
                selectedRequiredResources));
      }
    });
  }
  
  abstract ResourceModel getContextualResourceModel();
  abstract Collection<ResourceModel> getAvailableResourceModels();
  
  abstract void addRequiredResource(@Nonnull RequiredResource resource);
  abstract void removeRequiredResources(@Nonnull Set<RequiredResource> resources);
  abstract Collection<RequiredResource> getRequiredResourceCollection();
  
  abstract boolean isReadOnly();
  /**
   * Editable exactly when the subclass does not report read-only.
   */
  final boolean isEnabled() {
    return !isReadOnly();
  }
  
  @Nonnull
  Set<RequiredResource> getSelectedRequiredResources() {
    // Lazily replaces null with an immutable empty set so callers never need a null check.
    if (selectedRequiredResources == null) {
      selectedRequiredResources = Collections.emptySet();
    }
    return selectedRequiredResources;
  }
  
  @Override
  Composite createControlPanel(Composite parent, FormToolkit toolkit) {
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setFont(panel.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(panel);
    // Two columns put the table on the left and the buttons on the right, following the order of
    // the createControl calls below.
    GridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).applyTo(panel);
    fRequiredResourcesTablePart.createControl(panel, toolkit);
    fRequiredResourcesControlPart.createControl(panel, toolkit);
    return panel;
  }
  
  @Override
  void doDispose() {
    // State and listeners are cleared first; each child is disposed in its own try so a failure in
    // the table still lets the control part be disposed.
    selectedRequiredResources = null;
    requiredResourcesSelectionListeners.clear();
    try {
      fRequiredResourcesTablePart.dispose();
    } catch (Throwable exception) {
      Logs.logError(exception, StylesPlugin.getDefault().getBundle());
    }
    try {
      fRequiredResourcesControlPart.dispose();
    } catch (Throwable exception) {
      Logs.logError(exception, StylesPlugin.getDefault().getBundle());
    }
  }
  
  @Override
  void doUpdate() {
    // The table is refreshed before the buttons, whose enablement reads the selection.
    fRequiredResourcesTablePart.update();
    fRequiredResourcesControlPart.update();
  }

  /**
   * Forwards the name string to the table part, which decides how to select from it.
   */
  void selectedRequiredResources(String requiredResourceNames) {
    fRequiredResourcesTablePart.selectedRequiredResources(requiredResourceNames);
  }
  
  
  /*********************
   * LISTENERS STUFF ***
   *********************/

  private final List<IRequiredResourcesSelectionListener> requiredResourcesSelectionListeners = Lists.newArrayList();

  public final void addRequiredResourcesSelectionListener(IRequiredResourcesSelectionListener listener) {
    // Null listeners and duplicates are ignored, so each listener is notified at most once per
    // event.
    if (requiredResourcesSelectionListeners != null && listener != null) {
      if (!requiredResourcesSelectionListeners.contains(listener)) {
        requiredResourcesSelectionListeners.add(listener);
      }
    }
  }

  public final void removeRequiredResourcesSelectionListener(IRequiredResourcesSelectionListener listener) {
    if (requiredResourcesSelectionListeners != null && listener != null) {
      if (requiredResourcesSelectionListeners.contains(listener)) {
        requiredResourcesSelectionListeners.remove(listener);
      }
    }
  }

  private final void notifyRequiredResourcesSelectionChanged(RequiredResourcesSelectionChangedEvent event) {
    // Iterating over a copy lets listeners add or remove themselves during notification; each
    // listener's failure is logged so the rest still run.
    for (IRequiredResourcesSelectionListener listener : Lists.newArrayList(requiredResourcesSelectionListeners)) {
      try {
        listener.requiredResourcesSelectionChanged(event);
      } catch (Throwable exception) {
        Logs.logError(exception, exception.getLocalizedMessage(), StylesPlugin.getDefault().getBundle());
      }
    }
  }

  /**********************************
   * PUBLIC INTERFACES / EVENT BEANS 
   **********************************/

  public interface IRequiredResourcesSelectionListener {
    void requiredResourcesSelectionChanged(RequiredResourcesSelectionChangedEvent event);
  }

  /**
   * Immutable bean to notify changes of the required resources selection.
   */
  public static final class RequiredResourcesSelectionChangedEvent {
    /**
     * Only this class can create events; a null selection is rejected with an exception.
     */
    private RequiredResourcesSelectionChangedEvent(Set<RequiredResource> selectedRequiredResources) {
      this.selectedRequiredResources = Preconditions.checkNotNull(selectedRequiredResources);
    }
    /**
     * Timestamp taken when the event is constructed.
     */
    public final long time = System.currentTimeMillis();
    @Nullable 
    public final Set<RequiredResource> selectedRequiredResources;
    private String asString;
    private String computeAsString() {
      return
          getClass().getSimpleName()+ 
          " {time="+this.time+
          " selectedRequiredResources="+this.selectedRequiredResources+
          "}";
    }
    @Override
    public String toString() {
      // The string is built once and cached; every field it shows is final, so the cached text
      // stays accurate.
      if (asString == null) {
        asString = computeAsString();
      }
      if (asString == null) {
        asString = super.toString();
      }
      return asString;
    }
  }


}
