package com.cyderex.commons.mf.ui.views.properties.tabbed;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;

/**
 * The MF property sheet: the Eclipse tabbed page with the MF widget factory. While the tabs
 * updater is disabled (e.g. during a grid restructuring command) selection changes are only
 * remembered; the last one is applied when the updater is enabled again.
 */
public class TabbedPropertySheetPage extends org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage {

	private TabbedPropertySheetWidgetFactory widgetFactory;

	private IWorkbenchPart currentPart;

	private ISelection currentSelection;

	private boolean disableTabsUpdater;

	private boolean pendingSelection;

	public TabbedPropertySheetPage(ITabbedPropertySheetPageContributor contributor) {
		super(contributor);
	}

	public TabbedPropertySheetPage(ITabbedPropertySheetPageContributor contributor, boolean showTitleBar) {
		super(contributor, showTitleBar);
	}

	@Override
	public TabbedPropertySheetWidgetFactory getWidgetFactory() {
		if (widgetFactory == null) {
			widgetFactory = new TabbedPropertySheetWidgetFactory();
		}
		return widgetFactory;
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		currentPart = part;
		currentSelection = selection;
		if (disableTabsUpdater) {
			pendingSelection = true;
			return;
		}
		pendingSelection = false;
		super.selectionChanged(part, selection);
	}

	public void setDisableTabsUpdater(boolean disable) {
		this.disableTabsUpdater = disable;
		if (!disable && pendingSelection && currentPart != null && getControl() != null
				&& !getControl().isDisposed()) {
			selectionChanged(currentPart, currentSelection);
		}
	}

	public boolean isDisableTabsUpdater() {
		return disableTabsUpdater;
	}

	public IWorkbenchPart getCurentSelectionPart() {
		return currentPart;
	}

	public ISelection getCurrentSelection() {
		return currentSelection;
	}

	@Override
	public void dispose() {
		super.dispose();
		if (widgetFactory != null) {
			widgetFactory.dispose();
			widgetFactory = null;
		}
	}
}
