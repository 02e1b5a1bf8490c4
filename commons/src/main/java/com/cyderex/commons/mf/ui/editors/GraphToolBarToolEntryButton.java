package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/** A top tool bar button whose drop-down (a small shell of sub buttons) runs palette tool entries. */
public interface GraphToolBarToolEntryButton {

	/** The owner of an open drop-down. */
	public interface ISubToolEntryRunner {
		/** Closes the open drop-down, if any. */
		void disposeLastShell();

		void performSubButton(ToolEntry subToolEntry);
	}

	/**
	 * Closes the runner's drop-down when the mouse leaves the control's shell (checked again after the delay, in ms,
	 * so that moving between the rows of the drop-down does not close it).
	 */
	public static void addCloseOnMouseExitListener(final Composite control, final ISubToolEntryRunner runner, final int delay) {
		control.addListener(SWT.MouseExit, new Listener() {
			public void handleEvent(Event event) {
				final Display display = control.getDisplay();
				Runnable check = new Runnable() {
					public void run() {
						if (control.isDisposed()) {
							return;
						}
						Point cursor = display.getCursorLocation();
						org.eclipse.swt.graphics.Rectangle bounds = control.getShell().getBounds();
						if (!bounds.contains(cursor)) {
							runner.disposeLastShell();
						}
					}
				};
				if (delay > 0) {
					display.timerExec(delay, check);
				} else {
					display.asyncExec(check);
				}
			}
		});
	}
}
