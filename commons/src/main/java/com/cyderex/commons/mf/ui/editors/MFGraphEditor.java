package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.palette.MarqueeToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PanningSelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.parts.GraphicalEditorWithPalette;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.AlignmentMenuAction;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.viewers.IMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;

/**
 * A page of the multi-page model editor that draws one element of the model (its input element)
 * as a graph. A subclass supplies the model id, the node, connection and tree configurations and
 * the palette; the editor shares the edit domain (and so the command stack) of its model.
 */
public abstract class MFGraphEditor extends GraphicalEditorWithPalette {

	/** The size of the buttons of the top tool bar. */
	public static final org.eclipse.swt.graphics.Point TOP_BUTTONS_SIZE = new org.eclipse.swt.graphics.Point(24, 24);

	/** Data key of a tool bar button's control: Boolean.TRUE shows it checked. */
	public static final String GRAPH_TOOL_BAR_BUTTON_CHECKED = "GRAPH_TOOL_BAR_BUTTON_CHECKED";

	/** The background of a checked tool bar button. */
	public static final RGB GRAPH_TOOL_BAR_BUTTON_CHECKED_RGB = new RGB(201, 220, 245);

	/** The background of the tool bar's sub-buttons and menus. */
	public static final org.eclipse.swt.graphics.Color TOOLBAR_SUB_BTN_BG_COLOR_1 = new org.eclipse.swt.graphics.Color(240,
			240, 240);

	protected PaletteRoot paletteRoot;

	private MFMultiEditor multiEditor;

	private IMFElement inputElement;

	/** The element the page was made for; changeInput shows others in it. */
	private IMFElement graphEditorElement;

	private IMFContextMenuContributor contextMenuContributor;

	private MFGraphContentOutlinePage outlinePage;

	private AlphaFigureManager alphaFigureManager;

	private List<PaletteContainer> dynamicPaletteContainers = Collections.emptyList();

	private IMFDynamicPaletteHandler dynamicPaletteHandler;

	// ---- what a subclass supplies

	protected abstract String getModelId();

	protected abstract Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs();

	protected abstract Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs();

	public abstract Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> getTreeNodeConfigs();

	public abstract IMFSelectionHandler getSelectionHandler();

	public abstract IMFTitlePresentation getTitlePresentation();

	protected abstract IMFGotoMarkerHandler getGotoMarkerHandler();

	public abstract IMFEditorRefreshStrategy getRefreshStrategy();

	protected IMFOutlineRefreshStrategy getOutlineRefreshStrategy() {
		return null;
	}

	protected void fillPalette(PaletteRoot palette) {
	}

	protected void fillReadOnlyPalette(PaletteRoot palette) {
	}

	protected List<ToolEntry> getTopToolBarEntries() {
		return Collections.emptyList();
	}

	protected List<ToolEntry> getReadOnlyTopToolBarEntries() {
		return Collections.emptyList();
	}

	protected List<PaletteContainer> getLeftToolBarPaletteContainers() {
		return Collections.emptyList();
	}

	public List<MFContextMenuActionInfo> createSelectionActions() {
		return Collections.emptyList();
	}

	protected IMFContextMenuContributor createContextMenuContributor(MFGraphEditor graphEditor) {
		return null;
	}

	protected String getAerialViewLayer() {
		return null;
	}

	/** The diagram's layer the Aerial View shows, the one getAerialViewLayer names; null for none. */
	public org.eclipse.draw2d.IFigure getAerialViewFigure() {
		return getAerialViewLayer() == null || getGraphicalViewer() == null ? null
				: ((org.eclipse.gef.editparts.LayerManager) getGraphicalViewer().getRootEditPart()).getLayer(getAerialViewLayer());
	}

	protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
		return Collections.emptySet();
	}

	protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
		return null;
	}

	protected boolean isEnableTopToolBarShadow() {
		return true;
	}

	protected int getInitialPaletteColumns() {
		return 1;
	}

	protected boolean enableSnapToHelper() {
		return false;
	}

	protected boolean isEnableAlignmentMenu() {
		return true;
	}

	protected ITopToolBarContributor createTopToolBarContributor() {
		return null;
	}

	private ITopToolBarContributor topToolBarContributor;

	private boolean alphaFigureManagerCreated;

	/** The selection handler's alpha figure manager, asked for once (the top tool bar's filter buttons need it early). */
	private void createAlphaFigureManagerOnce() {
		if (alphaFigureManagerCreated) {
			return;
		}
		alphaFigureManagerCreated = true;
		IMFSelectionHandler selectionHandler = getSelectionHandler();
		if (AlphaFigureManager.ENABLED && selectionHandler instanceof DefaultGraphEditorSelectionHandler) {
			alphaFigureManager = ((DefaultGraphEditorSelectionHandler) selectionHandler).createAlphaFigureManager(this);
		}
	}

	public ITopToolBarContributor getTopToolBarContributor() {
		return topToolBarContributor;
	}

	/** The diagram, with the buttons of the top tool bar contributor (if any) in a row above it. */
	@Override
	public void createPartControl(org.eclipse.swt.widgets.Composite parent) {
		createAlphaFigureManagerOnce();
		topToolBarContributor = createTopToolBarContributor();
		breadcrumb = createMFBreadcrumb();
		if (topToolBarContributor == null && breadcrumb == null) {
			createWorkArea(parent);
			return;
		}
		org.eclipse.swt.widgets.Composite container = new org.eclipse.swt.widgets.Composite(parent, org.eclipse.swt.SWT.NONE);
		org.eclipse.swt.layout.GridLayout layout = new org.eclipse.swt.layout.GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		container.setLayout(layout);
		org.eclipse.swt.widgets.Composite toolBar = null;
		if (topToolBarContributor != null) {
			toolBar = new org.eclipse.swt.widgets.Composite(container, org.eclipse.swt.SWT.NONE);
			org.eclipse.swt.layout.GridLayout toolBarLayout = new org.eclipse.swt.layout.GridLayout(
					Math.max(1, topToolBarContributor.getColumns()), false);
			toolBarLayout.marginHeight = 2;
			toolBar.setLayout(toolBarLayout);
			toolBar.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_HORIZONTAL));
			topToolBarContributor.appendCustomButtons(toolBar, TOP_BUTTONS_SIZE.x, TOP_BUTTONS_SIZE.y);
			createZoomComboBox(toolBar);
		}
		if (breadcrumb != null) {
			breadcrumbBar = breadcrumb.createBreadcrumbBar(container);
			breadcrumbBar.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_HORIZONTAL));
		}
		createWorkArea(container);
		if (zoomCombo != null) {
			zoomCombo.setZoomManager(getGraphicalViewer().getZoomManager());
		}
		for (org.eclipse.swt.widgets.Control child : container.getChildren()) {
			if (child != toolBar && child != breadcrumbBar) {
				child.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_BOTH));
			}
		}
		refreshBreadcrumb();
	}

	private IMFBreadcrumb breadcrumb;

	private org.eclipse.gef.ui.actions.ZoomComboContributionItem zoomCombo;

	/** GEF's zoom combo, on this page's zoom, in the top tool bar where the multi-page editor places it. */
	private void createZoomComboBox(org.eclipse.swt.widgets.Composite toolBar) {
		if (multiEditor == null) {
			return;
		}
		zoomCombo = new org.eclipse.gef.ui.actions.ZoomComboContributionItem(getSite().getPage()) {
			@Override
			public void setZoomManager(org.eclipse.gef.editparts.ZoomManager zoomManager) {
				// the page's own zoom, whichever part becomes active
				super.setZoomManager(getGraphicalViewer().getZoomManager());
			}
		};
		org.eclipse.swt.widgets.Control[] buttons = toolBar.getChildren();
		org.eclipse.swt.widgets.ToolBar comboBar = new org.eclipse.swt.widgets.ToolBar(toolBar, org.eclipse.swt.SWT.FLAT);
		zoomCombo.fill(comboBar, 0);
		if (multiEditor.getZoomToolBarComboBoxPosition() < buttons.length) {
			comboBar.moveAbove(buttons[multiEditor.getZoomToolBarComboBoxPosition()]);
		}
		((org.eclipse.swt.layout.GridLayout) toolBar.getLayout()).numColumns++;
	}

	/** The diagram (palette and viewer) and the selection handler's work area, one of them on top. */
	private org.eclipse.swt.widgets.Composite workArea;

	private org.eclipse.swt.widgets.Control graphPanel;

	private org.eclipse.swt.widgets.Composite noGraphWorkArea;

	private boolean noGraphWorkAreaFilled;

	private void createWorkArea(org.eclipse.swt.widgets.Composite parent) {
		workArea = new org.eclipse.swt.widgets.Composite(parent, org.eclipse.swt.SWT.NONE);
		workArea.setLayout(new org.eclipse.swt.custom.StackLayout());
		super.createPartControl(workArea);
		graphPanel = workArea.getChildren()[0];
		noGraphWorkArea = new org.eclipse.swt.widgets.Composite(workArea, org.eclipse.swt.SWT.NONE);
		// the selection handlers' parts lay their controls out in a grid
		org.eclipse.swt.layout.GridLayout noGraphLayout = new org.eclipse.swt.layout.GridLayout();
		noGraphLayout.marginWidth = 0;
		noGraphLayout.marginHeight = 0;
		noGraphLayout.verticalSpacing = 0;
		noGraphWorkArea.setLayout(noGraphLayout);
		updateWorkArea(inputElement == null ? org.eclipse.jface.viewers.StructuredSelection.EMPTY
				: new org.eclipse.jface.viewers.StructuredSelection(inputElement));
	}

	/**
	 * Shows the diagram or, where the selection handler does not want the graph panel for the selection
	 * (IMFSelectionHandler.requiresGraphPanel false), its work area, filled once; null keeps what is shown.
	 */
	protected void updateWorkArea(org.eclipse.jface.viewers.ISelection selection) {
		IMFSelectionHandler handler = getSelectionHandler();
		if (workArea == null || workArea.isDisposed()) {
			return;
		}
		Boolean graph = handler == null ? Boolean.TRUE : handler.requiresGraphPanel(this, selection);
		if (graph == null) {
			graph = ((org.eclipse.swt.custom.StackLayout) workArea.getLayout()).topControl != noGraphWorkArea;
		}
		if (!graph && !noGraphWorkAreaFilled) {
			noGraphWorkAreaFilled = true;
			try {
				handler.fillNoGraphWorkArea(noGraphWorkArea, this);
			} catch (RuntimeException e) {
				com.cyderex.commons.eclipse.core.runtime.Logs.logError(e, MFUIPlugin.getDefault() == null ? null
						: MFUIPlugin.getDefault().getBundle());
				graph = true;
			}
		}
		((org.eclipse.swt.custom.StackLayout) workArea.getLayout()).topControl = graph ? graphPanel : noGraphWorkArea;
		workArea.layout(true, true);
	}

	private org.eclipse.swt.widgets.Composite breadcrumbBar;

	/** Fills the breadcrumb bar (if the editor has one) for the element shown. */
	protected void refreshBreadcrumb() {
		if (breadcrumb != null && breadcrumbBar != null && !breadcrumbBar.isDisposed()) {
			breadcrumb.setVisible(true, breadcrumbBar, getGraphEditorElement(), getGraphEditorInputElement());
		}
	}

	protected AlignmentMenuAction.ICustomAlignmentButtonContributor createCustomAlignmentButtonContributor() {
		return null;
	}

	protected TreeListener getMultiContentOutlineTreeListener() {
		return null;
	}

	protected IMFBreadcrumb createMFBreadcrumb() {
		return null;
	}

	protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(
			Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connectionConfigs) {
		return new MFGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs, connectionConfigs);
	}

	// ---- editor

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (getEditDomain() == null) {
			setEditDomain(new MFEditDomain(this));
		}
		// GEF's: the page follows the command stack and the selection, and makes its standard actions
		super.init(site, input);
	}

	/** Delete asks first: the selection handler's confirming delete (the outline's Remove takes it). */
	@Override
	protected void createActions() {
		super.createActions();
		ActionRegistry registry = getActionRegistry();
		IAction delete = getSelectionHandler() instanceof DefaultGraphEditorSelectionHandler
				? ((DefaultGraphEditorSelectionHandler) getSelectionHandler()).createConfirmDeleteAction(this, null)
				: new com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction(this, null);
		registry.registerAction(delete);
	}

	/** The selection actions follow the selection while the page's multi-page editor is the active editor; the selection handler hears of each. */
	@Override
	public void selectionChanged(org.eclipse.ui.IWorkbenchPart part, org.eclipse.jface.viewers.ISelection selection) {
		if (multiEditor != null && getSite().getPage().getActiveEditor() == multiEditor) {
			updateActions(getSelectionActions());
		} else {
			super.selectionChanged(part, selection);
		}
		if (getSelectionHandler() != null) {
			getSelectionHandler().notifySelectionChanged(this, selection);
		}
	}

	/** Binds the page to its multi-page editor and the element it shows. */
	public void setMultiEditor(MFMultiEditor multiEditor, IMFElement inputElement) {
		this.multiEditor = multiEditor;
		this.inputElement = inputElement;
		this.graphEditorElement = inputElement;
		if (inputElement != null) {
			// a domain (and palette viewer) of the page's own, on the command stack of the model shared by its pages
			MFEditDomain domain = new MFEditDomain(this);
			MFEditDomain modelDomain = MFUIPlugin.getDefault() != null ? MFUIPlugin.getDefault().getEditDomain(inputElement) : null;
			if (modelDomain != null) {
				domain.setCommandStack(modelDomain.getCommandStack());
			}
			setEditDomain(domain);
		}
	}

	public MFMultiEditor getMultiEditor() {
		return multiEditor;
	}

	public IMFElement getGraphEditorInputElement() {
		return inputElement;
	}

	/** The element the page was made for (the definitions bag of a page that shows one of its definitions). */
	public IMFElement getGraphEditorElement() {
		return graphEditorElement;
	}

	public IMFRootElement getRootModelElement() {
		return inputElement == null ? null : inputElement.getRootElement();
	}

	/** Shows another element of the model. */
	public void changeInput(IMFElement element) {
		if (multiEditor != null) {
			multiEditor.markNavigationLocation();
		}
		this.inputElement = element;
		if (getGraphicalViewer() != null) {
			getGraphicalViewer().setContents(element);
			refreshDebugLocationLayer();
		}
		updateWorkArea(element == null ? org.eclipse.jface.viewers.StructuredSelection.EMPTY
				: new org.eclipse.jface.viewers.StructuredSelection(element));
		updatePaletteForInput();
		refreshBreadcrumb();
		if (multiEditor != null) {
			multiEditor.markNavigationLocation();
		}
	}

	@Override
	public MFEditDomain getEditDomain() {
		DefaultEditDomain domain = super.getEditDomain();
		return domain instanceof MFEditDomain ? (MFEditDomain) domain : null;
	}

	@Override
	public CommandStack getCommandStack() {
		return super.getCommandStack();
	}

	@Override
	public ActionRegistry getActionRegistry() {
		return super.getActionRegistry();
	}

	@Override
	public MFScrollingGraphicalViewer getGraphicalViewer() {
		GraphicalViewer viewer = super.getGraphicalViewer();
		return viewer instanceof MFScrollingGraphicalViewer ? (MFScrollingGraphicalViewer) viewer : null;
	}

	public MFScrollingGraphicalViewer getMFScrollingGraphicalViewer() {
		return getGraphicalViewer();
	}

	/**
	 * Adds a plug-in action to the context-menu actions, in the group named by its id's prefix
	 * when one of the actions has it, else in the additions group.
	 */
	protected void insertPluginAction(com.cyderex.commons.mf.ui.actions.PluginSelectionAction action,
			List<MFContextMenuActionInfo> actions) {
		actions.add(new MFContextMenuActionInfo(action, org.eclipse.ui.IWorkbenchActionConstants.MB_ADDITIONS, true,
				true, null, 0));
	}

	@Override
	protected void createGraphicalViewer(org.eclipse.swt.widgets.Composite parent) {
		MFScrollingGraphicalViewer viewer = new MFScrollingGraphicalViewer();
		viewer.createControl(parent);
		setGraphicalViewer(viewer);
		configureGraphicalViewer();
		hookGraphicalViewer();
		initializeGraphicalViewer();
	}

	@Override
	protected void configureGraphicalViewer() {
		super.configureGraphicalViewer();
		GraphicalViewer viewer = getGraphicalViewer();
		IMFSelectionHandler handler = getSelectionHandler();
		if (handler instanceof DefaultGraphEditorSelectionHandler) {
			viewer.setRootEditPart(new MFScalableFreeformRootEditPart((DefaultGraphEditorSelectionHandler) handler));
		} else {
			viewer.setRootEditPart(new MFScalableFreeformRootEditPart());
		}
		if (handler != null) {
			handler.configureZoomManager(getGraphicalViewer().getZoomManager(), this);
		}
		// read by the nodes' snap helper (DefaultGraphicalNodeEditPart), switched by the editor's Snap to Geometry
		viewer.setProperty(org.eclipse.gef.SnapToGeometry.PROPERTY_SNAP_ENABLED, Boolean.valueOf(enableSnapToHelper()));
		viewer.setProperty(MFGraphEditor.class.getName(), this);
		viewer.setEditPartFactory(createMFGraphEditorEditPartFactory(getRootPublicTypes(), getGraphNodeConfigs(),
				getConnectionConfigs()));
		contextMenuContributor = createContextMenuContributor(this);
		createAlphaFigureManagerOnce();
		if (alphaFigureManager != null) {
			alphaFigureManager.setViewer(getGraphicalViewer());
		}
		installContextMenu(viewer);
	}

	/** The editor's selection actions, made once for the context menus of its diagram and of its outline. */
	private final List<MFContextMenuActionInfo> contextMenuActions = new java.util.ArrayList<MFContextMenuActionInfo>();

	/** The selection actions the outline's context menu offers (those for the tree). */
	public List<MFContextMenuActionInfo> getTreeContextMenuActions() {
		List<MFContextMenuActionInfo> treeActions = new java.util.ArrayList<MFContextMenuActionInfo>();
		for (MFContextMenuActionInfo info : contextMenuActions) {
			if (info.forTree) {
				treeActions.add(info);
			}
		}
		return treeActions;
	}

	/**
	 * The diagram's context menu: the standard and clipboard actions, the editor's selection actions (in their groups
	 * and sub-menus), what the context menu contributor adds and the debug location manager's breakpoint menu.
	 */
	private void installContextMenu(final GraphicalViewer viewer) {
		final org.eclipse.gef.ui.actions.ActionRegistry registry = getActionRegistry();
		if (multiEditor != null) {
			IAction[] clipboardActions = { new com.cyderex.commons.mf.ui.actions.CopyAction(this),
					new com.cyderex.commons.mf.ui.actions.CutAction(this),
					new com.cyderex.commons.mf.ui.actions.PasteAction(this) };
			for (IAction action : clipboardActions) {
				if (registry.getAction(action.getId()) == null) {
					registry.registerAction(action);
				}
			}
		}
		final List<MFContextMenuActionInfo> selectionActions = contextMenuActions;
		List<MFContextMenuActionInfo> created = createSelectionActions();
		if (created != null) {
			selectionActions.addAll(created);
		}
		for (MFContextMenuActionInfo info : selectionActions) {
			if (info.action instanceof org.eclipse.gef.ui.actions.SelectionAction && info.action.getId() != null
					&& registry.getAction(info.action.getId()) == null) {
				registry.registerAction(info.action);
				getSelectionActions().add(info.action.getId());
			}
		}
		final AlignmentMenuAction.ICustomAlignmentButtonContributor alignmentContributor = isEnableAlignmentMenu()
				? createCustomAlignmentButtonContributor() : null;
		if (isEnableAlignmentMenu()) {
			for (String id : AlignmentMenuAction.registerAlignmentActions(this, registry)) {
				if (!getSelectionActions().contains(id)) {
					getSelectionActions().add(id);
				}
			}
		}
		// the actions' keys run them from the diagram too; Ctrl+O opens the quick outline
		final IAction quickOutline = new com.cyderex.commons.mf.ui.actions.QuickOutlineAction(this);
		if (registry.getAction(quickOutline.getId()) == null) {
			registry.registerAction(quickOutline);
		}
		org.eclipse.gef.KeyHandler keys = new org.eclipse.gef.KeyHandler();
		keys.put(org.eclipse.gef.KeyStroke.getPressed((char) 0x0f, 'o', org.eclipse.swt.SWT.MOD1),
				registry.getAction(quickOutline.getId()));
		for (MFContextMenuActionInfo info : selectionActions) {
			if (info.keyStroke != null) {
				keys.put(info.keyStroke, info.action);
			}
		}
		viewer.setKeyHandler(new org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler(viewer).setParent(keys));
		final IMFContextMenuContributor viewerContributor = contextMenuContributor;
		org.eclipse.gef.ContextMenuProvider provider = new com.cyderex.commons.mf.ui.viewers.MFContextMenuProvider(viewer,
				registry, null, viewerContributor, multiEditor != null ? multiEditor.getClipboardManager() : null) {
			@Override
			public void buildContextMenu(org.eclipse.jface.action.IMenuManager menu) {
				if (viewerContributor != null && !viewerContributor.isAvailableContextMenu()) {
					return;
				}
				org.eclipse.draw2d.geometry.Point location = cursorLocation(viewer);
				for (MFContextMenuActionInfo info : selectionActions) {
					if (info.action instanceof com.cyderex.commons.mf.ui.actions.LazySelectionAction) {
						((com.cyderex.commons.mf.ui.actions.LazySelectionAction) info.action).setLocation(location);
					}
				}
				super.buildContextMenu(menu);
				for (MFContextMenuActionInfo info : selectionActions) {
					if (!info.forGraph || !info.action.isEnabled()) {
						continue;
					}
					if (viewerContributor != null && !viewerContributor.isAvailableForCurrentSelection(info.action)) {
						continue;
					}
					String group = info.groupId != null ? info.groupId : org.eclipse.ui.IWorkbenchActionConstants.MB_ADDITIONS;
					if (menu.find(group) == null) {
						menu.add(new org.eclipse.jface.action.Separator(group));
					}
					menu.appendToGroup(group, info.action);
				}
				if (isEnableAlignmentMenu()) {
					AlignmentMenuAction.fillMenu(menu, MFGraphEditor.this, registry, alignmentContributor);
				}
				menu.add(new org.eclipse.jface.action.Separator());
				menu.add(registry.getAction(quickOutline.getId()));
				IMFDebugLocationManager manager = multiEditor != null ? multiEditor.getDebugLocationManager() : null;
				if (manager != null && manager.isAvailableFor(MFGraphEditor.this)) {
					manager.contributeToMenu(MFGraphEditor.this, menu, location);
				}
			}
		};
		viewer.setContextMenu(provider);
		if (getSite() != null) {
			getSite().registerContextMenu(provider, viewer);
		}
	}

	private static org.eclipse.draw2d.geometry.Point cursorLocation(GraphicalViewer viewer) {
		org.eclipse.swt.widgets.Control control = viewer.getControl();
		if (control == null || control.isDisposed()) {
			return new org.eclipse.draw2d.geometry.Point(0, 0);
		}
		org.eclipse.swt.graphics.Point p = control.toControl(control.getDisplay().getCursorLocation());
		return new org.eclipse.draw2d.geometry.Point(p.x, p.y);
	}

	@Override
	protected void initializeGraphicalViewer() {
		getGraphicalViewer().setContents(getGraphEditorElement());
		updatePaletteForInput();
		com.cyderex.commons.mf.MFRegistry.getOperationManager(getModelId()).addElementChangedListener(modelListener);
		refreshDebugLocationLayer();
	}

	/** Refreshes the edit parts of the elements, then routes all connections again. */
	public void refreshEditPartsAndRoute(java.util.Set<IMFElement> elements,
			java.util.Map<Object, org.eclipse.gef.GraphicalEditPart> editPartRegistry) {
		for (IMFElement element : elements) {
			org.eclipse.gef.GraphicalEditPart editPart = editPartRegistry.get(element);
			if (editPart != null) {
				editPart.refresh();
				editPart.getFigure().invalidateTree();
			}
		}
		MFScrollingGraphicalViewer viewer = getGraphicalViewer();
		if (viewer != null && viewer.getRootEditPart() instanceof org.eclipse.gef.editparts.LayerManager) {
			org.eclipse.draw2d.IFigure connections = ((org.eclipse.gef.editparts.LayerManager) viewer.getRootEditPart())
					.getLayer(org.eclipse.gef.LayerConstants.CONNECTION_LAYER);
			if (connections != null) {
				for (Object child : connections.getChildren()) {
					((org.eclipse.draw2d.IFigure) child).revalidate();
				}
			}
		}
	}

	/** Shows the debug location layer when the multi-editor's debug manager serves this editor, and rebuilds its figures. */
	public void refreshDebugLocationLayer() {
		MFScrollingGraphicalViewer viewer = getGraphicalViewer();
		if (viewer == null || !(viewer.getRootEditPart() instanceof org.eclipse.gef.editparts.LayerManager)) {
			return;
		}
		org.eclipse.draw2d.IFigure layer = ((org.eclipse.gef.editparts.LayerManager) viewer.getRootEditPart())
				.getLayer(MFDebugLocationLayer.LAYER_ID);
		if (!(layer instanceof MFDebugLocationLayer)) {
			return;
		}
		MFMultiEditor multiEditor = getMultiEditor();
		IMFDebugLocationManager manager = multiEditor != null ? multiEditor.getDebugLocationManager() : null;
		layer.setVisible(manager != null && manager.isAvailableFor(this));
		((MFDebugLocationLayer) layer).refresh(viewer);
	}

	/** Refreshes the parts of the diagram and of the outline that a model change made stale. */
	private final com.cyderex.commons.mf.IMFElementChangedListener modelListener = new com.cyderex.commons.mf.IMFElementChangedListener() {
		public void elementChanged(final com.cyderex.commons.mf.MFElementChangedEvent event) {
			org.eclipse.swt.widgets.Control control = getGraphicalViewer() == null ? null
					: getGraphicalViewer().getControl();
			if (control == null || control.isDisposed() || getRootModelElement() == null
					|| !event.isRootAffected(getRootModelElement())) {
				return;
			}
			if (control.getDisplay().getThread() != Thread.currentThread()) {
				control.getDisplay().asyncExec(new Runnable() {
					public void run() {
						elementChanged(event);
					}
				});
				return;
			}
			refreshAfter(event);
		}
	};

	protected void refreshAfter(com.cyderex.commons.mf.MFElementChangedEvent event) {
		org.eclipse.core.resources.IFile file = com.cyderex.commons.mf.MFPlugin.getDefault() == null ? null
				: com.cyderex.commons.mf.MFPlugin.getDefault().getFile(getRootModelElement());
		org.eclipse.core.resources.IProject project = file == null ? null : file.getProject();
		MFRefreshHandler<Object, org.eclipse.gef.GraphicalEditPart> handler = new MFRefreshHandler<Object, org.eclipse.gef.GraphicalEditPart>(
				getGraphicalViewer().getEditPartRegistry(), project);
		IMFEditorRefreshStrategy strategy = getRefreshStrategy();
		if (strategy != null) {
			strategy.refresh(event, handler);
			handler.refresh();
		} else if (getGraphicalViewer().getContents() != null) {
			getGraphicalViewer().getContents().refresh();
		}
		if (getSelectionHandler() != null) {
			getSelectionHandler().refresh(this, event);
		}
		IMFOutlineRefreshStrategy outlineStrategy = getOutlineRefreshStrategy();
		if (outlinePage != null && outlinePage.getViewer() != null && outlinePage.getViewer().getContents() != null) {
			MFRefreshHandler<Object, org.eclipse.gef.EditPart> outlineHandler = new MFRefreshHandler<Object, org.eclipse.gef.EditPart>(
					outlinePage.getViewer().getEditPartRegistry(), project);
			if (outlineStrategy != null) {
				outlineStrategy.refresh(event, outlineHandler);
				outlineHandler.refresh();
			} else {
				outlinePage.getViewer().getContents().refresh();
			}
		}
		if (strategy != null && strategy.refreshTitle(getGraphEditorInputElement(), event)) {
			firePropertyChange(PROP_TITLE);
		}
	}

	@Override
	public void dispose() {
		com.cyderex.commons.mf.MFRegistry.getOperationManager(getModelId()).removeElementChangedListener(modelListener);
		if (getSelectionHandler() != null) {
			getSelectionHandler().dispose(this);
		}
		if (alphaFigureManager != null) {
			alphaFigureManager.dispose();
		}
		if (topToolBarContributor != null) {
			topToolBarContributor.dispose();
		}
		if (breadcrumb != null) {
			breadcrumb.dispose();
		}
		if (zoomCombo != null) {
			zoomCombo.dispose();
		}
		super.dispose();
	}

	public IMFContextMenuContributor getContextMenuContributor() {
		return contextMenuContributor;
	}

	@Override
	public org.eclipse.gef.ui.parts.SelectionSynchronizer getSelectionSynchronizer() {
		return super.getSelectionSynchronizer();
	}

	/** The page the Outline view shows; until that view asks for it, one whose viewer is the diagram's. */
	public MFGraphContentOutlinePage getOutlinePage() {
		return outlinePage != null ? outlinePage : new MFGraphContentOutlinePage(this, getGraphicalViewer());
	}

	/** What the outline shows under the page's element besides its children (from the multi-page editor's page info). */
	private com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper.IExtraChildrenProvider extraChildrenProvider;

	public com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper.IExtraChildrenProvider getExtraChildrenProvider() {
		return extraChildrenProvider;
	}

	public void setExtraChildrenProvider(com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper.IExtraChildrenProvider provider) {
		this.extraChildrenProvider = provider;
	}

	public void setOutlinePage(MFGraphContentOutlinePage outlinePage) {
		this.outlinePage = outlinePage;
	}

	public AlphaFigureManager getAlphaFigureManager() {
		return alphaFigureManager;
	}

	public boolean isShowingGraphPanel() {
		return getGraphicalViewer() != null && getGraphicalViewer().getControl() != null
				&& getGraphicalViewer().getControl().isVisible();
	}

	@Override
	protected void setPaletteViewer(PaletteViewer paletteViewer) {
		super.setPaletteViewer(paletteViewer);
	}

	@Override
	protected void configurePaletteViewer() {
		super.configurePaletteViewer();
		IMFPaletteEditPartFactory factory = createPaletteEditPartFactory();
		if (factory != null && getPaletteViewer() != null) {
			getPaletteViewer().setEditPartFactory(factory);
		}
	}

	/** Whether the model cannot be changed in this editor. */
	public boolean isReadOnly() {
		return multiEditor != null && multiEditor.isReadOnlyEditor();
	}

	/**
	 * The palette: the top tool entries (selection, zoom...), then the drawers of the left tool
	 * bar (with the dynamic ones), then what fillPalette adds; read-only editors get the read-only
	 * entries and fillReadOnlyPalette.
	 */
	@Override
	protected PaletteRoot getPaletteRoot() {
		if (paletteRoot == null) {
			paletteRoot = new PaletteRoot();
			boolean readOnly = isReadOnly();
			List<ToolEntry> top = readOnly ? getReadOnlyTopToolBarEntries() : getTopToolBarEntries();
			if (top == null || top.isEmpty()) {
				top = createControlToolEntries(paletteRoot);
			}
			org.eclipse.gef.palette.PaletteGroup controls = new org.eclipse.gef.palette.PaletteGroup("Controls");
			for (ToolEntry entry : top) {
				controls.add(entry);
				if (paletteRoot.getDefaultEntry() == null && entry instanceof org.eclipse.gef.palette.SelectionToolEntry) {
					paletteRoot.setDefaultEntry(entry);
				}
			}
			paletteRoot.add(controls);
			if (readOnly) {
				fillReadOnlyPalette(paletteRoot);
			} else {
				List<PaletteContainer> containers = getLeftToolBarPaletteContainers();
				if (containers != null) {
					for (PaletteContainer container : containers) {
						paletteRoot.add(container);
					}
				}
				fillPalette(paletteRoot);
			}
		}
		return paletteRoot;
	}

	/**
	 * Registers the handler of the project-dependent entries: one drawer per category of the
	 * handler (and its extra categories) is appended to the containers.
	 */
	public void setDynamicPaletteHandler(List<PaletteContainer> containers, IMFDynamicPaletteHandler handler) {
		this.dynamicPaletteContainers = containers == null ? Collections.<PaletteContainer> emptyList() : containers;
		this.dynamicPaletteHandler = handler;
		if (containers == null || handler == null) {
			return;
		}
		for (String key : handler.getCategoryKeys()) {
			com.cyderex.commons.mf.ui.palette.FloatingPaletteToolbar drawer = new com.cyderex.commons.mf.ui.palette.FloatingPaletteToolbar(
					handler.getCategoryLabel(key));
			for (IMFDynamicPaletteHandler.ToolEntryGroup group : handler.getCategoryToolEntryGroups(key)) {
				if (!drawer.getChildren().isEmpty()) {
					drawer.add(new org.eclipse.gef.palette.PaletteSeparator());
				}
				for (ToolEntry entry : group.entries) {
					drawer.add(entry);
				}
			}
			if (!drawer.getChildren().isEmpty()) {
				containers.add(drawer);
			}
		}
		List<IMFDynamicPaletteHandler.DynamicExtraCategoryInfo> extras = handler.getExtraCategories(this);
		if (extras != null && !extras.isEmpty()) {
			com.cyderex.commons.mf.ui.palette.FloatingPaletteToolbar drawer = new com.cyderex.commons.mf.ui.palette.FloatingPaletteToolbar(
					"More");
			for (IMFDynamicPaletteHandler.DynamicExtraCategoryInfo extra : extras) {
				ToolEntry entry = extra.createEntry();
				if (entry != null) {
					drawer.add(entry);
				}
			}
			containers.add(drawer);
		}
	}

	/**
	 * Shows the drawers and entries of the left tool bar that the palette edit part factory's tester finds
	 * available for the shown element's special kind (the selection handler's, else the tester's kind of the
	 * element's public type); a drawer without an available entry is hidden too.
	 */
	protected void updatePaletteForInput() {
		if (getPaletteViewer() == null || !(getPaletteViewer().getEditPartFactory() instanceof IMFPaletteEditPartFactory)) {
			return;
		}
		com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart.Tester tester = ((IMFPaletteEditPartFactory) getPaletteViewer()
				.getEditPartFactory()).getTester();
		IMFSelectionHandler handler = getSelectionHandler();
		IMFElement input = getGraphEditorInputElement();
		com.cyderex.commons.mf.ui.palette.ISpecialInputElementType type = handler instanceof DefaultGraphEditorSelectionHandler
				? ((DefaultGraphEditorSelectionHandler) handler).getSpecialInputElementType(input) : null;
		if (type == null && input != null && tester.getSpecialInputElementTypes() != null) {
			for (com.cyderex.commons.mf.ui.palette.ISpecialInputElementType special : tester.getSpecialInputElementTypes()) {
				if (special.getPublicType() == input.getPublicType()) {
					type = special;
				}
			}
		}
		boolean leftToolBar = tester.hasLeftToolBar(this);
		for (PaletteContainer container : dynamicPaletteContainers) {
			updateEntry(container, type, tester, leftToolBar);
		}
	}

	private boolean updateEntry(org.eclipse.gef.palette.PaletteEntry entry, com.cyderex.commons.mf.ui.palette.ISpecialInputElementType type,
			com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart.Tester tester, boolean available) {
		boolean visible = available && tester.computeIsAvailable(entry, type, this);
		if (entry instanceof PaletteContainer) {
			boolean anyVisible = false;
			for (Object child : ((PaletteContainer) entry).getChildren()) {
				anyVisible |= updateEntry((org.eclipse.gef.palette.PaletteEntry) child, type, tester, visible);
			}
			visible = anyVisible;
		}
		entry.setVisible(visible);
		return visible;
	}

	public IMFDynamicPaletteHandler getDynamicPaletteHandler() {
		return dynamicPaletteHandler;
	}

	public List<PaletteContainer> getDynamicPaletteContainers() {
		return dynamicPaletteContainers;
	}

	/** The selection and marquee tools, set as default on the palette. */
	protected List<ToolEntry> createControlToolEntries(PaletteRoot root) {
		List<ToolEntry> entries = new ArrayList<ToolEntry>();
		ToolEntry selection = new PanningSelectionToolEntry();
		entries.add(selection);
		entries.add(new MarqueeToolEntry());
		if (root != null) {
			root.setDefaultEntry(selection);
		}
		return entries;
	}

	/** Zoom In and Zoom Out: the diagram's zoom steps through the levels the selection handler's configureZoomManager sets. */
	protected List<ToolEntry> createZoomToolEntries() {
		List<ToolEntry> entries = new ArrayList<ToolEntry>();
		entries.add(createZoomToolEntry("Zoom In", com.cyderex.commons.mf.ui.MFImages.ZOOM_IN, true));
		entries.add(createZoomToolEntry("Zoom Out", com.cyderex.commons.mf.ui.MFImages.ZOOM_OUT, false));
		return entries;
	}

	private ToolEntry createZoomToolEntry(String label, com.cyderex.commons.mf.ui.MFImages image, final boolean zoomIn) {
		ToolEntry entry = new com.cyderex.commons.mf.ui.tools.RunActionToolEntry(label, image.getDescriptor());
		entry.setToolProperty(com.cyderex.commons.mf.ui.tools.RunActionToolEntry.ACTION_PROPERTY,
				new org.eclipse.jface.action.Action(label) {
					@Override
					public void run() {
						if (zoomIn) {
							getGraphicalViewer().getZoomManager().zoomIn();
						} else {
							getGraphicalViewer().getZoomManager().zoomOut();
						}
					}
				});
		return entry;
	}

	/** Insert Space: dragged on the diagram, it moves the nodes beyond the start point by the dragged distance. */
	protected List<ToolEntry> createInsertSpaceToolEntries() {
		List<ToolEntry> entries = new ArrayList<ToolEntry>();
		entries.add(new ToolEntry("Insert Space", "Moves the nodes beyond the drag's start by the dragged distance", null,
				null, com.cyderex.commons.mf.ui.tools.InsertSpaceTool.class) {
		});
		return entries;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		if (multiEditor != null) {
			multiEditor.doSave(monitor);
		}
	}

	@Override
	public boolean isDirty() {
		return multiEditor != null ? multiEditor.isDirty() : super.isDirty();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class type) {
		if (type == MFGraphEditor.class) {
			return this;
		}
		// a page's actions reach the multi-page editor it belongs to (e.g. Add SMTP Server takes its project there)
		if (type == MFMultiEditor.class) {
			return multiEditor;
		}
		// the parts ask a page for its viewer as an EditPartViewer (e.g. the "Go to" actions)
		if (type == org.eclipse.gef.EditPartViewer.class) {
			return getGraphicalViewer();
		}
		if (type == org.eclipse.ui.views.contentoutline.IContentOutlinePage.class) {
			if (outlinePage == null) {
				outlinePage = new MFGraphContentOutlinePage(this);
			}
			return getSelectionHandler() != null ? getSelectionHandler().getOutline(this, outlinePage) : outlinePage;
		}
		return super.getAdapter(type);
	}
}
