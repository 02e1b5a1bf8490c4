/*
 * Lets the user reorder a copy of the given elements in a single-selection table and hands that
 * order back once OK is pressed. The constructor copies the list, and createDialogArea binds the
 * table to the copy and adds the Up, Down and optional Alphabetic buttons. Each button edits the
 * copy in place and then refreshes the table. okPressed takes a snapshot of the copy as the
 * result, so getResult stays null until the dialog has been confirmed.
 */
package com.cyderex.commons.mf.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Orders a list: Up and Down move the selected element, Alphabetic sorts by label. The result is
 * the list in its new order.
 */
public class OrderSelectionDialog extends TitleAreaDialog {

	private final String title;

	private final List<Object> elements;

	private final boolean alphabeticOrderButton;

	private final ILabelProvider labelProvider;

	private String description;

	private String helpId;

	private IDialogSettings boundsSettings;

	private int boundsStrategy;

	private TableViewer viewer;

	private Object[] result;

	public OrderSelectionDialog(String title, Shell shell, List<?> elements, boolean alphabeticOrderButton,
			ILabelProvider labelProvider) {
		super(shell);
		this.title = title;
		// Copied so that reordering never changes the caller's list; the table is bound to this
		// copy, so each move or sort shows after a refresh.
		this.elements = new ArrayList<Object>(elements);
		this.alphabeticOrderButton = alphabeticOrderButton;
		this.labelProvider = labelProvider;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHelpId(String helpId) {
		this.helpId = helpId;
	}

	public void setDialogBoundsSettings(IDialogSettings settings, int strategy) {
		this.boundsSettings = settings;
		this.boundsStrategy = strategy;
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		return boundsSettings;
	}

	@Override
	protected int getDialogBoundsStrategy() {
		// The stored strategy is used only while settings are given; with null settings the
		// inherited strategy applies.
		return boundsSettings == null ? super.getDialogBoundsStrategy() : boundsStrategy;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// A null title becomes empty text, since Shell.setText does not accept null.
		shell.setText(title == null ? "" : title);
		if (helpId != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpId);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(title);
		if (description != null) {
			setMessage(description);
		}
		Composite c = new Composite(area, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// SWT.SINGLE keeps at most one row selected, and move relies on this by acting only on the
		// first selected element.
		viewer = new TableViewer(c, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = convertHeightInCharsToPixels(12);
		data.widthHint = convertWidthInCharsToPixels(50);
		viewer.getTable().setLayoutData(data);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(labelProvider);
		viewer.setInput(elements);
		Composite buttons = new Composite(c, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		button(buttons, "Up", () -> move(-1));
		button(buttons, "Down", () -> move(1));
		if (alphabeticOrderButton) {
			button(buttons, "Alphabetic", () -> {
				// Sorts the copy by label, ignoring case; String.valueOf turns a null label into
				// the text "null", so compareToIgnoreCase never gets null. Labels "beta" and
				// "Alpha" end up ordered Alpha, beta.
				elements.sort((a, b) -> String.valueOf(labelProvider.getText(a)).compareToIgnoreCase(String.valueOf(labelProvider.getText(b))));
				viewer.refresh();
			});
		}
		return area;
	}

	private void button(Composite parent, String label, Runnable r) {
		Button b = new Button(parent, SWT.PUSH);
		b.setText(label);
		b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		b.addListener(SWT.Selection, e -> r.run());
	}

	private void move(int delta) {
		Object sel = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		// indexOf finds the first equal element, so with duplicates the first one is moved. With
		// [A, B, C] and B selected, Down gives i = 1 and j = 2; Up on A gives j = -1, and the
		// check below returns without a change.
		int i = sel == null ? -1 : elements.indexOf(sel);
		int j = i + delta;
		if (i < 0 || j < 0 || j >= elements.size()) {
			return;
		}
		// Swaps the two neighbours: sel is written back at j, so [A, B, C] becomes [A, C, B].
		elements.set(i, elements.get(j));
		elements.set(j, sel);
		viewer.refresh();
		// Reselects and reveals the moved element, so repeated presses keep moving the same
		// element.
		viewer.setSelection(new StructuredSelection(sel), true);
	}

	@Override
	protected void okPressed() {
		// Snapshot of the final order, taken as a new array.
		result = elements.toArray();
		super.okPressed();
	}

	public Object[] getResult() {
		return result;
	}
}
