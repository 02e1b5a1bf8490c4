/*
 * Builds a tree view of the workspace from parts that a subclass supplies through the abstract
 * factory methods, and wires them together in createPartControl. Those parts are the content,
 * labels, filter, order and main action group, plus a context menu rebuilt on each show, the
 * action bars, and listeners for parts, perspectives, workspace changes, opening and selection.
 * The action group receives the current selection as its context before each menu fill and on
 * every selection change. Structural workspace changes refresh the whole tree on the UI thread.
 * dispose removes the listeners that createPartControl added and disposes the action group.
 */
package com.cyderex.commons.mf.ui.explorer.views;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.part.ViewPart;

/**
 * A resource explorer: a tree of the workspace with the content, labels, filter and order its
 * subclass creates, a context menu filled by its action group and the active working sets of
 * the window.
 */
public abstract class MFExplorerView extends ViewPart {

	/**
	 * Null until createPartControl runs, which setFocus, getContentProvider and the resource
	 * listener check for.
	 */
	private TreeViewer viewer;

	/**
	 * Made by the subclass and may be null; each use checks for it.
	 */
	private MFExplorerMainActionGroup actionGroup;

	/**
	 * Kept so dispose can remove the same listener from the page.
	 */
	private IPartListener2 partListener;

	/** Shows the resources added, removed, opened, closed or given other natures in the workspace. */
	private final IResourceChangeListener resourceListener = event -> {
		// Resource events may arrive on any thread, so the control is checked here and again
		// inside the posted runnable, since it may be disposed in between.
		Control control = viewer != null ? viewer.getControl() : null;
		if (control != null && !control.isDisposed() && event.getDelta() != null && isStructureChanged(event.getDelta())) {
			// The refresh is posted to the display thread, because SWT controls may only be
			// touched there.
			control.getDisplay().asyncExec(() -> {
				if (!control.isDisposed()) {
					viewer.refresh();
				}
			});
		}
	};

	private static boolean isStructureChanged(IResourceDelta delta) {
		// A delta counts as structural when a resource was added or removed (any kind but
		// CHANGED), opened or closed, or had its description changed. Editing a file gives CHANGED
		// with only a content flag, so it causes no refresh.
		if (delta.getKind() != IResourceDelta.CHANGED || (delta.getFlags() & (IResourceDelta.OPEN | IResourceDelta.DESCRIPTION)) != 0) {
			return true;
		}
		// Otherwise the children are searched depth first, stopping at the first structural
		// change.
		for (IResourceDelta child : delta.getAffectedChildren()) {
			if (isStructureChanged(child)) {
				return true;
			}
		}
		return false;
	}

	private final IPerspectiveListener perspectiveListener = new IPerspectiveListener() {
		@Override
		public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
			MFExplorerView.this.perspectiveActivated(page, perspective);
		}

