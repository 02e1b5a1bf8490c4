/*
 * Base for filter menu buttons whose state follows the connection filter manager. Once the button
 * control is set, it listens for filter changes and refreshes the button state at setup, on each
 * change and after each run. It always fires an image change, even when the update throws, and
 * stops listening on dispose.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Control;

public abstract class ToggleFilterMenuAction extends AbstractFilterMenuAction implements AlphaConnectionFilterManager.IFilterChangedListener {

	public ToggleFilterMenuAction(ITopToolBarContributor toolBarContributor, String toolTip) {
		super(toolBarContributor, toolTip);
	}

	@Override
	public final void setButtonControl(Control buttonCtrl) {
		super.setButtonControl(buttonCtrl);
		getFilterManager().addFilterChangedListener(this);
		fireUpdateButtonState();
	}

	public final void filterChanged(AlphaConnectionFilterManager.FilterChangedEvent e) {
		fireUpdateButtonState();
	}

	private final void fireUpdateButtonState() {
		try {
			updateButtonState();
		} finally {
			// The null old and new values only signal that the image changed, so listeners read it
			// again.
			firePropertyChange(IAction.IMAGE, null, null);
		}
	}

	protected abstract void updateButtonState();

	@Override
	protected final void doDispose() {
		getFilterManager().removeFilterChangedListener(this);
	}
	
	@Override
	public final void run() {
		try {
			// Failures in doRun are logged, not propagated, and the button state is refreshed
			// either way.
			doRun();
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		} finally {
			fireUpdateButtonState();
		}
	}

	protected abstract void doRun();

}
