/*
 * Builds the workbench action bars for WebProjectEditor. init registers a retarget action for each
 * global action handler the editor creates, using the same class-name ids, so each bar item acts
 * on the active part's handler with that id. The toolbar and the View menu then fetch actions
 * through getAction by those same ids, so they depend on init having added them.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.actions.MenuCreatorRetargetAction;
import com.cyderex.commons.mf.ui.actions.ShowToolTipAction;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorContributor;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.FindModelProblemsDropDownAction;
import com.cyderex.ide.ui.actions.HideAttributesAction;
import com.cyderex.ide.ui.actions.LocalizeGlobalAction;
import com.cyderex.ide.ui.actions.SearchInProjectAction;
import com.cyderex.ide.ui.actions.ShowAttributesAction;

import org.eclipse.gef.ui.actions.ZoomComboContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

public final class WebProjectEditorContributor extends
        MFMultiEditorContributor {

    @Override
    public void init(IActionBars bars) {
        RetargetAction retargetAction = null;

        retargetAction = new RetargetAction(
                SearchInProjectAction.class.getName(), "Search in Project",
                IAction.AS_PUSH_BUTTON);
        retargetAction.setDescription("Search in Project");
        retargetAction.setImageDescriptor(WebMLImages.SEARCH.getDescriptor());
        // Binding the action to the standard Find id as well sends the workbench Find command to
        // Search in Project.
        bars.setGlobalActionHandler(ActionFactory.FIND.getId(), retargetAction);
        addRetargetAction(retargetAction);

        // A menu-creator retarget action with an empty label, so it shows only its icon.
        retargetAction = new MenuCreatorRetargetAction(
                FindModelProblemsDropDownAction.class.getName(), "");
        retargetAction.setDescription("");
        retargetAction.setImageDescriptor(WebMLImages.FIND_MODEL_PROBLEMS
                .getDescriptor());
        addRetargetAction(retargetAction);

        retargetAction = new RetargetAction(
                ShowAttributesAction.class.getName(), "Show All Attributes",
                IAction.AS_PUSH_BUTTON);
        retargetAction.setDescription("Show All Attributes");
        retargetAction.setImageDescriptor(WebMLImages.SHOW_ALL_ATTRIBUTES
                .getDescriptor());
        addRetargetAction(retargetAction);

        retargetAction = new RetargetAction(
                HideAttributesAction.class.getName(), "Hide All Attributes",
                IAction.AS_PUSH_BUTTON);
        retargetAction.setDescription("Hide All Attributes");
        retargetAction.setImageDescriptor(WebMLImages.HIDE_ALL_ATTRIBUTES
                .getDescriptor());
        addRetargetAction(retargetAction);

        // Check-box style, unlike the push buttons around it, so its item shows whether tooltips
        // are on.
        retargetAction = new RetargetAction(
                ShowToolTipAction.class.getName(),
                "Show Tooltips on Nodes and Connections", IAction.AS_CHECK_BOX);
        retargetAction.setDescription("Show Tooltips on Nodes and Connections");
        retargetAction.setImageDescriptor(WebMLImages.SHOW_TOOLTIP
                .getDescriptor());
        addRetargetAction(retargetAction);

        retargetAction = new RetargetAction(
                LocalizeGlobalAction.class.getName(), "Localize",
                IAction.AS_PUSH_BUTTON);
        retargetAction.setDescription("Localize");
        retargetAction.setImageDescriptor(WebMLImages.I18N.getDescriptor());
        addRetargetAction(retargetAction);

        // The base init runs only after all six retarget actions have been added.
        super.init(bars);
    }

    @Override
    public final void contributeToToolBar(IToolBarManager tbm) {

        // These buttons come before the inherited toolbar items: search and model problems, then
        // localize, with each block closed by a separator.
        tbm.add(getAction(SearchInProjectAction.class.getName()));

        tbm.add(getAction(FindModelProblemsDropDownAction.class.getName()));
        tbm.add(new Separator());
        tbm.add(getAction(LocalizeGlobalAction.class.getName()));
        tbm.add(new Separator());
        super.contributeToToolBar(tbm);

    }

    @Override
    public void contributeToMenu(IMenuManager menuManager) {
        MenuManager menu = null;

        menu = new MenuManager("View");
        // The tooltip and attribute actions appear only in this View menu, not on the toolbar.
        menu.add(getAction(ShowToolTipAction.class.getName()));
        menu.add(new Separator());
        menu.add(getAction(ShowAttributesAction.class.getName()));
        menu.add(getAction(HideAttributesAction.class.getName()));
        menu.add(new Separator());

        // These ids name GEF's grid-visibility and snap-to-geometry toggles, which init here does
        // not register.
        menu.add(getAction("org.eclipse.gef.toggle_grid_visibility"));
        menu.add(getAction("org.eclipse.gef.toggle_snapto_geometry"));
        // The menu is placed right after the menu with id "edit".
        menuManager.insertAfter("edit", menu);
    }

    @Override
    protected ZoomComboContributionItem createZoomComboContributionItem(
            IPartService partService) {
        // Returning null means this contributor supplies no zoom combo item.
        return null;
    }

}
