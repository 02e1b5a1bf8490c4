/*
 * Shows the children of the graph editor's current input element in a one-column table, switching
 * to an empty-message card when there are none, with a breadcrumb row above and, for editable
 * projects, Add, Add Package and Remove buttons beside it. The base class calls doUpdate to refill
 * the table from getTableElements, map the incoming model selection onto table rows, refresh the
 * buttons and rebuild the breadcrumb. While that runs, the isUpdating flag stops the table's own
 * selection events from being sent back to the graphical viewer. User input flows the other way:
 * table selection, clicks on the empty card, buttons and context menu entries build a selection
 * through the outline page's EditPartViewer and hand it to actions looked up lazily in the graph
 * editor's action registries. Renaming in place opens a borderless shell over the row and commits
 * the name through the edit domain's command stack, while subclasses supply the rows, the add
 * action classes and the message texts.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphContentOutlinePage;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.GoToModuleDefinitionContainerAction;
import com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.actions.ActionFactory;

/**
 * This class implements a panel containing a list of
 * 0/1/0..n container definitions with rich functionalities such as:<br>
 * - Add, Remove, Add Package.<br>
 * - Selection.<br>
 * - Double-click to open the container.<br>
 * - Inplace editing.<br>
 * - Bidirectional selection synchronization.<br>
 */
