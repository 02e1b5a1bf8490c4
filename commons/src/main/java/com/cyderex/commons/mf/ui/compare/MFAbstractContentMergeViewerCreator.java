package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Creates the content viewer of a compared node: its properties side by side
 * ({@link MFContentMergeComposite}).
 */
public abstract class MFAbstractContentMergeViewerCreator implements IViewerCreator {

	public abstract IMFCompareManager getCompareManager();

	@Override
	public Viewer createViewer(Composite parent, final CompareConfiguration config) {
		MFContentMergeComposite.EditableType type = config.isLeftEditable()
				? (config.isRightEditable() ? MFContentMergeComposite.EditableType.BOTH : MFContentMergeComposite.EditableType.LEFT)
				: (config.isRightEditable() ? MFContentMergeComposite.EditableType.RIGHT : MFContentMergeComposite.EditableType.NONE);
		final MFContentMergeComposite composite = new MFContentMergeComposite(parent, SWT.NONE, type);
		return new Viewer() {
			private Object input;

			@Override
			public Control getControl() {
				return composite;
			}

			@Override
			public Object getInput() {
				return input;
			}

			@Override
			public ISelection getSelection() {
				return StructuredSelection.EMPTY;
			}

			@Override
			public void refresh() {
				composite.refresh();
			}

			@Override
			public void setInput(Object newInput) {
				this.input = newInput;
				if (newInput instanceof ICompareInput) {
					ICompareInput ci = (ICompareInput) newInput;
					composite.setInput(ci.getLeft() instanceof IMFStructureComparator ? (IMFStructureComparator) ci.getLeft() : null,
							ci.getRight() instanceof IMFStructureComparator ? (IMFStructureComparator) ci.getRight() : null);
				} else {
					composite.setInput(null, null);
				}
			}

			@Override
			public void setSelection(ISelection selection, boolean reveal) {
			}
		};
	}
}
