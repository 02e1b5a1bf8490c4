package com.cyderex.commons.mf.ui.swt;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A drop-down opened under a control (e.g. an arrow of a breadcrumb): a small shell without
 * trimmings showing the elements of its input with a label provider; choosing one closes it and
 * tells the listener. It closes too when it loses the focus.
 */
public abstract class AbstractCustomDropDown {

	/** What a drop-down shows. */
	public interface ICustomDropDownInput {

		boolean isEmpty();

		/** How many elements the drop-down lists at its top level. */
		int size();

		/** How many rows the drop-down should show without scrolling. */
		int getPreferredVisibleRows();
	}

	/** Told of the element chosen in the drop-down. */
	public interface IDropDownSelectionListener {

		void elementSelected(Object element);
	}

	/** The most rows shown without scrolling, whatever the input prefers. */
	public static final int MAX_VISIBLE_ROWS = 30;

	protected final ICustomDropDownInput input;

	protected final ILabelProvider labelProvider;

	private IDropDownSelectionListener selectionListener;

	private Shell shell;

	protected AbstractCustomDropDown(ICustomDropDownInput input, ILabelProvider labelProvider) {
		this.input = input;
		this.labelProvider = labelProvider;
	}

	public void setSelectionListener(IDropDownSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public ICustomDropDownInput getInput() {
		return input;
	}

	/** Makes the control listing the input in the drop-down's shell. */
	protected abstract Control createContents(Composite parent);

	/** The height of one row of the control made by {@link #createContents(Composite)}. */
	protected abstract int getItemHeight(Control contents);

	/**
	 * Opens the drop-down at the location (in the owner's coordinates); an empty input opens
	 * nothing. Answers whether it opened.
	 */
	public boolean open(Control owner, Point location) {
		if (input == null || input.isEmpty() || owner == null || owner.isDisposed()) {
			return false;
		}
		close();
		shell = new Shell(owner.getShell(), SWT.ON_TOP | SWT.TOOL | SWT.BORDER);
		shell.setLayout(new FillLayout());
		Control contents = createContents(shell);
		int rows = Math.max(1, Math.min(input.getPreferredVisibleRows(), MAX_VISIBLE_ROWS));
		Point preferred = contents.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		int height = rows * getItemHeight(contents) + 2 * shell.getBorderWidth() + 4;
		shell.setSize(Math.max(preferred.x + 24, 160), Math.min(preferred.y + 4, height));
		shell.setLocation(owner.toDisplay(location));
		shell.addListener(SWT.Deactivate, event -> {
			// closing while the shell is being deactivated upsets some window systems: wait for it
			if (shell != null && !shell.isDisposed()) {
				shell.getDisplay().asyncExec(this::close);
			}
		});
		shell.open();
		contents.setFocus();
		return true;
	}

	/** Closes the drop-down and tells the listener of the element chosen. */
	protected void elementSelected(Object element) {
		close();
		if (selectionListener != null && element != null) {
			selectionListener.elementSelected(element);
		}
	}

	public boolean isOpen() {
		return shell != null && !shell.isDisposed();
	}

	public void close() {
		if (isOpen()) {
			shell.dispose();
		}
		shell = null;
	}
}
