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
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
 * Chooses elements in a tree. initialSelectionPath is the path (from the root's children down)
 * to the element selected at first, or a list of {@link TreePath}s; a selection validation
 * predicate decides which elements may be chosen.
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
			if (selection.length == 0 || !validateSelection(new StructuredSelection(selection))) {
				return new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, "");
			}
			if (selectionValidation != null) {
				for (Object o : selection) {
					if (!selectionValidation.evaluate(o)) {
						return new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, "");
					}
				}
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

	@Override
	protected TreeViewer createTreeViewer(Composite parent) {
		TreeViewer viewer = super.createTreeViewer(parent);
		if (autoExpand) {
			viewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		}
		if (enableComparator && viewer.getComparator() == null) {
			viewer.setComparator(new ViewerComparator());
		}
		if (initialSelectionPath != null && !initialSelectionPath.isEmpty()) {
			if (initialSelectionPath.get(0) instanceof TreePath) {
				viewer.setSelection(new TreeSelection(initialSelectionPath.toArray(new TreePath[0])), true);
			} else {
				viewer.setSelection(new TreeSelection(new TreePath(initialSelectionPath.toArray())), true);
			}
		}
		return viewer;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control area = super.createDialogArea(parent);
		if (helpContextId != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(area, helpContextId);
		}
		return area;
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
