/*
 * Forwards a toolbar or key binding to the action with the same id in whichever grid view page
 * configuration is current. A listener on the layout editor part swaps the target when the
 * configuration changes. update copies the target's enablement, check state, text, tooltip and
 * image, and falls back to a disabled, blank action with the default image when there is no
 * target.
 */
package com.cyderex.ide.ui.grid.actions;

import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;
import com.cyderex.ide.ui.grid.views.ViewPageConfigurationChangeListenersPart;

import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public final class RedirectGridViewPageAction extends Action implements
		UpdateAction {
	private final ImageDescriptor defaultImageDescriptor;
	private IAction currentAction;
	/**
	 * Looks up the new target by this action's own id, so the id must be set before the first
	 * notification. A null configuration clears the target.
	 */
	private final ViewPageConfigurationChangeListenersPart.IViewPageConfigurationChangeListener viewPageConfigurationChangeLister = new ViewPageConfigurationChangeListenersPart.IViewPageConfigurationChangeListener() {
		@Override
		public void viewPageConfigurationChanged(
				final AbstractViewPageConfiguration<?> currentConf) {
			setCurrentAction(currentConf != null ? currentConf
					.getLocalAction(getId()) : null);
		}
	};

	public RedirectGridViewPageAction(final String id,
			final LayoutViewerEditorPart layoutViewerEditorPart,
			final ImageDescriptor defaultImageDescriptor) {
		this.defaultImageDescriptor = defaultImageDescriptor;
		// setId must come before the listener call below, because the lookup uses getId.
		setId(id);
		setActionDefinitionId(id);
		setDefaultImageDescriptor();
		layoutViewerEditorPart
				.addViewPageConfigurationChangeListener(viewPageConfigurationChangeLister);
		// Applies the configuration that is already current instead of waiting for the first
		// change event.
		viewPageConfigurationChangeLister
				.viewPageConfigurationChanged(layoutViewerEditorPart
						.getCurrentConfiguration());
		// Still needed after the call above: when there is no target, currentAction stays null,
		// setCurrentAction returns early, and only this call disables the action and blanks its
		// text.
		update();
	}

	private final void setCurrentAction(final IAction currentAction) {
		// Compares references, so setting the same action again skips the update.
		if (this.currentAction == currentAction) {
			return;
		}
		this.currentAction = currentAction;
		update();
	}

	public final IAction getCurrentAction() {
		return currentAction;
	}

	@Override
	public final void run() {
		final IAction action = getCurrentAction();
		if (action!=null) {
			action.run();
			// Re-reads the target after it runs, since running can change its enabled or checked
			// state.
			update();
		}
	}
 
	@Override
	public final void update() {
		final IAction action = getCurrentAction();
		if (action != null) {
			setEnabled(action.isEnabled());
			setChecked(action.isChecked());
			setText(action.getText());
			setToolTipText(action.getToolTipText());
			setImageDescriptor(action.getImageDescriptor());
		} else {
			setEnabled(false);
			setText("");  //$NON-NLS-1$
			setToolTipText("");  //$NON-NLS-1$
			setDefaultImageDescriptor();
		}
	}

	private void setDefaultImageDescriptor() {
		setImageDescriptor(defaultImageDescriptor);
	}
}
