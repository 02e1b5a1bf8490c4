/*
 * Builds an editor page listing the tool versions in a single-column sorted table, with Add and
 * Remove buttons, a Remove context-menu entry and a Refresh button on the section toolbar.
 * fillBody builds the widgets and schedules the first load with asyncExec. refreshToolVersions
 * runs the retrieve operation in a modal context, shows its progress in the progress part, then
 * stores the result in toolVersions and makes it the table input. Adding and deleting each run a
 * store operation with a dialog and then reload the whole list. The refreshing flag drops any
 * refresh requested while one is running.
 */
package com.cyderex.ide.store.ui.editors;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.eclipse.ui.dialogs.ProgressResultPart;
import com.cyderex.commons.eclipse.ui.forms.Forms;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.ide.store.core.model.IToolVersion;
import com.cyderex.ide.store.ui.dialogs.ToolVersionNameValidator;
import com.cyderex.ide.store.ui.operations.StoreOperations;
import com.cyderex.ide.store.ui.viewers.StoreViewers;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * Every widget and action field is assigned in fillBody, so the methods that use them assume the
 * page body has already been built.
 */
final class ToolVersionsPage extends AbstractEditorPage {
  private TableViewer viewer;
  private IAction deleteAction;
  private IAction refreshAction;
  /**
   * Holds the list from the last successful load and is null after a failed or cancelled one. It
   * is handed to the name validator each time Add is clicked, so new names are checked against
   * this list.
   */
  private List<IToolVersion> toolVersions;
  private ProgressResultPart progressResultPart;
  private Button addButton;
  /**
   * True only while refreshToolVersions runs. A forked ModalContext.run keeps the UI event loop
   * going, so another refresh request can arrive before the first one ends.
   */
  private boolean refreshing;
  private Section section;

  ToolVersionsPage(FormEditor editor) {
    super(editor, "Tool Versions", "Tool Versions Management");
  }

