/*
 * An explorer view that plugs CydeRex content, sorting, filtering and labels into the MF explorer
 * base view. It also owns three checkbox actions backed by the plugin preference store.
 * createActions builds the actions from the fields read at construction. Each run writes the
 * inverted value to the store, reads it back into the field, updates the check mark and refreshes
 * the viewer. A part listener selects in the tree the file behind the editor that was just
 * activated. processActiveWorkingSets adds the enterprise project working sets and reduces working
 * set elements to existing projects. The inner tree viewer widens label-change events and, after
 * each label refresh, refreshes the images under enterprise working sets.
 */
package com.cyderex.ide.ui.explorer.views;

import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.PartAdapter2;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditorInput;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerComparator;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerContentProvider;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerFilter;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerLabelProvider;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.resources.IStyleGroupNode;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;
import com.cyderex.ide.ui.explorer.actions.WRExplorerMainActionGroup;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.editors.ComponentFormEditor;
import com.cyderex.ide.units.editors.EventFormEditor;
import com.cyderex.ide.units.editors.UnitTemplateEditorInput;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkingSet;

/**
 * Explorer view with three toggles (show all projects, layout group hierarchy, model folder)
 * stored in the plugin preference store. The stored values only take effect while the CydeRex
 * perspective is active; the getters below fall back to fixed defaults elsewhere.
 */
public final class WRExplorerView extends MFExplorerView {

	// VIEW STATE
	private boolean showHierarchy = WRUIPlugin.getDefault().getPreferenceStore()
			.getBoolean("showHierarchy");
	/**
	 * These fields are read once when the view is created; the update methods below keep them
	 * equal to the stored values.
	 */
	private boolean showAllProjects = WRUIPlugin.getDefault()
			.getPreferenceStore().getBoolean("showAllProjects");
	private boolean showModelFolder = WRUIPlugin.getDefault()
			.getPreferenceStore().getBoolean("showModelFolder");

	/**
	 * Outside the CydeRex perspective this is always true, whatever the stored preference says.
	 */
	public boolean isShowAllProjects() {
		if (!showAllProjects && isWRPerspective()) {
			return false;
		}
		return true;
	}

	/**
	 * True only when the preference is set and the CydeRex perspective is active.
	 */
	public boolean isShowHierarchy() {
		if (showHierarchy && isWRPerspective()) {
			return true;
		}
		return false;
	}

	/**
	 * Like isShowAllProjects: always true outside the CydeRex perspective.
	 */
	public boolean isShowModelFolder() {
		if (!showModelFolder && isWRPerspective()) {
			return false;
		}
		return true;
	}

	// ACTIONS
	private IAction showLayoutGroupsAction;
	private IAction showProjects;
	/**
	 * The action fields are null until createActions runs, and perspectiveActivated, fillMenu and
	 * fillToolBar dereference them, so createActions has to run first.
	 */
	private IAction showModelFolderAction;

	private final boolean isWRPerspective() {
		// The constant is the receiver of equals, so a null perspective id simply yields false.
		return "com.cyderex.ide.ui.WRPerspective".equals(MFUIPlugin.getPerspectiveId());
	}

	@Override
	protected void perspectiveActivated(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
		// The toggles are only usable in the CydeRex perspective, matching the getters above,
		// which ignore the stored values elsewhere.
		boolean isWRPerspective = isWRPerspective();
		showLayoutGroupsAction.setEnabled(isWRPerspective);
		showProjects.setEnabled(isWRPerspective);
		showModelFolderAction.setEnabled(isWRPerspective);
	}

	@Override
	protected IPartListener2 createPartListener() {
		return new PartListener2();
	}

