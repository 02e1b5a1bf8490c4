/*
 * Supplies the grid layout outline page with its edit part factory and the list of context-menu
 * actions. Each action is created for the page's web project editor, given an id, label,
 * description and icon, then wrapped in an MFContextMenuActionInfo that names its menu group and
 * is appended to the caller's list. The grid actions go to the add, edit and refactor groups, and
 * the shared actions to the expand, search and help groups. The page passes itself to the edit
 * part factory, so outline edit parts are built against this page instance.
 */
package com.cyderex.ide.ui.grid.std.views;

import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.grid.std.editparts.StdOutlineEditPartFactory;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlineEditPartFactory;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlinePage;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;

import java.util.List;

import org.eclipse.gef.KeyStroke;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;

final class StdContentOutlinePage extends AbstractGridContentOutlinePage {

	/**
	 * The configuration, viewer and editor go to the superclass unchanged; nothing is stored here.
	 */
	StdContentOutlinePage(StdViewPageConfiguration xmlConfiguration, AbstractViewPageConfiguration.DefaultGridGraphTreeViewer viewer,
			WebProjectEditor webProjectEditor) {
		super(xmlConfiguration, viewer, webProjectEditor);
	}

	/**
	 * The layout viewer editor part argument is ignored, and each call returns a new factory.
	 */
	@Override
	public AbstractGridContentOutlineEditPartFactory createEditPartFactory(LayoutViewerEditorPart layoutViewerEditorPart) {
		return new StdOutlineEditPartFactory(this);
	}
	
