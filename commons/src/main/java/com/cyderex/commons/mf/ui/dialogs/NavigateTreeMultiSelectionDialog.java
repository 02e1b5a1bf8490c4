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
import org.eclipse.jface.dialogs.TitleAreaDialog;

/**
 * Chooses several paths of a tree by checking their last elements; the result is the checked
 * paths, each one's elements from the top followed by "|".
 */
public class NavigateTreeMultiSelectionDialog extends TitleAreaDialog {

	private final String title;

	private final String message;

	private final IBaseLabelProvider labelProvider;

	private final ITreeContentProvider contentProvider;

	private final Object root;

	private final List<TreePath> initialPaths;

	private final boolean expandAll;

	private CheckboxTreeViewer viewer;

	private Object[] result;

	public NavigateTreeMultiSelectionDialog(Shell shell, String title, String message, IBaseLabelProvider labelProvider,
			ITreeContentProvider contentProvider, Object root, List<TreePath> initialPaths, boolean expandAll,
			boolean flag1, boolean flag2) {
		super(shell);
		this.title = title;
		this.message = message;
		this.labelProvider = labelProvider;
		this.contentProvider = contentProvider;
		this.root = root;
		this.initialPaths = initialPaths;
		this.expandAll = expandAll;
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
		if (expandAll) {
			viewer.expandAll();
		}
		if (initialPaths != null) {
			for (TreePath p : initialPaths) {
				viewer.reveal(p);
				viewer.setChecked(p.getLastSegment(), true);
			}
		}
		return area;
	}

	@Override
	protected void okPressed() {
		List<Object> out = new ArrayList<Object>();
		for (Object checked : viewer.getCheckedElements()) {
			List<Object> path = new ArrayList<Object>();
			for (Object e = checked; e != null && e != root; e = contentProvider.getParent(e)) {
				path.add(0, e);
			}
			out.addAll(path);
			out.add("|");
		}
		result = out.toArray();
		super.okPressed();
	}

	public Object[] getResult() {
		return result;
	}
}
