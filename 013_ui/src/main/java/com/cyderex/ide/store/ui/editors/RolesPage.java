/*
 * Builds a form-editor page that lists user role authorizations in a two-column table and lets the
 * user add, remove and reload them. fillBody lays out the section, the table, the Add and Remove
 * buttons and a progress part, then schedules the first load. Every load goes through
 * refreshAuthorizations, which runs the fetch operation in a modal context and fills both the
 * viewer and the shared auths list. Add, Remove, the context-menu Remove and the toolbar Refresh
 * all end by calling refreshAuthorizations, so the table is reloaded from the store after each
 * change rather than edited in place.
 */
package com.cyderex.ide.store.ui.editors;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.dialogs.ProgressResultPart;
import com.cyderex.commons.eclipse.ui.forms.Forms;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.eclipse.ui.viewers.BasicLabelProvider;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.core.model.IAuthorization.Role;
import com.cyderex.ide.store.ui.dialogs.NewAuthorizationDialog;
import com.cyderex.ide.store.ui.operations.StoreOperations;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * Widgets and the loaded list are kept in fields because the listeners, actions and refresh logic
 * created in fillBody reach them after it returns.
 */
final class RolesPage extends AbstractEditorPage {

	private TableViewer viewer;

	private IAction deleteAction;

	private IAction refreshAction;

	/**
	 * Last successfully loaded authorizations; null after a failed or cancelled load, and handed
	 * to NewAuthorizationDialog when Add is pressed.
	 */
	private List<IAuthorization> auths;

	private Button addButton;

	private ProgressResultPart progressResultPart;

	/**
	 * True while a load runs; ModalContext keeps dispatching UI events meanwhile, so without this
	 * flag a second Refresh could start a nested load.
	 */
	private boolean refreshing;

	private Section section;

	RolesPage(FormEditor editor) {
		super(editor, "Roles", "Roles Management");
	}