		@Override
		public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
		}
	};

	protected TreeViewer createTreeViewer(Composite parent) {
		return new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
	}

	protected abstract MFExplorerContentProvider createExplorerContentProvider();

	protected abstract DecoratingStyledCellLabelProvider createExplorerLabelProvider();

	protected abstract MFExplorerFilter createExplorerFilter();

	protected abstract MFExplorerComparator createExplorerComparator();

	protected abstract MFExplorerMainActionGroup createMainActionGroup();

	/** Makes the view's own actions (those its menu and tool bar add), before its action groups are made. */
	protected void createActions() {
	}

	/** The explorer's action of the id (through its action groups), null if none. */
	public org.eclipse.jface.action.IAction getActionById(String actionId) {
		// A null id, or no action group yet, gives null instead of failing.
		return actionGroup != null && actionId != null ? actionGroup.getActionById(actionId) : null;
	}

	/** A listener of the parts of the page; none by default. */
	protected IPartListener2 createPartListener() {
		return null;
	}

	protected void fillMenu(IMenuManager menu) {
	}

	protected void fillToolBar(IToolBarManager toolBarManager) {
	}

	protected void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
	}

	/** Adjusts the working sets shown; true when it changed them. */
	protected boolean processActiveWorkingSets(List<IWorkingSet> list) {
		return false;
	}

	/** The working sets of the window the explorer shows (empty: the whole workspace). */
	public IWorkingSet[] getActiveWorkingSets() {
		IWorkbenchPage page = getSite().getPage();
		List<IWorkingSet> list = new ArrayList<IWorkingSet>();
		if (page != null && page.getWorkingSets() != null) {
			list.addAll(Arrays.asList(page.getWorkingSets()));
		}
		// A subclass may add or remove sets in the list in place; its return value is not used
		// here.
		processActiveWorkingSets(list);
		return list.toArray(new IWorkingSet[list.size()]);
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public TreeViewer getTreeViewer() {
		return viewer;
	}

	/** Whether the projects are grouped by working set (as the content provider shows them). */
	public boolean isShowWorkingSets() {
		ITreeContentProvider cp = getContentProvider();
		// False before the viewer exists or when the content provider is of another type.
		return cp instanceof MFExplorerContentProvider && ((MFExplorerContentProvider) cp).isShowWorkingSets();
	}

	public ITreeContentProvider getContentProvider() {
		return viewer == null ? null : (ITreeContentProvider) viewer.getContentProvider();
	}

	@Override
	public void createPartControl(Composite parent) {
		viewer = createTreeViewer(parent);
		// JFace requires hash lookup to be switched on before setInput; it relies on elements with
		// consistent equals and hashCode.
		viewer.setUseHashlookup(true);
		viewer.setContentProvider(createExplorerContentProvider());
		viewer.setLabelProvider(createExplorerLabelProvider());
		MFExplorerFilter filter = createExplorerFilter();
		if (filter != null) {
			viewer.addFilter(filter);
		}
		viewer.setComparator(createExplorerComparator());
		// The input is set after the content provider, labels, filter and comparator, so the first
		// fill already uses all of them.
		viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		getSite().setSelectionProvider(viewer);
		// createActions runs before createMainActionGroup, so the groups can use the view's own
		// actions.
		createActions();
		actionGroup = createMainActionGroup();
		MenuManager menuManager = new MenuManager("#PopupMenu");
		// The menu is emptied before each show and refilled by the listener, so its items follow
		// the selection at that moment.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(m -> {
			if (actionGroup != null) {
				// The context is reset from the current selection because the groups read it while
				// filling; the view's own items are added after the groups' items.
				actionGroup.setContext(new ActionContext(viewer.getSelection()));
				actionGroup.fillContextMenu(m);
			}
			fillMenu(m);
		});
		Menu menu = menuManager.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering lets other plug-ins contribute items to this menu.
		getSite().registerContextMenu(menuManager, viewer);
		if (actionGroup != null) {
			actionGroup.fillActionBars(getViewSite().getActionBars());
		}
		fillToolBar(getViewSite().getActionBars().getToolBarManager());
		partListener = createPartListener();
		if (partListener != null) {
			getSite().getPage().addPartListener(partListener);
		}
		// Each listener added here is removed in dispose; the resource listener receives only
		// POST_CHANGE events.
		getSite().getWorkbenchWindow().addPerspectiveListener(perspectiveListener);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener, IResourceChangeEvent.POST_CHANGE);
		viewer.addOpenListener(e -> {
			if (actionGroup != null && e.getSelection() instanceof IStructuredSelection) {
				// Double-click or Enter runs the group's default action, which opens the selected
				// files.
				actionGroup.runDefaultAction((IStructuredSelection) e.getSelection());
			}
		});
		viewer.addSelectionChangedListener(e -> {
			if (actionGroup != null) {
				// Keeps the groups' context and action bar state in step with every selection
				// change.
				actionGroup.setContext(new ActionContext(e.getSelection()));
				actionGroup.updateActionBars();
			}
		});
	}

	@Override
	public void setFocus() {
		if (viewer != null) {
			viewer.getControl().setFocus();
		}
	}

	public void selectReveal(Object element) {
		// Requires createPartControl to have run; the element is selected and scrolled into view.
		viewer.setSelection(new StructuredSelection(element), true);
	}

	@Override
	public void dispose() {
		// partListener is null when the subclass supplied none, and removal is skipped then.
		if (partListener != null) {
			getSite().getPage().removePartListener(partListener);
		}
		getSite().getWorkbenchWindow().removePerspectiveListener(perspectiveListener);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
		if (actionGroup != null) {
			actionGroup.dispose();
		}
		super.dispose();
	}
}
