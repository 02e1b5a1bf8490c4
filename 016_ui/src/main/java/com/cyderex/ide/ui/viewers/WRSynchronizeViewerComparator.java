/*
 * Wraps the comparator of the Team synchronize view's tree viewer, once a part listener is on the
 * active workbench window. setActivated starts a background thread that keeps trying, on the UI
 * thread, to register that listener until an active window exists. The static flags activated and
 * initializing are shared between those threads to stop duplicate attempts. On each part
 * activation the listener finds the page's TreeViewer and swaps in a subclass that delegates to
 * the previous comparator, so later activations can tell it is already wrapped.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.PartAdapter2;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.ui.synchronize.ISynchronizePage;
import org.eclipse.team.ui.synchronize.ISynchronizeView;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.PageBookView;

@SuppressWarnings("all")
class WRSynchronizeViewerComparator extends ViewerComparator {

	private static final IPartListener2 partListener = new PartAdapter2() {

		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
			IWorkbenchPart editorPart = partRef.getPart(false);
			try {
				if (!(editorPart instanceof ISynchronizeView))
					return;
				if (!(editorPart instanceof PageBookView))
					return;

				IPage currentSyncPage = ((PageBookView) editorPart).getCurrentPage();
				if (!(currentSyncPage instanceof ISynchronizePage))
					return;

				Viewer viewer = ((ISynchronizePage) currentSyncPage).getViewer();
				if (!(viewer instanceof TreeViewer))
					return;

				TreeViewer treeViewer = (TreeViewer) viewer;
				final ViewerComparator baseViewerComparator = treeViewer.getComparator();
				if (baseViewerComparator == null)
					return;

				// The wrapper is an anonymous subclass, so this check stops a viewer from being
				// wrapped again each time the view is reactivated.
				if (baseViewerComparator instanceof WRSynchronizeViewerComparator)
					return;

				treeViewer.setComparator(new WRSynchronizeViewerComparator() {
					@Override
					public int compare(Viewer comparedViewer, Object e1, Object e2) {
						// Sorting is unchanged: every comparison goes to the viewer's previous
						// comparator.
						return baseViewerComparator.compare(comparedViewer, e1, e2);
					}
				});
			} catch (Throwable exception) {
				logException(exception);
			}
		}
	};

	/**
	 * Set true only after the listener is added; stops all further attempts.
	 */
	private static boolean activated = false;

	/**
	 * True while the UI-thread attempt runs, so a second caller or loop pass does not start
	 * another.
	 */
	private static boolean initializing = false;

	public static void setActivated() {
		try {
			// Returns at once if registration is done or in progress; otherwise the retry loop
			// runs off the UI thread.
			if (activated || initializing)
				return;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						activeNow();
					} catch (Throwable exception) {
						logException(exception);
					}
				}
			}).start();
		} catch (Throwable exception) {
			logException(exception);
		}
	}

	private static void activeNow() {
		while (!activated) {
			try {
				if (activated || initializing) {
					break;
				}
				Display display = Display.getDefault();
				if (display != null && !display.isDisposed()) {
					// syncExec blocks until the runnable finishes on the UI thread.
					display.syncExec(new Runnable() {

						@Override
						public void run() {
							if (initializing) {
								return;
							}
							try {
								initializing = true;
								// With no active window activated stays false, so the outer loop
								// sleeps and tries again.
								if (Workbenches.getActiveWindow() != null) {
									Workbenches.getActiveWindow().getPartService().addPartListener(partListener);
									activated = true;
								}

							} catch (Throwable exception) {
								logException(exception);
							} finally {
								initializing = false;
							}
						}
					});
					// Waits while another attempt still holds the flag before deciding whether to
					// retry.
					while (initializing) {
						Thread.sleep(300);
					}
				}
				if (!activated) {
					// the workbench window may not be available yet, retry later
					Thread.sleep(2000);
				}
			} catch (Throwable exception) {
				// Any failure, including an interrupted sleep, is logged and the loop keeps going
				// until activated.
				logException(exception);
			}
		}
	}

	static void logException(Throwable exception) {
		Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
	}
}