	@Override
	protected void fillBody(Composite body) {
		GridLayoutFactory.fillDefaults().applyTo(body);

		section = getToolkit()
				.createSection(body, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED);
		section.setText("All User's Roles");
		section.setDescription("Enumerate all the privileged user's roles.");
		section.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
		GridDataFactory.fillDefaults().grab(true, true).applyTo(section);
		GridLayoutFactory.fillDefaults().applyTo(section);

		Composite mainArea = getToolkit().createComposite(section);
		section.setClient(mainArea);
		getToolkit().paintBordersFor(mainArea);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(mainArea);
		GridLayoutFactory.swtDefaults().margins(4, 4).numColumns(2)
				.applyTo(mainArea);

		createSectionToolbar(section, getToolkit());

		Composite tableArea = new Composite(mainArea, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tableArea);

		Table table = new Table(tableArea, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		viewer = new TableViewer(table);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setSorter(new ViewerSorter());
		TableColumn userCol = new TableColumn(table, SWT.LEFT);
		userCol.setText("User");
		TableColumn roleCol = new TableColumn(table, SWT.LEFT);
		roleCol.setText("Role");

		deleteAction = new DeleteAction();

		MenuManager popupMenuManager = new MenuManager();
		IMenuListener listener = new IMenuListener() {

			public void menuAboutToShow(IMenuManager menuMgr) {
				fillContextMenu(menuMgr);
			}
		};
		popupMenuManager.addMenuListener(listener);
		// Emptying the menu before each showing makes fillContextMenu rebuild it from the actions'
		// current enabled state every time.
		popupMenuManager.setRemoveAllWhenShown(true);
		Menu menu = popupMenuManager.createContextMenu(viewer.getTable());

		TableColumnLayout tableLayout = new TableColumnLayout();
		tableArea.setLayout(tableLayout);
		tableLayout.setColumnData(userCol, new ColumnWeightData(40));
		// Weights are relative: if the longest role name were 10 characters, Role gets weight 12
		// against 40 for User, about 23% of the width.
		tableLayout.setColumnData(roleCol,
				new ColumnWeightData(getMaxRoleChars() + 2));
		viewer.getTable().setMenu(menu);

		Composite buttonArea = new Composite(mainArea, SWT.NONE);
		GridDataFactory.fillDefaults().applyTo(buttonArea);
		GridLayoutFactory.fillDefaults().applyTo(buttonArea);

		addButton = new Button(buttonArea, SWT.PUSH);
		addButton.setText("Add...");
		// Add stays disabled until a load succeeds, because the dialog is given auths, which is
		// null before that.
		addButton.setEnabled(false);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(addButton);
		addButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				NewAuthorizationDialog dialog = new NewAuthorizationDialog(
						section.getShell(), auths);
				if (dialog.open() == Window.OK) {
					addAuthorization(dialog.getUser(), dialog.getRole());
				}
			}
		});

		final Button removeButton = new Button(buttonArea, SWT.PUSH);
		removeButton.setText("Remove");
		GridDataFactory.fillDefaults().grab(true, false)
				.applyTo(removeButton);
		removeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Acts only on a single selected authorization row; otherwise the click does
				// nothing.
				IAuthorization auth = Objects2
						.as(Selections.getSingleElement(viewer.getSelection()),
								IAuthorization.class);
				if (auth != null) {
					deleteAuthorization(auth);
				}
			}
		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				IAuthorization auth = Objects2
						.as(Selections.getSingleElement(viewer.getSelection()),
								IAuthorization.class);
				removeButton.setEnabled(auth != null);
			}
		});
		// Setting an empty selection fires the listener above once, which disables Remove until a
		// row is picked.
		viewer.setSelection(StructuredSelection.EMPTY);

		Composite progressArea = getToolkit().createComposite(mainArea,
				SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false)
				.applyTo(progressArea);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(true)
				.applyTo(progressArea);

		progressResultPart = new ProgressResultPart(progressArea, false);
		GridDataFactory.fillDefaults().grab(true, false)
				.applyTo(progressResultPart);

		// Posting the first load with asyncExec runs it after fillBody returns and the page's
		// widgets exist, not during page creation.
		body.getDisplay().asyncExec(new Runnable() {

			public void run() {
				refreshAuthorizations();
			}
		});
	}

	private FormToolkit getToolkit() {
		return getEditor().getToolkit();
	}

	@Override
	protected void performGlobalAction(String id) {
	}

	/**
	 * Length of the longest Role name in UPPER_UNDERSCORE form, used to size the Role column; 0 if
	 * Role had no constants.
	 */
	private static int getMaxRoleChars() {
		int chars = 0;
		for (Role role : Role.values()) {
			String phrase = Enums2.toString(role, WordFormat.UPPER_UNDERSCORE);
			chars = Math.max(chars, phrase.length());
		}
		return chars;
	}

	private void fillContextMenu(IMenuManager manager) {
		addAction(manager, deleteAction);
	}

	/**
	 * Only actions enabled at the moment the menu opens are added.
	 */
	private void addAction(IMenuManager manager, IAction... actions) {
		for (IAction action : actions) {
			if (action.isEnabled()) {
				manager.add(action);
			}
		}
	}

	/**
	 * Clears the viewer, then runs the get-authorizations operation forked with progress in
	 * progressResultPart. The page may be closed while it runs, so each branch checks
	 * section.isDisposed before touching widgets.
	 */
	private void refreshAuthorizations() {
		if (refreshing)
			return;
		try {
			refreshing = true;
			viewer.setInput(ImmutableList.of());
			IOperationWithProgress<List<IAuthorization>> op = StoreOperations
					.newGetAuthorizationsOperation();
			ModalContext.run(op, true, progressResultPart.showProgressPart(),
					section.getDisplay());
			if (!section.isDisposed()) {
				auths = op.get();
				viewer.setInput(auths);
				// Add is enabled only here, once auths holds a loaded list.
				addButton.setEnabled(true);
			}
		} catch (InvocationTargetException e) {
			// On failure the page drops back to the unloaded state: no list, empty table, Add
			// disabled, and the cause shown in the progress part.
			if (!section.isDisposed()) {
				addButton.setEnabled(false);
				auths = null;
				viewer.setInput(ImmutableList.of());
				progressResultPart.showErrorMessage(e);
			}
		} catch (InterruptedException e) {
			if (!section.isDisposed()) {
				// A cancelled load also leaves the page unloaded and says so in the progress part.
				addButton.setEnabled(false);
				auths = null;
				viewer.setInput(ImmutableList.of());
				progressResultPart.showErrorMessage(new InvocationTargetException(e,
						"Loading the roles was cancelled."));
			}
		} catch (SWTException e) {
		} finally {
			// Cleared in finally so that a failed, cancelled or SWTException load still allows the
			// next refresh.
			refreshing = false;
		}
	}

	private void createSectionToolbar(Section section, FormToolkit toolkit) {
		ToolBarManager toolBarManager = Forms.addToolBar(section);
		refreshAction = new RefreshAction();
		toolBarManager.add(refreshAction);
		toolBarManager.update(true);
	}

	private final class DeleteAction extends Action {

		public DeleteAction() {
			super("Remove", CommonImage.DELETE.getDescriptor());
		}

		@Override
		public void run() {
			// With no row selected, or a selected element that is not an authorization, the action
			// does nothing.
			IAuthorization auth = Objects2.as(
					Selections.getSingleElement(viewer.getSelection()),
					IAuthorization.class);
			if (auth != null) {
				deleteAuthorization(auth);
			}
		}
	}

	private final class RefreshAction extends Action {

		public RefreshAction() {
			super("Refresh", CommonImage.REFRESH_TOOL.getDescriptor());
		}

		@Override
		public void run() {
			refreshAuthorizations();
		}
	}

	/**
	 * Asks for confirmation, removes by user id through a dialog-run operation, then reloads
	 * without checking the outcome, so the table shows whatever the store now holds.
	 */
	private void deleteAuthorization(IAuthorization auth) {
		if (MessageDialog.openConfirm(section.getShell(), "Confirm Delete",
				"Are you sure you want to delete the user's role for "
						+ auth.getUsername() + "?")) {
			OperationRunner.runWithDialog(StoreOperations
					.newRemoveAuthorizationOperation(auth.getUserId()),
					section.getShell());
			refreshAuthorizations();
		}
	}

	/**
	 * Creates the authorization chosen in the dialog, then reloads the table as after a delete.
	 */
	private void addAuthorization(String user, Role role) {
		OperationRunner.runWithDialog(StoreOperations
				.newCreateAuthorizationOperation(user, role),
				section.getShell());
		refreshAuthorizations();
	}

	private static final class TableLabelProvider extends BasicLabelProvider
			implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof IAuthorization) {
				if (columnIndex == 0) {
					return CommonImage.USER.get();
				} else if (columnIndex == 1) {
					return null;
				}
			}
			// Elements that are not authorizations fall back to the base provider's image, as in
			// getColumnText for text.
			return getImage(element);
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof IAuthorization) {
				IAuthorization auth = (IAuthorization) element;
				if (columnIndex == 0) {
					// Falls back to the user id wrapped in question marks when the name is null or
					// empty; for example, id 42 shows as ?42?.
					return MoreObjects.firstNonNull(
							Strings.emptyToNull(auth.getUsername()), "?"
									+ auth.getUserId() + "?");
				} else if (columnIndex == 1) {
					// Role is shown in PHRASE form, unlike the UPPER_UNDERSCORE form used to size
					// the column.
					return Enums2.toString(auth.getRole(),
							WordFormat.PHRASE);
				}
			}
			return getText(element);
		}

	}

}
