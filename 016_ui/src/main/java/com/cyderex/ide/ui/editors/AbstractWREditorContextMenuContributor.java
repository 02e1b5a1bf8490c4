/*
 * Builds the editor's context menu in a fixed order. Subclass entries come first through the
 * three-argument contributeToMenu. When the configuration allows it, an open-in-browser action, an
 * "Open Generated Code" submenu and a log search action follow in the developmentOps group. A
 * "Team" submenu comes last in the team group. One Info object, computed from the selection, feeds
 * both generated-code contributions. Each contribution has its own try/catch, so a failure is
 * logged and the rest of the menu is still built. Every action is updated before its enabled state
 * is read, and disabled actions are dropped unless
 * AbstractContextMenuContributor.DISABLE_TEST_ENABLED is set.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFContextMenuContributor;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.generator.GeneratedFiles;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.OpenGeneratedCodeAction;
import com.cyderex.ide.ui.actions.OpenGeneratedCodeAction.Info;
import com.cyderex.ide.ui.actions.OpenInBrowserAction;
import com.cyderex.ide.ui.actions.SearchInLogAction;
import com.cyderex.ide.ui.actions.WRSynchronizeWithRepositoryAction;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.osgi.framework.Bundle;

/**
 * Abstract context menu contributor for WR editor.
 */
public abstract class AbstractWREditorContextMenuContributor extends AbstractMFContextMenuContributor {

