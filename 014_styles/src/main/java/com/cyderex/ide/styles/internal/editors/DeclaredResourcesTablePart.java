/*
 * Shows the page's included resources in a single-column, multi-selection table and reports every
 * selection change to registered listeners as a set of ResourceModel. Rows are wrapper items whose
 * equality and hash come from the wrapped data. A fresh wrapper around a model therefore matches
 * the row already shown, which is how selection by name works. A separator row is placed among the
 * resources and is left out of selection events. The column width follows the table width on each
 * resize.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.ide.styles.StylesPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class DeclaredResourcesTablePart extends AbstractResourcesPagePart {

  static interface ITableItem<T> {

    public T getData();
  }

  /**
   * Equality and hash come from the label alone, so two separators with the same text are treated
   * as one row.
   */
  static final class SeparatorData {
    final String label;

    public SeparatorData(String label) {
      this.label = Preconditions.checkNotNull(label);
    }

    public final int hashCode() {
      return label.hashCode();
    }

    public final boolean equals(Object obj) {
      if (!(obj instanceof SeparatorData)) {
        return false;
      }
      SeparatorData data = (SeparatorData) obj;
      return data.label.equals(label);
    }
  }

  /**
   * Equality accepts any ITableItem and compares only the wrapped data. A new
   * ResourceModelTableItem for a model therefore equals the one the viewer already holds.
   */
  static abstract class AbstractTableItem<T> implements ITableItem<T> {

    private final T data;

    public AbstractTableItem(T data) {
      this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public final T getData() {
      return data;
    }

    public final int hashCode() {
      return data.hashCode();
    }

    public final boolean equals(Object obj) {
      if (!(obj instanceof ITableItem<?>)) {
        return false;
      }
      ITableItem<?> tableItem = (ITableItem<?>) obj;
      return tableItem.getData().equals(getData());
    }
  }

  static final class SeparatorTableItem extends AbstractTableItem<SeparatorData> {

    public SeparatorTableItem(@Nonnull SeparatorData separatorData) {
      super(separatorData);
    }
  }

  static final class ResourceModelTableItem extends AbstractTableItem<ResourceModel> {

    public ResourceModelTableItem(@Nonnull ResourceModel resourceModel) {
      super(resourceModel);
    }
  }

  private TableViewer fViewer;

  DeclaredResourcesTablePart(DeclaredResourcesPart declaredResourcesPart) {
    super(declaredResourcesPart.fResourcesPage);
  }

  @Override
  Composite createControlPanel(Composite parent, FormToolkit toolkit) {
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setFont(panel.getParent().getFont());
    GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
    GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(panel);
    // MULTI allows several rows to be selected at once, which feeds the multi-selection branch of
    // the button logic.
    fViewer = new TableViewer(panel, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
    fViewer.setLabelProvider(fResourcesPage.getResourceModelLabelProvider());
    fViewer.setContentProvider(new ArrayContentProvider());
    fViewer.setComparator(new ResourceModelTableComparator());
    fViewer.addSelectionChangedListener(new ISelectionChangedListener() {

      @Override
      public void selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent event) {
        notifySelection();
      }
    });
    final Table table = fViewer.getTable();
    GridDataFactory.fillDefaults().grab(true, true).hint(180, SWT.DEFAULT).applyTo(table);
    table.setHeaderVisible(false);
    table.setLinesVisible(false);
    final TableColumn column = new TableColumn(table, SWT.LEFT, 0);
    column.setResizable(false);
    column.setMoveable(false);
    table.addControlListener(new ControlAdapter() {

      @Override
      public void controlMoved(ControlEvent e) {
        super.controlResized(e);
      }

      @Override
      public void controlResized(ControlEvent e) {
        try {
          // Leaves 30 pixels of room and never goes below 20. For example, a 200-pixel table gives
          // a 170-pixel column, and a 40-pixel table gives 20.
          column.setWidth(Math.max(table.getBounds().width - 30, 20));
        } catch (Throwable exception) {
          Logs.logError(exception, StylesPlugin.getDefault().getBundle());
        }
      }
    });
    // Sends an initial event; since nothing is selected yet, it carries an empty set.
    notifySelection();
    return panel;
  }

  /**
   * Selects and reveals the included resource with the given name. Returns true only if the viewer
   * then holds exactly that one item.
   */
  boolean selectedResourceModel(String resourceName) {
    if (Strings.isNullOrEmpty(resourceName)) {
      Logs.logError("Cannot selecte a resource without name");
      return false;
    }
    ResourcesModel model = fResourcesPage.getResourcesModel();
    ResourceModel resourceModel = model.getIncludedResourceByName(resourceName);
    // An unknown name leaves the current selection untouched.
    if (resourceModel == null) {
      return false;
    }
    fViewer.setSelection(new StructuredSelection(new ResourceModelTableItem(resourceModel)), true);
    IStructuredSelection structuredSelection = Selections.toStructuredSelection(fViewer.getSelection());
    if (structuredSelection.size() == 1 && new ResourceModelTableItem(resourceModel).equals(structuredSelection.iterator().next())) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  void doDispose() {
    resTableSelectionListeners.clear();
  }

  @Override
  void doUpdate() {
    Preconditions.checkState(fViewer != null && !fViewer.getControl().isDisposed());

    ResourcesModel model = fResourcesPage.getResourcesModel();
    // A hash set drops items whose data are equal. Display order comes from the comparator, not
    // from insertion order.
    Collection<ITableItem<?>> items = Sets.newHashSet();

    // The separator row is always present, even when the model has no included resources.
    items.add(new SeparatorTableItem(new SeparatorData("----- Inherited -----")));
    for (ResourceModel resourceModel : model.getIncludedResources()) {
      items.add(new ResourceModelTableItem(resourceModel));
    }

    fViewer.setInput(Collections.unmodifiableCollection(items));
  }

  /**
   * Immutable snapshot of a selection change; time is the creation time in milliseconds.
   */
  public static final class SelectionChangedEvent {

    public final long time;

    @Nullable
    public final Set<ResourceModel> selectedResourceModels;

    private String asString;

    private SelectionChangedEvent(Set<ResourceModel> selectedResourceModels) {
      this.time = System.currentTimeMillis();
      this.selectedResourceModels = Preconditions.checkNotNull(selectedResourceModels);
    }

    @SuppressWarnings("boxing")
    private String computeAsString() {
      return new StringBuilder(getClass().getSimpleName()).append(" {" + "time=")
          .append(time)
          .append(" resources=") //$NON-NLS-1$
          .append(selectedResourceModels)
          .append("}").toString(); //$NON-NLS-1$
    }

    @Override
    public String toString() {
      // The string form is computed once and cached on first use.
      if (asString == null) {
        asString = computeAsString();
      }
      if (asString == null) {
        asString = super.toString();
      }
      return asString;
    }
  }

  public static interface IResTableSelectionListener {

    public void selectionChanged(SelectionChangedEvent event);
  }

  /**
   * Registration ignores null and duplicate listeners, so each listener is called at most once per
   * event.
   */
  private final List<IResTableSelectionListener> resTableSelectionListeners = Lists.newArrayList();

  public final void addResTableSelectionListener(IResTableSelectionListener listener) {
    if (this.resTableSelectionListeners == null || listener == null || this.resTableSelectionListeners.contains(listener)) {
      return;
    }
    this.resTableSelectionListeners.add(listener);
  }

  public final void removeResTableSelectionListener(IResTableSelectionListener listener) {
    if (this.resTableSelectionListeners == null || listener == null || !this.resTableSelectionListeners.contains(listener)) {
      return;
    }
    this.resTableSelectionListeners.remove(listener);
  }

  private final void notifySelectionChanged(final SelectionChangedEvent event) {
    // Iterating over a copy lets listeners add or remove listeners during notification. A failing
    // listener is logged and does not stop the remaining ones.
    for (IResTableSelectionListener listener : Lists.newArrayList(resTableSelectionListeners)) {
      try {
        listener.selectionChanged(event);
      } catch (Throwable exception) {
        Logs.logError(exception, exception.getLocalizedMessage(), StylesPlugin.getDefault().getBundle());
      }
    }
  }

  private final void notifySelection() {
    Set<ResourceModel> selectedResourceModels = Sets.newHashSet();
    // Before the viewer is created, or after it is disposed, the event carries an empty set.
    if (fViewer != null && !fViewer.getControl().isDisposed()) {
      IStructuredSelection structuredSelection = Selections.toStructuredSelection(fViewer.getSelection());
      for (Iterator<?> iter = structuredSelection.iterator(); iter.hasNext();) {
        // Every viewer element is an ITableItem because doUpdate supplies only those. Separator
        // items are then skipped by the instanceof check below.
        ITableItem<?> tableItem = (ITableItem<?>) iter.next();
        Object data = tableItem != null ? tableItem.getData() : null;
        if (data instanceof ResourceModel) {
          selectedResourceModels.add((ResourceModel) data);
        }
      }
    }
    SelectionChangedEvent event = new SelectionChangedEvent(selectedResourceModels);
    notifySelectionChanged(event);
  }
}
