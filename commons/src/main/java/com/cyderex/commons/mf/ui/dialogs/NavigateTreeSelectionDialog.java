package com.cyderex.commons.mf.ui.dialogs;

import java.util.List;

import org.apache.commons.collections.Predicate;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
 * Chooses elements in a tree. initialSelectionPath is the path (from the root's children down)
 * to the element selected at first, or a list of {@link TreePath}s; a selection validation
 * predicate, given the tree's whole selection, decides whether it may be chosen.
 */
public class NavigateTreeSelectionDialog extends ElementTreeSelectionDialog {

	private final List<?> initialSelectionPath;

	private Predicate selectionValidation;

	private String helpContextId;

	private int widthChars = 60;

	private int heightChars = 18;

	private boolean autoExpand;

	private boolean enableComparator = true;

	public NavigateTreeSelectionDialog(Shell parent, String title, String message, IBaseLabelProvider labelProvider,
			ITreeContentProvider contentProvider, Object input, List<?> initialSelectionPath) {
		this(parent, title, message, labelProvider, contentProvider, input, initialSelectionPath, false);
	}

	public NavigateTreeSelectionDialog(Shell parent, String title, String message, IBaseLabelProvider labelProvider,
			ITreeContentProvider contentProvider, Object input, List<?> initialSelectionPath, boolean multiSelection) {
		this(parent, title, message, labelProvider, contentProvider, input, initialSelectionPath, multiSelection, false);
	}

	/** checkable: the tree shows check boxes (multiple choice). */
	public NavigateTreeSelectionDialog(Shell parent, String title, String message, IBaseLabelProvider labelProvider,
			ITreeContentProvider contentProvider, Object input, List<?> initialSelectionPath, boolean multiSelection,
			boolean checkable) {
		super(parent, labelProvider instanceof ILabelProvider ? (ILabelProvider) labelProvider : new LabelProvider(),
				contentProvider);
		setTitle(title);
		setMessage(message);
		setInput(input);
		setAllowMultiple(multiSelection || checkable);
		this.initialSelectionPath = initialSelectionPath;
		setStatusLineAboveButtons(true);
		setValidator(selection -> {
			// the whole selection of the tree (its paths), as the callers' checks take it
			ISelection whole = getTreeViewer().getSelection();
			if (!validateSelection(whole)
					|| (selectionValidation != null ? !selectionValidation.evaluate(whole) : selection.length == 0)) {
				return new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, "");
			}
			return Status.OK_STATUS;
		});
	}

	/** Whether the whole selection may be chosen (OK enabled); subclasses narrow it. */
	protected boolean validateSelection(ISelection selection) {
		return true;
	}

	public void setSelectionValidation(Predicate selectionValidation) {
		this.selectionValidation = selectionValidation;
	}

	public void setHelpContextId(String helpContextId) {
		this.helpContextId = helpContextId;
	}

	public void setWidthChars(int widthChars) {
		this.widthChars = widthChars;
		setSize(widthChars, heightChars);
	}

	public void setHeightChars(int heightChars) {
		this.heightChars = heightChars;
		setSize(widthChars, heightChars);
	}

	/** Expands the whole tree when the dialog opens. */
	public void setAutoExpandLevel(boolean autoExpand) {
		this.autoExpand = autoExpand;
	}

	public void setEnableComparator(boolean enableComparator) {
		this.enableComparator = enableComparator;
	}

	public void setFiltered(boolean filtered) {
	}

	public TreeViewer getViewer() {
		return getTreeViewer();
	}

	/** The viewer, expanding the whole tree once its input is set (when asked to). */
	@Override
	protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
		TreeViewer viewer = super.doCreateTreeViewer(parent, style);
		if (autoExpand) {
			viewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		}
		return viewer;
	}

	@Override
	protected TreeViewer createTreeViewer(Composite parent) {
		TreeViewer viewer = super.createTreeViewer(parent);
		if (enableComparator && viewer.getComparator() == null) {
			viewer.setComparator(new ViewerComparator());
		}
		return viewer;
	}

	/** Selects the initial path once the dialog has set its own initial selection. */
	@Override
	public void create() {
		super.create();
		if (initialSelectionPath != null && !initialSelectionPath.isEmpty()) {
			if (initialSelectionPath.get(0) instanceof TreePath) {
				getTreeViewer().setSelection(new TreeSelection(initialSelectionPath.toArray(new TreePath[0])), true);
			} else {
				getTreeViewer().setSelection(new TreeSelection(new TreePath(initialSelectionPath.toArray())), true);
			}
		}
	}

	/** The message row above the tree, then the selection component (the tree). */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		area.setLayout(layout);
		area.setLayoutData(new GridData(GridData.FILL_BOTH));
		applyDialogFont(area);
		createMessageLabel(area);
		createSelectionComponent(area);
		if (helpContextId != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(area, helpContextId);
		}
		return area;
	}

	/** The message row above the tree: a label with the description. */
	protected void createMessageLabel(Composite parent) {
		createMessageArea(parent);
	}

	/** The message given to the dialog. */
	protected String getDescription() {
		return getMessage();
	}

	/** Makes the composite holding the tree; subclasses may add controls under the tree. */
	protected Composite createSelectionComponent(Composite parent) {
		Composite component = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		component.setLayout(layout);
		component.setLayoutData(new GridData(GridData.FILL_BOTH));
		TreeViewer viewer = createTreeViewer(component);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = convertWidthInCharsToPixels(widthChars);
		data.heightHint = convertHeightInCharsToPixels(heightChars);
		viewer.getTree().setLayoutData(data);
		viewer.addSelectionChangedListener(event -> updateMessagePanel());
		if (enableChangeViewModeButton()) {
			Button showAsTree = new Button(component, SWT.CHECK);
			showAsTree.setText("Show as tree");
			showAsTree.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
				notifyIsShowAsTree(showAsTree.getSelection());
				// the provider set again: the viewer has it drop all it computed, and the tree is made again from it
				viewer.setContentProvider(viewer.getContentProvider());
				if (autoExpand) {
					viewer.expandAll();
				}
			}));
		}
		return component;
	}

	/** Whether the dialog offers a button that switches the tree between its two view modes (the provider's). */
	protected boolean enableChangeViewModeButton() {
		return false;
	}

	/** Told each switch of the view mode, before the tree is made again; subclasses switch their provider. */
	protected void notifyIsShowAsTree(boolean isShowAsTree) {
	}

	/** Called when the selection in the tree changes, to update the message row. */
	protected void updateMessagePanel() {
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setMinimumSize(200, 200);
	}

	@Override
	public int open() {
		setSize(widthChars, heightChars);
		return super.open();
	}

}
