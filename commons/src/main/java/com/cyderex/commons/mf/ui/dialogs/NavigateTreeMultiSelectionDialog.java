package com.cyderex.commons.mf.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.jface.dialogs.TitleAreaDialog;

/**
 * Chooses several paths of a tree by checking their last elements; the result is the checked
 * paths, each one's elements from the last up to the top followed by "|". The tree expands on
 * demand (it may have no end); revealInitialPaths expands it down to the initial paths, which are
 * checked at their own place.
 */
public class NavigateTreeMultiSelectionDialog extends TitleAreaDialog {

	private final String title;

	private final String message;

	private final IBaseLabelProvider labelProvider;

	private final ITreeContentProvider contentProvider;

	private final Object root;

	private final List<TreePath> initialPaths;

	private final boolean revealInitialPaths;

	private CheckboxTreeViewer viewer;

	private Object[] result;

	public NavigateTreeMultiSelectionDialog(Shell shell, String title, String message, IBaseLabelProvider labelProvider,
			ITreeContentProvider contentProvider, Object root, List<TreePath> initialPaths, boolean revealInitialPaths,
			boolean flag1, boolean flag2) {
		super(shell);
		this.title = title;
		this.message = message;
		this.labelProvider = labelProvider;
		this.contentProvider = contentProvider;
		this.root = root;
		this.initialPaths = initialPaths;
		this.revealInitialPaths = revealInitialPaths;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title == null ? "" : title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(title);
		setMessage(message);
		viewer = new CheckboxTreeViewer(area, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = convertHeightInCharsToPixels(18);
		data.widthHint = convertWidthInCharsToPixels(60);
		viewer.getTree().setLayoutData(data);
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(labelProvider);
		viewer.setInput(root);
		if (initialPaths != null) {
			for (TreePath p : initialPaths) {
				if (revealInitialPaths) {
					viewer.reveal(p);
				}
				TreeItem item = findItem(viewer.getTree().getItems(), p, 0);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return area;
	}

	/** The item shown at the path's segments from the given one on, or null when it is not shown. */
	private static TreeItem findItem(TreeItem[] items, TreePath path, int segment) {
		for (TreeItem item : items) {
			if (segment < path.getSegmentCount() && path.getSegment(segment).equals(item.getData())) {
				return segment == path.getSegmentCount() - 1 ? item : findItem(item.getItems(), path, segment + 1);
			}
		}
		return null;
	}

	/** Adds the path of each checked item, from the item up to the top, followed by "|". */
	private static void addCheckedPaths(TreeItem[] items, List<Object> out) {
		for (TreeItem item : items) {
			if (item.getChecked()) {
				for (TreeItem segment = item; segment != null; segment = segment.getParentItem()) {
					out.add(segment.getData());
				}
				out.add("|");
			}
			addCheckedPaths(item.getItems(), out);
		}
	}

	@Override
	protected void okPressed() {
		List<Object> out = new ArrayList<Object>();
		addCheckedPaths(viewer.getTree().getItems(), out);
		result = out.toArray();
		super.okPressed();
	}

	public Object[] getResult() {
		return result;
	}
}