abstract class AbstractDefinitionsEditorPanelPartWithList extends
        AbstractDefinitionsEditorPanelPart {

    /**
     * Keys into fButtons. A lookup returns null when the button was never created: this is the
     * case for all three in read-only projects, and for the Add button when there are no add
     * actions.
     */
    private static final String ADD_PACKAGE_BUTTON_ID = "ADD_PACKAGE_BUTTON_ID";
    private static final String ADD_BUTTON_ID = "ADD_BUTTON_ID";
    private static final String REMOVE_BUTTON_ID = "REMOVE_BUTTON_ID";

    // Dialogs helpers

    private static class AddDialog extends CommonDialog {

        /**
         * Actions offered as radio buttons, in list order; the constructor requires more than one,
         * because performAddButton runs a single add action directly without this dialog.
         */
        private final List<LazySelectionAction> fAddActions;
        /**
         * Filled by createRadioButton while the dialog area is built, and scanned by
         * updateChosenAddAction to find which radio is currently selected.
         */
        private final Map<Button, LazySelectionAction> actionByButton = Maps
                .newHashMap();
        /**
         * Stays null until a radio is selected, and is still null if the dialog is closed before
         * any choice, so callers must check it.
         */
        private LazySelectionAction fChosenAddAction = null;

        /**
         * Makes the dialog application-modal with only a title and close box; a null list, or one
         * with zero or one action, fails the precondition with IllegalArgumentException after the
         * superclass constructor has already run.
         */
        public AddDialog(Shell parentShell, DialogConfiguration config,
                List<LazySelectionAction> addActions) {
            super(parentShell, config);
            setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL);
            fAddActions = addActions;
            Preconditions.checkArgument(addActions != null
                    && addActions.size() > 1);
        }

        public LazySelectionAction getChosenAddAction() {
            return fChosenAddAction;
        }

        /**
         * Resets the choice and takes the action of the selected radio, then enables the first
         * dialog button only when a choice exists, so that button cannot be pressed before the
         * user picks an action.
         */
        final void updateChosenAddAction() {
            fChosenAddAction = null;
            for (Map.Entry<Button, LazySelectionAction> entry : actionByButton
                    .entrySet()) {
                if (entry.getKey().getSelection()) {
                    fChosenAddAction = entry.getValue();
                }
            }
            getButton(0).setEnabled(fChosenAddAction != null);
        }

        @Override
        protected Control createContents(Composite parent) {
            // The button bar exists only after super.createContents, and getButton(0) inside
            // updateChosenAddAction needs it; since no radio starts selected, the first button
            // opens disabled.
            Control control = super.createContents(parent);
            updateChosenAddAction();
            return control;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite dialogArea = (Composite) super.createDialogArea(parent);
            GridLayoutFactory.swtDefaults().spacing(5, 5).margins(10, 10)
                    .applyTo(dialogArea);

            // One radio per action with a 320-pixel width hint and default height, stacked in the
            // dialog area's grid.
            for (LazySelectionAction action : fAddActions) {
                Button btn = createRadioButton(dialogArea, action);
                btn.setEnabled(true);
                GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING)
                        .grab(true, true).hint(320, -1).applyTo(btn);
            }

            return dialogArea;
        }

        private Button createRadioButton(Composite parent,
                LazySelectionAction action) {
            Button button = new Button(parent, SWT.RADIO);
            button.setFont(parent.getFont());
            actionByButton.put(button, action);

            String text = action.getText();
            // Drops a leading "add " prefix, compared case-insensitively, because the dialog is
            // already titled Add; for example "Add Module" is shown as "Module". The action's text
            // is expected to be non-null here.
            if (text.toLowerCase().startsWith("add ")) {
                text = text.substring(4);
            }
            button.setText(text);
            button.setToolTipText(action.getDescription());

            SelectionListener selectionListener = new SelectionListener() {

                // Errors are logged so that nothing thrown here reaches the SWT event loop.
                public void widgetSelected(SelectionEvent e) {
                    try {
                        updateChosenAddAction();
                    } catch (Throwable exception) {
                        Logs.logError(exception, WRUIPlugin.getDefault()
                                .getBundle());
                    }
                }

                public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                }
            };
            button.addSelectionListener(selectionListener);

            // A double click on a radio confirms the dialog at once; the click that precedes it
            // has already selected that radio and updated the chosen action through the selection
            // listener.
            button.addMouseListener(new MouseAdapter() {
                public void mouseDoubleClick(MouseEvent e) {
                    try {
                        okPressed();
                    } catch (Throwable exception) {
                        Logs.logError(exception, WRUIPlugin.getDefault()
                                .getBundle());
                    }
                }
            });
            return button;
        }
    }

    /**
     * Label provider for the single table column; it delegates text and image for model elements
     * to the shared element label provider and returns null for anything else.
     */
    private static final class ViewerLabelProvider extends LabelProvider
            implements ITableLabelProvider {

        @Override
        public String getText(Object element) {
            // Routes plain text lookups through column 0 so that the viewer and table columns show
            // the same text.
            return getColumnText(element, 0);
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof IMFElement) {
                return WebMLElementLabelProvider.INSTANCE.getText(element);
            }
            return null;
        }

        public Image getColumnImage(Object element, int columnIndex) {
            if (element instanceof IMFElement) {
                return WebMLElementLabelProvider.INSTANCE.getImage(element);
            }
            return null;
        }
    }

    /**
     * One breadcrumb step: the container and its label, computed once when the breadcrumb is
     * built, so a later rename is shown only after the next doUpdate rebuilds the breadcrumb.
     */
    private static final class BreadcrumbInfo {
        public final String label;
        @Nonnull
        public final IModuleDefinitionContainer fElement;

        public BreadcrumbInfo(@Nonnull IModuleDefinitionContainer element) {
            this.fElement = Preconditions.checkNotNull(element);
            this.label = WebMLElementLabelProvider.INSTANCE.getText(element);
        }

    }

    /**
     * Sentinel input compared by identity in the table's content provider; it stands in for a null
     * input element and yields no rows.
     */
    private static final Object EMPTY_INPUT = new Object();

    /**
     * Shared zero-length array returned by the content provider for EMPTY_INPUT.
     */
    protected static final IMFElement[] EMPTY_CHILDREN = new IMFElement[0];
    /**
     * Column property list for the single table column used for names.
     */
    private static final String[] TABLE_PROPERTIES = new String[] { "Name" };

    /**
     * Supplies the inline editor's initial text and turns the typed name into a command; one
     * handler serves every rename opened by this panel.
     */
    private final NameDirectEditHandler fNameDirectEditHandler = new NameDirectEditHandler();

    private TableViewer fTableViewer;
    /**
     * Buttons by id, filled by createButton, which rejects duplicate ids; cleared in doDispose.
     */
    private final Map<String, Button> fButtons = Maps.newHashMap();

    /**
     * Wrapper run by the Add Package button; performAddPackageButton may throw, and the exception
     * is logged here instead of propagating into the widget event.
     */
    protected final IAction fAddPackageAction = new Action("Add Package") {
        public void run() {
            try {
                performAddPackageButton();
            } catch (Throwable exception) {
                Logs.logError(exception, exception.getLocalizedMessage(),
                        WRUIPlugin.getDefault().getBundle());
            }
        }
    };

    /**
     * Wrapper run by the Add button; it logs any exception from performAddButton, including
     * failures inside the chooser dialog.
     */
    protected final IAction fAddAction = new Action("Add") {
        public void run() {
            try {
                performAddButton();
            } catch (Throwable exception) {
                Logs.logError(exception, exception.getLocalizedMessage(),
                        WRUIPlugin.getDefault().getBundle());
            }
        }
    };

    /**
     * Remove entry shared by the Remove button and the context menu; updateButtons keeps its
     * enablement in step with the Remove button.
     */
    protected final IAction fRemoveAction = new Action("Remove",
            CommonImage.DELETE.getDescriptor()) {
        public void run() {
            try {
                performRemoveButton();
            } catch (Throwable exception) {
                Logs.logError(exception, exception.getLocalizedMessage(),
                        WRUIPlugin.getDefault().getBundle());
            }
        }
    };

    /**
     * True only while doUpdate runs; the table selection and empty-card handlers return early on
     * it, so rows selected by doUpdate are not echoed back to the graphical viewer, and a nested
     * doUpdate returns at once.
     */
    private boolean isUpdating = false;
    /**
     * Fixed at construction from the project of the editor's input model; it decides whether the
     * buttons panel is built and whether any add actions are offered.
     */
    private final boolean fIsEditable;
    /**
     * Lazy caches resolved on first use from the action registries and reset to null in doDispose.
     */
    private ConfirmDeleteAction fConfirmDeleteAction;
    private LazySelectionAction fAddModulePackageAction;
    private List<LazySelectionAction> fAddActions;
    /**
     * Its fully qualified name is the id under which the add-package action is looked up in the
     * graph editor's registry.
     */
    private final Class<? extends LazySelectionAction> fAddPackageActionClass;

    private Composite fBreadcrumbPanel;
    private StackLayoutHelper cardsHelper;
    private Label fEmptyMessageLabel;

    /**
     * Reads the graph editor from the page part to decide editability once; a null add-package
     * class fails with NullPointerException.
     */
    AbstractDefinitionsEditorPanelPartWithList(
            DefinitionsEditorPagePart definitionsEditorPagePart,
            Class<? extends LazySelectionAction> addPackageActionClass) {
        super(definitionsEditorPagePart);
        MFGraphEditor graphEditor = definitionsEditorPagePart.getGraphEditor();
        fIsEditable = MFMultiEditor.isEditableProject(graphEditor
                .getMultiEditor().getInputModel());
        this.fAddPackageActionClass = Preconditions
                .checkNotNull(addPackageActionClass);
    }

    /**
     * Taken from the outline page's own ActionRegistry, not the graph editor's, under the
     * workbench delete id; the cast requires that entry to be a ConfirmDeleteAction.
     */
    private ConfirmDeleteAction getConfirmDeleteAction() {
        if (fConfirmDeleteAction == null) {
            MFGraphEditor graphEditor = getDefinitionsEditorPagePart()
                    .getGraphEditor();
            MFGraphContentOutlinePage page = graphEditor
                    .getOutlinePage();
            ActionRegistry actionRegistry = (ActionRegistry) page
                    .getAdapter(ActionRegistry.class);
            fConfirmDeleteAction = (ConfirmDeleteAction) actionRegistry
                    .getAction(ActionFactory.DELETE.getId());
        }
        return fConfirmDeleteAction;
    }

    /**
     * Looked up in the graph editor's ActionRegistry by the configured class name and cached until
     * dispose.
     */
    private LazySelectionAction getAddModulePackageAction() {
        if (fAddModulePackageAction == null) {
            MFGraphEditor graphEditor = getDefinitionsEditorPagePart()
                    .getGraphEditor();
            ActionRegistry actionRegistry = graphEditor.getActionRegistry();
            fAddModulePackageAction = (LazySelectionAction) actionRegistry
                    .getAction(fAddPackageActionClass.getName());
        }
        return fAddModulePackageAction;
    }

    /**
     * Read-only projects get an empty array and so an empty list, which hides the Add button and
     * the add entries in the context menu. ImmutableList.copyOf rejects null elements, so every
     * class returned by getAddActionClasses must have an action registered under its name.
     */
    private List<LazySelectionAction> getAddActions() {
        if (fAddActions == null) {
            MFGraphEditor graphEditor = getDefinitionsEditorPagePart()
                    .getGraphEditor();
            Class<?>[] addActionClasses;
            if (fIsEditable) {
                addActionClasses = getAddActionClasses();
            } else {
                addActionClasses = new Class[0];
            }
            fAddActions = ImmutableList
                    .copyOf(retrieveActions(addActionClasses, graphEditor));
        }
        return fAddActions;
    }

    /**
     * Subclasses name the add action classes; each class name is used as a registry id.
     */
    abstract Class<?>[] getAddActionClasses();

    /**
     * Resolves each class name to the registered action, keeping the order of the classes array.
     */
    private static List<LazySelectionAction> retrieveActions(
            Class<?>[] classes, MFGraphEditor graphEditor) {
        List<LazySelectionAction> list = Lists.newArrayList();
        ActionRegistry actionRegistry = graphEditor.getActionRegistry();
        for (final Class<?> actionClass : classes) {
            String id = actionClass.getName();
            LazySelectionAction action = (LazySelectionAction) actionRegistry
                    .getAction(id);
            list.add(action);
        }
        return list;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cyderex.ide.ui.editors.AbstractDefinitionsEditorPanelPart#
     * createControlPanel(org.eclipse.swt.widgets.Composite)
     */
    protected final Composite createControlPanel(Composite parent) {
        // Two grid columns when editable, one for the cards and one for the buttons panel;
        // read-only panels use one column.
        int columns = fIsEditable ? 2 : 1;

        Composite panel = new Composite(parent, SWT.NONE);
        panel.setFont(panel.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
        GridLayoutFactory.fillDefaults().numColumns(columns).spacing(5, 3)
                .applyTo(panel);

        // Breadcrumb row spans every column above the cards and is refilled by updateBreadcrumb.
        fBreadcrumbPanel = new Composite(panel, SWT.NONE);
        fBreadcrumbPanel.setFont(fBreadcrumbPanel.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, false).span(columns, 1)
                .indent(3, 0).applyTo(fBreadcrumbPanel);

        Composite cardsContainer = new Composite(panel, SWT.NONE);
        cardsContainer.setFont(cardsContainer.getParent().getFont());
        // In an editable panel this spans one column, leaving the second for the buttons panel.
        GridDataFactory.fillDefaults().grab(true, true).span(columns - 1, 1)
                .applyTo(cardsContainer);

        // Card 0: a bordered area with a centered label whose text doUpdate sets from
        // getEmptyMessageLabel.
        Composite emptyCard = new Composite(cardsContainer, SWT.BORDER);
        emptyCard.setFont(emptyCard.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(emptyCard);
        GridLayoutFactory.swtDefaults().applyTo(emptyCard);

        fEmptyMessageLabel = new Label(emptyCard, SWT.NONE);
        GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER)
                .grab(true, true).applyTo(fEmptyMessageLabel);

        // Pressing on the empty card or its label selects the input element itself in the
        // graphical viewer, through performEmptyCardMousePressed.
        Listener emptyCardMouseListener = new Listener() {
            public void handleEvent(Event event) {
                performEmptyCardMousePressed();
            }
        };
        emptyCard.addListener(SWT.MouseDown, emptyCardMouseListener);
        fEmptyMessageLabel.addListener(SWT.MouseDown, emptyCardMouseListener);
        // The label gets its own menu as well, so right-clicking on the message text also opens
        // the context menu.
        createContextMenu(emptyCard);
        createContextMenu(fEmptyMessageLabel);

        Composite tableContainer = new Composite(cardsContainer, SWT.NONE);
        tableContainer.setFont(tableContainer.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, true)
                .applyTo(tableContainer);
        GridLayoutFactory.fillDefaults().applyTo(tableContainer);

        // Card 0 is the empty card and card 1 holds the table; the panel starts on the empty card
        // until the first doUpdate picks a card.
        cardsHelper = new StackLayoutHelper(new Composite[] { emptyCard,
                tableContainer });
        cardsHelper.turnCard(0);

        fTableViewer = addList(tableContainer);
        Table table = fTableViewer.getTable();
        GridDataFactory.fillDefaults().grab(true, true).applyTo(table);

        // The table shares the same context menu contents as the empty card, built afresh on each
        // opening.
        createContextMenu(table);

        // Buttons exist only in this branch, which is why the button lookups elsewhere tolerate
        // null.
        if (fIsEditable) {
            Composite buttonsPanel = new Composite(panel, SWT.NONE);
            buttonsPanel.setFont(buttonsPanel.getParent().getFont());
            GridDataFactory.fillDefaults().grab(false, true)
                    .applyTo(buttonsPanel);
            GridLayoutFactory.fillDefaults().applyTo(buttonsPanel);
            this.fillButtonsPanel(buttonsPanel);

            // With exactly one add action the Add button shows that action's own text and
            // description instead of "Add...", because performAddButton runs it without the
            // chooser dialog.
            List<LazySelectionAction> addActions = getAddActions();
            if (addActions.size() == 1) {
                LazySelectionAction singleAddAction = addActions.iterator()
                        .next();
                Button addButton = getButtonById(ADD_BUTTON_ID);
                addButton.setText(singleAddAction.getText());
                addButton.setToolTipText(singleAddAction.getDescription());
            }
        }
        return panel;
    }

    /**
     * The listener rebuilds the menu each time it is about to show, so entries reflect the current
     * selection; removeAll clears the previous entries first, otherwise they would pile up on
     * every opening.
     */
    private void createContextMenu(Control control) {
        MenuManager popupMenuManager = new MenuManager();
        popupMenuManager.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                try {
                    manager.removeAll();
                    AbstractDefinitionsEditorPanelPartWithList.this
                            .buildContextMenu(manager);
                } catch (Throwable exception) {
                    Logs.logError(exception, exception.getLocalizedMessage(),
                            WRUIPlugin.getDefault().getBundle());
                }
            }
        });

        Menu menu = popupMenuManager.createContextMenu(control);
        control.setMenu(menu);
    }

    /**
     * Menu order is cut, copy, paste, Remove, a separator, the add actions, then the add-package
     * action; only entries that are LazySelectionActions get their selection refreshed before
     * being added.
     */
    private void buildContextMenu(IMenuManager manager) {
        MFGraphEditor graphEditor = getDefinitionsEditorPagePart()
                .getGraphEditor();
        ActionRegistry actionRegistry = graphEditor.getActionRegistry();

        // standard actions
        for (String actionId : new String[] { ActionFactory.CUT.getId(),
                ActionFactory.COPY.getId(), ActionFactory.PASTE.getId() }) {
            IAction action = actionRegistry.getAction(actionId);
            if (action instanceof LazySelectionAction) {
                LazySelectionAction selectionAction = (LazySelectionAction) action;
                updateSelectionOfContextualAction(selectionAction);
            }
            manager.add(action);
        }

        // delete action
        manager.add(fRemoveAction);

        manager.add(new Separator());

        // add action
        for (LazySelectionAction action : getAddActions()) {
            this.updateSelectionOfContextualAction(action);
            manager.add(action);
        }

        // add package action
        LazySelectionAction action = getAddModulePackageAction();
        this.updateSelectionOfContextualAction(action);
        manager.add(action);
    }

    /**
     * Points the action at the graph editor's input element, the container whose children the
     * table lists, not at the table rows, so add actions create children in that container; on
     * failure the error is logged and the action keeps its earlier selection.
     */
    private void updateSelectionOfContextualAction(
            @Nonnull LazySelectionAction action) {
        try {
            MFGraphEditor graphEditor = getDefinitionsEditorPagePart()
                    .getGraphEditor();
            MFGraphContentOutlinePage outlinePage = graphEditor
                    .getOutlinePage();
            IMFElement graphEditorInputElement = graphEditor
                    .getGraphEditorInputElement();
            EditPartViewer viewer = (EditPartViewer) outlinePage
                    .getAdapter(EditPartViewer.class);
            ISelection selection = SelectionHelper.createNewSelection(
                    graphEditorInputElement, viewer);
            action.setSelection(selection);
            action.isEnabled();
        } catch (Throwable exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
    }

    /**
     * Creates Add (only when add actions exist), Add Package and Remove, top to bottom; each
     * button forwards to the matching wrapper action so exceptions are logged.
     */
    private void fillButtonsPanel(Composite buttonsPanel) {
        List<LazySelectionAction> addActions = this.getAddActions();
        if (!addActions.isEmpty()) {
            Button addButton = createButton(buttonsPanel, ADD_BUTTON_ID,
                    "Add...", null);
            addButton.addSelectionListener(new SelectionListener() {

                public void widgetSelected(SelectionEvent e) {
                    fAddAction.run();
                }

                public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                }
            });
        }

        // Label and tooltip come from the registered add-package action, so the button matches the
        // context menu entry.
        Button addPackageButton = createButton(buttonsPanel,
                ADD_PACKAGE_BUTTON_ID, getAddModulePackageAction().getText(),
                null);
        addPackageButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                fAddPackageAction.run();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
        addPackageButton.setToolTipText(getAddModulePackageAction()
                .getDescription());

        Button removeButton = createButton(buttonsPanel, REMOVE_BUTTON_ID,
                "Remove", null);
        removeButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                fRemoveAction.run();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cyderex.ide.ui.editors.AbstractDefinitionsEditorPanelPart#doDispose
     * ()
     */
    @Override
    void doDispose() {
        // Drops the viewer, buttons and cached actions so later lazy getters would resolve them
        // again; a failure while disposing the card helper is logged so the rest of dispose still
        // completes.
        fTableViewer = null;
        fButtons.clear();
        fAddActions = null;
        fAddModulePackageAction = null;
        fConfirmDeleteAction = null;
        try {
            if (cardsHelper != null) {
                cardsHelper.dispose();
            }
        } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cyderex.ide.ui.editors.AbstractDefinitionsEditorPanelPart#doUpdate
     * (com.cyderex.commons.mf.IMFElement,
     * org.eclipse.jface.viewers.ISelection)
     */
    @Override
    void doUpdate(@Nullable IMFElement graphEditorInputElement,
            @Nullable ISelection selection) {
        // Returns at once when called again during an update, for example through a selection
        // change that doUpdate itself caused.
        if (isUpdating) {
            return;
        }

        try {
            isUpdating = true;
            // The input is expected to be an IWebMLElement or null; null or zero children choose
            // the empty card, for example 0 children shows card 0 with the subclass message and 3
            // children shows the table.
            IMFElement[] children = getTableElements((IWebMLElement) graphEditorInputElement);
            boolean isEmpty = (children == null || children.length == 0);
            cardsHelper.turnCard(isEmpty ? 0 : 1);
            fEmptyMessageLabel
                    .setText(getEmptyMessageLabel(graphEditorInputElement));
            // A null input is replaced by the sentinel so the content provider yields no rows
            // instead of working on null.
            if (graphEditorInputElement != null) {
                fTableViewer.setInput(graphEditorInputElement);
            } else {
                fTableViewer.setInput(EMPTY_INPUT);
            }
            // Refresh makes the content provider call getTableElements again for the new input.
            fTableViewer.refresh();
            // Starts empty, so any previous table selection is cleared when the incoming selection
            // matches no row.
            ISelection newTableViewerSelection = Selections.EMPTY;
            try {
                // Keeps only those children that appear in the incoming selection, in the
                // children's order; for selection {A, X} and children {A, B, C}, only A is
                // selected.
                if (selection != null && graphEditorInputElement != null
                        && !isEmpty) {
                    Collection<IMFElement> selectedElements = SelectionHelper
                            .getModelElements(selection, false);
                    if (selectedElements != null && !selectedElements.isEmpty()) {
                        List<IMFElement> elementsToSelect = Lists
                                .newArrayList();
                        for (IMFElement element : children) {
                            if (selectedElements.contains(element)) {
                                elementsToSelect.add(element);
                            }
                        }
                        newTableViewerSelection = new StructuredSelection(
                                elementsToSelect);
                    }
                }
            } catch (Throwable exception) {
                Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
            }
            // This fires a table selection change, which performTableSelectionChanged ignores
            // because isUpdating is still true.
            fTableViewer.setSelection(newTableViewerSelection);
            this.updateButtons();
            this.updateBreadcrumb(graphEditorInputElement);
        } finally {
            // Reset in finally so an exception cannot leave the panel ignoring all later selection
            // changes.
            isUpdating = false;
        }
    }

    /**
     * Disposes the previous breadcrumb controls and rebuilds them; count tracks the number of
     * controls so the grid puts them all on one row. A definitions bag gives one label and 1
     * column; a container with chain [P, Q, R] gives the first label, link P, "/", link Q, "/" and
     * label R, so 1 + 2 + 2 + 1 = 6 columns; any other input leaves the row empty with 1 column.
     */
    private void updateBreadcrumb(@Nullable IMFElement graphEditorInputElement) {
        for (Control child : fBreadcrumbPanel.getChildren()) {
            child.dispose();
        }

        int count = 1;
        if (graphEditorInputElement instanceof IDefinitionsBag) {
            Label label = new Label(fBreadcrumbPanel, SWT.NONE);
            GridDataFactory.swtDefaults().applyTo(label);
            label.setText(this.getFirstBreadcrumbMessageLabel(graphEditorInputElement));
        } else if (graphEditorInputElement instanceof IModuleDefinitionContainer) {
            Label label = new Label(fBreadcrumbPanel, SWT.NONE);
            GridDataFactory.swtDefaults().applyTo(label);
            label.setText(this.getFirstBreadcrumbMessageLabel(graphEditorInputElement));
            
            // Ancestors listed from outermost to innermost, ending with the input container
            // itself.
            List<BreadcrumbInfo> breadcrumbInfoList = computeBreadcrumbInfoList((IModuleDefinitionContainer) graphEditorInputElement);
            Iterator<BreadcrumbInfo> infoIterator = breadcrumbInfoList.iterator();

            while (infoIterator.hasNext()) {
                final BreadcrumbInfo breadcrumbInfo = infoIterator.next();
                // Every entry except the last becomes a link followed by a "/" label; the last
                // entry is the current container and is shown as plain text.
                if (infoIterator.hasNext()) {
                    Link fBreadcrumbLink = new Link(fBreadcrumbPanel, SWT.NONE);
                    GridDataFactory.swtDefaults().applyTo(fBreadcrumbLink);
                    fBreadcrumbLink.setBackground(fBreadcrumbPanel
                            .getBackground());
                    // The whole label is wrapped in an anchor so the full text is clickable;
                    // navigation is triggered on mouse release over the link.
                    fBreadcrumbLink.setText("<a>" + breadcrumbInfo.label
                            + "</a>");
                    fBreadcrumbLink.addMouseListener(new MouseAdapter() {
                        public void mouseUp(MouseEvent e) {
                            try {
                                breadCrumbLinkPressed(breadcrumbInfo);
                            } catch (Throwable exception) {
                                Logs.logError(exception,
                                        exception.getLocalizedMessage(),
                                        WRUIPlugin.getDefault().getBundle());
                            }
                        }
                    });

                    Label separatorLabel = new Label(fBreadcrumbPanel, SWT.NONE);
                    GridDataFactory.swtDefaults().applyTo(separatorLabel);
                    separatorLabel.setText("/");

                    count += 2;
                } else {
                    Label separatorLabel = new Label(fBreadcrumbPanel, SWT.NONE);
                    GridDataFactory.swtDefaults().applyTo(separatorLabel);
                    separatorLabel.setText(breadcrumbInfo.label);

                    count += 1;
                }
            }
        }

        // Zero margins keep the breadcrumb flush; laying out the parent with changed flags lets
        // the new controls be measured and the row resize.
        GridLayoutFactory.swtDefaults().numColumns(count).margins(0, 0)
                .applyTo(fBreadcrumbPanel);
        fBreadcrumbPanel.getParent().layout(true, true);
    }

    protected abstract String getFirstBreadcrumbMessageLabel(
            IMFElement graphEditorInputElement);

    protected abstract String getEmptyMessageLabel(
            IMFElement graphEditorInputElement);

    /**
     * Walks the parent chain from the container up to, but not including, the IWebModel, inserting
     * at the front so the list runs outermost first. Every element before the web model must be an
     * IModuleDefinitionContainer, otherwise the cast fails; a container without a root element
     * yields an empty list and so no steps after the first label.
     */
    private static List<BreadcrumbInfo> computeBreadcrumbInfoList(
            @Nonnull IModuleDefinitionContainer moduleDefinitionContainer) {
        if (moduleDefinitionContainer.getRootElement() == null) {
            return Lists.newArrayList();
        }
        List<BreadcrumbInfo> list = Lists.newArrayList();
        IMFElement element = moduleDefinitionContainer;
        while (!(element instanceof IWebModel)) {
            list.add(0, new BreadcrumbInfo((IModuleDefinitionContainer) element));
            element = element.getParentElement();
        }
        return list;
    }

    /**
     * Opens the clicked ancestor container through GoToModuleDefinitionContainerAction on the
     * active workbench part; failures are logged.
     */
    private void breadCrumbLinkPressed(BreadcrumbInfo breadcrumbInfo) {
        try {
            new GoToModuleDefinitionContainerAction(
                    Workbenches.getActivePart(), breadcrumbInfo.fElement).run();
        } catch (Throwable exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
    }

    /**
     * Table selection as an IStructuredSelection, used by button updates, renaming, double click
     * and removal.
     */
    protected final IStructuredSelection getTableSelection() {
        return Selections.toStructuredSelection(fTableViewer.getSelection());
    }

    /**
     * Add and Add Package are always enabled when they exist, and Remove needs at least one
     * selected row. The Remove action mirrors the Remove button, so in read-only projects, where
     * the button is absent, the context menu's Remove stays disabled.
     */
    protected void updateButtons() {
        int size = this.getTableSelection().size();

        Button addButton = getButtonById(ADD_BUTTON_ID);
        if (addButton != null) {
            addButton.setEnabled(true);
        }

        // the buttons exist only for editable projects
        Button addPackageButton = getButtonById(ADD_PACKAGE_BUTTON_ID);
        if (addPackageButton != null) {
            addPackageButton.setEnabled(true);
        }
        Button removeButton = getButtonById(REMOVE_BUTTON_ID);
        if (removeButton != null) {
            removeButton.setEnabled(size > 0);
        }
        fRemoveAction.setEnabled(removeButton != null && removeButton.isEnabled());
    }

    /**
     * Multi-selection, full-row table without header or grid lines, wired for double click,
     * selection sync, F2 renaming and click-to-rename.
     */
    private TableViewer addList(Composite parent) {
        final TableViewer tableViewer = new TableViewer(parent, SWT.MULTI
                | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL
                | SWT.H_SCROLL);
        tableViewer.setColumnProperties(TABLE_PROPERTIES);
        final Table table = tableViewer.getTable();
        table.setLinesVisible(false);
        table.setHeaderVisible(false);
        tableViewer.setLabelProvider(new ViewerLabelProvider());
        // Sentinel input gives no rows, a model element gives the subclass's children, and
        // anything else falls back to ArrayContentProvider's handling of arrays and collections.
        tableViewer.setContentProvider(new ArrayContentProvider() {

            @Override
            public Object[] getElements(Object inputElement) {
                if (inputElement == EMPTY_INPUT) {
                    return EMPTY_CHILDREN;
                }
                if (inputElement instanceof IWebMLElement) {
                    return getTableElements((IWebMLElement) inputElement);
                }
                return super.getElements(inputElement);
            }
        });
        // Rows are sorted by the shared comparator, so display order can differ from the order
        // getTableElements returns.
        tableViewer.setComparator(WebMLTreeChildrenComparator.INSTANCE
                .asViewerComparator());
        tableViewer.addDoubleClickListener(new IDoubleClickListener() {

            public void doubleClick(DoubleClickEvent event) {
                try {
                    performTableDoubleClick(event);
                } catch (Throwable exception) {
                    Logs.logError(exception, WRUIPlugin.getDefault()
                            .getBundle());
                }
            }
        });

        tableViewer
                .addSelectionChangedListener(new ISelectionChangedListener() {
                    public void selectionChanged(SelectionChangedEvent event) {
                        try {
                            performTableSelectionChanged(event);
                        } catch (Throwable exception) {
                            Logs.logError(exception, WRUIPlugin.getDefault()
                                    .getBundle());
                        }
                    }
                });

        // F2 with no modifier keys renames the single selected element; doit is cleared so the key
        // is not handled further.
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                try {
                    if (e.keyCode == SWT.F2 && e.stateMask == 0) {
                        IMFElement singleSelectedElement = SelectionHelper
                                .getModelElement(getTableSelection(), true);
                        editName(singleSelectedElement, tableViewer);
                        e.doit = false;
                    }
                } catch (Throwable exception) {
                    Logs.logError(exception, WRUIPlugin.getDefault()
                            .getBundle());
                }
            }
        });

        // Click-to-rename: mouseDown records the row as an edit candidate only for the left button
        // and only if the row is already selected in the outline viewer, and mouseUp then opens
        // the editor. So a first click selects a row and a later click on the selected row renames
        // it.
        table.addMouseListener(new MouseAdapter() {

            private IMFElement elementToEdit = null;

            @Override
            public void mouseDown(MouseEvent e) {
                elementToEdit = null;
                try {
                    TableItem item = table.getItem(new Point(e.x, e.y));
                    // Clearing the table selection fires a selection change, which
                    // performTableSelectionChanged turns into a selection of the project root.
                    if (item == null) {
                        // remove selection, if user click outside a table item
                        // click in the table is managed by the graph outline,
                        // that's keeps all the rows synched
                        fTableViewer.setSelection(StructuredSelection.EMPTY);
                        fTableViewer.refresh();
                        return;
                    }
                    if (e.button == 1) { // Left mouse button is pressed move
                                         // forward
                        IMFElement elem = (IMFElement) item.getData();
                        // the element is en edit candidate only if is selected
                        MFGraphContentOutlinePage outlinePage = getDefinitionsEditorPagePart()
                                .getGraphEditor().getOutlinePage();
                        if (SelectionHelper.getModelElements(
                                outlinePage.getViewer().getSelection(), false)
                                .contains(elem)) {
                            elementToEdit = elem;
                        }
                    }
                } catch (Exception exception) {
                    elementToEdit = null;
                    Logs.logError(exception, WRUIPlugin.getDefault()
                            .getBundle());
                }
            }

            @Override
            public void mouseUp(MouseEvent e) {
                try {
                    // No candidate means the press was not a left click on an already selected
                    // row.
                    if (elementToEdit == null) {
                        return; // No edit candidate or left button isn't mouse
                    }

                    editName(elementToEdit, tableViewer);
                } catch (Exception exception) {
                    Logs.logError(exception, WRUIPlugin.getDefault()
                            .getBundle());
                } finally {
                    // Cleared in finally so a stale candidate cannot open an editor on a later
                    // release.
                    elementToEdit = null;
                }
            }
        });

        return tableViewer;
    }

    /**
     * Finds the row whose data is this exact element and converts its top-left corner to display
     * coordinates; if no row matches, the null check throws, the error is logged and no editor
     * opens. The editor is a borderless, always-on-top shell over the active shell; Enter and
     * focus loss commit the name and Esc discards it.
     */
    private void editName(final IMFElement element,
            final TableViewer tableViewer) {
        try {
            // draw the inline editor over the selected element
            Point pt = null;

            final Table table = tableViewer.getTable();

            for (TableItem item : table.getItems()) {
                if (element == item.getData()) {
                    Rectangle r = item.getBounds();
                    pt = new Point(r.x, r.y);
                    pt = table.toDisplay(pt);
                    break;
                }
            }
            Preconditions.checkNotNull(pt);

            // construct the view with the element text for editing
            final Shell shell = new Shell(Workbenches.getActiveShell(),
                    SWT.NO_TRIM | SWT.ON_TOP);
            // Hides and disposes the editor shell; the key and focus handlers call it directly
            // with a null event.
            final Listener shellDisposer = new Listener() {
                public void handleEvent(Event event) {
                    try {
                        shell.setVisible(false);
                        shell.dispose();
                    } catch (Exception exception) {
                        Logs.logError(exception, WRUIPlugin.getDefault()
                                .getBundle());
                    }
                }
            };
            GridLayoutFactory.swtDefaults().margins(0, 0)
                    .extendedMargins(1, 3, 2, 2).applyTo(shell);

            final Text text = new Text(shell, SWT.NONE);

            GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
                    .grab(true, false).applyTo(text);

            // Losing focus commits the typed name the same way Enter does, so clicking elsewhere
            // keeps the edit.
            text.addListener(SWT.FocusOut, new Listener() {
                public void handleEvent(Event event) {
                    try {
                        setName(text, element);
                    } catch (Exception exception) {
                        shellDisposer.handleEvent(null);
                        Logs.logError(exception, WRUIPlugin.getDefault()
                                .getBundle());
                    }
                }
            });
            text.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    try {
                        // Esc closes without committing; any key other than Enter returns so
                        // ordinary typing continues.
                        if (e.character == SWT.ESC) {
                            shellDisposer.handleEvent(null);
                            return;
                        }
                        if (e.keyCode != SWT.CR) {
                            return;
                        }
                        setName(text, element);
                    } catch (Throwable exception) {
                        shellDisposer.handleEvent(null);
                        Logs.logError(exception, WRUIPlugin.getDefault()
                                .getBundle());
                    }
                }
            });

            // Packs the shell to its preferred size after each text change, then widens both text
            // and shell by r pixels; for example a packed text 80 pixels wide becomes 100 and a
            // shell 86 wide becomes 106.
            final ModifyListener packer = new ModifyListener() {

                public void modifyText(ModifyEvent e) {
                    try {
                        shell.pack();
                        // shell.pack do not calc the right sizes
                        int r = 20;
                        Point size = text.getSize();
                        text.setSize(size.x + r, size.y);
                        size = shell.getSize();
                        shell.setSize(size.x + r, size.y);
                    } catch (Throwable exception) {
                        Logs.logError(exception, WRUIPlugin.getDefault()
                                .getBundle());
                    }
                }
            };

            text.addModifyListener(packer);

            shell.setBackground(ColorConstants.listBackground);
            // Fills the client area with the shell background and draws a border whose width is
            // the text width plus 2 and whose height is the client height minus 1, so the outline
            // surrounds the text.
            shell.addPaintListener(new PaintListener() {
                public void paintControl(PaintEvent e) {
                    try {
                        Rectangle bounds = shell.getClientArea();
                        int x = bounds.x;
                        int y = bounds.y;
                        int h = bounds.height;
                        Rectangle txtRect = text.getClientArea();
                        int w = txtRect.width;

                        e.gc.setForeground(shell.getForeground());
                        e.gc.setBackground(shell.getBackground());
                        e.gc.fillRectangle(bounds.x, bounds.y, bounds.width,
                                bounds.height);
                        e.gc.drawRectangle(x, y, w + 2, h - 1);
                    } catch (Exception exception) {
                        Logs.logError(exception, WRUIPlugin.getDefault()
                                .getBundle());
                    }

                }
            });
            // Fills the text field with the element's current name through the direct edit
            // handler.
            fNameDirectEditHandler.initialText(text, element, null);

            // No modify event has fired yet, so the sizing runs once here; the packer never reads
            // its event, so null is accepted.
            packer.modifyText(null); // initialize sizes

            // open the shell
            shell.setLocation(pt);
            shell.open();

            // prepare the text for modification
            text.setFocus();
            text.selectAll();
        } catch (Throwable exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
    }

    /**
     * Asks the handler for a rename command and runs it on the edit domain's command stack, which
     * makes the rename undoable there; when the handler gives no command nothing is executed. The
     * shell is closed either way and the table refreshed to show the new label.
     */
    private void setName(Text text, IMFElement element) {
        Shell shell = text.getShell();
        String newName = text.getText();
        Command cmd = fNameDirectEditHandler.getCommand(newName, element);

        if (cmd != null) {
            MFGraphEditor graphEditor = getDefinitionsEditorPagePart()
                    .getGraphEditor();
            EditDomain editDomain = graphEditor.getEditDomain();
            editDomain.getCommandStack().execute(cmd);
        }

        shell.setVisible(false);
        shell.dispose();
        fTableViewer.refresh();
    }

    /**
     * Renaming started from outside: selects and reveals the row, focuses the table, then opens
     * the inline editor; the element must be a current row, otherwise editName logs the failed
     * lookup and no editor appears.
     */
    void directEdit(IMFElement element) {
        fTableViewer.setSelection(new StructuredSelection(element));
        fTableViewer.refresh();
        fTableViewer.getTable().forceFocus();
        editName(element, fTableViewer);
    }

    /**
     * Ignored during an update or when this panel is not the page part's active one; otherwise it
     * selects the graph editor's input element, the container itself, in the graphical viewer.
     */
    private void performEmptyCardMousePressed() {
        if (this.isUpdating) {
            return;
        }
        if (!getDefinitionsEditorPagePart().isActive(this)) {
            return;
        }
        try {
            IMFElement element;
            MFGraphEditor graphEditor = getDefinitionsEditorPagePart()
                    .getGraphEditor();

            element = getDefinitionsEditorPagePart().getGraphEditor()
                    .getGraphEditorInputElement();
            Collection<IMFElement> currentSelection = Lists
                    .newArrayList(element);

            if (currentSelection != null && !currentSelection.isEmpty()) {
                MFGraphContentOutlinePage outlinePage = graphEditor
                        .getOutlinePage();
                if (outlinePage != null) {
                    EditPartViewer viewer = (EditPartViewer) outlinePage
                            .getAdapter(EditPartViewer.class);
                    ISelection newSelection = SelectionHelper
                            .createNewSelection(currentSelection, viewer);
                    graphEditor.getGraphicalViewer().setSelection(newSelection);
                }
            }
        } catch (Throwable exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
        // Runs even after a logged failure so button states still follow the table.
        this.updateButtons();
    }

    /**
     * Pushes the table selection to the graphical viewer through the outline viewer's edit parts.
     * An empty table selection becomes the root element of the graph editor's element, so clearing
     * the table selects the project root.
     */
    private void performTableSelectionChanged(SelectionChangedEvent event) {
        if (this.isUpdating) {
            return;
        }
        if (!getDefinitionsEditorPagePart().isActive(this)) {
            return;
        }
        try {
            ISelection tableSelection = fTableViewer.getSelection();
            Collection<IMFElement> currentSelection = SelectionHelper
                    .getModelElements(tableSelection, true);
            MFGraphEditor graphEditor = getDefinitionsEditorPagePart()
                    .getGraphEditor();
            if (currentSelection == null || currentSelection.isEmpty()) {
                IMFElement webProject = Preconditions.checkNotNull(graphEditor
                        .getGraphEditorElement().getRootElement());
                currentSelection = Lists.newArrayList(webProject);
            }
            if (currentSelection != null && !currentSelection.isEmpty()) {
                MFGraphContentOutlinePage outlinePage = graphEditor
                        .getOutlinePage();
                if (outlinePage != null) {
                    EditPartViewer viewer = (EditPartViewer) outlinePage
                            .getAdapter(EditPartViewer.class);
                    ISelection newSelection = SelectionHelper
                            .createNewSelection(currentSelection, viewer);
                    ISelection oldSelection = graphEditor.getGraphicalViewer()
                            .getSelection();
                    // This early return also skips updateButtons for that event.
                    if (oldSelection != null
                            && oldSelection.equals(newSelection)) {
                        // to avoid annoying infinite selection change loop
                        return;
                    }
                    graphEditor.getGraphicalViewer().setSelection(newSelection);
                }
            }
        } catch (Throwable exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }

        this.updateButtons();
    }

    /**
     * Subclasses return the rows for an input element; doUpdate treats null and an empty array
     * alike as empty.
     */
    protected abstract IMFElement[] getTableElements(IWebMLElement editorInput);

    /**
     * Opens the single selected row in the model; nothing happens when no single element is
     * selected. The target path is an XPath id() call built from the element's id attribute, for
     * example id "m1" gives "id('m1')".
     */
    private void performTableDoubleClick(DoubleClickEvent event) {
        final IMFElement element = (IMFElement) Selections
                .getSingleElement(getTableSelection());
        if (element == null) {
            return;
        }

        final String targetXPath = new StringBuilder("id('").append(
                element.valueOf("@id")).append("')").toString();

        final MFGraphEditor graphEditor = getDefinitionsEditorPagePart()
                .getGraphEditor();
        final IMFElement graphEditorElement = graphEditor
                .getGraphEditorElement();
        new WebMLGoToWebModelElementAction(graphEditor, element) {

            @Override
            protected String doGetGraphEditorPath(IMFElement targetElement,
                    String xPath) {
                // For module views, a path that resolves to a definitions bag is used as given;
                // other cases fall back to the default using the double-clicked row's path.
                if (targetElement instanceof IModuleView) {
                    IMFElement e = targetElement.selectSingleElement(xPath);
                    if (e instanceof IDefinitionsBag) {
                        return xPath;
                    }
                }
                return super.doGetGraphEditorPath(targetElement, targetXPath);
            }

            @Override
            protected IMFElement getGraphEditorElement(
                    final IMFElement targetElement) {
                // Module views keep the graph editor element that was current when the double
                // click happened.
                if (targetElement instanceof IModuleView) {
                    return graphEditorElement;
                }
                return super.getGraphEditorElement(targetElement);
            }

            // Always targets the double-clicked row, whatever model is passed.
            protected String computeTargetXPath(IMFElement model) {
                return targetXPath;
            }

        }.run();
    }

    /**
     * Runs the registered add-package action against the current input container through
     * executeAction.
     */
    private void performAddPackageButton() throws Throwable {
        LazySelectionAction action = getAddModulePackageAction();
        executeAction(action);
    }

    /**
     * Gives the action a selection on the graph editor's input element, the container to add into,
     * then runs it. If building the selection fails, the error is logged and the action still runs
     * with whatever selection it already had.
     */
    private void executeAction(@Nonnull LazySelectionAction action) {
        try {
            MFGraphEditor graphEditor = getDefinitionsEditorPagePart()
                    .getGraphEditor();
            MFGraphContentOutlinePage outlinePage = graphEditor
                    .getOutlinePage();
            EditPartViewer viewer = (EditPartViewer) outlinePage
                    .getAdapter(EditPartViewer.class);
            ISelection newSelection = SelectionHelper.createNewSelection(
                    graphEditor.getGraphEditorInputElement(), viewer);
            action.setSelection(newSelection);
            action.isEnabled();
        } catch (Throwable exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
        action.run();
    }

    /**
     * With no add actions this only logs and returns; with one it runs that action directly; with
     * several it asks through AddDialog, and Cancel or closing the dialog leaves the choice null
     * so nothing runs.
     */
    private void performAddButton() throws Throwable {
        List<LazySelectionAction> addActions = this.getAddActions();

        if (addActions.isEmpty()) {
            Logs.logError("Unexpected state");
            return;
        }

        LazySelectionAction chosenAddAction;
        if (addActions.size() == 1) {
            chosenAddAction = addActions.iterator().next();
        } else {
            DialogConfiguration.Builder configBuilder = new DialogConfiguration.Builder()
                    .dialogTitle("Add");
            // OK and Cancel buttons, with the first one as the default button.
            configBuilder.okCancelButtons().defaultButton(0);

            AddDialog dialog = new AddDialog(Workbenches.getActiveShell(),
                    configBuilder.build(), this.getAddActions());
            if (dialog.open() == Window.OK) {
                chosenAddAction = dialog.getChosenAddAction();
            } else {
                chosenAddAction = null;
            }
        }

        if (chosenAddAction != null) {
            executeAction(chosenAddAction);
        }
    }

    /**
     * Converts the selected table rows into an outline viewer selection and runs the
     * confirm-delete action on it; an empty result is logged and nothing is deleted. update is
     * called afterwards to refresh the action's state for the changed model.
     */
    private void performRemoveButton() throws Throwable {
        ConfirmDeleteAction action = getConfirmDeleteAction();
        MFGraphEditor graphEditor = getDefinitionsEditorPagePart()
                .getGraphEditor();
        MFGraphContentOutlinePage page = graphEditor
                .getOutlinePage();
        EditPartViewer viewer = (EditPartViewer) page
                .getAdapter(EditPartViewer.class);
        ISelection newSelection = SelectionHelper.createNewSelection(
                getTableSelection(), viewer);
        if (newSelection.isEmpty()) {
            Logs.logError("Empty selection");
            return;
        }
        action.setSelection(newSelection);
        action.run();
        action.update();
    }

    /**
     * Returns null for an id whose button was never created, as in read-only projects.
     */
    protected final Button getButtonById(String buttonId) {
        return fButtons.get(buttonId);
    }

    /**
     * The id must be non-empty and not yet used, otherwise IllegalArgumentException is thrown; a
     * null label becomes empty, the tooltip is set only when non-empty, and each button fills its
     * column horizontally so stacked buttons share one width.
     */
    protected final Button createButton(Composite parent, String buttonId,
            String buttonLabel, String buttonTooltip) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(buttonId));
        Preconditions.checkArgument(!fButtons.containsKey(buttonId));
        Button btn = ProjectEditorMainPagePart.getFormToolkit()
                .createButton(parent, Strings.nullToEmpty(buttonLabel),
                        SWT.NONE);
        fButtons.put(buttonId, btn);
        if (!Strings.isNullOrEmpty(buttonTooltip)) {
            btn.setToolTipText(buttonTooltip);
        }
        GridDataFactory.fillDefaults().grab(true, false).applyTo(btn);
        return btn;
    }

}
