/*
 * Abstract base for one layout-system page of a layout editor, pairing a drag-source pool tree on
 * the left with a zoomable graphical grid viewer on the right. The constructor resolves the layout
 * system and its UI counterpart by name and subscribes to model changes, which trigger page
 * validation. createControl builds the widgets, createGridOutlinePage and initActions attach the
 * outline page and clipboard actions, and inputPageChanged and recompute then keep the viewer
 * contents, pool tree, outline and highlights in step with the editor part's current page and
 * selection. The autofit mode is stored in shared dialog settings and the viewer's client area in
 * a file marker, and dispose must be called to unsubscribe.
 */
package com.cyderex.ide.ui.grid.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.MFCommandStack;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.AutofitInWindowAction;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.CopyAction;
import com.cyderex.commons.mf.ui.actions.CutAction;
import com.cyderex.commons.mf.ui.actions.FitInWindowAction;
import com.cyderex.commons.mf.ui.actions.NoZoomAction;
import com.cyderex.commons.mf.ui.actions.PasteAction;
import com.cyderex.commons.mf.ui.editors.DefaultTreeNodeEditPart;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFGraphTreeViewer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.AbstractContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuProvider;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.core.grid.managers.PageValidation;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.grid.actions.GridClipboardAction;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.dnd.GridTransferDropTargetListener;
import com.cyderex.ide.ui.grid.dnd.GridTreeTransfer;
import com.cyderex.ide.ui.grid.grsys.commands.ProvideTempCustomLocationCommand;
import com.cyderex.ide.ui.grid.managers.IUILayoutSystem;
import com.cyderex.ide.ui.grid.managers.UILayoutSystemManager;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.model.query.layout.LocationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.MouseWheelHandler;
import org.eclipse.gef.MouseWheelZoomHandler;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Generic over the layout system type LS; subclasses supply the edit part factory, root edit part,
 * outline page, header toolbar content, custom actions and what a double click in the pool tree
 * does.
 */