	/**
	 * Entries are only appended, never cleared or checked for duplicates, so each call adds the
	 * full set of entries again. Within each group, entries are added in the order written here.
	 */
	@Override
	public void fillCustomActions(List<MFContextMenuActionInfo> actions) {
		// One variable is reused for every action; each block must finish configuring and
		// registering its action before the next assignment replaces it.
		IAction action;

		action = new com.cyderex.ide.ui.grid.std.actions.AddColumnBeforeAction(getWebProjectEditor());
		// This id is a fixed string in a different package from the action's class, so it does not
		// follow the class name the way most of the ids below do.
		action.setId("com.cyderex.ide.ui.actions.AddColumnBeforeAction");
		action.setText("Add Column Before");
		action.setDescription("Add Column Before");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.ADD_COLUMN_BEFORE));
		// The last argument is the key binding; null here means the entry gets none, unlike the
		// localize entry below.
		actions.add(new MFContextMenuActionInfo(action,"group.add", true, true, null));
		action = new com.cyderex.ide.ui.grid.std.actions.AddColumnAfterAction(getWebProjectEditor());
		// Using the runtime class name keeps the id unique per action type and makes it change if
		// the class is renamed or moved.
		action.setId(action.getClass().getName());
		action.setText("Add Column After");
		action.setDescription("Add Column After");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.ADD_COLUMN_AFTER));
		actions.add(new MFContextMenuActionInfo(action,"group.add", true, true, null));
		action = new com.cyderex.ide.ui.grid.std.actions.AddGridAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Add Grid");
		action.setDescription("Add Grid");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.GRID));
		actions.add(new MFContextMenuActionInfo(action,"group.add", true, true, null));
		action = new com.cyderex.ide.ui.grid.std.actions.AddRowAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Add Row");
		action.setDescription("Add Row");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.ADD_ROW));
		actions.add(new MFContextMenuActionInfo(action,"group.add", true, true, null));
		action = new com.cyderex.ide.ui.grid.std.actions.AddRowBeforeAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Add Row Before");
		action.setDescription("Add Row Before");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.ADD_ROW_BEFORE));
		actions.add(new MFContextMenuActionInfo(action,"group.add", true, true, null));
		action = new com.cyderex.ide.ui.grid.std.actions.AddRowAfterAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Add Row After");
		action.setDescription("Add Row After");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.ADD_ROW_AFTER));
		actions.add(new MFContextMenuActionInfo(action,"group.add", true, true, null));
		// Expand and collapse come from the shared MF library and take their icons from MFImages
		// rather than WebMLImages.
		action = new com.cyderex.commons.mf.ui.actions.ExpandAllAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Expand All");
		action.setDescription("Expand All");
		action.setImageDescriptor(com.cyderex.commons.mf.ui.MFImages.getDescriptor(com.cyderex.commons.mf.ui.MFImages.Key.EXPAND_ALL));
		// Unlike the other entries, these two pass false as the first flag.
		actions.add(new MFContextMenuActionInfo(action,"com.cyderex.mf.ui.group.expand", false, true, null));
		action = new com.cyderex.commons.mf.ui.actions.CollapseAllAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Collapse All");
		action.setDescription("Collapse All");
		action.setImageDescriptor(com.cyderex.commons.mf.ui.MFImages.getDescriptor(com.cyderex.commons.mf.ui.MFImages.Key.COLLAPSE_ALL));
		actions.add(new MFContextMenuActionInfo(action,"com.cyderex.mf.ui.group.expand", false, true, null));
		action = new com.cyderex.ide.ui.actions.AddVariableAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Add Variable");
		action.setDescription("Add Variable");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.VARIABLE));
		actions.add(new MFContextMenuActionInfo(action,"group.add", true, true, null));
		action = new com.cyderex.ide.ui.actions.AddConditionExpressionAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Add Activation Expression");
		action.setDescription("Add Activation Expression");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.ADD_CONDITION_EXPRESSION));
		actions.add(new MFContextMenuActionInfo(action,"group.add", true, true, null));
		action = new com.cyderex.ide.ui.actions.AddPropertyAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Add Property");
		action.setDescription("Add Property");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.ADD_PROPERTY));
		actions.add(new MFContextMenuActionInfo(action,"group.add", true, true, null));
		// No text, description or image is set for the localize action here, so its label and icon
		// are only whatever the action sets itself.
		action = new com.cyderex.ide.ui.i18n.actions.LocalizeAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		// This is the only entry with a key binding: a GEF KeyStroke built from SWT.CR, the key
		// code 'm' and MOD1|MOD2 (Ctrl, or Command on macOS, plus Shift).
		actions.add(new MFContextMenuActionInfo(action,"org.eclipse.gef.group.rest", true, true, KeyStroke.getPressed(SWT.CR, 'm', SWT.MOD1|SWT.MOD2)));
		// Remove actions go into GEF's standard edit group instead of the add group.
		action = new com.cyderex.ide.ui.grid.std.actions.RemoveColumnAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Remove Column");
		action.setDescription("Remove Column");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.REMOVE_COLUMN));
		actions.add(new MFContextMenuActionInfo(action,"org.eclipse.gef.group.edit", true, true, null));
		action = new com.cyderex.ide.ui.grid.std.actions.RemoveRowAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Remove Row");
		action.setDescription("Remove Row");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.REMOVE_ROW));
		actions.add(new MFContextMenuActionInfo(action,"org.eclipse.gef.group.edit", true, true, null));
		// Merge, surround and split share the refactor group.
		action = new com.cyderex.ide.ui.grid.std.actions.MergeCellsAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Merge Cells");
		action.setDescription("Merge Cells");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.MERGE_CELLS));
		actions.add(new MFContextMenuActionInfo(action,"com.cyderex.mf.ui.group.refactor", true, true, null));
		action = new com.cyderex.ide.ui.grid.std.actions.SurroundWithGridAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Surround with Grid");
		action.setDescription("Surround with Grid");
		// Surround with Grid reuses the GRID icon also used by Add Grid.
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.GRID));
		actions.add(new MFContextMenuActionInfo(action,"com.cyderex.mf.ui.group.refactor", true, true, null));
		action = new com.cyderex.ide.ui.grid.std.actions.SplitCellAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Split Cell");
		action.setDescription("Split Cell");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.SPLIT_CELL));
		actions.add(new MFContextMenuActionInfo(action,"com.cyderex.mf.ui.group.refactor", true, true, null));
		action = new com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction(getWebProjectEditor());
		// The fixed id here matches the class's fully qualified name, but it will not follow a
		// rename the way getClass().getName() would.
		action.setId("com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction");
		action.setText("Search References");
		action.setDescription("Search References");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.SEARCH));
		// This entry alone uses the constructor that takes an extra argument, passed as SWT.NONE.
		actions.add(new MFContextMenuActionInfo(action,"com.cyderex.mf.ui.group.search", true, true, null, SWT.NONE));
		action = new com.cyderex.ide.ui.actions.ContextualHelpAction(getWebProjectEditor());
		action.setId(action.getClass().getName());
		action.setText("Help");
		action.setDescription("Help");
		action.setImageDescriptor(com.cyderex.ide.ui.WebMLImages.getDescriptor(com.cyderex.ide.ui.WebMLImages.Key.CONTEXTUAL_HELP));
		// Help goes in its own help group and is the last entry added.
		actions.add(new MFContextMenuActionInfo(action,"com.cyderex.mf.ui.group.help", true, true, null));
	}  
}
