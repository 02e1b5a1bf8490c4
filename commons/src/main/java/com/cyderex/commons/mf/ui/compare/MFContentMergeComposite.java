/*
 * Lays out one row per property descriptor in three columns: left cell, arrow buttons, right cell.
 * setInput rebuilds the rows from the descriptors of whichever side exists, and refresh runs each
 * row's refresher to fill its controls and paint differences. An arrow copies a property to the
 * other side. If that side lacks the element, the element is first imported under the matching
 * parent node, and the new node replaces that side both in this composite and in the diff node.
 * After a copy, the change listener receives the node that was copied to.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows the compared properties of the left and right node side by side; a property whose
 * contents differ is painted, and its arrow buttons copy it to the other side.
 */
public class MFContentMergeComposite extends Composite {

	/** Which sides may be changed. */
	public enum EditableType {
		NONE, LEFT, RIGHT, BOTH
	}

	/**
	 * Widget factory for the rows; it is disposed together with this composite.
	 */
	private final TabbedPropertySheetWidgetFactory toolkit = new TabbedPropertySheetWidgetFactory();

	private final EditableType editableType;

	/**
	 * One refresher per row. Each reads the left and right fields when it runs, so it picks up a
	 * side that an import replaced.
	 */
	private final List<Runnable> refreshers = new ArrayList<Runnable>();

	private IMFStructureComparator left;

	private IMFStructureComparator right;

	private DiffNode node;

	private Consumer<IMFStructureComparator> changeListener;

	public MFContentMergeComposite(Composite parent, int style, EditableType editableType) {
		super(parent, style);
		this.editableType = editableType;
		// The three columns match the order in which addRow creates its widgets: left cell, button
		// column, right cell.
		setLayout(new GridLayout(3, false));
		addListener(SWT.Dispose, e -> toolkit.dispose());
	}

	/** Called, with the node copied to, after a property was copied from one side to the other. */
	public void setChangeListener(Consumer<IMFStructureComparator> changeListener) {
		this.changeListener = changeListener;
	}

	/** Shows the nodes of the sides of node (its parent's sides take an element of one side only). */
	public void setInput(IMFStructureComparator left, IMFStructureComparator right, DiffNode node) {
		this.left = left;
		this.right = right;
		this.node = node;
		// Old rows are disposed and their refreshers dropped, so a new input never piles rows onto
		// the previous ones.
		for (Control c : getChildren()) {
			c.dispose();
		}
		refreshers.clear();
		// The descriptors come from the left side when it exists, otherwise from the right; with
		// neither side there are no rows.
		IMFStructureComparator any = left != null ? left : right;
		if (any != null) {
			for (final IPropertyDescriptor d : any.getPropertyDescriptors()) {
				addRow(d);
			}
		}
		refresh();
		layout(true, true);
	}

