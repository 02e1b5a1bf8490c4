/*
 * Adds a "Reports" submenu to the site view editor's context menu. It holds a synchronize-report
 * action and a create-sample-data-source action, and both are built once per editor. Each time the
 * menu opens, the submenu is refilled and both actions are pointed at the selected page. The
 * submenu appears only when that page qualifies as a report page.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.actions.CreateSampleDataSourceAction;
import com.cyderex.ide.ui.actions.SynchronizeReportAction;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;

abstract class AbstractSiteViewEditorContextMenuContributor extends
		AbstractCydeRexViewEditorContextMenuContributor {
	
	/**
	 * The submenu is kept for the life of the contributor and is rebuilt on each menu opening
	 * rather than recreated.
	 */
	private final MenuManager reportsSubMenu = new MenuManager("Reports");
	private final SynchronizeReportAction syncReportAction;
	private final CreateSampleDataSourceAction sampleAction;

	public AbstractSiteViewEditorContextMenuContributor(
			MFGraphEditor graphEditor) {
		super(graphEditor);
		this.syncReportAction = new SynchronizeReportAction(graphEditor);
		this.sampleAction = new CreateSampleDataSourceAction(graphEditor);
	}

	@Override
	public void contributeToMenu(IMenuManager menu, Point location, ISelection selection) {
		super.contributeToMenu(menu, location, selection);
		IMFElement elem = SelectionHelper.getModelElement(selection, true);
		// Because && binds tighter than ||, the test reads: a top-level page AND (style "Reports"
		// with a layout other than "Reports/MergeReports", OR the test flag set). For example, a
		// top-level page with style "Reports" and layout "Reports/MergeReports" gets no submenu
		// unless the flag is on.
		if (elem instanceof IPage && ((IPage)elem).isTopLevel() && (elem.valueOf("@layout:style").equals("Reports") && !elem.valueOf("@layout:pageLayout").equals("Reports/MergeReports") || AbstractContextMenuContributor.DISABLE_TEST_ENABLED)) {
			// The submenu is reused, so it must be emptied first; otherwise each opening of the
			// menu would add the two actions again.
			reportsSubMenu.removeAll();
			reportsSubMenu.add(syncReportAction);
			reportsSubMenu.add(sampleAction);
			// Both actions are shared across menu openings, so they must be retargeted to the page
			// just selected before the submenu is shown.
			syncReportAction.setPage((IPage)elem);
			sampleAction.setPage((IPage)elem);
			menu.appendToGroup("com.cyderex.mf.ui.group.externalOps", reportsSubMenu);
		}
	}	
}