  protected void fillBody(Composite body) {
    GridLayoutFactory.fillDefaults().applyTo(body);
    section = getToolkit().createSection(body,
        Section.DESCRIPTION | ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
    section.setText("All CydeRex Tool Versions");
    section.setDescription("Enumerate all the CydeRex tool versions.");
    section.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
    GridDataFactory.fillDefaults().grab(true, true).applyTo(section);
    GridLayoutFactory.fillDefaults().applyTo(section);
    Composite mainArea = getToolkit().createComposite(section);
    section.setClient(mainArea);
    getToolkit().paintBordersFor(mainArea);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(mainArea);
    // The two columns hold the table area and the button column side by side. The progress area
    // created later wraps onto a second row.
    GridLayoutFactory.swtDefaults().margins(4, 4).numColumns(2).applyTo(mainArea);
    createSectionToolbar(section, getToolkit());

    Composite tableArea = new Composite(mainArea, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(tableArea);

    // SWT.SINGLE limits the selection to one row, which matches the single-element lookups used
    // for Remove.
    Table table = new Table(tableArea, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    viewer = new TableViewer(table);
    viewer.setContentProvider(new ArrayContentProvider());
    viewer.setLabelProvider(StoreViewers.LABEL_PROVIDER);
    // A plain ViewerSorter orders the rows by the label text from the label provider.
    viewer.setSorter(new ViewerSorter());

    TableColumn versionCol = new TableColumn(table, SWT.LEFT);
    versionCol.setText("Version");

    deleteAction = new DeleteAction();

    MenuManager menuMgr = new MenuManager();
    // Because setRemoveAllWhenShown is true, the menu is emptied each time it opens and refilled
    // by fillContextMenu.
    IMenuListener listener = new IMenuListener() {
      @Override
      public void menuAboutToShow(IMenuManager menuMgr) {
        fillContextMenu(menuMgr);
      }
    };
    menuMgr.addMenuListener(listener);
    menuMgr.setRemoveAllWhenShown(true);
    Menu menu = menuMgr.createContextMenu(viewer.getTable());
    viewer.getTable().setMenu(menu);

    // A weight of 100 on the only column makes Version span the full table width as the table is
    // resized.
    TableColumnLayout tableLayout = new TableColumnLayout();
    tableArea.setLayout(tableLayout);
    tableLayout.setColumnData(versionCol, new ColumnWeightData(100));
    viewer.getTable().setMenu(menu);

    Composite buttonArea = new Composite(mainArea, SWT.NONE);
    GridDataFactory.fillDefaults().applyTo(buttonArea);
    GridLayoutFactory.fillDefaults().applyTo(buttonArea);
    addButton = new Button(buttonArea, SWT.PUSH);
    addButton.setText("Add...");
    GridDataFactory.fillDefaults().grab(true, false).applyTo(addButton);
    addButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The validator receives toolVersions as it stands at click time. On OK the entered name
        // is created and the table reloaded.
        InputDialog dialog = new InputDialog(section.getShell(), "Add Tool Version",
            "Enter the name of the new tool version:", "", new ToolVersionNameValidator(toolVersions));
        if (dialog.open() == InputDialog.OK) {
          addVersion(dialog.getValue());
        }
      }
    });

    final Button removeButton = new Button(buttonArea, SWT.PUSH);
    removeButton.setText("Remove");
    GridDataFactory.fillDefaults().grab(true, false).applyTo(removeButton);
    removeButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // When no tool version is resolved from the selection, the click does nothing.
        IToolVersion version = Objects2.as(Selections.getSingleElement(viewer.getSelection()), IToolVersion.class);
        if (version != null) {
          deleteVersion(version);
        }
      }
    });
    // Keeps Remove enabled only while the selection yields a tool version.
    viewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        IToolVersion version = Objects2.as(Selections.getSingleElement(viewer.getSelection()), IToolVersion.class);
        removeButton.setEnabled(version != null);
      }
    });
    // Setting the empty selection fires the listener above once, so Remove starts out disabled.
    viewer.setSelection(StructuredSelection.EMPTY);

    Composite progressArea = getToolkit().createComposite(mainArea, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, false).applyTo(progressArea);
    GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(true).applyTo(progressArea);

    progressResultPart = new ProgressResultPart(progressArea, false);
    GridDataFactory.fillDefaults().grab(true, false).applyTo(progressResultPart);

    // Deferring the first load lets fillBody return and the page appear before the retrieve
    // operation starts.
    body.getDisplay().asyncExec(new Runnable() {
      @Override
      public void run() {
        refreshToolVersions();
      }
    });
  }

  private FormToolkit getToolkit() {
    return getEditor().getToolkit();
  }

  /**
   * No global action ids are handled on this page, so the call has no effect.
   */
  protected void performGlobalAction(String actionId) {
  }

  private void fillContextMenu(IMenuManager manager) {
    addAction(manager, deleteAction);
  }

  /**
   * Disabled actions are left out of the menu instead of being shown greyed out.
   */
  private void addAction(IMenuManager manager, IAction... actions) {
    for (IAction action : actions) {
      if (action.isEnabled()) {
        manager.add(action);
      }
    }
  }

  private void refreshToolVersions() {
    // A refresh asked for while another is in progress is dropped, not queued.
    if (refreshing) {
      return;
    }

    try {
      refreshing = true;

      // The table is cleared first so stale rows are not shown during a slow load.
      viewer.setInput(ImmutableList.of());

      IOperationWithProgress<List<IToolVersion>> op = StoreOperations.newRetrieveToolVersionsOperation();
      // With fork set to true the operation runs off the UI thread while this thread keeps
      // dispatching events. The monitor shown by the progress part reports its progress.
      ModalContext.run(op, true, progressResultPart.showProgressPart(), section.getDisplay());

      // The editor may have been closed during the load, so the widgets are touched only if the
      // section still exists.
      if (!section.isDisposed()) {
        toolVersions = op.get();
        viewer.setInput(toolVersions);
        addButton.setEnabled(true);
      }
    } catch (InvocationTargetException e) {
      // After a failed load the list is dropped and Add is disabled, so no name can be validated
      // against an unknown list. The error is shown in the progress part.
      if (!section.isDisposed()) {
        addButton.setEnabled(false);
        toolVersions = null;
        progressResultPart.showErrorMessage(e);
      }
    } catch (InterruptedException e) {
      // A cancelled load also drops the list and blocks adding, and says so in the progress part.
      if (!section.isDisposed()) {
        addButton.setEnabled(false);
        toolVersions = null;
        progressResultPart.showErrorMessage(new InvocationTargetException(e,
            "Loading the tool versions was cancelled."));
      }
    } catch (SWTException e) {
      // Ignore
    } finally {
      // Cleared in finally so that a failed or cancelled load does not block later refreshes.
      refreshing = false;
    }
  }

  private void createSectionToolbar(Section section, FormToolkit toolkit) {
    ToolBarManager toolBarManager = Forms.addToolBar(section);
    refreshAction = new RefreshAction();
    toolBarManager.add(refreshAction);
    // Forces the toolbar to create its item for the action just added.
    toolBarManager.update(true);
  }

  /**
   * Reloads the table from the store. Clicks made while a load is running are ignored by the
   * refreshing flag.
   */
  private final class RefreshAction extends Action {
    public RefreshAction() {
      super("Refresh", CommonImage.REFRESH_TOOL.getDescriptor());
    }

    @Override
    public void run() {
      refreshToolVersions();
    }
  }

  /**
   * Context-menu twin of the Remove button, acting on the single selected tool version.
   */
  private final class DeleteAction extends Action {
    public DeleteAction() {
      super("Remove", CommonImage.DELETE.getDescriptor());
    }

    @Override
    public void run() {
      IToolVersion version = Objects2.as(Selections.getSingleElement(viewer.getSelection()), IToolVersion.class);
      if (version != null) {
        deleteVersion(version);
      }
    }
  }

  /**
   * Nothing happens unless the user confirms. After the removal operation the list is reloaded
   * from the store, so the table shows whatever the operation left.
   */
  private void deleteVersion(IToolVersion toolVersion) {
    if (MessageDialog.openConfirm(section.getShell(), "Confirm Delete",
        "Are you sure you want to delete the tool version " + toolVersion.getName() + "?")) {
      OperationRunner.runWithDialog(StoreOperations.newRemoveToolVersionOperation(toolVersion), section.getShell());
      refreshToolVersions();
    }
  }

  /**
   * The name has already passed the dialog's validator. After the create operation the table is
   * reloaded.
   */
  private void addVersion(String name) {
    OperationRunner.runWithDialog(StoreOperations.newCreateToolVersionOperation(name), section.getShell());
    refreshToolVersions();
  }
}
