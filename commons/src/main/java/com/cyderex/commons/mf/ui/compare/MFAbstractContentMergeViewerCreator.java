/*
 * Builds the content pane of a compared node: an MFContentMergeComposite inside a scrolled
 * composite, wrapped in a local Viewer. The configuration's editable sides choose the composite's
 * EditableType. setInput hands the node's left and right comparators and the diff node to the
 * composite. When the composite reports a copy, the structure viewer is told which node changed,
 * and every property listener receives a dirty-state event. Subclasses supply the compare manager.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.IPropertyChangeNotifier;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Creates the content viewer of a compared node: its properties side by side
 * ({@link MFContentMergeComposite}). A copy makes the compare dirty; the structure viewer writes the
 * changed model back on save ({@link MFStructureDiffViewer#modelChanged}).
 */
public abstract class MFAbstractContentMergeViewerCreator implements IViewerCreator {

	public abstract IMFCompareManager getCompareManager();

	@Override
	public Viewer createViewer(Composite parent, final CompareConfiguration config) {
		// For example, a left-only editable configuration gives LEFT, and one with neither side
		// editable gives NONE, which lets the composite decide which arrow buttons to show.
		MFContentMergeComposite.EditableType type = config.isLeftEditable()
				? (config.isRightEditable() ? MFContentMergeComposite.EditableType.BOTH : MFContentMergeComposite.EditableType.LEFT)
				: (config.isRightEditable() ? MFContentMergeComposite.EditableType.RIGHT : MFContentMergeComposite.EditableType.NONE);
		final ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		final MFContentMergeComposite composite = new MFContentMergeComposite(scrolled, SWT.NONE, type);
		scrolled.setContent(composite);
		// Expanding makes the composite fill the viewport; the minimum size set in setInput makes
		// scrollbars appear once the rows need more room.
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		class MergeViewer extends Viewer implements IPropertyChangeNotifier {
			/**
			 * Filled by the compare through IPropertyChangeNotifier and fired by the composite's
			 * change listener below.
			 */
			private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<IPropertyChangeListener>();

			private Object input;

			@Override
			public void addPropertyChangeListener(IPropertyChangeListener listener) {
				listeners.add(listener);
			}

			@Override
			public void removePropertyChangeListener(IPropertyChangeListener listener) {
				listeners.remove(listener);
			}

			@Override
			public Control getControl() {
				return scrolled;
			}

			@Override
			public Object getInput() {
				return input;
			}

			@Override
			public ISelection getSelection() {
				// The pane exposes no selection, and setSelection ignores what it is given.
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
					// A side that is not an IMFStructureComparator, such as a missing side, is
					// passed as null, so the composite shows only the side that exists.
					composite.setInput(ci.getLeft() instanceof IMFStructureComparator ? (IMFStructureComparator) ci.getLeft() : null,
							ci.getRight() instanceof IMFStructureComparator ? (IMFStructureComparator) ci.getRight() : null,
							ci instanceof DiffNode ? (DiffNode) ci : null);
				} else {
					composite.setInput(null, null, null);
				}
				// The minimum size is recomputed after each input, because setInput rebuilds the
				// rows.
				scrolled.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}

			@Override
			public void setSelection(ISelection selection, boolean reveal) {
			}
		}
		final MergeViewer viewer = new MergeViewer();
		composite.setChangeListener(to -> {
			// The structure viewer is told about the changed node before listeners hear that the
			// compare is dirty.
			MFStructureDiffViewer.modelChanged(config, to);
			// The old value FALSE and the new value TRUE mark the compare as dirty, which enables
			// saving.
			PropertyChangeEvent event = new PropertyChangeEvent(viewer, CompareEditorInput.DIRTY_STATE, Boolean.FALSE, Boolean.TRUE);
			for (IPropertyChangeListener l : viewer.listeners) {
				l.propertyChange(event);
			}
		});
		return viewer;
	}
}
