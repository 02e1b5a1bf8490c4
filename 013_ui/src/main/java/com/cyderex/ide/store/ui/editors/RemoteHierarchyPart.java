/*
 * Shows the remote store model as a tree of stores, items and versions inside a form section, and
 * offers role-dependent actions on the selected element through a context menu, a section toolbar
 * and two public action lists. The tree content provider reads the shared store model from
 * StoreCore and listens for model and credential changes, refreshing the tree on the display
 * thread. Each action decides its own enablement from the single selected element, the current
 * store role and the element's edit status. Most actions run a confirm dialog, then a remote
 * operation with a progress dialog, then refreshStores to reload the model. refreshStores and the
 * model listener share one ProgressResultPart, which reports loading progress or the load failure.
 */
package com.cyderex.ide.store.ui.editors;

import static com.cyderex.commons.base.Objects2.as;

import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.eclipse.ui.dialogs.ProgressResultPart;
import com.cyderex.commons.eclipse.ui.dialogs.TreeSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.forms.Forms;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.commons.eclipse.ui.operations.OperationResult;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.eclipse.ui.viewers.AbstractTreeContentProvider;
import com.cyderex.commons.eclipse.ui.viewers.BasicLabelProvider;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.eclipse.ui.wizards.Wizards;
import com.cyderex.ide.store.core.IStoreCredentialsListener;
import com.cyderex.ide.store.core.IStoreModelListener;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.StoreModel;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.core.model.IAuthorization.Role;
import com.cyderex.ide.store.core.model.IDescription;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IStore;
import com.cyderex.ide.store.core.model.IStoreElement;
import com.cyderex.ide.store.core.model.IToolVersion;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.IVersion.EditStatus;
import com.cyderex.ide.store.core.validators.StoreValidators;
import com.cyderex.ide.store.ui.StoreUI;
import com.cyderex.ide.store.ui.dialogs.ItemCreatedDialog;
import com.cyderex.ide.store.ui.dialogs.RejectDialog;
import com.cyderex.ide.store.ui.graphics.StoreImage;
import com.cyderex.ide.store.ui.operations.StoreOperations;
import com.cyderex.ide.store.ui.viewers.StoreViewers;
import com.cyderex.ide.store.ui.wizards.EditStoreItemWizard;
import com.cyderex.ide.store.ui.wizards.EditStoreVersionWizard;
import com.cyderex.ide.store.ui.wizards.InstallStoreItemWizard;
import com.cyderex.ide.store.ui.wizards.NewStoreItemWizard;
import com.cyderex.ide.store.ui.wizards.NewStoreVersionWizard;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.IModelUpdateSession;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Section part that owns the tree viewer, the action objects and the toolbar; every action's run
 * and isEnabled read the viewer field, which the constructor assigns before any action is created.
 */
final class RemoteHierarchyPart extends SectionPart {
    private TreeViewer viewer;
    private IAction installAction;
    /**
     * Menu variants of the add-item actions, enabled only while a store is selected; they are kept
     * apart from the toolbar variants because each action object carries one enablement rule.
     */
    private List<IAction> addItemMenuActions;
    /**
     * Toolbar variants, created with alwaysEnabled set, so the toolbar buttons stay active
     * whatever the selection.
     */
    private List<IAction> addItemToolBarActions;
    private IAction addVersionAction;
    private IAction deleteAction;
    private IAction editAction;
    private IAction submitAction;
    private IAction reopenForEditAction;
    private IAction approveAction;
    private IAction rejectAction;
    private IAction refreshAction;
    private IAction validateAction;
    /**
     * Kept so refreshTreeAndActions can re-read every toolbar item's enablement after a role or
     * login change.
     */
    private ToolBarManager toolBarManager;
    /**
     * Shared by refreshStores, which shows progress in it, and by the store model listener, which
     * switches it to an error message on a failed load or back to the progress view when loading
     * is done.
     */
    private final ProgressResultPart progressResultPart;

    public RemoteHierarchyPart(FormToolkit toolkit, Composite parent) {
        // The section is created expanded, with a title bar and a description line; its client
        // composite holds the tree and, under it, the progress part.
        super(toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED));
        getSection().setText("CydeRex Add-ons");
        getSection().setDescription("Enumerate all the items.");
        GridDataFactory.fillDefaults().grab(true, true).applyTo(getSection());

