/*
 * Builds the extra controls on the web view graph editor's top toolbar. When
 * AlphaFigureManager.ENABLED is false it adds nothing. Otherwise it appends, in this order, an
 * active-connection-filters button, an in/out-links dropdown button and a separator. It registers
 * each button's filter action in the caller's set and hands each sized control back to its action.
 * getAvailableFilters lists the three filter entries on offer.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.GraphToolBarGenericButton;
import com.cyderex.commons.mf.ui.editors.GraphToolBarSeparator;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AbstractFilterMenuAction;
import com.cyderex.ide.ui.actions.ActiveConnectionFiltersMenuAction;
import com.cyderex.ide.ui.actions.InOutLinksFilterMenuAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Specialized top-toolbar manager for WebML web view graph editor.
 */
public class WebViewTopToolBarContributor
		extends
		AbstractWebMLTopToolBarContributor {
	/**
	 * Creates a new web view top tool bar manager.
	 * 
	 * @param graphEditor graph editor
	 */
	public WebViewTopToolBarContributor(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	/**
	 * Returns 3 while AlphaFigureManager.ENABLED is set, the same number of items doAppendCustomButtons appends
	 * (two buttons and one separator). Returns 0 when it appends nothing. Keep the two in step.
	 */
	public int getColumns() {
		if (!AlphaFigureManager.ENABLED) {
			return 0;
		}
		return 3;
	}
	
	@Override
	protected void doAppendCustomButtons(Set<AbstractFilterMenuAction> menuActions, Composite toolBar,
			int widthHint, int heightHint) {
		// The early return leaves zero items, which matches the 0 that getColumns reports in this
		// case.
		if (!AlphaFigureManager.ENABLED) {
			return;
		}

		final AbstractFilterMenuAction activeConnectionFiltersMenuAction = new ActiveConnectionFiltersMenuAction(this);
		menuActions.add(activeConnectionFiltersMenuAction);
		GraphToolBarGenericButton activeFiltersBtn = new AbstractToolBarFilterButton(ActiveConnectionFiltersMenuAction.ID,
				toolBar, activeConnectionFiltersMenuAction, getGraphEditor(), false) {
			@Override
			public ImageDescriptor getImageDescriptor() {
				// Picks the icon from the filter state. With no manager or an inactive filter it
				// shows the all-filters icon. When a filter is active, incoming and outgoing both
				// on gives all-filters, only incoming gives the incoming icon, only outgoing gives
				// the outgoing icon, and neither gives the no-filters icon. For example, an active
				// filter with incoming true and outgoing false returns CONNECTIONS_INC_FILTER.
				AlphaConnectionFilterManager filterManager = activeConnectionFiltersMenuAction.getFilterManager();
				if (filterManager != null && filterManager.isActiveFilter()) {
					boolean incFlag = filterManager.isShowIncomingFilter();
					boolean outFlag = filterManager.isShowOutgoingFilter();

					if (incFlag && outFlag) {
						return WebMLImages.CONNECTIONS_ALL_FILTERS.getDescriptor();
					}
					if (incFlag) {
						return WebMLImages.CONNECTIONS_INC_FILTER.getDescriptor();
					}
					if (outFlag) {
						return WebMLImages.CONNECTIONS_OUT_FILTER.getDescriptor();
					}
					return WebMLImages.CONNECTIONS_NO_FILTERS.getDescriptor();
				}
				return WebMLImages.CONNECTIONS_ALL_FILTERS.getDescriptor();
			}
		};
		// Both buttons get a fresh GridData carrying the caller's width and height hints, so the
		// two share one size.
		GridData activeFiltersGridData = new GridData();
		activeFiltersGridData.widthHint = widthHint;
		activeFiltersGridData.heightHint = heightHint;
		Control activeFiltersCtrl = activeFiltersBtn.getControl();
		activeFiltersCtrl.setLayoutData(activeFiltersGridData);
		// The action receives the button's control only after its layout data is set.
		activeConnectionFiltersMenuAction.setButtonControl(activeFiltersCtrl);

		// Takes the active-filters action as its second argument, so that action must be created
		// first.
		AbstractFilterMenuAction inOutLinksAction = new InOutLinksFilterMenuAction(
				this, activeConnectionFiltersMenuAction);
		menuActions.add(inOutLinksAction);
		GraphToolBarGenericButton inOutLinksBtn = new AbstractToolBarFilterButton(InOutLinksFilterMenuAction.ID, toolBar,
				inOutLinksAction, getGraphEditor(), false) {
			@Override
			public ImageDescriptor getImageDescriptor() {
				// This button always shows the generic dropdown icon, whatever the filter state.
				return MFImages.TOOLBAR_BUTTON_DROPDOWN.getDescriptor();
			}
		};
		GridData inOutLinksGridData = new GridData();
		inOutLinksGridData.widthHint = widthHint;
		inOutLinksGridData.heightHint = heightHint;
		Control inOutLinksCtrl = inOutLinksBtn.getControl();
		inOutLinksCtrl.setLayoutData(inOutLinksGridData);
		inOutLinksAction.setButtonControl(inOutLinksCtrl);
		// Ends the group, and with the two buttons it makes up the three items that getColumns
		// counts.
		new GraphToolBarSeparator(toolBar, true,
				heightHint, 1, 1, false);
	}
	
	/**
	 * Builds a new list on each call, holding the data-flow, incoming and outgoing entries in that
	 * order.
	 */
	public final List<InOutLinksFilterMenuAction.FilterButtonData> getAvailableFilters() {
		List<InOutLinksFilterMenuAction.FilterButtonData> filters = new ArrayList<>();
		try {
			filters.add(new InOutLinksFilterMenuAction.FilterButtonData(AlphaConnectionFilterManager.Filter.HIDE_TRANSPORT,
					"Show Data Flows", true, false));
			filters.add(new InOutLinksFilterMenuAction.FilterButtonData(AlphaConnectionFilterManager.Filter.SHOW_INCOMING,
					"Show Incoming Flows", false, true));
			filters.add(new InOutLinksFilterMenuAction.FilterButtonData(AlphaConnectionFilterManager.Filter.SHOW_OUTGOING,
					"Show Outgoing Flows", false, true));
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		return filters;
	}

}
