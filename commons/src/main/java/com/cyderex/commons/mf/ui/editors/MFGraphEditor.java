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
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.palette.MarqueeToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PanningSelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.parts.GraphicalEditor;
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

/**
 * A page of the multi-page model editor that draws one element of the model (its input element)
 * as a graph. A subclass supplies the model id, the node, connection and tree configurations and
 * the palette; the editor shares the edit domain (and so the command stack) of its model.
 */
public abstract class MFGraphEditor extends GraphicalEditor {

	public static final int TOP_BUTTONS_SIZE = 24;

	public static final RGB GRAPH_TOOL_BAR_BUTTON_CHECKED = new RGB(201, 220, 245);

	public static final RGB TOOLBAR_SUB_BTN_BG_COLOR_1 = new RGB(240, 240, 240);

	/** Adds the editor's actions to the context menus of the graph and of the outline tree. */
	public interface IMFContextMenuContributor {
	}

	/** An action of the context menu: its group, whether it shows in the graph and in the tree. */
	public static class MFContextMenuActionInfo {

		public final IAction action;
		public final String groupId;
		public final boolean forGraph;
		public final boolean forTree;
		public final String subMenuId;
		public final int order;

		public MFContextMenuActionInfo(IAction action, String groupId, boolean forGraph, boolean forTree,
				String subMenuId, int order) {
			this.action = action;
			this.groupId = groupId;
			this.forGraph = forGraph;
			this.forTree = forTree;
			this.subMenuId = subMenuId;
			this.order = order;
		}
	}

	protected PaletteRoot paletteRoot;

	private MFMultiEditor multiEditor;

	private IMFElement inputElement;

	private IMFContextMenuContributor contextMenuContributor;

	private MFGraphContentOutlinePage outlinePage;

	private final AlphaFigureManager alphaFigureManager = new AlphaFigureManager();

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
		setSite(site);
		setInput(input);
		if (getEditDomain() == null) {
			setEditDomain(new MFEditDomain(this));
		}
	}

	/** Binds the page to its multi-page editor and the element it shows. */
	public void setMultiEditor(MFMultiEditor multiEditor, IMFElement inputElement) {
		this.multiEditor = multiEditor;
		this.inputElement = inputElement;
		if (inputElement != null) {
			setEditDomain(MFUIPlugin.getDefault() != null ? MFUIPlugin.getDefault().getEditDomain(inputElement)
					: new MFEditDomain(this));
		}
	}

	public MFMultiEditor getMultiEditor() {
		return multiEditor;
	}

	public IMFElement getGraphEditorInputElement() {
		return inputElement;
	}

	/** The element whose graph is shown (the input, or its ancestor that the root types accept). */
	public IMFElement getGraphEditorElement() {
		return inputElement;
	}

	public IMFRootElement getRootModelElement() {
		return inputElement == null ? null : inputElement.getRootElement();
	}

	/** Shows another element of the model. */
	public void changeInput(IMFElement element) {
		this.inputElement = element;
		if (getGraphicalViewer() != null) {
			getGraphicalViewer().setContents(element);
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
	public GraphicalViewer getGraphicalViewer() {
		return super.getGraphicalViewer();
	}

	public MFScrollingGraphicalViewer getMFScrollingGraphicalViewer() {
		GraphicalViewer viewer = getGraphicalViewer();
		return viewer instanceof MFScrollingGraphicalViewer ? (MFScrollingGraphicalViewer) viewer : null;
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
		viewer.setRootEditPart(new ScalableFreeformRootEditPart());
		viewer.setEditPartFactory(createMFGraphEditorEditPartFactory(getRootPublicTypes(), getGraphNodeConfigs(),
				getConnectionConfigs()));
		contextMenuContributor = createContextMenuContributor(this);
	}

	@Override
	protected void initializeGraphicalViewer() {
		getGraphicalViewer().setContents(getGraphEditorElement());
	}

	public IMFContextMenuContributor getContextMenuContributor() {
		return contextMenuContributor;
	}

	@Override
	public org.eclipse.gef.ui.parts.SelectionSynchronizer getSelectionSynchronizer() {
		return super.getSelectionSynchronizer();
	}

	public MFGraphContentOutlinePage getOutlinePage() {
		return outlinePage;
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

	protected void setPaletteViewer(PaletteViewer paletteViewer) {
		if (getEditDomain() != null) {
			getEditDomain().setPaletteViewer(paletteViewer);
		}
	}

	/** Palette drawers whose entries the handler recomputes (e.g. from the installed components). */
	public void setDynamicPaletteHandler(List<PaletteContainer> containers, IMFDynamicPaletteHandler handler) {
		this.dynamicPaletteContainers = containers == null ? Collections.<PaletteContainer> emptyList() : containers;
		this.dynamicPaletteHandler = handler;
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

	protected List<ToolEntry> createZoomToolEntries() {
		return new ArrayList<ToolEntry>();
	}

	protected List<ToolEntry> createInsertSpaceToolEntries() {
		return new ArrayList<ToolEntry>();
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
		if (type == org.eclipse.ui.views.contentoutline.IContentOutlinePage.class) {
			if (outlinePage == null) {
				outlinePage = new MFGraphContentOutlinePage(this);
			}
			return getSelectionHandler() != null ? getSelectionHandler().getOutline(this, outlinePage) : outlinePage;
		}
		return super.getAdapter(type);
	}
}
