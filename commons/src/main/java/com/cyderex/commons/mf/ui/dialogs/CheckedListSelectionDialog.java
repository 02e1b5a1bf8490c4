/*
 * Shows the given elements in a resizable checkbox table inside a title-area dialog and lets the
 * user confirm the checked subset. Settings made before opening are kept in fields and applied
 * when the dialog area is built. setCheckedElements and setInputElements also update an open
 * dialog. The optional predicate enables or disables OK after every change to the checks. On OK
 * the checked elements are copied, in input order, into the array returned by getResult.
 */
package com.cyderex.commons.mf.ui.dialogs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Chooses elements by checking them in a list; the result keeps the order of the list. With
 * sorting enabled the list is sorted by label.
 */
public class CheckedListSelectionDialog<T> extends TitleAreaDialog {

	private List<T> input;

	/**
	 * Table width in average character widths, converted to pixels when the table is laid out; the
	 * two-argument-less constructor passes 60.
	 */
	private final int widthChars;

	/**
	 * Starts equal to enableSorting but can be changed; it is read only while the dialog area is
	 * built, so changes after opening have no effect.
	 */
	private boolean enableComparator;

	/** Whether the elements are sorted by label (as given at construction). */
	protected final boolean enableSorting;

	private IBaseLabelProvider labelProvider = new LabelProvider();

	private String title;

	private String description;

	private String helpContextId;

	/**
	 * Never null; holds the checks to apply when the table is built and answers getCheckedElements
	 * while no live table exists.
	 */
	private Collection<?> initialSelections = new ArrayList<Object>();

	private Predicate selectionValidation;

	/**
	 * Stays null until OK is pressed.
	 */
	private Object[] result;

	private CheckboxTableViewer viewer;

	public CheckedListSelectionDialog(Shell parent, List<T> input, boolean enableSorting) {
		this(parent, input, 60, enableSorting);
	}

	public CheckedListSelectionDialog(Shell parent, List<T> input, int widthChars, boolean enableSorting) {
		super(parent);
		this.input = input;
		this.widthChars = widthChars;
		this.enableComparator = enableSorting;
		this.enableSorting = enableSorting;
		// Adds SWT.RESIZE so the table, which grabs extra space, grows with the shell.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public IBaseLabelProvider getLabelProvider() {
		return labelProvider;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		// Before the shell exists the title is only stored; configureShell and createDialogArea
		// apply it later.
		if (getShell() != null) {
			super.setTitle(title);
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHelpContextId(String helpContextId) {
		this.helpContextId = helpContextId;
	}

	public void setEnableComparator(boolean enable) {
		this.enableComparator = enable;
	}

	/** Only a checked set every element of which passes the predicate can be confirmed. */
	public void setSelectionValidation(Predicate selectionValidation) {
		this.selectionValidation = selectionValidation;
	}

	/** Kept for compatibility with the tree dialogs: a list has nothing to expand. */
	public void setAutoExpandLevel(boolean expand) {
	}

	public void setWidthChars(int chars) {
	}

	public void setInitialElementSelections(Collection<?> selections) {
		// A null collection becomes an empty list, so later toArray and contains calls need no
		// null check.
		this.initialSelections = selections == null ? new ArrayList<Object>() : selections;
	}

	/** Checks elements (also once the dialog is open). */
	public void setCheckedElements(Collection<?> elements) {
		setInitialElementSelections(elements);
		// The viewer exists only after createDialogArea and its control is disposed after close;
		// in either case only the stored selection changes.
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.setCheckedElements(initialSelections.toArray());
			validate();
		}
	}

	public String getDescription() {
		return description;
	}

	/** The elements listed. */
	public List<T> getInputElements() {
		return input;
	}

	/** Replaces the elements listed (also once the dialog is open; checks of kept elements stay). */
	public void setInputElements(List<T> elements) {
		this.input = elements != null ? elements : new ArrayList<T>();
		if (viewer != null && !viewer.getControl().isDisposed()) {
			// Checks are saved before setInput and reapplied after it, so elements present in both
			// lists stay checked.
			Object[] checked = viewer.getCheckedElements();
			viewer.setInput(input);
			viewer.setCheckedElements(checked);
			validate();
		}
	}

	/** The elements checked, in the order listed. */
	@SuppressWarnings("unchecked")
	public List<T> getCheckedElements() {
		List<T> checked = new ArrayList<T>();
		for (T o : input) {
			// A live table answers for itself; otherwise the stored selections decide. Example:
			// before opening, with input [a, b, c] and selections {c, a}, the result is [a, c].
			if (viewer != null && !viewer.getControl().isDisposed() ? viewer.getChecked(o) : initialSelections.contains(o)) {
				checked.add(o);
			}
		}
		return checked;
	}

	protected CheckboxTableViewer getViewer() {
		return viewer;
	}

	protected List<T> getInput() {
		return input;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
		if (helpContextId != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);
		}
	}