@SuppressWarnings({ "unused", "restriction" })
public abstract class AbstractViewPageConfiguration<LS extends ILayoutSystem>
		implements LayoutViewerInputChangeListenersPart.IInputPageChangeListener {

	// Marker type used by readInfo and writeInfo to keep the viewer's client area info on the
	// editor file, as the message of a single marker at depth zero.
	private static final String MARKER_CLIENT_GRID_AREA_INFO = "com.cyderex.ide.ui.clientGridAreaInfo";
	// Name of the section inside the plugin's dialog settings; the static block at the end of the
	// class creates it the first time it is missing.
	private static final String PREFERENCES_SECTION_ID = "LayoutEditorViewer.Settings";

	// Keys for fDialogSettings; each constant's name() is the settings key.
	private static enum Preference {

		AUTO_HORIZONTAL_FIT_PREFERENCE;
	}

	// Scale factors given to the ZoomManager, where 1d is 100%; the zoom in and zoom out actions
	// step through them in this order.
	private static final double[] ZOOM_LEVELS = { 0.1, 0.25, 0.5, 0.75, 1d, 1.5, 2d, 2.5, 3d, 4d, 5d };
	// Named zoom entries (fit all, fit width) offered next to the numeric levels; the static block
	// below adds both.
	private static final List<String> ZOOM_LEVEL_CONTRIBUTIONS = new ArrayList<String>(3);
	static {
		ZOOM_LEVEL_CONTRIBUTIONS.add(ZoomManager.FIT_ALL);
		ZOOM_LEVEL_CONTRIBUTIONS.add(ZoomManager.FIT_WIDTH);
	}

	// Key used to look up both layout systems and also the prefix of the clipboard action ids
	// built in initActions.
	public final String layoutSystemName;
	public final LS layoutSystem;
	public final IUILayoutSystem<LS> uiLayoutSystem;
	// Static, so every configuration of every layout system reads and writes the same section;
	// assigned once in the static block at the end of the class.
	private final static IDialogSettings fDialogSettings;
	// When false, readInfo returns null and writeInfo returns at once, so no client area marker is
	// read or written.
	private final boolean enableWriteInfo;
	public final LayoutViewerEditorPart layoutViewerEditorPart;

	private final MFGraphEditor fGraphEditor;
	// Filled by initActions with the clipboard entries and handed to the MFContextMenuProvider in
	// createGraphicalViewer.
	private final List<MFContextMenuActionInfo> customActions = Lists.newArrayList();
	private Composite control;
	private Composite gridGraphicalViewerPanel;
	// Shows the abbreviated name of the shown element in vertical mode; in horizontal mode it is
	// shrunk to a zero size hint.
	private Label textLabel;
	// Third cell of the viewer panel's row, next to the viewer control; sized like textLabel by
	// setGridGraphicalViewerContents.
	private Label spacerLabel;

	// Maximum width passed to StringUtils.abbreviate; a 25-character name is cut to 17 characters
	// followed by "...", for 20 in total.
	public static final int ABBREVIATE = 20;
	public static final int TEXT_WIDTH_WHEN_VERTICAL = 60;

	private MFScrollingGraphicalViewer gridGraphicalViewer;
	// Switches the viewer area between the grid viewer panel, always card 0, and any extra panels
	// a subclass supplies.
	private StackLayoutHelper viewerPanelsHelper;

	private GridGraphicalViewerSelectionSynchronizer gridGraphicalViewerSelectionSynchronizer;
	private AbstractGridContentOutlinePage gridOutlinePage;

	private PoolTreeViewer treeViewer;
	private GridTreeContentProvider gridTreeContentProvider;
	private ContextMenuProvider contextMenuProvider;

	// Keyed by action id; registerLocalAction refuses a second action with an id already present.
	private final Map<String, IAction> localActions = Maps.newHashMap();

	// Both are set by setGridGraphicalViewerContents; the panel's paint listener reads them to
	// decide whether to draw a border line and on which edge.
	private boolean verticalMode = false;
	private LocationInfo.IdePosition currentIdePosition = null;

	// Runs on each change reported by the webml operation manager; anything thrown by validation
	// is logged here and does not reach the operation manager.
	private final IMFElementChangedListener elementChangedListener = new IMFElementChangedListener() {

		public void elementChanged(MFElementChangedEvent event) {
			try {
				checkPageValidation();
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	};

	// Set of model element types built once in the constructor and exposed read-only through
	// getAffactedElementPublicTypes.
	private final Set<Class<? extends IMFElement>> fAffactedElementPublicTypes;

	// getLayoutSystemByName and getUILayoutSystemByName results are cast unchecked and then
	// null-checked, so an unknown name fails with NullPointerException before the listener is
	// registered.
	public AbstractViewPageConfiguration(final String layoutSystemName, final LayoutViewerEditorPart layoutViewerEditorPart,
			final MFGraphEditor graphEditor, boolean enableWriteInfo) {
		this.fGraphEditor = Preconditions.checkNotNull(graphEditor);
		this.layoutSystemName = layoutSystemName;
		this.layoutSystem = (LS) LayoutSystemManager.INSTANCE.getLayoutSystemByName(layoutSystemName);
		this.uiLayoutSystem = (IUILayoutSystem<LS>) UILayoutSystemManager.INSTANCE.getUILayoutSystemByName(layoutSystemName);
		Preconditions.checkNotNull(this.layoutSystem);
		Preconditions.checkNotNull(this.uiLayoutSystem);
		this.layoutViewerEditorPart = Preconditions.checkNotNull(layoutViewerEditorPart);
		this.enableWriteInfo = enableWriteInfo;

		// From here on the listener lives until dispose removes it; a configuration that is
		// dropped without dispose keeps receiving change events.
		MFRegistry.getOperationManager("webml").addElementChangedListener(this.elementChangedListener);

		final Set<Class<? extends IMFElement>> affactedElementPublicTypesTemp = Sets.newHashSet();
		affactedElementPublicTypesTemp.add(IPage.class);
		affactedElementPublicTypesTemp.add(IScreen.class);
		affactedElementPublicTypesTemp.add(IToolbar.class);
		affactedElementPublicTypesTemp.add(IMasterContainer.class);
		affactedElementPublicTypesTemp.add(IContentModuleDefinition.class);
		affactedElementPublicTypesTemp.add(IVariable.class);
		affactedElementPublicTypesTemp.add(IConditionExpression.class);
		// Boundary event types are added as a group taken from the clipboard handler class.
		affactedElementPublicTypesTemp.addAll(AbstractEventClipboardHandler.BOUNDARY_EVENT_PUBLIC_TYPES);
		affactedElementPublicTypesTemp.add(com.cyderex.ide.model.IAction.class);
		affactedElementPublicTypesTemp.add(IModule.class);
		affactedElementPublicTypesTemp.add(IViewComponent.class);
		// IGrid and ICustomLocation are added with every child type reachable through their
		// clipboard handlers, whereas the types above are added alone.
		this.fill(affactedElementPublicTypesTemp, IGrid.class);
		this.fill(affactedElementPublicTypesTemp, ICustomLocation.class);
		this.fAffactedElementPublicTypes = Collections.unmodifiableSet(affactedElementPublicTypesTemp);
	}

	public final MFGraphEditor getGraphEditor() {
		return this.fGraphEditor;
	}

	// Depth-first walk over the clipboard handlers' child-type maps. A type already in the set
	// returns at once, which stops repeats and cycles but also means types added directly in the
	// constructor (such as IPage) are never expanded. A type with no registered handler is neither
	// added nor explored, so its subtree is cut off. Example: if IGrid's handler lists child types
	// A and B, both are visited and each is added only if it has its own handler.
	private void fill(final Set<Class<? extends IMFElement>> set, final Class<? extends IMFElement> publicType) {
		if (set.contains(publicType)) {
			return;
		}
		final AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) MFRegistry.getClipboardHandlers("webml")
				.get(publicType);
		if (clipboardHandler != null) {
			set.add(publicType);
			for (final Class<? extends IMFElement> subPublicClass : clipboardHandler.getChildNodeTypesMap().values()) {
				this.fill(set, subPublicClass);
			}
		}
	}

	public final Set<Class<? extends IMFElement>> getAffactedElementPublicTypes() {
		return this.fAffactedElementPublicTypes;
	}

	public final LocationInfo.IdePosition getCurrentIdePosition() {
		return this.currentIdePosition;
	}

	public final boolean isVerticalMode() {
		return this.verticalMode;
	}

	// Subclasses return false to make initActions skip the cut, copy and paste registrations;
	// custom actions are still set up.
	public boolean isEnabledClipboardActions() {
		return true;
	}

	// Only acts when this is the editor part's current configuration, a page is shown and that
	// page uses this layout system, so inactive configurations ignore model changes. A null
	// validation or any type other than READY opens a warning dialog whose text includes the
	// validation value.
	private void checkPageValidation() {
		if (this.layoutViewerEditorPart.getCurrentConfiguration() != this) {
			return;
		}
		
		final IGenericPanelLike page = this.layoutViewerEditorPart.getInputPage();
		if (page == null) {
			return;
		}
		if (!this.layoutSystemName.equals(LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(page))) {
			return;
		}
		final ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getLayoutSystemByName(this.layoutSystemName);
		final PageValidation pageValidation = layoutSystem.getPageValidation(this.layoutViewerEditorPart.getGridHelper(), true);
		if (pageValidation == null || pageValidation.type != PageValidation.PageValidationType.READY) {
			final String msg = new StringBuilder("This operation caused an invalid state for the current page.\n")
					.append("\nValidation code = ")
					.append(pageValidation).toString();
			
			// The dialog needs an active shell; if opening it throws, the message is logged as a
			// warning and the exception as an error, so the change event still completes.
			try {
				MessageDialog.openWarning(Workbenches.getActiveShell(), "Invalid page", msg);
			} catch (Throwable exception) {
				Logs.logWarning(exception, msg, WRUIPlugin.getDefault().getBundle());
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	}

	// Stores the autofit mode's enum name; createGraphicalViewer turns it back into a mode with
	// valueOf, so the two must use the same enum. Needs the grid viewer to exist.
	public final void saveDialogSettings() {
		fDialogSettings.put(Preference.AUTO_HORIZONTAL_FIT_PREFERENCE.name(), gridGraphicalViewer.getAutofitMode().name());
	}

	// Call order matters: the listener is removed first, writeInfo still needs the viewer, and the
	// synchronizer is removed before the viewer reference is cleared. The outline page must
	// already exist, since it is disposed last without a null check.
	public void dispose() {
		MFRegistry.getOperationManager("webml").removeElementChangedListener(this.elementChangedListener);
		this.writeInfo();
		this.gridGraphicalViewer.removeSelectionChangedListener(this.gridGraphicalViewerSelectionSynchronizer);
		this.gridGraphicalViewer = null;
		this.control = null;
		this.treeViewer = null;
		this.getGridOutlinePage().dispose();
	}

	public final PoolTreeViewer getPoolTreeViewer() {
		return this.treeViewer;
	}

	public final void hideGridGraphicalViewerHighlightSelection() {
		this.gridGraphicalViewer.hideHighlightSelection();
	}

	// Needs both the web project editor and an input page. Any exception while finding the active
	// graph editor is treated as no editor; only a viewer of type MFScrollingGraphicalViewer has
	// its highlight hidden.
	public final void hideEditorGraphicalViewerHighlightSelection() {
		if (layoutViewerEditorPart.getWebProjectEditor() != null && (layoutViewerEditorPart.getInputPage() != null)) {
			MFGraphEditor graphEditor = null;
			try {
				graphEditor = MFUIPlugin.getActiveGraphEditor();
			} catch (Throwable e) {
			}
			if (graphEditor == null) {
				return;
			}
			final GraphicalViewer externalGraphicalViewer = graphEditor.getGraphicalViewer();
			if (externalGraphicalViewer instanceof MFScrollingGraphicalViewer) {
				((MFScrollingGraphicalViewer) externalGraphicalViewer).hideHighlightSelection();
			}
		}
	}

	public final GridTreeContentProvider getGridTreeContentProvider() {
		return this.gridTreeContentProvider;
	}

	// Builds, in order, a title label, a separator and the single-selection pool tree, so the
	// parent's grid layout stacks them top to bottom. The content provider depends on the project
	// type of the graph editor's model file and is kept in gridTreeContentProvider for later
	// getters.
	protected PoolTreeViewer createTreeViewer(final Composite parent) {
		final Label poolTitle = new Label(parent, SWT.NONE);
		poolTitle.setText("Drag to place elements");
		poolTitle.setBackground(poolTitle.getParent().getBackground());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).hint(SWT.DEFAULT, 18).indent(2, 4).applyTo(poolTitle);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL));

		final ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(this.getGraphEditor().getMultiEditor()
				.getModelFile().getProject());

		this.gridTreeContentProvider = this.createPoolTreeContentProvider(componentsProjectType);
		this.treeViewer = new PoolTreeViewer(this, parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		this.treeViewer.setContentProvider(this.gridTreeContentProvider);
		this.treeViewer.setLabelProvider(GridTreeLabelProvider.INSTANCE);
		treeViewer.setInput("");

		final Transfer[] transferTypes = new Transfer[] { GridTreeTransfer.INSTANCE };
		// dragStart puts the current selection into the shared GridTreeTransfer instance so drop
		// targets can read it during the drag, dragSetData sends the same selection as event data,
		// and dragFinished clears the shared object so no stale selection remains.
		final DragSourceListener listener = new DragSourceAdapter() {
			@Override
			public void dragSetData(final DragSourceEvent event) {
				event.data = treeViewer.getSelection();
			}

			@Override
			public void dragStart(final DragSourceEvent event) {
				GridTreeTransfer.INSTANCE.setObject(getPoolTreeViewer().getSelection());
			}

			@Override
			public void dragFinished(final DragSourceEvent event) {
				GridTreeTransfer.INSTANCE.setObject(null);
			}
		};
		this.treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, transferTypes, listener);

		// Double clicks go to the subclass's handleTreeDoubleClick; exceptions are logged instead
		// of reaching the SWT event loop.
		final IDoubleClickListener doubleClickListener = new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {
				try {
					handleTreeDoubleClick();
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
		};
		this.treeViewer.addDoubleClickListener(doubleClickListener);
		return this.treeViewer;
	}

	protected GridTreeContentProvider createPoolTreeContentProvider(final ComponentsProjectType componentsProjectType) {
		return new GridTreeContentProvider(componentsProjectType);
	}

	protected final AbstractGridContentOutlinePage getGridOutlinePage() {
		return this.gridOutlinePage;
	}

	// The synchronizer is kept in a field so dispose can remove the same instance from the viewer.
	protected final void installGridGraphicalViewerSelectionSynchronizer(final MFScrollingGraphicalViewer gridGraphicalViewer) {
		this.gridGraphicalViewerSelectionSynchronizer = new GridGraphicalViewerSelectionSynchronizer(this);
		gridGraphicalViewer.addSelectionChangedListener(this.gridGraphicalViewerSelectionSynchronizer);
	}

	public final List<MFContextMenuActionInfo> getCustomActions() {
		return this.customActions;
	}

	public final MFScrollingGraphicalViewer getGridGraphicalViewer() {
		return this.gridGraphicalViewer;
	}

	// Widget tree: a one-column composite holds a horizontal sash; the left side holds the pool
	// tree, the right side a header row (subclass controls, then the toolbar), a separator and the
	// graphical viewer. createOtherControls gets the outer container, not the new composite.
	@SuppressWarnings("deprecation")
	final Composite createControl(final Composite container) {
		control = new Composite(container, SWT.NONE);
		control.setFont(control.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(control);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(control);

		final SashForm sashForm = new SashForm(control, SWT.HORIZONTAL);

		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(sashForm);
		final Composite treePanel = new Composite(sashForm, SWT.NONE);
		treePanel.setFont(treePanel.getParent().getFont());

		GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0).applyTo(treePanel);
		// Zero-height composite placed above the pool tree; its blue background does not show
		// while the height hint is 0.
		final Composite separator = new Composite(treePanel, SWT.NONE);
		separator.setBackground(ColorConstants.blue);
		GridDataFactory.swtDefaults().hint(SWT.DEFAULT, 0).applyTo(separator);

		final PoolTreeViewer treeViewer = this.createTreeViewer(treePanel);

		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(treeViewer.getControl());

		final Composite viewerContainer = new Composite(sashForm, SWT.NONE);
		viewerContainer.setFont(viewerContainer.getParent().getFont());

		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1).applyTo(viewerContainer);
		GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0).applyTo(viewerContainer);

		final Composite headerPanel = new Composite(viewerContainer, SWT.NONE);
		headerPanel.setFont(headerPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1).applyTo(headerPanel);
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(headerPanel);

		createHeaderControls(headerPanel);

		this.addHeaderToolBar(headerPanel);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(new Label(viewerContainer, SWT.SEPARATOR | SWT.HORIZONTAL));

		this.createGraphicalViewer(viewerContainer);
		// Called after both sash children exist, since SWT requires one weight per child; 2 and 8
		// give the tree 20% and the viewer 80% of the width.
		sashForm.setWeights(new int[] { 2, 8 });

		this.createOtherControls(container);

		return control;
	}

	// The subclass fills the manager before the toolbar control is created; the toolbar aligns to
	// the end of the header and grabs spare width, so it sits at the right.
	private void addHeaderToolBar(final Composite headerPanel) {
		final ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		this.fillHeaderToolBar(toolBarManager, this.layoutViewerEditorPart.getActionRegistry());
		final ToolBar toolBar = toolBarManager.createControl(headerPanel);
		GridDataFactory.swtDefaults().align(SWT.END, SWT.FILL).grab(true, false).applyTo(toolBar);
	}

	protected abstract void fillHeaderToolBar(ToolBarManager toolBarManager, final ActionRegistry actionRegistry);

	// Returns false and adds nothing when the registry has no action for the key, so subclasses
	// can list optional actions without checks.
	protected static boolean addToToolBarManager(final ActionRegistry actionRegistry, final IToolBarManager toolBarManager, final Object actionKey) {
		final IAction action = actionRegistry.getAction(actionKey);
		if (action != null) {
			toolBarManager.add(action);
			return true;
		}
		return false;
	}

	protected void createHeaderControls(final Composite headerPanel) {
		// nothing
	}

	protected void createOtherControls(final Composite container) {
	}

	// Creation order inside gridGraphicalViewerPanel is textLabel, viewer control, spacerLabel,
	// which fixes the three columns set up later by setGridGraphicalViewerContents. It then wires
	// zoom, local actions, mouse wheel zoom, edit part factory, edit domain, context menu, key
	// handler, drop target and selection synchronizer, shows no contents and reveals the stored
	// client area.
	public MFScrollingGraphicalViewer createGraphicalViewer(final Composite parent) {
		final Composite viewerPanels = new Composite(parent, SWT.NONE) {
			@Override
			public String toString() {
				return new StringBuilder(super.toString()).append(" - Viewer Panel").toString();
			}
		};
		viewerPanels.setFont(viewerPanels.getParent().getFont());
		viewerPanels.setBackground(ColorConstants.listBackground);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(viewerPanels);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(viewerPanels);

		this.gridGraphicalViewerPanel = new Composite(viewerPanels, SWT.NONE) {
			@Override
			public String toString() {
				return new StringBuilder(super.toString()).append(" - Grid Graphical Viewer Panel").toString();
			}
		};
		this.gridGraphicalViewerPanel.setFont(this.gridGraphicalViewerPanel.getParent().getFont());
		// Draws only in vertical mode: one light-gray line along the bottom edge when the position
		// is TOP and along the top edge when it is BOTTOM, nothing for other positions. Bounds are
		// moved to 0,0 because the GC paints in the panel's own coordinates; a 100x40 panel at TOP
		// gets a line from (0,39) to (100,39).
		this.gridGraphicalViewerPanel.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(final PaintEvent e) {
				try {
					if (!AbstractViewPageConfiguration.this.isVerticalMode()) {
						return;
					}
					
					final Rectangle rect = AbstractViewPageConfiguration.this.gridGraphicalViewerPanel.getBounds();
					rect.x = 0;
					rect.y = 0;
					e.gc.setForeground(ColorConstants.lightGray);
					if (LocationInfo.IdePosition.TOP == AbstractViewPageConfiguration.this.currentIdePosition) {
						e.gc.drawLine(rect.x, rect.y + rect.height - 1, rect.x + rect.width, rect.y + rect.height - 1);
						return;
					}
					
					if (LocationInfo.IdePosition.BOTTOM == AbstractViewPageConfiguration.this.currentIdePosition) {
						e.gc.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
						return;
					}
				} catch (Exception exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
			}
		});

		// Card 0 is always the grid viewer panel; extra panels follow in the order the subclass
		// returns them.
		final List<Composite> cards = com.google.common.collect.Lists.newArrayList();
		cards.add(gridGraphicalViewerPanel);
		final Collection<Composite> extraViewerPanels = this.getExtraViewerPanels(viewerPanels);
		if ((extraViewerPanels != null) && !extraViewerPanels.isEmpty()) {
			cards.addAll(extraViewerPanels);
		}
		// The helper receives all panels at once; turnViewerPanel indexes follow this array.
		viewerPanelsHelper = new StackLayoutHelper(cards.toArray(new Composite[0]));
		this.turnViewerPanel(0);

		this.textLabel = new Label(this.gridGraphicalViewerPanel, SWT.NONE);
		this.textLabel.setAlignment(SWT.RIGHT);

		this.gridGraphicalViewer = this.createScrollingGraphicalViewer();
		this.gridGraphicalViewer.createControl(this.gridGraphicalViewerPanel);
		this.gridGraphicalViewer.getControl().setBackground(viewerPanels.getBackground());

		// Every autofit change is written to the dialog settings at once, not only on dispose.
		this.gridGraphicalViewer.addAutofitModeChangedListener(new MFScrollingGraphicalViewer.IAutofitModeChangedListener() {
			@Override
			public void autofitModeChanged() {
				AbstractViewPageConfiguration.this.saveDialogSettings();
			}
		});
		this.spacerLabel = new Label(this.gridGraphicalViewerPanel, SWT.NONE);

		// The zoom manager comes from the root edit part the subclass creates, so zoom levels and
		// actions apply to that root.
		final ScalableFreeformRootEditPart root = this.createRootEditPart();

		final ZoomManager zoomManager = root.getZoomManager();
		zoomManager.setZoomLevels(ZOOM_LEVELS);
		zoomManager.setZoomLevelContributions(ZOOM_LEVEL_CONTRIBUTIONS);

		final IAction zoomIn = new ZoomInAction(zoomManager);
		zoomIn.setImageDescriptor(MFImages.getDescriptor(MFImages.Key.ZOOM_IN));

		final IAction zoomOut = new ZoomOutAction(zoomManager);
		zoomOut.setImageDescriptor(MFImages.getDescriptor(MFImages.Key.ZOOM_OUT));

		final FitInWindowAction fitInWindowAction = new FitInWindowAction(zoomManager);

		final NoZoomAction noZoomAction = new NoZoomAction(zoomManager);

		// A missing or empty setting falls back to NONE through defaultIfEmpty; a stored name that
		// is not a mode makes valueOf throw IllegalArgumentException. The horizontal autofit
		// action starts checked only when the stored mode is HORIZONTAL.
		final MFScrollingGraphicalViewer.AutofitMode autoHorizontalFitInitialMode = MFScrollingGraphicalViewer.AutofitMode
				.valueOf(Strings2.defaultIfEmpty(fDialogSettings.get(Preference.AUTO_HORIZONTAL_FIT_PREFERENCE.name()),
						MFScrollingGraphicalViewer.AutofitMode.NONE.name()));
		
		final AutofitInWindowAction autoHorizontalFitInWindowAction = new AutofitInWindowAction(this.gridGraphicalViewer,
				MFScrollingGraphicalViewer.AutofitMode.HORIZONTAL,
				autoHorizontalFitInitialMode == MFScrollingGraphicalViewer.AutofitMode.HORIZONTAL);

		// Each action is keyed by its own id; two actions with the same id would make
		// registerLocalAction fail its state check.
		this.registerLocalAction(zoomIn);
		this.registerLocalAction(zoomOut);
		this.registerLocalAction((IAction) fitInWindowAction);
		this.registerLocalAction((IAction) noZoomAction);
		this.registerLocalAction(autoHorizontalFitInWindowAction);

		// The target of the up-grid action comes from computeTargetUpGridAction; if it throws, the
		// error is logged and null is returned as the target.
		final UpGridAction upGridAction = new UpGridAction(this) {
			@Override
			public IMFElement computeTargetElement(final Object newModel) {
				try {
					return AbstractViewPageConfiguration.this.computeTargetUpGridAction(newModel);
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
					return null;
				}
			}
		};
		this.registerLocalAction(upGridAction);

		// MOD1 is Ctrl, or Command on macOS, so that key with the mouse wheel zooms instead of
		// scrolling.
		this.gridGraphicalViewer.setProperty(MouseWheelHandler.KeyGenerator.getKey(SWT.MOD1), MouseWheelZoomHandler.SINGLETON);
		this.gridGraphicalViewer.setRootEditPart(root);

		this.gridGraphicalViewer.setEditPartFactory(this.createGridGraphicalViewerEditPartFactory());

		// The edit domain is obtained per input model of the web project editor, so this viewer
		// shares it with other viewers of that model.
		this.gridGraphicalViewer.setEditDomain(MFUIPlugin.getDefault().getEditDomain(
				this.layoutViewerEditorPart.getWebProjectEditor().getInputModel()));
		// Context menu built from the editor part's action registry, this configuration's custom
		// actions and the web project editor's ClipboardManager adapter. The contributor shows a
		// menu only when both its base check and isAvailableContextMenu agree, and returns no
		// category provider.
		this.contextMenuProvider = new MFContextMenuProvider(this.gridGraphicalViewer, this.layoutViewerEditorPart
				.getActionRegistry(), this.getCustomActions(), new AbstractContextMenuContributor(this.fGraphEditor) {
			@Override
			public boolean isAvailableContextMenu() {
				if (!super.isAvailableContextMenu()) {
					return false;
				}
				return AbstractViewPageConfiguration.this.isAvailableContextMenu();
			}

			@Override
			public void contributeToMenu(IMenuManager menu, Point location) {
				AbstractViewPageConfiguration.this.contributeToMenu(menu, location);
			}

			@Override
			protected ICategoryProvider buildCategoryProvider(String groupName) {
				return null;
			}
		}, (ClipboardManager) (this.layoutViewerEditorPart.getWebProjectEditor()).getAdapter(ClipboardManager.class));
		this.gridGraphicalViewer.setContextMenu(this.contextMenuProvider);

		// Keys this viewer does not handle go on to the editor part's common key handler.
		this.gridGraphicalViewer.setKeyHandler(new GraphicalViewerKeyHandler(this.gridGraphicalViewer).setParent(this.layoutViewerEditorPart
				.getCommonKeyHandler()));

		this.gridGraphicalViewer.addDropTargetListener(new GridTransferDropTargetListener(this.gridGraphicalViewer));

		this.installGridGraphicalViewerSelectionSynchronizer(this.gridGraphicalViewer);
		// Starts empty, which also applies the layout for the current project nature, then scrolls
		// to the stored client area; readInfo gives null when storage is off or nothing is stored.
		this.setGridGraphicalViewerContents(null);
		this.gridGraphicalViewer.reveal(this.readInfo());

		return this.gridGraphicalViewer;
	}
	
	// Unless the DEBUG flag is set, the standard cut, copy and paste entries are removed; the
	// layout-prefixed ids registered in initActions do not match these ids and stay in the menu.
	protected void contributeToMenu(IMenuManager menu, Point location) {
		if (GridClipboardAction.DEBUG) {
			return;
		}
		
		menu.remove(ActionFactory.CUT.getId());
		menu.remove(ActionFactory.COPY.getId());
		menu.remove(ActionFactory.PASTE.getId());
	}

	// Null or an empty collection means the grid panel is the only card.
	protected Collection<Composite> getExtraViewerPanels(final Composite viewerPanels) {
		return null;
	}

	protected final void turnViewerPanel(final int panelIndex) {
		this.viewerPanelsHelper.turnCard(panelIndex);
	}

	protected final void turnViewerPanel(final Composite panel) {
		this.viewerPanelsHelper.turnCard(panel);
	}

	protected final Composite getActiveViewerPanel() {
		return this.viewerPanelsHelper.getActiveCard();
	}

	public final ContextMenuProvider getContextMenuProvider() {
		return this.contextMenuProvider;
	}

	protected IMFElement computeTargetUpGridAction(final Object newModel) {
		return null;
	}

	// For a subclass named Foo the name is "Foo.GridGraphicalViewer".
	protected final String computeGraficalViewerName() {
		return new StringBuilder(this.getClass().getSimpleName()).append(".GridGraphicalViewer").toString();
	}

	public abstract EditPartFactory createGridGraphicalViewerEditPartFactory();

	public abstract ScalableFreeformRootEditPart createRootEditPart();

	// The viewer gets its computed name, a layer label and the grid spacing from getGridSpacing.
	protected MFScrollingGraphicalViewer createScrollingGraphicalViewer() {
		return new MFScrollingGraphicalViewer(this.computeGraficalViewerName(), "Primary Layer", null, this.getGridSpacing());
	}
	
	
	protected final int getGridSpacing() {
		return 5;
	}

	

	// Ignores both arguments and returns the composite made by createControl, or null before it or
	// after dispose.
	public Control getControl(final IStructuredSelection sel, final boolean problemFound) {
		return control;
	}

	// Reads the message of the first matching marker on the editor file; when there is no marker
	// or the message is not a String, null is passed to createClientAreaGraphInfo. Any exception,
	// such as a file with no marker support, gives null.
	public final MFMultiEditor.ClientAreaGraphInfo readInfo() {
		if (!this.enableWriteInfo) {
			return null;
		}
		IFile file = this.layoutViewerEditorPart.getFile();
		if (file == null) {
			return null;
		}
		try {
			IMarker[] markers = file.findMarkers(MARKER_CLIENT_GRID_AREA_INFO, false, IResource.DEPTH_ZERO);
			String input = null;
			if ((markers != null) && (markers.length > 0)) {
				Object value = markers[0].getAttribute(IMarker.MESSAGE);
				if (value instanceof String) {
					input = (String) value;
				}
			}
			return MFMultiEditor.ClientAreaGraphInfo.createClientAreaGraphInfo(input);
		} catch (Throwable e) {
			return null;
		}
	}

	// Replaces any existing markers of this type with one holding the viewer's current client area
	// value. A null or empty value leaves stored markers untouched, and every exception is ignored
	// so dispose still continues.
	public final void writeInfo() {
		if (!this.enableWriteInfo) {
			return;
		}
		if (this.layoutViewerEditorPart.getFile() == null) {
			return;
		}
		try {
			String markerValue = this.gridGraphicalViewer.createClientAreaGraphInfo().getMarkerValue();
			if (markerValue == null || markerValue.equals("")) {
				return;
			}
			this.layoutViewerEditorPart.getFile().deleteMarkers(MARKER_CLIENT_GRID_AREA_INFO, false, IResource.DEPTH_ZERO);
			IMarker marker = this.layoutViewerEditorPart.getFile().createMarker(MARKER_CLIENT_GRID_AREA_INFO);
			marker.setAttribute(IMarker.MESSAGE, markerValue);
		} catch (Throwable e) {
		}
	}
	
	// Must run once per configuration; a second call fails the state check with
	// IllegalStateException.
	final void createGridOutlinePage() {
		Preconditions.checkState(this.getGridOutlinePage() == null);
		this.gridOutlinePage = this.doCreateGridOutlinePage();
		this.getGridOutlinePage().addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The editor part's syncing flag is set while the outline selection is pushed into
				// the grid viewer, and the old value is restored in finally so a nested change
				// still sees its own state.
				final boolean oldSyncing = AbstractViewPageConfiguration.this.layoutViewerEditorPart.isSyncingFromOutline();
				AbstractViewPageConfiguration.this.layoutViewerEditorPart.setSyncingFromOutline(true);
				try {
					ISelection newSel = SelectionHelper.createNewSelection(AbstractViewPageConfiguration.this.getGridOutlinePage().getSelection(),
							AbstractViewPageConfiguration.this.gridGraphicalViewer);
					AbstractViewPageConfiguration.this.gridGraphicalViewer.setSelection(newSel);
				} finally {
					AbstractViewPageConfiguration.this.layoutViewerEditorPart.setSyncingFromOutline(oldSyncing);
				}
				// Actions are updated and the subclass hook runs after the flag is restored, so
				// they see the final grid selection.
				AbstractViewPageConfiguration.this.getGridOutlinePage().updateActions();
				AbstractViewPageConfiguration.this.handleSelectionChanged(event);
			}
		});
	}

	public abstract AbstractGridContentOutlinePage doCreateGridOutlinePage();

	// Outline tree viewer that, after each setContents, makes the first level of the tree visible.
	// If the first item is the model's root element, each root child is shown and so is the first
	// grandchild under every collapsed child; otherwise only the first child of the first item is
	// shown. A first item with no children is shown by itself.
	public static class DefaultGridGraphTreeViewer extends MFGraphTreeViewer {
		public DefaultGridGraphTreeViewer() {
			super(null, null);
		}

		@Override
		public void setContents(Object contents) {
			super.setContents(contents);

			Tree tree = (Tree) this.getControl();
			if (null != tree) {
				TreeItem firstItem = tree.getItemCount() > 0 ? tree.getItem(0) : null;
				if (null != firstItem) {
					/*
					 * Check whether the first item shows the model root element
					 */
					boolean isRoot = false;
					Object data = firstItem.getData();
					if (data instanceof DefaultTreeNodeEditPart) {
						DefaultTreeNodeEditPart editPart = (DefaultTreeNodeEditPart) data;
						Object model = editPart.getModel();
						if (model instanceof IMFElement) {
							IMFElement rootElement = ((IMFElement) model).getRootElement();
							if (model == rootElement) {
								isRoot = true;
							}
						}
					}

					/*
					 * Make the direct children of the first item visible
					 */
					TreeItem secondItem = firstItem.getItemCount() > 0 ? firstItem.getItem(0) : null;
					if (null != secondItem) {
						if (isRoot) {
							for (TreeItem rootChild : firstItem.getItems()) {
								// Tree.showItem expands ancestors as needed; the expanded checks
								// skip items whose parent is already open.
								if (!firstItem.getExpanded()) {
									tree.showItem(rootChild);
								}
								TreeItem grandChild = rootChild.getItemCount() > 0 ? rootChild.getItem(0) : null;
								if (null != grandChild && !rootChild.getExpanded()) {
									tree.showItem(grandChild);
								}
							}
						} else if (!firstItem.getExpanded()) {
							tree.showItem(secondItem);
						}
					} else {
						tree.showItem(firstItem);
					}
				}
			}
		}

	}

	// Read-only editors get neither clipboard nor custom actions. Each of cut, copy and paste is
	// wrapped in a GridClipboardAction whose id is prefixed with the layout system name, so a
	// layout named L and a wrapped id A give L.A and configurations of different layout systems do
	// not clash in the registry. Each entry goes into GROUP_COPY with append-always set.
	public final void initActions(ActionRegistry registry) {
		final WebProjectEditor webProjectEditor = this.layoutViewerEditorPart.getWebProjectEditor();
		if (!webProjectEditor.isReadOnlyEditor()) {
			MFContextMenuActionInfo actionInfo;
			if (this.isEnabledClipboardActions()) {
				final CutAction cutAction = this.createCutAction(webProjectEditor);
				final GridClipboardAction cutClipboardAction = new GridClipboardAction(webProjectEditor, cutAction, this);
				cutClipboardAction.setId(new StringBuilder(this.layoutSystemName).append('.').append(cutClipboardAction.getId()).toString());
				registry.registerAction(cutClipboardAction);
				actionInfo = new MFContextMenuActionInfo(cutClipboardAction, GEFActionConstants.GROUP_COPY, true, false, null);
				actionInfo.setAppendAlways(true);
				this.getCustomActions().add(actionInfo);

				// Copy comes from the editor's own factory, whereas cut and paste go through the
				// overridable createCutAction and createPasteAction.
				final CopyAction copyAction = webProjectEditor.createCopyAction(webProjectEditor);
				final GridClipboardAction copyClipboardAction = new GridClipboardAction(webProjectEditor, copyAction, this);
				copyClipboardAction.setId(new StringBuilder(this.layoutSystemName).append('.').append(copyClipboardAction.getId()).toString());
				registry.registerAction(copyClipboardAction);
				actionInfo = new MFContextMenuActionInfo(copyClipboardAction, GEFActionConstants.GROUP_COPY, true, false, null);
				actionInfo.setAppendAlways(true);
				this.getCustomActions().add(actionInfo);

				final PasteAction pasteAction = this.createPasteAction(webProjectEditor);
				final GridClipboardAction pasteClipboardAction = new GridClipboardAction(webProjectEditor, pasteAction, this);
				pasteClipboardAction.setId(new StringBuilder(this.layoutSystemName).append('.').append(pasteClipboardAction.getId()).toString());
				registry.registerAction(pasteClipboardAction);
				actionInfo = new MFContextMenuActionInfo(pasteClipboardAction, GEFActionConstants.GROUP_COPY, true, false, null);
				actionInfo.setAppendAlways(true);
				this.getCustomActions().add(actionInfo);
			}

			this.initCustomActions(registry, webProjectEditor);
		}
	}

	protected CutAction createCutAction(final WebProjectEditor webProjectEditor) {
		return new CutAction(webProjectEditor);
	}

	protected PasteAction createPasteAction(final WebProjectEditor webProjectEditor) {
		return new PasteAction(webProjectEditor);
	}

	public abstract void initCustomActions(final ActionRegistry registry, final WebProjectEditor webProjectEditor);

	public abstract void handleTreeDoubleClick();

	// Clears all three highlights: the grid viewer's, the pool tree's selection and the active
	// graph editor's.
	public final void hideAllHighlightSelections() {
		this.hideGridGraphicalViewerHighlightSelection();
		this.getPoolTreeViewer().setSelectionProtected(StructuredSelection.EMPTY);
		this.hideEditorGraphicalViewerHighlightSelection();
	}

	// Rebuilds the views after model changes while the editor part's syncing is on. An element
	// whose getRootElement is null is treated as gone and replaced by the current page. The
	// outline selection is kept only when the page itself is shown and the outline is visible,
	// then set again after the contents and outline are refreshed.
	final void recompute() {
		List<IMFElement> oldSelection = null;
		this.getPoolTreeViewer().refresh();

		this.layoutViewerEditorPart.setSyncingOn();
		try {
			final IGenericPanelLike currentPage = this.layoutViewerEditorPart.getInputPage();
			final EditPart editPart = this.gridGraphicalViewer.getContents();
			Object model = editPart != null ? editPart.getModel() : null;
			if (model instanceof IMFElement && ((IMFElement) model).getRootElement() == null) {
				model = currentPage;
			}
			if (model == currentPage && this.getGridOutlinePage().isVisible()) {
				oldSelection = SelectionHelper.getModelElements(this.getGridOutlinePage().getSelection(), false);
			}
			this.setGridGraphicalViewerContents(model);
			// setPage reports whether the outline switched pages, and refresh receives that
			// result.
			final boolean changedPage = this.getGridOutlinePage().setPage(currentPage);
			this.getGridOutlinePage().refresh(changedPage);
		} finally {
			this.layoutViewerEditorPart.setSyncingOff();
		}

		this.setOutlineSelection(oldSelection);
		if ((oldSelection != null) && !oldSelection.isEmpty()) {
			this.setOutlineSelection(oldSelection);	
		}
		// Runs after syncing is off and the outline selection is restored, so the viewer scrolls
		// to the final highlight.
		this.gridGraphicalViewer.revealCurrentHighlightSelection();
		this.hookRecomputed();
	}

	// Maps each model element to its outline edit part through the outline viewer's registry and
	// drops elements with no part. A null collection returns null and leaves the outline selection
	// as it was, whereas an empty one clears it. The outline page must adapt to EditPartViewer.
	public final StructuredSelection setOutlineSelection(final Collection<? extends IMFElement> elements) {
		if (elements == null) {
			return null;
		}
		final Map<?, ?> outlineEditPartRegistry = ((IAdaptable) this.getGridOutlinePage()).getAdapter(EditPartViewer.class)
				.getEditPartRegistry();
		final List<EditPart> newOutlineEditPartsToSelect = Lists.newArrayList();
		for (final IMFElement elem : elements) {
			final Object newOutlineEditPart = outlineEditPartRegistry.get(elem);
			if (newOutlineEditPart != null) {
				newOutlineEditPartsToSelect.add((EditPart) newOutlineEditPart);
			}
		}
		final StructuredSelection structuredSelection = new StructuredSelection(newOutlineEditPartsToSelect);
		this.getGridOutlinePage().setSelection(structuredSelection);
		return structuredSelection;
	}

	protected void hookRecomputed() {
	}

	public abstract IMFElement getFirstFreeLocation(final IMFElement parent);

	public final void addSelectionChangedListener(final ISelectionChangedListener listener) {
		this.gridGraphicalViewer.addSelectionChangedListener(listener);
	}

	public final ISelection getSelection() {
		return this.gridGraphicalViewer.getSelection();
	}

	public final void removeSelectionChangedListener(final ISelectionChangedListener listener) {
		this.gridGraphicalViewer.removeSelectionChangedListener(listener);
	}

	public final void revealCurrentHighlightSelection() {
		this.gridGraphicalViewer.revealCurrentHighlightSelection();
	}

	public final MFCommandStack getCommandStack() {
		return (MFCommandStack) this.layoutViewerEditorPart.getWebProjectEditor().getCommandStack();
	}

	// The id is the action's class name, so two actions of the same class share an id and could
	// not both be local actions.
	protected static final void configureAction(final IAction action, final String text, final ImageDescriptor imageDescriptor) {
		action.setId(action.getClass().getName());
		action.setText(text);
		action.setDescription(text);
		if (imageDescriptor != null) {
			action.setImageDescriptor(imageDescriptor);
		}
	}

	// With no page, every custom location in the input model is scanned and each container holding
	// at least one useless location is collected once; one ProvideTempCustomLocationCommand per
	// container is then executed and merged on the command stack, stopping at the first command
	// that cannot execute. A page that is itself a container gets one such command. Errors are
	// logged, not thrown.
	private final void removeUselessCustomLocations(final IGenericPanelLike page) {
		try {
			if (page == null) {
				Collection<ICustomLocationContainer> customLocationContainers = Sets.newHashSet();

				ICustomLocation cl;
				ICustomLocationContainer clc;
				for (IMFElement child : this.layoutViewerEditorPart.getWebProjectEditor().getInputModel()
						.getElementsByQualifiedName("layout:CustomLocation")) {
					cl = (ICustomLocation) child;
					clc = cl.getParentCustomLocationContainer();
					// The contains check skips the usefulness test for containers already
					// collected.
					if ((clc != null) && !customLocationContainers.contains(clc)) {
						if (GridType.isUselessCustomLocation(cl)) {
							customLocationContainers.add(clc);
						}
					}
				}

				for (ICustomLocationContainer clc2 : customLocationContainers) {
					ProvideTempCustomLocationCommand command = new ProvideTempCustomLocationCommand(clc2, null);
					if (command.canExecute()) {
						this.getCommandStack().executeAndMerge(command);
					} else {
						return;
					}
				}
			} else if (page instanceof ICustomLocationContainer) {
				ProvideTempCustomLocationCommand command = new ProvideTempCustomLocationCommand((ICustomLocationContainer) page, null);
				if (command.canExecute()) {
					this.getCommandStack().executeAndMerge(command);
				} else {
					return;
				}
			}

		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}

	}

	// Ignored when another configuration is current; a null current configuration still lets this
	// one run. On a page change, custom locations are cleaned and the pool tree gets the new page
	// before the contents are recomputed.
	@Override
	public final void inputPageChanged(final IGenericPanelLike page, final boolean pageChanged, final IStructuredSelection sel) {
		if ((this.layoutViewerEditorPart.getCurrentConfiguration() != null) && (this.layoutViewerEditorPart.getCurrentConfiguration() != this)) {
			return;
		}
		if (pageChanged) {
			// Remove useless custom locations
			this.removeUselessCustomLocations(page);
			this.getPoolTreeViewer().setInputProtected(page);
		}

		final EditPart contents = this.gridGraphicalViewer.getContents();
		Object currentContents = contents != null ? contents.getModel() : null;

		// Contents are replaced only when the computed model is a different object, so an
		// unchanged page does not rebuild the viewer.
		final Object newGridGraphicalViewerContents = this.computeGridGraphicalViewerContents(page, pageChanged, sel, currentContents);
		if (currentContents != newGridGraphicalViewerContents) {
			this.setGridGraphicalViewerContents(newGridGraphicalViewerContents);
		}

		if (pageChanged) {
			this.getGridOutlinePage().setPage(page);
		}

		// A null page clears the grid highlight and the pool tree selection; the subclass hook
		// still runs.
		if (page == null) {
			this.gridGraphicalViewer.hideHighlightSelection();
			this.getPoolTreeViewer().setSelectionProtected(StructuredSelection.EMPTY);
		} else {
			final Map<Object, GraphicalEditPart> editPartRegistry = EditParts.getEditPartRegistry(this.gridGraphicalViewer);
			final List<Object> newPoolEditPartsToSelect = Lists.newArrayList();
			final List<EditPart> gridSelObjects = Lists.newArrayList();
			final List<EditPart> gridHighlightObjects = Lists.newArrayList();
			if (sel != null) {
				for (Object obj : sel.toArray()) {
					// Entries must be IMFElement or EditPart, since anything else is cast to
					// EditPart. Only IWebMLElement models are used: each adds its grid edit part
					// to the selection, its pool node to the pool tree selection, and the parts of
					// its referred layout elements other than itself to the highlight.
					Object model = obj instanceof IMFElement ? obj : ((EditPart) obj).getModel();
					if (model instanceof IWebMLElement) {
						final IWebMLElement webMLElement = (IWebMLElement) model;
						final EditPart editPartToSel = editPartRegistry.get(webMLElement);
						if (editPartToSel != null) {
							gridSelObjects.add(editPartToSel);
						}
						final Object poolNode = GridViewPageHelper.getPoolNodeToSelect(webMLElement);
						if (poolNode != null) {
							newPoolEditPartsToSelect.add(poolNode);
						}
						for (final IMFElement child : GridViewPageHelper.getReferredLayoutElements(webMLElement)) {
							if (webMLElement != child) {
								final EditPart editPartToHighlight = editPartRegistry.get(child);
								if (editPartToHighlight != null) {
									gridHighlightObjects.add(editPartToHighlight);
								}
							}
						}
					}
				}
			}
			this.gridGraphicalViewer.setSelection(new StructuredSelection(gridSelObjects));
			if (!gridSelObjects.isEmpty()) {
				// Only the first selected part is scrolled into view.
				this.gridGraphicalViewer.reveal(gridSelObjects.get(0));
			}
			this.gridGraphicalViewer.showHighlightSelection(gridHighlightObjects);
			this.getPoolTreeViewer().setSelectionProtected(new StructuredSelection(newPoolEditPartsToSelect));
		}

		this.handleInputPageChanged(page, pageChanged, sel);
	}

	protected void handleInputPageChanged(final IGenericPanelLike page, final boolean pageChanged, final IStructuredSelection sel) {
	}

	// Sets the viewer contents, then lays out the viewer panel by project nature and notifies
	// listeners when the model object changes. An EditPart argument is unwrapped to its model for
	// the checks and the notification, while the viewer receives the argument as given.
	private void setGridGraphicalViewerContents(final Object newContents) {
		final EditPart editPart = this.gridGraphicalViewer.getContents();
		final Object oldModel = editPart != null ? editPart.getModel() : null;
		Object newModel = newContents instanceof EditPart ? ((EditPart) newContents).getModel() : newContents;
		this.gridGraphicalViewer.setContents(newContents);

		final WebProjectEditor webProjectEditor = this.layoutViewerEditorPart.getWebProjectEditor();
		final IProject project  = webProjectEditor.getModelFile().getProject();

		final GridDataFactory gridDataFactory;
		// With the nature tested here the panel uses vertical mode: three columns with 4-pixel
		// spacing and 1-pixel top and bottom margins, a viewer width hint of
		// VERTICAL_TOOL_BAR_WIDTH and a visible name label.
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {

			verticalMode = true;

			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(this.gridGraphicalViewerPanel);

			GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).spacing(4, 0).margins(0, 0).extendedMargins(0, 0, 1, 1)
			.applyTo(this.gridGraphicalViewerPanel);

			gridDataFactory = GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).hint(VERTICAL_TOOL_BAR_WIDTH, -1).minSize(0, 70);

			currentIdePosition = null;
			// The labeled block lets break leave both the loop and the if at the first
			// LocationInfo whose name equals the parent custom location's name; the position stays
			// null when no info matches or the match has none.
			loop: if (newModel instanceof IGrid) {
				IGrid grid = (IGrid)newModel;
				IMFElement parent = grid.getParentElement();
				if (parent instanceof ICustomLocation) {
					String name = ((ICustomLocation)parent).valueOf("@name");
					@SuppressWarnings("unchecked")
					ICustomLocationContainer customLocationContainer = (ICustomLocationContainer)parent.getParentElement();
					for (LocationInfo customLocationInfo : GridHelper.getOrderedCustomLocationInfos(customLocationContainer)) {
						if (name.equals(customLocationInfo.getName())) {
							if (customLocationInfo.getIdePosition().isPresent()) {
								currentIdePosition = customLocationInfo.getIdePosition().get();
							}
							break loop;
						}
					}
				}
			}

			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).span(1, 1).grab(true, false).hint(TEXT_WIDTH_WHEN_VERTICAL, -1)
			.minSize(TEXT_WIDTH_WHEN_VERTICAL, 0).applyTo(this.textLabel);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, true).hint(TEXT_WIDTH_WHEN_VERTICAL, 5).minSize(0, 5).applyTo(
					this.spacerLabel);
			IMFElement elem = null;
			// Climbs parents until it finds an element that is a custom location or whose parent
			// is panel-like. For a grid inside a custom location, the grid fails both tests, its
			// parent the custom location passes, and that location's label is shown.
			if (newModel instanceof IMFElement) {
				IMFElement e = (IMFElement) newModel;
				while (elem == null && e != null) {
					if (e.getParentElement() instanceof IGenericPanelLike || e instanceof ICustomLocation) {
						elem = e;
					} else {
						e = e.getParentElement();
					}
				}
			}
			final String name = elem != null ? WebMLElementLabelProvider.INSTANCE.getText(elem) : "";
			final String label = StringUtils.abbreviate(name, ABBREVIATE);
			this.textLabel.setText(label);
		} else {
			currentIdePosition = null;
			verticalMode = false;

			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(this.gridGraphicalViewerPanel);

			GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(this.gridGraphicalViewerPanel);

			gridDataFactory = GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(0, 70);

			GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).grab(false, false).hint(0, 0).minSize(0, 0).applyTo(this.textLabel);
			GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).grab(false, false).hint(0, 0).minSize(0, 0).applyTo(this.spacerLabel);
		}
		gridDataFactory.applyTo(this.gridGraphicalViewer.getControl());
		// Redraw so the paint listener draws the border line for the new position or none at all.
		this.gridGraphicalViewerPanel.redraw();
		
		if (oldModel != newModel) {
			this.notifyGraphicalViewerContentsChanged(oldModel, newModel);
		}
	}

	protected void handleSelectionChanged(final SelectionChangedEvent event) {
	}

	// Default: an unchanged page keeps the model the viewer already shows, and a changed page
	// shows the page itself.
	protected Object computeGridGraphicalViewerContents(final IGenericPanelLike page, final boolean pageChanged, final IStructuredSelection sel,
			final Object currentContents) {
		if (!pageChanged) {
			final EditPart contents = this.gridGraphicalViewer.getContents();
			return contents != null ? contents.getModel() : null;
		} else {
			return page;
		}
	}

	// A null action throws NullPointerException and a repeated id throws IllegalStateException.
	private void registerLocalAction(final IAction action) {
		Preconditions.checkNotNull(action);
		final String id = action.getId();
		Preconditions.checkState(!this.localActions.containsKey(id));
		this.localActions.put(id, action);
	}

	public final IAction getLocalAction(final String id) {
		return this.localActions.get(id);
	}

	static {
		// Runs at class load time and needs the plugin instance; gets the shared section or adds
		// it once, so later loads find it.
		IDialogSettings globalSettings = WRUIPlugin.getDefault().getDialogSettings();

		IDialogSettings settings = globalSettings.getSection(PREFERENCES_SECTION_ID);
		if (settings == null) {
			settings = globalSettings.addNewSection(PREFERENCES_SECTION_ID);
		}

		fDialogSettings = settings;
	}

	public static interface IGraphicalViewerContentsListener {

		void graphicalViewerContentsChanged(final Object oldModel, final Object newModel);
	}

	// Listeners are kept in registration order; addGraphicalViewerContentsListener skips null and
	// duplicate listeners.
	private final List<IGraphicalViewerContentsListener> graphicalViewerContentsListeners = Lists.newArrayList();

	public final void addGraphicalViewerContentsListener(final IGraphicalViewerContentsListener listener) {
		if ((this.graphicalViewerContentsListeners == null) || (listener == null)) {
			return;
		}
		if (this.graphicalViewerContentsListeners.contains(listener)) {
			return;
		}
		this.graphicalViewerContentsListeners.add(listener);
	}

	public final void removeGraphicalViewerContentsListener(final IGraphicalViewerContentsListener listener) {
		if ((this.graphicalViewerContentsListeners == null) || (listener == null)) {
			return;
		}
		if (!this.graphicalViewerContentsListeners.contains(listener)) {
			return;
		}
		this.graphicalViewerContentsListeners.remove(listener);
	}

	// Iterates over a copy so listeners may add or remove listeners while being notified; a
	// failing listener is logged and the rest are still called.
	private final void notifyGraphicalViewerContentsChanged(final Object oldModel, final Object newModel) {
		for (final IGraphicalViewerContentsListener listener : Lists.newArrayList(this.graphicalViewerContentsListeners)) {
			try {
				listener.graphicalViewerContentsChanged(oldModel, newModel);
			} catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}
	}

	// Width hint for the viewer control in vertical mode, set in setGridGraphicalViewerContents.
	public static final int VERTICAL_TOOL_BAR_WIDTH = 520;

	// Returns the edit part's model only when it is an IWebMLElement, otherwise null.
	public Object extractModel(EditPart firstEditPart) {
		Object obj = firstEditPart.getModel();
		if (obj instanceof IWebMLElement) {
			return obj;
		}
		return null;
	}

	// Returns the page that owns the grid of a web model element, and null for any other model.
	public IGenericPanelLike getNewPage(Object model) {
		if (model instanceof IWebMLElement) {
			return GridHelper.getPageGridOwner((IWebMLElement) model);
		}
		return null;
	}

	public boolean handleKeyDown(KeyEvent e) {
		return false;
	}

	// Consulted by the contributor built in createGraphicalViewer after its own base check passes.
	public boolean isAvailableContextMenu() {
		return true;
	}
}
