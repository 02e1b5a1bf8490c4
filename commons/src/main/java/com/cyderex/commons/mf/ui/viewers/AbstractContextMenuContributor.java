package com.cyderex.commons.mf.ui.viewers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/**
 * Base of the context menu contributors: the actions of a group can be ordered by a category
 * provider ({@link #buildCategoryProvider(String)}).
 */
public abstract class AbstractContextMenuContributor implements IMFContextMenuContributor {

	/** Set by tests to show every action, enabled or not. */
	public static boolean DISABLE_TEST_ENABLED = false;

	/** Orders the actions of a menu group. */
	public interface ICategoryProvider extends Comparator<IAction> {

		/** Actions of lower categories come first. */
		int getCategory(IAction action, ISelection currentSelection);
	}

	/** Orders by category, then by text. */
	public abstract static class AbstractCategoryProvider implements ICategoryProvider {

		private ISelection selection;

		void setSelection(ISelection selection) {
			this.selection = selection;
		}

		@Override
		public int compare(IAction action0, IAction action1) {
			int c = Integer.compare(getCategory(action0, selection), getCategory(action1, selection));
			return c != 0 ? c : String.valueOf(action0.getText()).compareToIgnoreCase(String.valueOf(action1.getText()));
		}
	}

	/** A sub menu and the actions it may hold. */
	public static final class SubMenuInfo {

		public final MenuManager subMenu;

		public final List<Action> actions;

		public SubMenuInfo(MenuManager subMenu, List<Action> actions) {
			this.subMenu = subMenu;
			this.actions = actions;
		}
	}

	protected final MFGraphEditor graphEditor;

	protected AbstractContextMenuContributor(MFGraphEditor graphEditor) {
		this.graphEditor = graphEditor;
	}

	public MFGraphEditor getGraphEditor() {
		return graphEditor;
	}

	/** The selection the menu is for: that of the editor's viewer. */
	protected ISelection getSelection() {
		return graphEditor != null && graphEditor.getGraphicalViewer() != null
				? graphEditor.getGraphicalViewer().getSelection() : StructuredSelection.EMPTY;
	}

	/** The order of the actions of group (null: insertion order). */
	protected abstract ICategoryProvider buildCategoryProvider(String group);

	@Override
	public boolean isAvailableContextMenu() {
		return true;
	}

	@Override
	public boolean isAvailableForCurrentSelection(IAction action) {
		return DISABLE_TEST_ENABLED || action.isEnabled();
	}

	@Override
	public boolean useNewMode() {
		return false;
	}

	/** Orders the actions of each group of menu that has a category provider. */
	public void sortGroups(IMenuManager menu) {
		IContributionItem[] items = menu.getItems();
		List<IContributionItem> result = new ArrayList<IContributionItem>();
		List<IAction> groupActions = new ArrayList<IAction>();
		ICategoryProvider provider = null;
		for (IContributionItem item : items) {
			if (item.isSeparator() || item.isGroupMarker()) {
				flush(provider, groupActions, result);
				provider = buildCategoryProvider(item.getId());
				if (provider instanceof AbstractCategoryProvider) {
					((AbstractCategoryProvider) provider).setSelection(getSelection());
				}
				result.add(item);
			} else if (provider != null && item instanceof ActionContributionItem) {
				groupActions.add(((ActionContributionItem) item).getAction());
			} else {
				result.add(item);
			}
		}
		flush(provider, groupActions, result);
		menu.removeAll();
		for (IContributionItem item : result) {
			menu.add(item);
		}
	}

	private static void flush(ICategoryProvider provider, List<IAction> actions, List<IContributionItem> out) {
		if (provider != null) {
			actions.sort(provider);
		}
		for (IAction a : actions) {
			out.add(new ActionContributionItem(a));
		}
		actions.clear();
	}

}