	/**
	 * Creates a new instance.
	 *
	 * @param graphEditor the graph editor
	 */
	public AbstractWREditorContextMenuContributor(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	@Override
	public boolean useNewMode() {
		return true;
	}


	/**
	 * Final, so subclasses cannot change the order of the sections. They add their own entries
	 * through the three-argument overload, which runs before every built-in entry.
	 */
	@Override
	public final void contributeToMenu(IMenuManager menu, Point location) {
		ISelection selection = getSelection();
		contributeToMenu(menu, location, selection);

		try {
			if(supportOpenGeneredCode()) {
				// If Info.get throws, the failure is logged only as a warning and info stays null.
				// That skips the browser and generated-code entries, but the log search below can
				// still be added.
				Info info = null;
				try {
					info = OpenGeneratedCodeAction.Info.get(selection);
				} catch (Throwable e) {
					Logs.logWarning(e, WRUIPlugin
							.getDefault().getBundle());
				}
				if(info!=null) {
					try {
						contributeToMenuWithOpenInBrowser(menu, graphEditor, info, location);
					} catch (Exception e) {
						Logs.logError(e, WRUIPlugin
								.getDefault().getBundle());
					}
					// This has a try separate from the browser entry, so a failure in one does not
					// remove the other.
					try {
						contributeToMenuWithOpenGenCode(menu, graphEditor, info, location);
					} catch (Exception e) {
						Logs.logError(e, WRUIPlugin
								.getDefault().getBundle());
					}
				}
				// This check is nested inside supportOpenGeneredCode, so the log search appears
				// only when both configuration options are on.
				if(supportLogView()) {
					try{
						SearchInLogAction searchInLogAction = new SearchInLogAction(graphEditor);
						searchInLogAction.update();
						if(searchInLogAction.isEnabled() || AbstractContextMenuContributor.DISABLE_TEST_ENABLED)
							menu.appendToGroup("com.cyderex.mf.ui.group.developmentOps", searchInLogAction);
					} catch (Exception e) {
						Logs.logError(e, WRUIPlugin
								.getDefault().getBundle());
					}
				}
			}
		} catch (Exception e) {
			Logs.logError(e, WRUIPlugin
					.getDefault().getBundle());
		}
		// This sits outside the try above, so the Team submenu is still built when the development
		// entries fail.
		try {
			if(useTeamMenuGroup())
				contributeToMenuWithTeam(menu, location);
		} catch (Exception e) {
			Logs.logError(e, WRUIPlugin
					.getDefault().getBundle());
		}
	}


	/**
	 * Default no-op hook. It receives the same selection that is later used to compute Info.
	 */
	public void contributeToMenu(IMenuManager menu, Point location, ISelection selection) {};

	// System support
	protected boolean supportOpenGeneredCode() {
		return ConfigurationOptionsHelper
				.supportOpenGeneredCode();
	}

	/**
	 * Reads the configuration on each menu build and can be overridden to force the option either
	 * way.
	 */
	protected boolean supportLogView() {
		return ConfigurationOptionsHelper
				.supportLogView();
	}

	private void contributeToMenuWithOpenGenCode(IMenuManager menu,
			MFGraphEditor graphEditor,
			Info info, Point location) throws CoreException, IOException {
		// With no entries there is nothing to open, so no submenu is added unless the test flag is
		// set.
		if(info.isEntriesEmpty() && !AbstractContextMenuContributor.DISABLE_TEST_ENABLED)
			return;
		List<GeneratedFiles> keys = info.getSortedGeneratedFiles();
		List<OpenGeneratedCodeAction> actions = Lists.newArrayList();
		for (GeneratedFiles key : keys) {
			OpenGeneratedCodeAction subAction = new OpenGeneratedCodeAction(graphEditor, info, ImmutableList.of(key), key.getLabel());
			subAction.update();
			subAction.setLocation(location);
			if(subAction.isEnabled() || AbstractContextMenuContributor.DISABLE_TEST_ENABLED)
				actions.add(subAction);
		}
		OpenGeneratedCodeAction actionAll = null;
		// The "all" action exists only when there are at least two files. With one file it would
		// duplicate the single entry.
		if (keys.size() > 1) {
			actionAll = new OpenGeneratedCodeAction(graphEditor, info, keys, "Open All Generated Code");
			actionAll.update();
			actionAll.setLocation(location);
			if(actionAll.isEnabled() || AbstractContextMenuContributor.DISABLE_TEST_ENABLED)
				actions.add(actionAll);
		}
		// If every per-file action was disabled and only "all" survived, it is removed. For
		// example, with 2 files both disabled, actions becomes [all], then [], and the method
		// returns without a submenu.
		if(actions.size() == 1 && actionAll != null && (actions.contains(actionAll)) )
			actions.remove(actionAll);
		if(actions.isEmpty()) return;

		MenuManager subMenu = new MenuManager("Open Generated Code");
		for (OpenGeneratedCodeAction action : actions) {
			// The "all" action is always added last, so this places a separator just before it.
			if(actionAll == action)
        subMenu.add(new Separator());
			subMenu.add(action);
		}

		menu.appendToGroup(
        "com.cyderex.mf.ui.group.developmentOps",
        subMenu);
	}

	private void contributeToMenuWithOpenInBrowser(IMenuManager menu,
			MFGraphEditor graphEditor,
			Info info, Point location) throws CoreException, IOException {
		// Mobile targets never get a browser entry. An empty generated path skips the entry unless
		// the test flag is set.
		if((info.isPathEmpty() && !AbstractContextMenuContributor.DISABLE_TEST_ENABLED) || info.isMobile())
			return;
		final OpenInBrowserAction openInBrowserAction = new OpenInBrowserAction(
				graphEditor,
				info,
				info.getGeneratedPaths());
		openInBrowserAction.update();
		if(openInBrowserAction.isEnabled() || AbstractContextMenuContributor.DISABLE_TEST_ENABLED)
			menu.appendToGroup(
        "com.cyderex.mf.ui.group.developmentOps",
        openInBrowserAction);
	}

	protected boolean useTeamMenuGroup() {
		return true;
	}

	private final void contributeToMenuWithTeam(IMenuManager menu, Point location) {
		List<LazySelectionAction> teamActions = new ArrayList<LazySelectionAction>();
		teamActions.add(new WRSynchronizeWithRepositoryAction(
				graphEditor));

		// compare actions live in an optional bundle, so they are loaded reflectively
		for (String actionClassName : new String[] {
				"WRCompareWithLatestFromRepositoryAction",
				"WRCompareWithHistoryAction",
				"WRCompareWithAnotherBranchOrVersionAction" }) {
			try {
				// Any failure to find the bundle, load a class or construct an action is caught
				// per class name, so only that one entry is missing.
				Bundle bundle = Platform.getBundle("com.cyderex.ide.ui.compare");
				Class<?> clazz = bundle.loadClass("com.cyderex.ide.ui.compare.actions."+actionClassName);
				// Each compare action must expose a public constructor that takes an
				// IWorkbenchPart, and the graph editor is passed to it.
				Constructor<?> ctor = clazz.getConstructor(IWorkbenchPart.class);
				LazySelectionAction lca = (LazySelectionAction) ctor.newInstance(graphEditor);
				
				if(lca != null)
					teamActions.add(lca);
			} catch (Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin
						.getDefault().getBundle());
			}
		}
		// Uses an explicit iterator so disabled actions can be removed during the loop without a
		// ConcurrentModificationException.
		for (Iterator<LazySelectionAction> i = teamActions.iterator(); i.hasNext(); ) {
			LazySelectionAction teamAction = i.next();
			teamAction.update();
			teamAction.setLocation(location);
			if(!teamAction.isEnabled() && !AbstractContextMenuContributor.DISABLE_TEST_ENABLED)
				i.remove();
		}
		// No empty "Team" submenu is shown when every action is disabled.
		if(teamActions.isEmpty()) return;
		MenuManager teamSubMenu = new MenuManager("Team");
		for (Action teamAction : teamActions) {
			teamSubMenu.add(teamAction);
		}
		menu.appendToGroup(
				"com.cyderex.mf.ui.group.team",
				teamSubMenu);
	}
}