	protected int computeTableStyle() {
		return SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION;
	}

	/** Adds controls above the list; nothing by default. */
	protected void fillHeaderComposite(Composite parent) {
	}

	/** Adds buttons beside Select All / Deselect All; nothing by default. */
	protected void addExtraButtons(Composite buttonComposite) {
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		if (title != null) {
			super.setTitle(title);
		}
		if (description != null) {
			setMessage(description);
		}
		Composite main = new Composite(area, SWT.NONE);
		main.setLayout(new GridLayout(1, false));
		main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Called before the table is created, so its controls appear above it in the one-column
		// grid.
		fillHeaderComposite(main);
		viewer = CheckboxTableViewer.newCheckList(main, computeTableStyle());
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = convertWidthInCharsToPixels(widthChars);
		// The table asks for about 15 text rows of height.
		data.heightHint = convertHeightInCharsToPixels(15);
		viewer.getTable().setLayoutData(data);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(labelProvider);
		if (enableComparator) {
			viewer.setComparator(new ViewerComparator() {
				@Override
				public int compare(Viewer v, Object e1, Object e2) {
					// Labels come from the label provider when it is an ILabelProvider, otherwise
					// from String.valueOf; a null label compares as "null". Example: "apple" sorts
					// before "Banana" because case is ignored.
					ILabelProvider lp = labelProvider instanceof ILabelProvider ? (ILabelProvider) labelProvider : null;
					String t1 = lp != null ? lp.getText(e1) : String.valueOf(e1);
					String t2 = lp != null ? lp.getText(e2) : String.valueOf(e2);
					return String.valueOf(t1).compareToIgnoreCase(String.valueOf(t2));
				}
			});
		}
		viewer.setInput(input);
		// Checks are applied after setInput because check state belongs to table items, which
		// setInput creates.
		viewer.setCheckedElements(initialSelections.toArray());
		viewer.addCheckStateListener(e -> validate());
		Composite buttons = new Composite(main, SWT.NONE);
		// Starts with zero columns and adds one per button, so every button sits in a single row.
		buttons.setLayout(new GridLayout(0, true));
		Button all = new Button(buttons, SWT.PUSH);
		all.setText("Select All");
		((GridLayout) buttons.getLayout()).numColumns++;
		all.addListener(SWT.Selection, e -> {
			viewer.setAllChecked(true);
			validate();
		});
		Button none = new Button(buttons, SWT.PUSH);
		none.setText("Deselect All");
		((GridLayout) buttons.getLayout()).numColumns++;
		none.addListener(SWT.Selection, e -> {
			viewer.setAllChecked(false);
			validate();
		});
		// Counts children before and after the hook so columns are added for however many buttons
		// a subclass creates.
		int before = buttons.getChildren().length;
		addExtraButtons(buttons);
		((GridLayout) buttons.getLayout()).numColumns += buttons.getChildren().length - before;
		return area;
	}

	/**
	 * Returns early while the OK button does not exist yet or no predicate is set. Every checked
	 * element is tested, and an empty checked set counts as valid.
	 */
	private void validate() {
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok == null || selectionValidation == null) {
			return;
		}
		boolean valid = true;
		for (Object o : viewer.getCheckedElements()) {
			valid &= selectionValidation.evaluate(o);
		}
		ok.setEnabled(valid);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The button bar is built after the dialog area, so this is the first point where OK
		// exists and the initial checks can be validated.
		validate();
	}

	@Override
	protected void okPressed() {
		// Walks the input rather than the table, so the result follows list order even when the
		// table is sorted by label.
		List<Object> checked = new ArrayList<Object>();
		for (Object o : input) {
			if (viewer.getChecked(o)) {
				checked.add(o);
			}
		}
		result = checked.toArray();
		super.okPressed();
	}

	public Object[] getResult() {
		return result;
	}
}
