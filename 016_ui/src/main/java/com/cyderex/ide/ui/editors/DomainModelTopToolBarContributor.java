/*
 * Adds a connection-filter toggle button and a separator to a domain model graph editor's top
 * toolbar, but only while AlphaFigureManager.ENABLED is set. doAppendCustomButtons creates the
 * menu action and registers it in the set passed in. It then wraps the action in a filter button
 * sized by the given hints and hands the button's control back to the action. Running the action
 * calls doRun, which flips the manager's active flag and sets both the incoming and outgoing flags
 * to that same new value.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.GraphToolBarGenericButton;
import com.cyderex.commons.mf.ui.editors.GraphToolBarSeparator;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AbstractFilterMenuAction;
import com.cyderex.ide.ui.actions.ActiveConnectionFiltersMenuAction;

import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DomainModelTopToolBarContributor extends
		AbstractWebMLTopToolBarContributor {

	/**
	 * Toggle action that treats the incoming filter, the outgoing filter and the active flag as
	 * one switch.
	 */
	private static final class ActiveDomainModelConnectionFiltersMenuAction extends
			ActiveConnectionFiltersMenuAction {

		public ActiveDomainModelConnectionFiltersMenuAction(
				ITopToolBarContributor helper) {
			super(helper);
		}

		@Override
		protected void doRun() {
			AlphaConnectionFilterManager filterManager = getFilterManager();
			boolean newState = !filterManager.isActiveFilter();
			// The order differs per branch: enabling sets both direction flags before activating,
			// while disabling deactivates before clearing them.
			if (newState) {
				filterManager.setShowIncomingFilter(newState);
				filterManager.setShowOutgoingFilter(newState);
				filterManager.setActiveFilter(newState);
			} else {
				filterManager.setActiveFilter(newState);
				filterManager.setShowIncomingFilter(newState);
				filterManager.setShowOutgoingFilter(newState);
			}
		}
	}

	public DomainModelTopToolBarContributor(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	/**
	 * Two columns when enabled, matching the button and separator that doAppendCustomButtons adds
	 * only in that case; zero otherwise.
	 */
	public int getColumns() {
		return AlphaFigureManager.ENABLED ? 2 : 0;
	}

	@Override
	protected void doAppendCustomButtons(Set<AbstractFilterMenuAction> menuActions,
			final Composite toolBar, int widthHint, int heightHint) {
		// With the flag off, nothing is added and menuActions is left untouched.
		if (!AlphaFigureManager.ENABLED)
			return;
		final AbstractFilterMenuAction activeConnectionFiltersMenuAction =
				new ActiveDomainModelConnectionFiltersMenuAction(this);
		menuActions.add(activeConnectionFiltersMenuAction);
		final GraphToolBarGenericButton actionBtn = new AbstractToolBarFilterButton(
				ActiveConnectionFiltersMenuAction.ID, toolBar, activeConnectionFiltersMenuAction,
				getGraphEditor(),
				false) {
			@Override
			public ImageDescriptor getImageDescriptor() {
				return WebMLImages.CONNECTIONS_ALL_FILTERS.getDescriptor();
			}
		};
		final GridData actionGridData = new GridData();
		actionGridData.widthHint = widthHint;
		actionGridData.heightHint = heightHint;
		final Control selectButtonCtrl = actionBtn.getControl();
		selectButtonCtrl.setLayoutData(actionGridData);
		activeConnectionFiltersMenuAction.setButtonControl(selectButtonCtrl);
		// The separator follows the button in the same toolbar composite.
		new GraphToolBarSeparator(toolBar, true, heightHint, 1, 1, false);
	}
}