	private void addRow(final IPropertyDescriptor d) {
		final IPropertyDescriptor.PropertyColorPainterHandler leftColor = new IPropertyDescriptor.PropertyColorPainterHandler();
		final IPropertyDescriptor.PropertyColorPainterHandler rightColor = new IPropertyDescriptor.PropertyColorPainterHandler();
		Composite leftCell = cell();
		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		Composite rightCell = cell();
		d.createLabel(leftCell, toolkit, leftColor);
		final Control leftCtrl = d.createControls(leftCell, toolkit, leftColor, false, true, editableType);
		d.createLabel(rightCell, toolkit, rightColor);
		final Control rightCtrl = d.createControls(rightCell, toolkit, rightColor, true, false, editableType);
		// The right arrow appears only for an enabled descriptor when the right side is editable,
		// that is RIGHT or BOTH; the left arrow below follows the same rule for the left side.
		if (d.isEnabled() && (editableType == EditableType.RIGHT || editableType == EditableType.BOTH)) {
			Button toRight = new Button(buttons, SWT.ARROW | SWT.RIGHT);
			toRight.setToolTipText("Copy to the right");
			toRight.addListener(SWT.Selection, e -> copy(d, left, right));
		}
		if (d.isEnabled() && (editableType == EditableType.LEFT || editableType == EditableType.BOTH)) {
			Button toLeft = new Button(buttons, SWT.ARROW | SWT.LEFT);
			toLeft.setToolTipText("Copy to the left");
			toLeft.addListener(SWT.Selection, e -> copy(d, right, left));
		}
		refreshers.add(() -> {
			d.updateControls(leftCtrl, left != null ? left.getElement() : null, left != null ? left.getProject() : null,
					right != null ? right.getElement() : null, right != null ? right.getProject() : null);
			d.updateControls(rightCtrl, right != null ? right.getElement() : null, right != null ? right.getProject() : null,
					left != null ? left.getElement() : null, left != null ? left.getProject() : null);
			String l = left != null ? d.getContent(left.getElement(), left.getProject()) : "";
			String r = right != null ? d.getContent(right.getElement(), right.getProject()) : "";
			// The ancestor is null, so only whitespace-normalized equality counts. "a  b" against
			// "a b" gives NO_CHANGE (0) and is not painted, while a missing side compares as "".
			boolean changed = MFCompareHelper.compare(l, r, null) != 0;
			leftColor.setChanged(changed);
			rightColor.setChanged(changed);
		});
	}

	private Composite cell() {
		Composite c = toolkit.createComposite(this);
		c.setLayout(new GridLayout(2, false));
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		return c;
	}

	private void copy(IPropertyDescriptor d, IMFStructureComparator from, IMFStructureComparator to) {
		// The import runs only when the source exists and the target side is missing, and the
		// assignment inside the condition sets to. If the import gives null, the method returns
		// without copying.
		boolean imported = from != null && to == null && (to = importElement(from)) != null;
		if (from == null || to == null) {
			return;
		}
		UndoManager.CompoundOperation op = d.copy(from.getElement(), from.getProject(), to.getElement(), to.getProject());
		// The view refreshes and the listener is told only when the copy produced an operation or
		// an import took place.
		if (op != null || imported) {
			refresh();
			if (changeListener != null) {
				changeListener.accept(to);
			}
		}
	}

	/**
	 * Imports the element of from, which the other side lacks, under the element of its parent's node on the other
	 * side, through the compare manager's import context; the new node of the other side, or null without that parent.
	 */
	private IMFStructureComparator importElement(IMFStructureComparator from) {
		ICompareInput parent = node != null && node.getParent() instanceof ICompareInput ? (ICompareInput) node.getParent() : null;
		// The target is the opposite side of the parent diff node; copying from the left looks at
		// the parent's right side.
		Object target = parent == null ? null : from == left ? parent.getRight() : parent.getLeft();
		if (!(target instanceof IMFStructureComparator)) {
			return null;
		}
		IMFStructureComparator parentNode = (IMFStructureComparator) target;
		// The import context gets both sides' roots and a new CompoundOperation, and its project
		// is the one of the target parent node.
		MFImportContext context = from.getCompareManager().createImportContext(from.getElement().getRootElement(),
				parentNode.getElement().getRootElement(), new UndoManager.CompoundOperation(), parentNode.getProject());
		IMFStructureComparator to = from.getCompareManager().getComparatorFactory()
				.createComparator(context.importElement(from.getElement(), parentNode.getElement()), parentNode.getProject());
		// The new node is linked under the other side's parent node.
		to.setParentComparator(parentNode);
		// Both the field and the diff node are updated, so the refreshers and the structure tree
		// see the new side.
		if (from == left) {
			right = to;
			node.setRight(to);
		} else {
			left = to;
			node.setLeft(to);
		}
		return to;
	}

	/**
	 * Runs every row's refresher in row order; with no input, no rows exist and nothing runs.
	 */
	public void refresh() {
		for (Runnable r : refreshers) {
			r.run();
		}
	}
}