	private class PartListener2 extends PartAdapter2 {

		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
			// getPart(false) does not create a part that has not been instantiated; a null result
			// fails the instanceof test below and returns.
			IWorkbenchPart part = partRef.getPart(false);
			if (!(part instanceof IEditorPart)) {
				return;
			}
			IEditorInput editorInput = ((IEditorPart) part).getEditorInput();
			// For a non-workspace style project, component type or event type, the descriptor file
			// inside its folder is selected as a java.io.File. Workspace ones fall through to the
			// input-based checks below.
			if (part instanceof LayoutConfigurationEditor) {
				IStyleProject styleProject = ((LayoutConfigurationEditor) part)
						.getStyleProject();
				if (styleProject != null && !styleProject.isWorkspaceProject()) {
					// Example: a style project at absolute path P selects the file P/Layout.xml;
					// the second argument of setSelection reveals it in the tree.
					File file = new File(styleProject.getAbsolutePath(),
							"Layout.xml");
					getViewer().setSelection(new StructuredSelection(file),
							true);
					return;
				}
			} else if (part instanceof ComponentFormEditor) {
				IComponentType type = ((ComponentFormEditor) part).getType();
				if (type != null && !type.isWorkspaceType()) {
					File file = new File(type.getAbsolutePath(),
							"Component.xml");
					getViewer().setSelection(new StructuredSelection(file),
							true);
					return;
				}
			} else if (part instanceof EventFormEditor) {
				IEventType type = ((EventFormEditor) part).getType();
				if (type != null && !type.isWorkspaceType()) {
					File file = new File(type.getAbsolutePath(), "Event.xml");
					getViewer().setSelection(new StructuredSelection(file),
							true);
					return;
				}
			}
			// The input checks are an else-if chain, so the first matching input type decides. An
			// input of an earlier type whose file is null skips the later types and goes on to the
			// warning.
			if (editorInput instanceof UnitTemplateEditorInput) {
				File file = ((UnitTemplateEditorInput) editorInput).getFile();
				if (file != null) {
					getViewer().setSelection(new StructuredSelection(file),
							true);
					return;
				}
			} else if (editorInput instanceof IFileEditorInput) {
				IFile file = ((IFileEditorInput) editorInput).getFile();
				if (file != null) {
					getViewer().setSelection(new StructuredSelection(file),
							true);
					return;
				}
			} else if (editorInput instanceof TemplateEditorInput) {
				TemplateEditorInput templateEditorInput = (TemplateEditorInput) editorInput;
				File file = templateEditorInput.getFile();
				if (file != null) {
					getViewer().setSelection(new StructuredSelection(file),
							true);
					return;
				}
			} else if (editorInput instanceof IPathEditorInput) {
				IPath path = ((IPathEditorInput) editorInput).getPath();
				// A path input is turned into a java.io.File with IPath.toFile; a null path leaves
				// nothing to select.
				File file = path != null ? path.toFile() : null;
				if (file != null) {
					getViewer().setSelection(new StructuredSelection(file),
							true);
					return;
				}
			}
			// The warning is only logged for com.cyderex parts outside the store and server
			// packages; other parts are skipped silently.
			if (part == null
					|| !part.getClass().getName().startsWith("com.cyderex.")
					|| part.getClass().getName()
							.startsWith("com.cyderex.ide.store.")
					|| part.getClass().getName()
							.startsWith("com.cyderex.ide.server.")) {
				return;
			}
			// The message names the part and, when present, its editor input, and is logged
			// against this plugin's bundle.
			Logs.logWarning(WRExplorerView.class.getSimpleName()
					+ " cannot select the input of part " + part
					+ (editorInput != null
							? " editorInput=" + editorInput
							: ""),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	protected void fillMenu(IMenuManager menu) {
		// Menu layout: "Show All Projects", then a separator with a named group, then the
		// layout-group and model-folder toggles.
		menu.add(showProjects);

		menu.add(new Separator("wr_filter_action_group"));

		menu.add(showLayoutGroupsAction);
		menu.add(showModelFolderAction);
	}

	@Override
	protected void fillToolBar(IToolBarManager toolBarManager) {
		// Only the layout-group toggle also appears on the view toolbar.
		toolBarManager.add(showLayoutGroupsAction);
	}

	@Override
	protected MFExplorerComparator createExplorerComparator() {
		return new WRExplorerComparator(this);
	}

	@Override
	protected MFExplorerContentProvider createExplorerContentProvider() {
		return new WRExplorerContentProvider(this);
	}

	@Override
	protected MFExplorerFilter createExplorerFilter() {
		return new WRExplorerFilter(this);
	}

	@Override
	protected DecoratingStyledCellLabelProvider createExplorerLabelProvider() {

		// The supplier looks up the viewer's content provider on each call instead of capturing it
		// now, so it returns whatever provider the viewer holds at labelling time.
		return createDecoratingLabelProvider(
				new Supplier<ITreeContentProvider>() {

					@Override
					public ITreeContentProvider get() {
						return (ITreeContentProvider) getViewer()
								.getContentProvider();
					}
				});
	}

	public static final WRExplorerLabelProvider createLabelProvider() {
		return createLabelProvider(null);
	}

	public static final WRExplorerLabelProvider createLabelProvider(
			Supplier<ITreeContentProvider> treeContentProviderSupplier) {

		return new WRExplorerLabelProvider(WR_ADORNMENT_ELEMENTS_PROVIDER,
				treeContentProviderSupplier);
	}

	public static final DecoratingStyledCellLabelProvider createDecoratingLabelProvider(
			Supplier<ITreeContentProvider> treeContentProviderSupplier) {

		// The label provider is wrapped with the workbench's label decorator; the null third
		// argument means no decoration context.
		return new DecoratingStyledCellLabelProvider(
				createLabelProvider(treeContentProviderSupplier),
				MFUIPlugin.getDefault().getWorkbench().getDecoratorManager()
						.getLabelDecorator(),
				null);
	}

	@Override
	protected TreeViewer createTreeViewer(Composite parent) {
		// SWT.MULTI allows several elements to be selected at once.
		return new WRExplorerTreeViewer(parent, SWT.MULTI | SWT.V_SCROLL
				| SWT.H_SCROLL);
	}

	protected void createActions() {

		showLayoutGroupsAction = new Action("Show Layout Groups", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// Passes the inverted current value. Example: showHierarchy is false, so true is
				// stored, read back into the field and shown as checked.
				updateHierarchyView(!showHierarchy, this);
			}
		};

		showLayoutGroupsAction.setImageDescriptor(WebMLImages.SHOW_LAYOUT_NODES.getDescriptor());

		showLayoutGroupsAction.setChecked(showHierarchy);

		showProjects = new Action("Show All Projects", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				updateShowAllProjects(!showAllProjects, this);
			}
		};

