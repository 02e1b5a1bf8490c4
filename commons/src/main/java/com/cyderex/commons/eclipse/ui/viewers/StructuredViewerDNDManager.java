package com.cyderex.commons.eclipse.ui.viewers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

/** Reordering the elements of a list viewer by drag and drop, and buttons that repeat while held. */
public class StructuredViewerDNDManager {

	protected StructuredViewerDNDManager() {
	}

	/** Receives what is dropped on the viewer: the item dropped on (or null) and the dragged selection. */
	public interface IListener {
		void drop(Widget targetWidget, ISelection selection, StructuredViewer viewer);
	}

	/**
	 * Moves the dragged elements to where they are dropped in the viewer's input list: after the
	 * target when they come from above it, before it when they come from below, at the end when
	 * dropped on no element.
	 */
	public static class DefaultListener<T> implements IListener {

		@SuppressWarnings("unchecked")
		public void drop(Widget targetWidget, ISelection selection, StructuredViewer viewer) {
			List<T> selData = new ArrayList<T>((List<T>) Selections.toStructuredSelection(selection).toList());
			Object targetData = targetWidget != null ? targetWidget.getData() : null;
			List<T> input = getViewerInputList(viewer, selData, targetData);
			if (input == null || selData.isEmpty()) {
				return;
			}
			setInputToViewer(reorder(input, selData, targetData), viewer);
			viewer.setSelection(new StructuredSelection(selData), true);
		}

		/** The current elements, in order: by default the viewer's input (a collection or an array). */
		@SuppressWarnings("unchecked")
		protected List<T> getViewerInputList(StructuredViewer viewer, List<T> selData, Object targetData) {
			Object input = viewer.getInput();
			if (input instanceof Collection) {
				return new ArrayList<T>((Collection<T>) input);
			}
			if (input instanceof Object[]) {
				return new ArrayList<T>((List<T>) Arrays.asList((Object[]) input));
			}
			return null;
		}

		protected void setInputToViewer(List<T> newElems, StructuredViewer viewer) {
			viewer.setInput(newElems);
		}
	}

	/** The list with the moved elements taken out and put back next to the target. */
	public static <T> List<T> reorder(List<T> elements, List<T> moved, Object target) {
		List<T> result = new ArrayList<T>(elements);
		List<T> present = new ArrayList<T>();
		int firstIndex = Integer.MAX_VALUE;
		for (T m : moved) {
			int index = elements.indexOf(m);
			if (index >= 0) {
				present.add(m);
				firstIndex = Math.min(firstIndex, index);
			}
		}
		if (present.isEmpty() || present.contains(target)) {
			return result;
		}
		result.removeAll(present);
		int targetIndex = target != null ? result.indexOf(target) : -1;
		int insertAt;
		if (targetIndex < 0) {
			insertAt = result.size();
		} else {
			insertAt = firstIndex <= elements.indexOf(target) ? targetIndex + 1 : targetIndex;
		}
		result.addAll(insertAt, present);
		return result;
	}

	/** Lets the viewer's elements be dragged and dropped within it, with the operations (DND.DROP_*). */
	public static void addDNDListener(final StructuredViewer viewer, int operations, final IListener listener) {
		Transfer[] transfers = { LocalSelectionTransfer.getTransfer() };
		viewer.addDragSupport(operations, transfers, new DragSourceAdapter() {
			@Override
			public void dragStart(DragSourceEvent event) {
				event.doit = !viewer.getSelection().isEmpty();
				LocalSelectionTransfer.getTransfer().setSelection(viewer.getSelection());
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				event.data = LocalSelectionTransfer.getTransfer().getSelection();
			}

			@Override
			public void dragFinished(DragSourceEvent event) {
				LocalSelectionTransfer.getTransfer().setSelection(null);
			}
		});
		viewer.addDropSupport(operations, transfers, new DropTargetAdapter() {
			@Override
			public void drop(DropTargetEvent event) {
				ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
				if (selection != null) {
					listener.drop(event.item, selection, viewer);
				}
			}
		});
	}

	/**
	 * An action of a button that runs once per click, and again and again while the button is
	 * held down (after a short delay).
	 */
	public static abstract class LoopFire implements Runnable {

		private static final int DELAY = 400;
		private static final int INTERVAL = 100;

		public static void addListener(final Button button, final LoopFire action) {
			final boolean[] state = new boolean[2]; // pressed, repeated
			final Runnable repeat = new Runnable() {
				public void run() {
					if (state[0] && !button.isDisposed() && button.isEnabled()) {
						state[1] = true;
						action.run();
						button.getDisplay().timerExec(INTERVAL, this);
					}
				}
			};
			button.addListener(SWT.MouseDown, new Listener() {
				public void handleEvent(Event event) {
					if (event.button == 1) {
						state[0] = true;
						state[1] = false;
						Display.getCurrent().timerExec(DELAY, repeat);
					}
				}
			});
			button.addListener(SWT.MouseUp, new Listener() {
				public void handleEvent(Event event) {
					state[0] = false;
					button.getDisplay().timerExec(-1, repeat);
				}
			});
			button.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					if (state[1]) {
						state[1] = false;
						return;
					}
					action.run();
				}
			});
		}
	}
}
