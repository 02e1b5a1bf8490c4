/*
 * Dialog that edits one derivation-condition term and returns it with a readable label. The
 * constructor resets the derivation tree manager, createDialogArea builds the path tree, the
 * comparator combo and the value field, and the inherited create then calls resetWidgets to split
 * the input term and fill them. Every change in the tree, combo or field recomputes validity
 * through updateStatus, and computeResult joins the path value, the comparator value and the
 * trimmed value into the term.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.wizards.DerivationQueryParser;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Edits one term of a derivation condition, "&lt;path&gt; &lt;comparator&gt; [&lt;value&gt;]": the
 * path is chosen in the tree of the derivation manager, the comparator among those the chosen
 * element allows, the value typed (none for the comparators that are complete, such as "is null").
 * The result is the term and its label.
 */
public class EditConditionItemDialog extends AbstractEditItemDialog {

	/**
	 * The manager handed to the superclass, cast; it supplies the tree, the comparator tables and
	 * the selection helpers.
	 */
	private final DerivationTreeManager treeMgr;

	private final String input;

	private TreeViewer treeViewer;

	private Combo comparatorCombo;

	private Text valueText;

	/** The comparator codes offered by the combo, by combo index. */
	private int[] comparatorCodes = new int[0];

	public EditConditionItemDialog(Shell parentShell, Object manager, String input) {
		super(parentShell, manager, "Edit Condition Term");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		// A null term is edited as empty, so splitTerm yields an empty path and no comparator.
		this.input = input != null ? input : "";
		treeMgr = (DerivationTreeManager) manager;
		// Reset in the constructor, before createDialogArea gives the manager this dialog's
		// viewer.
		treeMgr.reset();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite composite = DialogUtils.createComposite(area, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		treeViewer = new TreeViewer(composite, SWT.BORDER | SWT.SINGLE);
		treeMgr.setTreeViewerProviders(treeViewer);
		treeViewer.setInput(treeMgr.createConditionRootTreeNode(true));
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.widthHint = 350;
		gd.heightHint = 300;
		treeViewer.getControl().setLayoutData(gd);
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Comparators are rebuilt first because updateStatus reads the combo's selection.
				updateComparators();
				updateStatus();
			}
		});

		new Label(composite, SWT.NONE).setText("Comparator:");
		comparatorCombo = new Combo(composite, SWT.READ_ONLY);
		comparatorCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comparatorCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateStatus();
			}
		});

		new Label(composite, SWT.NONE).setText("Value:");
		valueText = new Text(composite, SWT.BORDER);
		valueText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		valueText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateStatus();
			}
		});

		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui." + getClass().getSimpleName());
		return area;
	}

	/** Sets the controls from the term being edited. */
	@Override
	public void resetWidgets() {
		String[] parts = splitTerm(input);
		// The path loses its alias before being looked up in the tree; a comparator matching no
		// offered value, ignoring case, leaves the combo unselected.
		DerivationTreeManager.selectTreeNode(treeViewer, DerivationQueryParser.removeAlias(parts[0]));
		updateComparators();
		for (int i = 0; i < comparatorCodes.length; i++) {
			if (DerivationTreeManager.COMPARATOR_VALUES[comparatorCodes[i]].equalsIgnoreCase(parts[1])) {
				comparatorCombo.select(i);
			}
		}
		valueText.setText(parts[2]);
		updateStatus();
	}

	/**
	 * {path, comparator, value} of a term: the comparator is the longest comparator value standing
	 * between blanks after the path. A term without comparator is all path.
	 */
	static String[] splitTerm(String term) {
		String t = term.trim();
		String lower = t.toLowerCase();
		String best = null;
		int bestIndex = -1;
		for (String comparator : DerivationTreeManager.COMPARATOR_VALUES) {
			// Skipping values no longer than the best so far makes the longest fitting comparator
			// win; empty values are never matched.
			if (comparator.length() == 0 || (best != null && comparator.length() <= best.length())) {
				continue;
			}
			int index = lower.indexOf(" " + comparator);
			int end = index + 1 + comparator.length();
			// Each value is tried only at its first blank-preceded occurrence in the lower-cased
			// term and must be followed by a blank or the end. For "x.y C 5" with a one-character
			// value C, index is 3 and end is 5, where a blank stands, giving "x.y", C and "5".
			// Index must exceed 0, so an empty path never matches.
			if (index > 0 && (end == t.length() || t.charAt(end) == ' ')) {
				best = comparator;
				bestIndex = index;
			}
		}
		if (best == null) {
			return new String[] { t, "", "" };
		}
		return new String[] { t.substring(0, bestIndex).trim(), best,
				t.substring(bestIndex + 1 + best.length()).trim() };
	}

	private DerivationTreeManager.TreeNode getSelectedNode() {
		DerivationTreeManager.TreeNode node = DerivationTreeManager.getSelectedTreeNode(treeViewer);
		// Root nodes are not paths, so selecting one counts as no selection.
		return node instanceof DerivationTreeManager.AbstractRootTreeNode ? null : node;
	}

	/** Offers the comparators of the selected element, keeping the chosen one when it still fits. */
	private void updateComparators() {
		String old = getComparatorValue();
		DerivationTreeManager.TreeNode node = getSelectedNode();
		// setItems drops the selection, so the old comparator is reselected only if the new node
		// still offers it; otherwise nothing is selected and the term stays invalid until one is
		// chosen.
		comparatorCodes = node == null ? new int[0]
				: DerivationTreeManager.getAvailableComparatorItems(node.getElement(), "");
		String[] labels = new String[comparatorCodes.length];
		for (int i = 0; i < comparatorCodes.length; i++) {
			labels[i] = DerivationTreeManager.COMPARATOR_LABELS[comparatorCodes[i]];
		}
		comparatorCombo.setItems(labels);
		for (int i = 0; i < comparatorCodes.length; i++) {
			if (DerivationTreeManager.COMPARATOR_VALUES[comparatorCodes[i]].equals(old)) {
				comparatorCombo.select(i);
			}
		}
	}

	private String getComparatorValue() {
		// Returns "" when the combo is not built yet, when nothing is selected, or when the index
		// lies beyond the codes now offered.
		int index = comparatorCombo == null ? -1 : comparatorCombo.getSelectionIndex();
		return index < 0 || index >= comparatorCodes.length ? ""
				: DerivationTreeManager.COMPARATOR_VALUES[comparatorCodes[index]];
	}

	private String getComparatorLabel() {
		int index = comparatorCombo.getSelectionIndex();
		return index < 0 ? "" : DerivationTreeManager.COMPARATOR_LABELS[comparatorCodes[index]];
	}

	/** The comparators that are a whole test on their own take no value. */
	private boolean needsValue() {
		int index = comparatorCombo.getSelectionIndex();
		if (index < 0) {
			// With no comparator chosen, the value field stays enabled.
			return true;
		}
		int code = comparatorCodes[index];
		return code != DerivationTreeManager.COMPARATOR_CODES.IS_NULL
				&& code != DerivationTreeManager.COMPARATOR_CODES.IS_NOT_NULL
				&& code != DerivationTreeManager.COMPARATOR_CODES.IS_TRUE
				&& code != DerivationTreeManager.COMPARATOR_CODES.IS_FALSE;
	}

	private void updateStatus() {
		valueText.setEnabled(needsValue());
		// Only the severity matters: OK for a valid term, ERROR otherwise, which the status dialog
		// uses to enable or disable its OK button.
		updateStatus(new Status(isValid() ? IStatus.OK : IStatus.ERROR, "com.cyderex.ide.ui", IStatus.OK, "", null));
	}

	/** A path, a comparator and, when the comparator takes one, a value. */
	@Override
	public boolean isValid() {
		return getSelectedNode() != null && getComparatorValue().length() > 0
				&& (!needsValue() || valueText.getText().trim().length() > 0);
	}

	@Override
	protected void computeResult() {
		DerivationTreeManager.TreeNode node = getSelectedNode();
		if (node == null) {
			setSelectionResult(null);
			return;
		}
		String value = needsValue() ? " " + valueText.getText().trim() : "";
		// The value keeps its leading blank only when needed: node value "a.b", comparator value C
		// and text " 5 " give "a.b C 5", while a comparator taking no value gives "a.b C". The
		// label uses the node and comparator labels with the same value.
		setSelectionResult(new Object[] { node.getValue() + " " + getComparatorValue() + value,
				node.getLabel() + " " + getComparatorLabel() + value });
	}
}