		showProjects.setChecked(showAllProjects);

		showModelFolderAction = new Action("Show Model Folder",
				IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				updateModelFolderView(!showModelFolder, this);
			}
		};

		showModelFolderAction.setImageDescriptor(WebMLImages.MODEL_FOLDER.getDescriptor());

		showModelFolderAction.setChecked(showModelFolder);
	}

	private void updateShowAllProjects(boolean updateStore,
			IAction showProjects) {
		// The parameter is the new value to store; reading it back from the store keeps the field
		// equal to what was actually saved.
		WRUIPlugin.getDefault().getPreferenceStore()
				.setValue("showAllProjects", updateStore);
		showAllProjects = WRUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("showAllProjects");
		showProjects.setChecked(showAllProjects);
		getViewer().refresh();
	}

	private void updateHierarchyView(boolean updateStore,
			IAction toggleAction) {
		WRUIPlugin.getDefault().getPreferenceStore()
				.setValue("showHierarchy", updateStore);
		showHierarchy = WRUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("showHierarchy");
		toggleAction.setChecked(showHierarchy);
		getViewer().refresh();
	}

	private void updateModelFolderView(boolean updateStore,
			IAction toggleAction) {
		WRUIPlugin.getDefault().getPreferenceStore()
				.setValue("showModelFolder", updateStore);
		showModelFolder = WRUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("showModelFolder");
		toggleAction.setChecked(showModelFolder);
		getViewer().refresh();
	}

	protected final MFExplorerMainActionGroup createMainActionGroup() {
		return new WRExplorerMainActionGroup(this);
	}

	@Override
	protected boolean processActiveWorkingSets(List<IWorkingSet> list) {
		// The base class result is kept and only turned to true here, never back to false.
		boolean changed = super.processActiveWorkingSets(list);

		// aggiungo i working-set di Enterprise
		for (IProject p : Workspaces.getRoot().getProjects()) {
			if (ProjectNatures.hasNature(p,
					"com.cyderex.ide.EnterpriseNature")) {
				IWorkingSet ws = null;
				// Any failure to get the working set is swallowed, and that project is skipped.
				try {
					ws = EnterpriseUI.getDefault()
							.getEnterpriseProjectWorkingSet(p);
				} catch (Throwable e) {
				}
				// The contains check keeps an enterprise working set from being added twice.
				if (ws != null && !list.contains(ws)) {
					list.add(ws);
					changed = true;
				}
			}
		}

		// Each working set is reduced to the existing projects its elements adapt to. Example: [a
		// folder adapting to project X, a deleted project Y] becomes [X]. A set left with no
		// elements is removed from the list, and a set whose elements array is already empty is
		// left alone.
		for (Iterator<IWorkingSet> i = list.iterator(); i.hasNext();) {
			IWorkingSet ws = i.next();
			IAdaptable[] elements = ws.getElements();
			if (elements != null && elements.length > 0) {
				boolean elementsChanged = false;
				List<Object> newElements = Lists.newArrayList();
				for (IAdaptable a : elements) {
					IProject prj = (a != null
							? a.getAdapter(IProject.class)
							: null);
					// This is an identity test: an element that is not itself the project it
					// adapts to marks the set as changed, so it gets replaced by that project.
					elementsChanged |= (prj != a);
					if (prj != null && prj.exists()) {
						newElements.add(prj);
					} else {
						elementsChanged = true;
					}
				}
				if (elementsChanged) {
					if (newElements.isEmpty()) {
						i.remove();
					} else {
						ws.setElements(
								newElements.toArray(new IAdaptable[0]));
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Adornment elements are the child resources for style group nodes and the computed other
	 * projects for the "other" working set node; every other object gets null.
	 */
	private static final MFExplorerLabelProvider.AdornmentElementsProvider WR_ADORNMENT_ELEMENTS_PROVIDER = new MFExplorerLabelProvider.AdornmentElementsProvider() {

		@Override
		public Object[] getAdornmentElements(Object obj) {
			if (obj instanceof IStyleGroupNode) {
				return ((IStyleGroupNode) obj).getChildrenAsResources();
			}
			if (obj instanceof OtherWorkingSetGroupNode) {
				return WRExplorerHelper.computeOtherProjects().toArray();
			}
			return null;
		}
	};

	private class WRExplorerTreeViewer extends TreeViewer {
		public WRExplorerTreeViewer(final Composite parent, int style) {
			super(parent, style);
		}

		@Override
		protected void handleLabelProviderChanged(
				LabelProviderChangedEvent event) {

			// When working sets are shown, the group nodes of each resource's project are put just
			// before the resource, so they are relabelled too. Example: [file F in project P],
			// where P belongs to {G1}, becomes [G1, F]. Duplicates are not removed at this step.
			Object[] elements = event.getElements();
			IBaseLabelProvider source = (IBaseLabelProvider) event.getSource();
			if (isShowWorkingSets() && elements != null) {
				Map<IProject, Set<Object>> groupNodes = WRExplorerHelper
						.getGroupNodesMap();
				List<Object> newElementsList = new ArrayList<Object>();
				for (Object elem : elements) {
					Set<Object> groups = null;
					if (elem instanceof IResource) {
						IProject prj = ((IResource) elem).getProject();
						groups = groupNodes.get(prj);
					}
					if (groups != null && !groups.isEmpty()) {
						newElementsList.addAll(groups);
					}
					newElementsList.add(elem);
				}
				event = new LabelProviderChangedEvent(source,
						newElementsList.toArray());
			}

			elements = event.getElements();
			// This step reads the raw showHierarchy field, not isShowHierarchy, so the perspective
			// check does not apply here.
			if (showHierarchy && elements != null) {
				List<Object> newElementsList = new ArrayList<Object>(
						Arrays.asList(elements));

				WRExplorerContentProvider contentProvider = (WRExplorerContentProvider) getContentProvider();

				for (Object elem : elements) {
					if (elem instanceof IProject) {
						IProject prj = (IProject) elem;
						String stylesProjectType = StylesPlugin
								.getStyleProjecNature(prj);
						// Only projects with a style project nature add their content-provider
						// children, and each child is added at most once.
						if (!Strings.isNullOrEmpty(stylesProjectType)) {
							Object[] children = contentProvider
									.getChildren(elem);
							if (children != null && children.length > 0) {
								for (Object child : children) {
									if (!newElementsList.contains(child)) {
										newElementsList.add(child);
									}
								}

							}
						}
					}
				}
				event = new LabelProviderChangedEvent(source,
						newElementsList.toArray());
			}

			super.handleLabelProviderChanged(event);
		}

		/**
		 * Guards against re-entry: a nested internalRefresh during the enterprise pass still runs
		 * super, but it skips the pass.
		 */
		private boolean refreshingAllEPWorkingSets = false;

		@Override
		protected void internalRefresh(Widget widget, Object element,
				boolean doStruct, boolean updateLabels) {
			super.internalRefresh(widget, element, doStruct, updateLabels);
			if (updateLabels) {
				if (refreshingAllEPWorkingSets) {
					return;
				}
				refreshingAllEPWorkingSets = true;
				try {
					DecoratingStyledCellLabelProvider labelProvider = (DecoratingStyledCellLabelProvider) getLabelProvider();
					for (IProject ep : Workspaces.getProjects(
							WorkspacePredicates.hasNature(
									"com.cyderex.ide.EnterpriseNature"))) {
						try {
							IWorkingSet ws = EnterpriseUI.getDefault()
									.getEnterpriseProjectWorkingSet(ep);
							// findItems returns the tree items currently showing this working set;
							// the images of their direct child items are then recomputed from the
							// label provider.
							Widget[] found = findItems(ws);
							if (found != null) {
								for (Widget w : found) {
									TreeItem treeItem = (TreeItem) w;
									for (TreeItem ti : treeItem.getItems()) {
										try {
											Image img = labelProvider
													.getImage(ti.getData());
											Image oldImg = ti.getImage();
											// The image is set only when it is a different object,
											// so unchanged items are not touched.
											if (img != oldImg) {
												ti.setImage(img);
											}
										} catch (Throwable e) {
											// A failing item is logged and the loop goes on to the
											// next item; failures per project are handled the same
											// way just below.
											Logs.logError(e,
													WRUIPlugin.getDefault()
															.getBundle());
										}
									}
								}
							}
						} catch (Throwable e) {
							Logs.logError(e, WRUIPlugin.getDefault()
									.getBundle());
						}
					}
				} catch (Throwable e) {
					Logs.logError(e, WRUIPlugin.getDefault().getBundle());
				} finally {
					// The flag is cleared in finally, so an error cannot leave later refreshes
					// skipping the pass.
					refreshingAllEPWorkingSets = false;
				}
			}
		}
	}
}