        Composite mainArea = toolkit.createComposite(getSection());
        getSection().setClient(mainArea);
        toolkit.paintBordersFor(mainArea);
        // One column, so the tree and the progress part, created in that order, stack vertically.
        GridLayoutFactory.swtDefaults().margins(4, 4).numColumns(1).applyTo(mainArea);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mainArea);

        viewer = new TreeViewer(mainArea, SWT.H_SCROLL | SWT.V_SCROLL | toolkit.getBorderStyle());
        // The tree takes its size hint from Dialogs.defaultSize and grabs extra space in both
        // directions, while the progress part later grabs only horizontally.
        GridDataFactory.fillDefaults().hint(Dialogs.defaultSize(viewer)).grab(true, true).applyTo(viewer.getTree());
        viewer.setContentProvider(new ViewContentProvider());
        viewer.setLabelProvider(ViewLabelProvider.INSTANCE);
        // Level 2 opens the invisible root and the stores beneath it, so each store's items show
        // at once while versions stay collapsed until the user opens an item.
        viewer.setAutoExpandLevel(2);
        viewer.setComparator(StoreViewers.VIEWER_COMPARATOR);
        // The input is the shared StoreModel from StoreCore; ViewContentProvider.getChildren turns
        // it into stores, or into a loading placeholder while loading.
        viewer.setInput(StoreCore.getDefault().getStoreModel());
        // ViewFilter hides items the current role may not see; stores, versions and placeholders
        // pass through.
        viewer.addFilter(new ViewFilter());
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                Object selectedObj = Selections.getSingleElement(event.getSelection());
                // Only StoreException elements react; double-clicking a store, item or version
                // does nothing here.
                if (selectedObj instanceof StoreException) {
                    // Show exceptions on double-click
                    ErrorDialog dialog = new ErrorDialogBuilder()
                            .title("Error")
                            .exception((StoreException) selectedObj)
                            .shell(Workbenches.getActiveShell())
                            .build();
                    dialog.open();
                }
            }
        });
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent e) {
                // Forwarding the selection to the managed form lets other parts of the same form
                // follow the tree's selection.
                getManagedForm().fireSelectionChanged(RemoteHierarchyPart.this, e.getSelection());
            }
        });
        installAction = new InstallAction();
        addItemMenuActions = Lists.newArrayList();
        addItemToolBarActions = Lists.newArrayList();
        // Each resource type that StoreCore supports, except UNKNOWN, gets two actions: a menu one
        // that needs a selected store and a toolbar one that is always enabled. With three
        // supported types, that makes six AddItemAction objects.
        for (final IItem.ResourceType resType : IItem.ResourceType.values()) {
            if (StoreCore.isSupported(resType) && resType != IItem.ResourceType.UNKNOWN) {
                addItemMenuActions.add(new AddItemAction(resType, false));
                addItemToolBarActions.add(new AddItemAction(resType, true));
            }
        }
        addVersionAction = new AddVersionAction();
        editAction = new EditAction();
        submitAction = new SubmitAction();
        reopenForEditAction = new ReopenForEditAction();
        deleteAction = new DeleteAction();
        approveAction = new ApproveAction();
        rejectAction = new RejectAction();
        validateAction = new ValidateAction();
        refreshAction = new RefreshAction();
        // The context menu is rebuilt each time it opens: the listener calls fillContextMenu, and
        // setRemoveAllWhenShown clears the previous contents first, so enablement is checked
        // against the selection at that moment.
        MenuManager popupMenuManager = new MenuManager();
        IMenuListener listener = new IMenuListener() {
            public void menuAboutToShow(IMenuManager menuMgr) {
                fillContextMenu(menuMgr);
            }
        };
        popupMenuManager.addMenuListener(listener);
        popupMenuManager.setRemoveAllWhenShown(true);
        Menu menu = popupMenuManager.createContextMenu(viewer.getTree());
        viewer.getTree().setMenu(menu);
        // Created after the tree so the one-column layout places it underneath.
        progressResultPart = new ProgressResultPart(mainArea, false);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(progressResultPart);
        // Must run after the add-item toolbar actions and refreshAction are assigned, because
        // createSectionToolbar adds those fields to the toolbar.
        toolBarManager = createSectionToolbar(getSection(), toolkit);

    }

    /**
     * Builds the section's title toolbar: a separator, the always-enabled add-item actions,
     * another separator and the refresh action. update(true) makes the toolbar create its controls
     * now.
     */
    private ToolBarManager createSectionToolbar(Section section, FormToolkit toolkit) {
        ToolBarManager toolBarManager = Forms.addToolBar(section);
        toolBarManager.add(new Separator());
        for (IAction action : addItemToolBarActions) {
            toolBarManager.add(action);
        }
        toolBarManager.add(new Separator());
        toolBarManager.add(refreshAction);
        toolBarManager.update(true);
        return toolBarManager;
    }

    /**
     * Only enabled actions are added, so the menu lists what applies to the current selection and
     * role instead of showing disabled entries. Separators split the groups: add and install, add
     * version, manager review, the publisher edit workflow, and delete.
     */
    private void fillContextMenu(IMenuManager manager) {
        for (IAction action : addItemMenuActions) {
            addAction(manager, action);
        }
        addAction(manager, installAction);
        manager.add(new Separator());
        addAction(manager, addVersionAction);
        manager.add(new Separator());
        addAction(manager, approveAction);
        addAction(manager, rejectAction);
        addAction(manager, validateAction);
        manager.add(new Separator());
        addAction(manager, editAction);
        addAction(manager, submitAction);
        addAction(manager, reopenForEditAction);
        manager.add(new Separator());
        addAction(manager, deleteAction);
    }

    /**
     * Calls isEnabled directly; each action overrides it to compute enablement from the current
     * selection and role, so no stored enabled flag is consulted.
     */
    private void addAction(IMenuManager manager, IAction action) {
        if (action.isEnabled()) {
            manager.add(action);
        }
    }

    /**
     * Entry point for workbench global action ids. Only the delete id is handled; it is routed to
     * deleteAction.run, which acts on the selected version or item. Other ids are ignored.
     */
    void performGlobalAction(String id) {
        if (ActionFactory.DELETE.getId().equals(id)) {
            deleteAction.run();
        }
    }

    /**
     * Starts a reload of the store model, then blocks the caller until the wait-for-loading
     * operation ends. ModalContext.run with fork true runs the operation on another thread, keeps
     * the display's event loop running and reports progress in the progress part. Callers depend
     * on this wait so that the model holds the reloaded stores when refreshStores returns.
     */
    private void refreshStores() {
        StoreCore.getDefault().getStoreModel().loadStores();
        IOperationWithProgress<Void> op = StoreOperations.newWaitForStoreLoadingOperation();
        try {
            ModalContext.run(op, true, progressResultPart.showProgressPart(), getSection().getDisplay());
        } catch (InterruptedException | InvocationTargetException e) {
            // operation was canceled or failed. Swallows exception.
        }
    }

    /**
     * Linear search over every store's items for a matching id. Returns the first match, or null
     * when no loaded store has that item, for example when the reload did not include it.
     */
    private IItem findItemInTree(int id) {
        for (IStore store : StoreCore.getDefault().getStoreModel().getStores()) {
            for (IItem item : store.getItemList()) {
                if (id == item.getId()) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Installs the selected version through InstallStoreItemWizard.
     */
    private final class InstallAction extends Action {
        private InstallAction() {
            super("Install...", CommonImage.INSTALL_TOOL.getDescriptor());
        }

        public void run() {
            IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
            // SearchResultItem.checkPredefinedProjects runs first; the wizard opens only when a
            // version is selected and that check returns true.
            if (version != null && SearchResultItem.checkPredefinedProjects(version, Workbenches.getActiveShell())) {
                Wizards.openDialog(Workbenches.getActiveShell(), new InstallStoreItemWizard(version));
            }
        }

        /**
         * Enabled only for a single selected version that reports a binary; items, stores and
         * multi-selections disable it.
         */
        public boolean isEnabled() {
            IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
            return version != null && version.hasBinary();
        }
    }

    /**
     * Creates a new item of one resource type through NewStoreItemWizard and can go straight on to
     * adding its first version.
     */
    private final class AddItemAction extends Action {
        private IItem.ResourceType resType;
        private boolean alwaysEnabled;

        /**
         * The label and tooltip come from the resource type's enum name in capitalized words, and
         * the icon is that type's image with the 'new' overlay.
         */
        AddItemAction(IItem.ResourceType resType, boolean alwaysEnabled) {
            super(String.format("Add %s...", Enums2.toString(resType, WordFormat.CAPITALIZED_WORDS)),
                    StoreViewers.getImageProvider(resType).getDescriptor(null, CommonImage.NEW_OVR, null, null)
            );
            setToolTipText(String.format("Add %s", Enums2.toString(resType, WordFormat.CAPITALIZED_WORDS)));
            this.resType = resType;
            this.alwaysEnabled = alwaysEnabled;
        }

        public void run() {
            // When checkPublisherProfile returns false, the action stops before any wizard opens.
            if (!StoreUI.getDefault().checkPublisherProfile(Workbenches.getActiveShell())) {
                return;
            }
            NewStoreItemWizard wizard = new NewStoreItemWizard(resType);
            if (Wizards.openDialog(Workbenches.getActiveShell(), wizard) == Window.OK) {
                // A return code of YES_ID from ItemCreatedDialog is taken as a request to add a version
                // right away.
                boolean addVersion = new ItemCreatedDialog(Workbenches.getActiveShell(), resType).open() == IDialogConstants.YES_ID;
                // The reload must finish before findItemInTree, which reads the store model, can
                // see the new item.
                refreshStores();
                if (addVersion) {
                    // The wizard reports the id of the item it created; if that id is not found in
                    // the reloaded stores, the version step is skipped without a message.
                    IItem newItem = findItemInTree(wizard.getNewItemId());
                    if (newItem != null) {
                        // Selecting the new item first matters because addVersionAction reads its
                        // target item from the viewer selection.
                        viewer.setSelection(new StructuredSelection(newItem));
                        addVersionAction.run();
                    }
                }
            }
        }

        /**
         * Toolbar instances return true unconditionally; menu instances need a single selected
         * store.
         */
        public boolean isEnabled() {
            if (alwaysEnabled) {
                return true;
            }
            IStore store = as(Selections.getSingleElement(viewer), IStore.class);
            if (store != null) {
                return true;
            }
            return false;
        }

        /**
         * Returns the action's label text.
         */
        public String toString() {
            return super.getText();
        }
    }

    /**
     * Adds a version to the selected item: it fetches the next ordinal number and the list of tool
     * versions, then opens NewStoreVersionWizard with both.
     */
    private final class AddVersionAction extends Action {
        private AddVersionAction() {
            super("Add Version...", StoreImage.VERSION.getDescriptor(null, CommonImage.NEW_OVR, null, null));
        }

        public void run() {
            IItem item = as(Selections.getSingleElement(viewer.getSelection()), IItem.class);
            if (item != null) {
                // Each remote call runs in its own progress dialog. A failed or cancelled call
                // ends the action before the next one starts, so the wizard opens only when both
                // calls succeed.
                IOperationWithProgress<Integer> nextOrdinalOp = StoreOperations.newRetrieveNextOrdinalNumberOperation(item.getId());
                OperationResult<Integer> nextOrdinalResult = OperationRunner.runWithDialog(nextOrdinalOp, getSection().getShell());
                if (nextOrdinalResult.isOk()) {
                    int nextOrdinal = nextOrdinalOp.get();
                    IOperationWithProgress<List<IToolVersion>> retrieveToolVersionsOp = StoreOperations
                            .newRetrieveToolVersionsOperation();
                    OperationResult<List<IToolVersion>> retrieveToolVersionsResult = OperationRunner.runWithDialog(
                            retrieveToolVersionsOp, getSection().getShell());
                    if (retrieveToolVersionsResult.isOk()) {
                        List<IToolVersion> toolVersions = retrieveToolVersionsOp.get();
                        if (Wizards.openDialog(Workbenches.getActiveShell(), new NewStoreVersionWizard(item, nextOrdinal, toolVersions))
                                == Window.OK) {
                            // The tree reloads only after the wizard finishes with OK; cancelling
                            // leaves the tree as it was.
                            refreshStores();
                        }
                    }
                }
            }
        }

        /**
         * Needs a single selected item and the PUBLISHER role; managers and other roles never see
         * it.
         */
        public boolean isEnabled() {
            IItem item = as(Selections.getSingleElement(viewer.getSelection()), IItem.class);
            if (item != null && StoreCore.getDefault().getStoreRole() == Role.PUBLISHER) {
                return true;
            }
            return false;
        }
    }

    /**
     * Edits either the selected item, through EditStoreItemWizard on a detached object, or the
     * selected version, through EditStoreVersionWizard after loading the tool versions. The item
     * branch is checked first.
     */
    private final class EditAction extends Action {
        private EditAction() {
            super("Edit...", CommonImage.EDIT.getDescriptor());
        }

        public void run() {
            IItem item = as(Selections.getSingleElement(viewer), IItem.class);
            if (item != null) {
                // The temp-to-real property moves below are made on tempItem, not on the selected
                // tree element.
                IItem tempItem = (IItem) item.createDetachedCopy();
                try {
                    // All property copies and the description update run inside one update session
                    // of tempItem's document; endUpdate in the finally block closes the session
                    // even when a copy throws.
                    IModelUpdateSession session = tempItem.getDocument().startUpdate();
                    // Each call moves a Temp property value into its published counterpart, but
                    // only when the temp value is non-empty; a null or empty temp value leaves the
                    // target as it was. Example: a TempName of 'Foo' is written into Name, a
                    // TempName of '' is not.
                    copyProperty(tempItem, IItem.TempName.class, IItem.Name.class, session);
                    copyProperty(tempItem, IItem.TempImageData.class, IItem.ImageData.class, session);
                    copyProperty(tempItem, IItem.TempThumbnailData.class, IItem.ThumbnailData.class, session);
                    copyProperty(tempItem, IItem.TempScreenshots.class, IItem.Screenshots.class, session);
                    copyProperty(tempItem, IItem.TempTags.class, IItem.Tags.class, session);
                    updateDescription(tempItem);
                } finally {
                    tempItem.getDocument().endUpdate();
                }
                // The wizard receives tempItem, and the tree reloads only when the wizard returns
                // OK.
                if (Wizards.openDialog(Workbenches.getActiveShell(), new EditStoreItemWizard(tempItem)) == Window.OK) {
                    refreshStores();
                }
            } else {
                IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
                if (version != null) {
                    // Versions need the tool version list for the wizard, which is loaded with a
                    // progress dialog; a failure or cancel stops the action here.
                    IOperationWithProgress<List<IToolVersion>> op = StoreOperations.newRetrieveToolVersionsOperation();
                    OperationResult<List<IToolVersion>> result = OperationRunner.runWithDialog(op, getSection().getShell());
                    if (result.isOk()) {
                        List<IToolVersion> toolVersions = result.get();
                        if (Wizards.openDialog(Workbenches.getActiveShell(),
                                new EditStoreVersionWizard(version, toolVersions)) == Window.OK) {
                            refreshStores();
                        }
                    }
                }
            }
        }

        /**
         * Reads the source property as a string and writes it to the target property through the
         * given session; skipped when the string is null or empty.
         */
        private void copyProperty(IItem item, Class<? extends IModelProperty> source, Class<? extends IModelProperty> target,
                                  IModelUpdateSession session) {
            String value = item.getStringValue(source);
            if (!Strings.isNullOrEmpty(value)) {
                session.setProperty(item, target, value);
            }
        }

        /**
         * Copies the item's temporary description text into its description object, creating and
         * attaching one when the item has none. The text is set through the session returned by
         * getUpdateSession; run calls this method between startUpdate and endUpdate.
         */
        private void updateDescription(IItem item) {
            String tempDescriptionText = item.getTempDescriptionText();
            // Only a non-empty temporary text is written; an empty one leaves the existing
            // description untouched.
            if (!tempDescriptionText.equals("")) { //$NON-NLS-1$
                // text has changed
                IDescription descr = item.getDescription();
                if (descr == null) {
                    // create description
                    descr = item.getDocument().create(IDescription.class);
                    item.setDescription(descr);
                }
                // update description's text
                item.getDocument().getUpdateSession().setText(descr, tempDescriptionText);
            }
        }

        /**
         * With an item selected, enabled for any PUBLISHER. With a version selected, enabled for a
         * PUBLISHER only when the version's status is EDITABLE or REJECTED; a SUBMITTED version,
         * for example, cannot be edited. Managers never get this action.
         */
        public boolean isEnabled() {
            IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
            IItem item = as(Selections.getSingleElement(viewer), IItem.class);
            if (item != null) {
                if (StoreCore.getDefault().getStoreRole() == Role.PUBLISHER) {
                    return true;
                }
            } else if (version != null) {
                if (StoreCore.getDefault().getStoreRole() == Role.PUBLISHER) {
                    if (version.getEditStatus() == EditStatus.EDITABLE) {
                        return true;
                    }
                    if (version.getEditStatus() == EditStatus.REJECTED) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Moves the selected version into the approval process after the user confirms.
     */
    private final class SubmitAction extends Action {
        private SubmitAction() {
            super("Submit for Approval", StoreImage.SUBMIT_FOR_APPROVAL_TOOL.getDescriptor());
        }

        public void run() {
            IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
            if (version != null) {
                // Short-circuit order: the remote submit runs only after the confirm dialog
                // returns true, and the refresh and success message follow only when that
                // operation reports OK.
                if (MessageDialog.openConfirm(getSection().getShell(), "Confirm Submission",
                        "Submitting this version for approval will make it non-editable until the approval process ending.\n\nOk to Submit it for Approval?")
                        && OperationRunner.runWithDialog(StoreOperations.newSubmitForApprovalVersionOperation(version), getSection()
                        .getShell()).isOk()) {
                    refreshStores();
                    MessageDialog.openInformation(getSection().getShell(), "Success", "Version successfully submitted for approval");
                }
            }
        }

        /**
         * Uses the same status rule as editing a version: EDITABLE or REJECTED, and only for a
         * PUBLISHER. A SUBMITTED version is instead handled by ReopenForEditAction, and by approve
         * and reject for managers.
         */
        public boolean isEnabled() {
            IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
            if (version != null && (version.getEditStatus() == EditStatus.EDITABLE || version.getEditStatus() == EditStatus.REJECTED)) {
                if (StoreCore.getDefault().getStoreRole() == Role.PUBLISHER) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Pulls a submitted version back out of approval after confirmation.
     */
    private final class ReopenForEditAction extends Action {
        private ReopenForEditAction() {
            super("Reopen for Edit", StoreImage.REOPEN_FOR_EDIT_TOOL.getDescriptor());
        }

        public void run() {
            IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
            if (version != null) {
                // The remote call runs only when the user confirms; the refresh and success
                // message follow only when it returns OK.
                if (MessageDialog
                        .openConfirm(getSection().getShell(), "Confirm",
                                "Reopening this version for editing will interrupt the approval process.\n\nOk to make this version as Editable?")
                        && OperationRunner.runWithDialog(StoreOperations.newReopenForEditVersionOperation(version), getSection().getShell())
                        .isOk()) {
                    refreshStores();
                    MessageDialog.openInformation(getSection().getShell(), "Success", "Version successfully reopened for editing");
                }
            }
        }

        /**
         * The inverse of SubmitAction's rule: only SUBMITTED versions, and only for a PUBLISHER.
         */
        public boolean isEnabled() {
            IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
            if (version != null && version.getEditStatus() == EditStatus.SUBMITTED) {
                if (StoreCore.getDefault().getStoreRole() == Role.PUBLISHER) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Permanently removes the selected version or item after confirmation; it is also reached
     * through performGlobalAction for the workbench delete command.
     */
    private final class DeleteAction extends Action {
        private DeleteAction() {
            super("Delete", CommonImage.DELETE.getDescriptor());
        }

        /**
         * A version selection is checked before an item selection; with neither selected, nothing
         * happens.
         */
        public void run() {
            IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
            if (version != null) {
                deleteVersion(version);
            } else {
                IItem item = as(Selections.getSingleElement(viewer), IItem.class);
                if (item != null) {
                    deleteItem(item);
                }
            }
        }

        /**
         * The confirm text names the version. The remove operation, refresh and success message
         * follow only after confirmation and only when the operation succeeds.
         */
        private void deleteVersion(IVersion version) {
            if (MessageDialog.openConfirm(getSection().getShell(), "Confirm Delete",
                    "Are you sure you want to permanently delete version '" + version.getName() + "'?")
                    && OperationRunner.runWithDialog(StoreOperations.newRemoveVersionOperation(version), getSection().getShell()).isOk()) {
                refreshStores();
                MessageDialog.openInformation(getSection().getShell(), "Success", "Version successfully removed");
            }
        }

        private void deleteItem(IItem item) {
            if (MessageDialog.openConfirm(getSection().getShell(), "Confirm Delete",
                    "Are you sure you want to permanently delete item '" + item.getName() + "'?")
                    && OperationRunner.runWithDialog(StoreOperations.newRemoveItemOperation(item), getSection().getShell()).isOk()) {
                refreshStores();
                MessageDialog.openInformation(getSection().getShell(), "Success", "Item successfully removed");
            }
        }

        /**
         * Enabled for MANAGER and PUBLISHER alike on a single selected version or item; stores and
         * other roles are excluded.
         */
        public boolean isEnabled() {
            IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
            IItem item = as(Selections.getSingleElement(viewer), IItem.class);
            if (version != null || item != null) {
                if (StoreCore.getDefault().getStoreRole() == Role.MANAGER || StoreCore.getDefault().getStoreRole() == Role.PUBLISHER) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Manager approval of a pending item or a submitted version.
     */
    private final class ApproveAction extends Action {
        private ApproveAction() {
            super("Approve", CommonImage.FILE.getDescriptor(null, CommonImage.COMPLETED_OVR, null, null));
        }

        public void run() {
            // An item selection is checked before a version selection, the reverse of
            // DeleteAction's order.
            IItem item = as(Selections.getSingleElement(viewer), IItem.class);
            if (item != null) {
                approveItem(item);
            } else {
                IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
                if (version != null) {
                    approveVersion(version);
                }
            }
        }

        /**
         * Confirm, run the approve operation with a progress dialog, then reload and report; a
         * cancel or a failure leaves the tree untouched.
         */
        private void approveItem(IItem item) {
            if (MessageDialog.openConfirm(getSection().getShell(), "Confirm Approval", "Are you sure you want to approve the item?")
                    && OperationRunner.runWithDialog(StoreOperations.newApproveItemOperation(item), getSection().getShell()).isOk()) {
                refreshStores();
                MessageDialog.openInformation(getSection().getShell(), "Success", "Item successfully approved");
            }
        }

        private void approveVersion(IVersion version) {
            if (MessageDialog.openConfirm(getSection().getShell(), "Confirm Approval", "Are you sure you want to approve the version?")
                    && OperationRunner.runWithDialog(StoreOperations.newApproveVersionOperation(version), getSection().getShell()).isOk()) {
                refreshStores();
                MessageDialog.openInformation(getSection().getShell(), "Success", "Version successfully approved");
            }
        }

        /**
         * Only for the MANAGER role: an item counts when its item edit status is PENDING, a
         * version when its status is SUBMITTED. Example: a manager selecting an EDITABLE version
         * sees no Approve entry, and a publisher never sees one.
         */
        public boolean isEnabled() {
            IItem item = as(Selections.getSingleElement(viewer), IItem.class);
            IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
            if (StoreCore.getDefault().getStoreRole() == Role.MANAGER) {
                if (item != null) {
                    if (item.getEditStatus() == IItem.EditStatus.PENDING) {
                        return true;
                    }
                }
                if (version != null) {
                    if (version.getEditStatus() == EditStatus.SUBMITTED) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Manager rejection, with a reason entered in RejectDialog and passed to the reject operation.
     */
    private final class RejectAction extends Action {
        private RejectAction() {
            super("Reject", CommonImage.FILE.getDescriptor(null, CommonImage.ERROR_OVR, null, null));
        }

        public void run() {
            IItem item = as(Selections.getSingleElement(viewer), IItem.class);
            if (item != null) {
                rejectItem(item);
            } else {
                IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
                if (version != null) {
                    rejectVersion(version);
                }
            }
        }

        private void rejectItem(IItem item) {
            // The dialog is built with the string 'item' here and 'version' in rejectVersion; the
            // reason is read from it only after it returns OK.
            RejectDialog rejectDialog = new RejectDialog(getSection().getShell(), "item");
            if (rejectDialog.open() == Window.OK
                    && OperationRunner.runWithDialog(StoreOperations.newRejectItemOperation(item, rejectDialog.getRejectionReason()),
                    getSection().getShell()).isOk()) {
                refreshStores();
                MessageDialog.openInformation(getSection().getShell(), "Success", "Item successfully rejected");
            }
        }

        private void rejectVersion(IVersion version) {
            RejectDialog rejectDialog = new RejectDialog(getSection().getShell(), "version");
            if (rejectDialog.open() == Window.OK
                    && OperationRunner.runWithDialog(
                    StoreOperations.newRejectVersionOperation(version, rejectDialog.getRejectionReason()), getSection().getShell()).isOk()) {
                refreshStores();
                MessageDialog.openInformation(getSection().getShell(), "Success", "Version successfully rejected");
            }
        }

        /**
         * Same enablement rule as ApproveAction, so approve and reject always appear together in
         * the menu.
         */
        public boolean isEnabled() {
            IItem item = as(Selections.getSingleElement(viewer), IItem.class);
            IVersion version = as(Selections.getSingleElement(viewer), IVersion.class);
            if (StoreCore.getDefault().getStoreRole() == Role.MANAGER) {
                if (item != null) {
                    if (item.getEditStatus() == IItem.EditStatus.PENDING) {
                        return true;
                    }
                }
                if (version != null) {
                    if (version.getEditStatus() == EditStatus.SUBMITTED) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Feeds the tree from the store model and keeps it current: its constructor registers a model
     * listener and a credentials listener with StoreCore, and dispose removes both. Every instance
     * registers its own pair of listeners, including the instance created inside
     * ValidationViewContentProvider.
     */
    private class ViewContentProvider extends AbstractTreeContentProvider {
        /**
         * Model events become UI work through asyncExec, because SWT widgets may only be touched
         * on the display thread. After refreshing and re-expanding to level 2, a FAILED state
         * shows the error status's exception in the progress part, and a DONE state switches the
         * part back to progress display; other states only refresh.
         */
        private IStoreModelListener storeModelListener = new IStoreModelListener() {
            public void modelChanged(final StoreModel.State state, final List<IStore> stores, final IStatus errorStatus) {
                Displays.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        viewer.refresh();
                        viewer.expandToLevel(2);
                        if (state == StoreModel.State.FAILED) {
                            progressResultPart.showErrorMessage(errorStatus.getException());
                        } else if (state == StoreModel.State.DONE) {
                            progressResultPart.showProgressPart();
                        }
                    }
                });
            }
        };
        /**
         * Login and credential changes can change the role, which drives both ViewFilter and every
         * action's enablement, so both events reload the tree and the toolbar.
         */
        private IStoreCredentialsListener credentialsListener = new IStoreCredentialsListener() {
            public void credentialsChanged() {
                refreshTreeAndActions();
            }

            public void authenticationChanged() {
                refreshTreeAndActions();
            }
        };

        public ViewContentProvider() {
            StoreCore.getDefault().getStoreModel().addListener(storeModelListener);
            StoreCore.getDefault().addCredentialsListener(credentialsListener);
        }

        /**
         * Runs on the display thread. Each toolbar item's update(null) re-reads all of its
         * action's properties, enablement included, and update(true) then rebuilds the toolbar.
         */
        private void refreshTreeAndActions() {
            Displays.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    viewer.refresh();
                    viewer.expandToLevel(2);
                    for (IContributionItem item : toolBarManager.getItems()) {
                        item.update(null);
                    }
                    toolBarManager.update(true);
                }
            });
        }

        public void dispose() {
            StoreCore.getDefault().getStoreModel().removeListener(storeModelListener);
            StoreCore.getDefault().removeCredentialsListener(credentialsListener);
            super.dispose();
        }

        /**
         * The StoreModel root maps its load state to children: STARTED triggers loadStores and
         * shows a 'Loading...' placeholder, LOADING shows the placeholder, DONE returns the
         * stores, and FAILED or any other state returns nothing, leaving the error to the model
         * listener. Below the root, stores yield their items and items their versions; versions,
         * placeholders and anything else are leaves.
         */
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof StoreModel) {
                StoreModel storeModel = (StoreModel) parentElement;
                switch (storeModel.getState()) {
                    case STARTED:
                        // Loading starts the first time the tree asks for the root's children; the
                        // model listener refreshes the tree on each model event.
                        storeModel.loadStores();
                        return new Object[]{"Loading..."};
                    case LOADING:
                        return new Object[]{"Loading..."};
                    case DONE:
                        return storeModel.getStores().toArray();
                    case FAILED:
                        return new Object[0];
                    default:
                        return new Object[0];
                }
            }
            if (parentElement instanceof IStore) {
                return ((IStore) parentElement).getItemList().toArray();
            }
            if (parentElement instanceof IItem) {
                return ((IItem) parentElement).getVersionList().toArray();
            }
            return new Object[0];
        }

        /**
         * Stores report the shared model as their parent, matching the viewer input; other store
         * elements report their parent element, and anything else, such as the placeholder, has no
         * parent.
         */
        public Object getParent(Object element) {
            if (element instanceof IStore) {
                return StoreCore.getDefault().getStoreModel();
            }
            if (element instanceof IStoreElement) {
                return ((IStoreElement) element).getParentElement();
            }
            return null;
        }
    }

    /**
     * Holds no state, so one shared INSTANCE serves both the tree and the validation dialog.
     */
    private static final class ViewLabelProvider extends BasicLabelProvider {
        private static final ILabelProvider INSTANCE = new ViewLabelProvider();

        public String getText(Object element) {
            if (element instanceof StoreException) {
                return ((StoreException) element).getMessage();
            } else if (element instanceof IItem) {
                IItem item = (IItem) element;
                String name;
                // An item with a non-empty temporary name is shown by that name; otherwise, and
                // for every other element, the shared store label provider decides.
                if (!(name = item.getTempName()).equals("")) { //$NON-NLS-1$
                    return name;
                }
            }
            return StoreViewers.LABEL_PROVIDER.getText(element);
        }

        public Image getImage(Object element) {
            if (element instanceof StoreException) {
                return CommonImage.ERROR.get();
            }
            return StoreViewers.LABEL_PROVIDER.getImage(element);
        }
    }

    /**
     * Filters only items: a MANAGER sees items with at least one version, a PUBLISHER sees only
     * items whose author equals the current store user id, and any other role sees no items.
     * Stores, versions and the placeholder always pass. Example: a manager sees an item with
     * versions v1 and v2, but not a freshly created item with none.
     */
    private class ViewFilter extends ViewerFilter {
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            if (element instanceof IItem) {
                IItem item = (IItem) element;
                Role role = StoreCore.getDefault().getStoreRole();
                if (role == Role.MANAGER) {
                    return !item.getVersionList().isEmpty();
                } else if (role == Role.PUBLISHER) {
                    return item.getAuthor().equals(StoreCore.getDefault().getStoreUserId());
                } else {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Reloads the store model; enabled only for the PUBLISHER and MANAGER roles.
     */
    private final class RefreshAction extends Action {
        public RefreshAction() {
            super("Refresh", CommonImage.REFRESH_TOOL.getDescriptor());
        }

        public void run() {
            refreshStores();
        }

        public boolean isEnabled() {
            if (StoreCore.getDefault().getStoreRole() != Role.PUBLISHER
                    && StoreCore.getDefault().getStoreRole() != Role.MANAGER) {
                return false;
            }
            return true;
        }
    }

    /**
     * Runs StoreValidators.validateAll over the store model for every known tool version name and
     * shows the resulting statuses in a tree dialog.
     */
    private final class ValidateAction extends Action {
        private ValidateAction() {
            super("Validate All");
        }

        public void run() {
            IOperationWithProgress<List<IToolVersion>> retrieveToolVersionsOp = StoreOperations.newRetrieveToolVersionsOperation();
            OperationResult<List<IToolVersion>> retrieveToolVersionsResult = OperationRunner.runWithDialog(retrieveToolVersionsOp,
                    getSection().getShell());
            // A failed or cancelled fetch of tool versions ends the action without validating.
            if (!retrieveToolVersionsResult.isOk()) {
                return;
            }
            List<IToolVersion> toolVersions = retrieveToolVersionsResult.get();
            final List<String> versionNames = toVersionNames(toolVersions);
            // The anonymous runnable cannot assign a local variable, so it adds its single result
            // to this final list, which is read back as element 0 once the dialog has finished.
            final List<ListMultimap<Object, IStatus>> statuses = Lists.newArrayList();
            IRunnableWithProgress op = new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    statuses.add(StoreValidators.validateAll(versionNames, monitor));
                }
            };
            try {
                // Runs forked on another thread and cannot be cancelled; an exception from
                // validateAll arrives as InvocationTargetException and ends the action without
                // showing any result.
                new ProgressMonitorDialog(Workbenches.getActiveShell()).run(true, false, op);
            } catch (InvocationTargetException | InterruptedException e) {
                return;
            }
            // The dialog tree is rooted at the store model and uses ValidationViewContentProvider,
            // which keeps only branches that lead to statuses, with the same label provider as the
            // main tree.
            ElementTreeSelectionDialog dialog = new TreeSelectionDialogBuilder()
                    .shell(Workbenches.getActiveShell())
                    .title("Validation Result")
                    .contentProvider(new ValidationViewContentProvider(statuses.get(0)))
                    .labelProvider(ViewLabelProvider.INSTANCE)
                    .comparator(StoreViewers.VIEWER_COMPARATOR)
                    .singleSelection()
                    .root(StoreCore.getDefault().getStoreModel())
                    .comparator(new ViewerComparator())
                    .build();
            dialog.open();
        }

        /**
         * Collects the tool version names, sorts them, then inserts an empty string at index 0.
         * Example: tool versions named 2.1 and 1.0 give the list '', '1.0', '2.1'.
         */
        private List<String> toVersionNames(List<IToolVersion> toolVersions) {
            List<String> names = Lists.newArrayList();
            for (IToolVersion version : toolVersions) {
                names.add(version.getName());
            }
            Collections.sort(names);
            names.add(0, "");
            return names;
        }

        /**
         * Requires a selected store, the system property wr.dev.environment set to exactly 'true',
         * and the MANAGER role; otherwise the action never appears in the menu.
         */
        public boolean isEnabled() {
            IStore store = as(Selections.getSingleElement(viewer), IStore.class);
            if (store != null) {
                if ("true".equals(System.getProperty("wr.dev.environment"))
                        && StoreCore.getDefault().getStoreRole() == IAuthorization.Role.MANAGER) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Wraps a new ViewContentProvider and prunes the tree down to the elements that carry
         * validation statuses or lead to them.
         */
        private final class ValidationViewContentProvider extends AbstractTreeContentProvider {
            private ViewContentProvider delegate;
            private ListMultimap<Object, IStatus> statuses;

            ValidationViewContentProvider(ListMultimap<Object, IStatus> statuses) {
                this.delegate = new ViewContentProvider();
                this.statuses = statuses;
            }

            /**
             * Works bottom-up through recursion: a version's children are its non-null statuses;
             * an item keeps only the versions that have children, plus its own statuses; a store
             * keeps only the items that have children. Example: if item A has version v1 with two
             * statuses and v2 with none, only v1 is shown; if A has no statuses and no version has
             * any, A is dropped from its store. The model root is passed straight to the delegate.
             */
            public Object[] getChildren(Object parentElement) {
                if (parentElement instanceof IItem || parentElement instanceof IVersion) {
                    List<Object> children = Lists.newArrayList();
                    for (Object child : delegate.getChildren(parentElement)) {
                        if (child instanceof IVersion && getChildren(child).length > 0) {
                            children.add(child);
                        }
                    }
                    for (IStatus status : statuses.get(parentElement)) {
                        if (status != null) {
                            children.add(status);
                        }
                    }
                    return children.toArray();
                } else if (parentElement instanceof IStore) {
                    List<Object> children = Lists.newArrayList();
                    for (Object child : delegate.getChildren(parentElement)) {
                        if (getChildren(child).length > 0) {
                            children.add(child);
                        }
                    }
                    return children.toArray();
                }
                return delegate.getChildren(parentElement);
            }

            public Object getParent(Object element) {
                return delegate.getParent(element);
            }

            /**
             * Disposes the delegate as well, which removes the listeners it registered with
             * StoreCore.
             */
            public void dispose() {
                delegate.dispose();
                super.dispose();
            }
        }
    }

    /**
     * Returns, in this order, the item-related actions enabled for the current selection and role.
     * Enablement is evaluated at the moment of the call, so the list goes stale once the selection
     * changes.
     */
    public List<IAction> getEnabledItemActions() {
        List<IAction> actions = Lists.newArrayList();
        addActionIfEnabled(actions, addVersionAction);
        addActionIfEnabled(actions, approveAction);
        addActionIfEnabled(actions, rejectAction);
        addActionIfEnabled(actions, editAction);
        return actions;
    }

    /**
     * Same as getEnabledItemActions, but for version-related actions; approve, reject and edit
     * appear in both lists because their isEnabled covers both items and versions.
     */
    public List<IAction> getEnabledVersionActions() {
        List<IAction> actions = Lists.newArrayList();
        addActionIfEnabled(actions, installAction);
        addActionIfEnabled(actions, approveAction);
        addActionIfEnabled(actions, rejectAction);
        addActionIfEnabled(actions, editAction);
        addActionIfEnabled(actions, submitAction);
        addActionIfEnabled(actions, reopenForEditAction);
        return actions;
    }

    /**
     * Appends the action only when its isEnabled returns true at call time.
     */
    private void addActionIfEnabled(List<IAction> actions, IAction action) {
        if (action.isEnabled()) {
            actions.add(action);
        }
    }
}
