package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.MultiPageEditorPart;

import com.google.common.base.Function;

import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IManualModelConversionHandler;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction;
import com.cyderex.commons.mf.ui.actions.MFPrintAction;
import com.cyderex.commons.mf.ui.actions.MFRedoAction;
import com.cyderex.commons.mf.ui.actions.MFUndoAction;
import com.cyderex.commons.mf.ui.contributors.IMFMultiEditorContributor;

/**
 * The multi-page editor of a model file: one page per element that the subclass lists in
 * getEditorInfos (graph editors mostly). All pages share the model's edit domain, so saving or
 * undoing acts on the whole model.
 */
public abstract class MFMultiEditor extends MultiPageEditorPart implements IGotoMarker, IMFEditorPart,
		org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor, org.eclipse.ui.INavigationLocationProvider {

	/**
	 * A place of the navigation history: the entry the model kind's navigation location provider
	 * made (page, input element, selected elements, editor state); going back to it shows that
	 * page and selects the elements again.
	 */
	private static final class MFNavigationLocation extends org.eclipse.ui.NavigationLocation {

		private MFNavigationLocationProvider.MFNavigationMarkerModel markerModel;

		MFNavigationLocation(MFMultiEditor editor, MFNavigationLocationProvider.MFNavigationMarkerModel markerModel) {
			super(editor);
			this.markerModel = markerModel;
		}

		@Override
		public String getText() {
			return markerModel != null ? markerModel.getLabel() : super.getText();
		}

		public void saveState(org.eclipse.ui.IMemento memento) {
		}

		public void restoreState(org.eclipse.ui.IMemento memento) {
		}

		public void restoreLocation() {
			MFMultiEditor editor = (MFMultiEditor) getEditorPart();
			if (markerModel == null || editor == null || editor.getInputModel() == null) {
				return;
			}
			try {
				editor.gotoNavigationMarker(markerModel);
			} catch (Exception e) {
				com.cyderex.commons.eclipse.core.runtime.Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}

		public boolean mergeInto(org.eclipse.ui.INavigationLocation currentLocation) {
			if (!(currentLocation instanceof MFNavigationLocation)) {
				return false;
			}
			MFNavigationLocationProvider.MFNavigationMarkerModel other = ((MFNavigationLocation) currentLocation).markerModel;
			return markerModel == null || other != null
					&& java.util.Objects.equals(markerModel.getGraphEditorInputPath(), other.getGraphEditorInputPath())
					&& markerModel.getLocations().equals(other.getLocations());
		}

		public void update() {
		}
	}

	public org.eclipse.ui.INavigationLocation createEmptyNavigationLocation() {
		return new MFNavigationLocation(this, null);
	}

	/** Where the active page is: its input element and the element selected in it. */
	public org.eclipse.ui.INavigationLocation createNavigationLocation() {
		MFNavigationLocationProvider provider = createMFNavigationLocationProvider();
		MFGraphEditor page = getActiveGraphEditor();
		if (provider == null || page == null || page.getGraphEditorInputElement() == null) {
			return createEmptyNavigationLocation();
		}
		IMFElement model = page.getGraphEditorInputElement();
		if (page.getGraphicalViewer() != null) {
			List<?> selected = page.getGraphicalViewer().getSelectedEditParts();
			if (selected.size() == 1 && ((EditPart) selected.get(0)).getModel() instanceof IMFElement) {
				model = (IMFElement) ((EditPart) selected.get(0)).getModel();
			}
		}
		try {
			MFNavigationLocationProvider.MFNavigationMarkerModel markerModel = provider.createMarkerModel(page, model,
					page.getGraphEditorElement().getXPath(), page.getGraphEditorInputElement().getXPath(), model.getXPath());
			return markerModel == null ? createEmptyNavigationLocation() : new MFNavigationLocation(this, markerModel);
		} catch (Exception e) {
			com.cyderex.commons.eclipse.core.runtime.Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			return createEmptyNavigationLocation();
		}
	}

	/** Shows the page and input element of the entry and selects its elements, with the page's selection handler's help. */
	void gotoNavigationMarker(MFNavigationLocationProvider.MFNavigationMarkerModel markerModel) throws Exception {
		IMFRootElement root = getInputModel();
		String pagePath = markerModel.recomputeGraphEditorPath(root);
		String inputPath = markerModel.recomputeGraphEditorInputPath(root);
		IMFElement pageElement = pagePath != null ? root.selectSingleElement(pagePath) : null;
		IMFElement inputElement = inputPath != null ? root.selectSingleElement(inputPath) : pageElement;
		MFGraphEditor namedPage = namedPage(pagePath, inputPath, markerModel);
		MFGraphEditor page = namedPage != null ? namedPage : getEditor(inputElement != null ? inputElement : pageElement);
		if (page == null) {
			return;
		}
		IMFSelectionHandler handler = page.getSelectionHandler();
		if (handler != null) {
			handler.handlePreGotoMarker(markerModel, page);
		}
		setActiveEditor(page);
		if (page == namedPage && inputElement != null && inputElement != page.getGraphEditorInputElement()) {
			page.changeInput(inputElement);
		}
		for (String location : markerModel.getLocations()) {
			IMFElement element = root.selectSingleElement(location);
			if (element != null) {
				select(element);
			}
		}
		if (handler != null) {
			if (markerModel.getExtraInfo() != null) {
				handler.applyNavigationExtraInfo(page, markerModel.getExtraInfo());
			}
			handler.handlePostGotoMarker(markerModel, page);
		}
	}

	/**
	 * The page whose element the page path names, or the one that the entry's getCustomInfo (an entry of the paths made for
	 * an opening) sends it to, e.g. the definitions page preferred for a container of definitions; null when the path
	 * names no page, whose input the caller then leaves as it is.
	 */
	private MFGraphEditor namedPage(String pagePath, String inputPath, MFNavigationLocationProvider.MFNavigationMarkerModel markerModel) {
		IMFElement pageElement = pagePath == null ? null : inputModel.selectSingleElement(pagePath);
		MFGraphEditor page = pageElement == null ? null : getEditor(pageElement);
		if (page == null || page.getGraphEditorElement() != pageElement) {
			return null;
		}
		if (markerModel == null && inputPath != null) {
			MFNavigationLocationProvider provider = createMFNavigationLocationProvider();
			try {
				markerModel = provider == null ? null : provider.createMFNavigationMarkerModel(pagePath, inputPath, null, null);
			} catch (Exception e) {
				com.cyderex.commons.eclipse.core.runtime.Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
		MFNavigationLocationProvider.MFNavigationMarkerModel.CustomInfo customInfo = markerModel == null || inputPath == null
				? null : markerModel.getCustomInfo(this, page, pagePath, inputPath);
		return customInfo == null ? page : customInfo.graphEditor;
	}

	/** Adds the current place of the editor to the navigation history (before and after a jump). */
	public void markNavigationLocation() {
		if (getSite() != null && getSite().getPage() != null) {
			getSite().getPage().getNavigationHistory().markLocation(this);
		}
	}

	/** Debug switch: the root-XPath providers print what they compute. */
	public static boolean PRINTOUT_Helper_getRootXPath = Boolean.getBoolean("mf.printout.rootXPath");

	/** A tab of the properties view of the model's elements. */
	public interface IPropertyTab {

		String getId();

		String getLabel();

		Image getImage();

		Image getDisabledImage();
	}

	/** A page to create: the editor class and the element it shows. */
	public static final class EditorInfo {

		public final IMFElement element;
		public final Class<? extends IEditorPart> editorClass;
		public final Class<?> extraChildrenProviderClass;

		public EditorInfo(IMFElement element, Class<? extends IEditorPart> editorClass, Class<?> extraChildrenProviderClass) {
			this.element = element;
			this.editorClass = editorClass;
			this.extraChildrenProviderClass = extraChildrenProviderClass;
		}
	}

	/** Zoom and scroll position of a graph, kept as a marker value "zoom;x;y". */
	public static final class ClientAreaGraphInfo {

		public final double zoom;
		public final int x;
		public final int y;

		public ClientAreaGraphInfo(double zoom, int x, int y) {
			this.zoom = zoom;
			this.x = x;
			this.y = y;
		}

		public String getMarkerValue() {
			return zoom + ";" + x + ";" + y;
		}

		/** Parses a marker value; null when it is not one. */
		public static ClientAreaGraphInfo createClientAreaGraphInfo(String markerValue) {
			if (markerValue == null) {
				return null;
			}
			String[] parts = markerValue.split(";");
			if (parts.length != 3) {
				return null;
			}
			try {
				return new ClientAreaGraphInfo(Double.parseDouble(parts[0]), Integer.parseInt(parts[1]),
						Integer.parseInt(parts[2]));
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	private static boolean checkReferencedProjectsEnabled = true;

	private IMFRootElement inputModel;

	private MFGraphEditor lastActiveGraphEditor;

	private IMFDebugLocationManager debugLocationManager;

	private MFDebugLocationLayer.MFDebugLocationLayerInfoSet debugLocationLayerInfoSet;

	private boolean disposed;

	private MFMultiEditorClipboardHelper clipboardHelper;

	private com.cyderex.commons.mf.ui.actions.ClipboardManager clipboardManager;

	private IMFMultiEditorHelper helper;

	private IPartListener2 partListener;

	private boolean fileChanged;

	// ---- what a subclass supplies

	public abstract String getModelId();

	protected abstract List<EditorInfo> getEditorInfos();

	protected IMFResourceProvider getResourceProvider() {
		return null;
	}

	protected IModelCreationPreChecker getModelCreationPreChecker() {
		return null;
	}

	protected IPartListener2 createPartListener() {
		return null;
	}

	protected MFMultiEditorContributor getEditorContributor() {
		return null;
	}

	public ExportDiagramImageAction getExportDiagramImageAction() {
		return null;
	}

	public AbstractGenerateModelDocAction getGenerateModelDocAction() {
		return null;
	}

	public MFPrintAction createPrintAction(IWorkbenchPart part) {
		return new MFPrintAction(part);
	}

	protected MFNavigationLocationProvider createMFNavigationLocationProvider() {
		return null;
	}

	protected IMFDebugLocationManager createMFDebugLocationManager() {
		return null;
	}

	protected MFMultiEditorClipboardHelper createMFMultiEditorClipboardHelper() {
		return new MFMultiEditorClipboardHelper();
	}

	protected IMFMultiEditorHelper createMFMultiEditorHelper() {
		return null;
	}

	protected int getZoomToolBarComboBoxPosition() {
		return 0;
	}

	protected boolean isEnableLeftToolText() {
		return true;
	}

	public int getFloatingMenuAlpha() {
		return 200;
	}

	/** The actions the editor's contributor sets as global handlers (undo and redo here). */
	public List<IAction> createGlobalActionHandlers(IWorkbenchPart part) {
		List<IAction> actions = new ArrayList<IAction>();
		actions.add(new MFUndoAction(part));
		actions.add(new MFRedoAction(part));
		actions.add(createCopyAction(part));
		actions.add(new com.cyderex.commons.mf.ui.actions.CutAction(part));
		actions.add(new com.cyderex.commons.mf.ui.actions.PasteAction(part));
		return actions;
	}

	public com.cyderex.commons.mf.ui.actions.CopyAction createCopyAction(IWorkbenchPart part) {
		return new com.cyderex.commons.mf.ui.actions.CopyAction(part);
	}

	public MFMultiEditorClipboardHelper getClipboardHelper() {
		if (clipboardHelper == null) {
			clipboardHelper = createMFMultiEditorClipboardHelper();
		}
		return clipboardHelper;
	}

	/** The clipboard of the editor (created on first use, on the editor's command stack); null without a clipboard helper. */
	public com.cyderex.commons.mf.ui.actions.ClipboardManager getClipboardManager() {
		if (clipboardManager == null && getClipboardHelper() != null && getCommandStack() != null) {
			clipboardManager = getClipboardHelper().createClipboardManager(getCommandStack(), this);
		}
		return clipboardManager;
	}

	/** Adds a page for the element (or each element of a collection); null adds nothing. */
	protected static void addEditorInfos(List<EditorInfo> infos, Object elements,
			Class<? extends IEditorPart> editorClass, Class<?> extraChildrenProviderClass) {
		if (elements instanceof Collection) {
			for (Object element : (Collection<?>) elements) {
				addEditorInfos(infos, element, editorClass, extraChildrenProviderClass);
			}
		} else if (elements instanceof IMFElement) {
			infos.add(new EditorInfo((IMFElement) elements, editorClass, extraChildrenProviderClass));
		}
	}

	// ---- life cycle

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof IFileEditorInput)) {
			throw new PartInitException("Not a model file: " + input.getName());
		}
		// the plug-ins' checks for this editor (a failure stops the opening)
		for (IMFMultiEditorContributor contributor : contributors(site)) {
			contributor.preInit(site, input);
		}
		super.init(site, input);
		IFile file = ((IFileEditorInput) input).getFile();
		try {
			IModelCreationPreChecker preChecker = getModelCreationPreChecker();
			if (preChecker != null && !preChecker.check(file, getModelId(), site, null)) {
				throw new PartInitException("The model " + file.getFullPath() + " cannot be opened");
			}
			try {
				inputModel = MFPlugin.getModelOrCreate(file, getModelId());
			} catch (IllegalStateException e) {
				// a model its converter leaves to a manual conversion is read once the conversion is done
				if (!convertedByHand(e, file.getProject())) {
					throw e;
				}
				inputModel = MFPlugin.getModelOrCreate(file, getModelId());
			}
			// the check's changes to the model (e.g. a project in one file, which a save writes in the model's folder)
			dirtyOnOpening = preChecker != null && preChecker.isDirty((IFileEditorInput) input, MFRegistry.getModelPersister(getModelId()));
			// the editor's commands take new ids from the model's id provider
			if (inputModel != null && inputModel.getIdProvider() == null
					&& com.cyderex.commons.mf.ui.MFUIRegistry.getIdProviderClass(inputModel.getModelId()) != null) {
				idProvider = MFUIPlugin.initIdProvider(inputModel, file.getProject());
			}
		} catch (PartInitException e) {
			throw e;
		} catch (Exception e) {
			inputModel = replacementModel(e);
			if (inputModel == null) {
				throw new PartInitException("Cannot load " + file.getFullPath() + ": " + e.getMessage(), e);
			}
		}
		// its files' changes are its own while it is open (MFPlugin keeps it)
		MFPlugin.getDefault().setInUse(inputModel, true);
		if (getCommandStack() != null) {
			getCommandStack().addCommandStackListener(commandStackListener);
		}
		site.getSelectionProvider().addSelectionChangedListener(new org.eclipse.jface.viewers.ISelectionChangedListener() {
			public void selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent event) {
				updateGlobalActions();
			}
		});
		helper = createMFMultiEditorHelper();
		debugLocationManager = createMFDebugLocationManager();
		if (debugLocationManager != null) {
			org.eclipse.debug.core.DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(breakpointListener);
		}
		partListener = createPartListener();
		if (partListener != null) {
			site.getPage().addPartListener(partListener);
			if (partListener instanceof AbstractMultiEditorPartListener) {
				((AbstractMultiEditorPartListener) partListener).opening(file.getProject());
			}
		}
		setPartName(helper != null ? helper.getModelTitle(input) : input.getName());
	}

	/**
	 * Whether the project was converted by hand, when the failure is a model converter exception naming a manual
	 * conversion handler: the handler built by the builder registered for the model tells the user its message and
	 * converts the project if the user goes on.
	 */
	private boolean convertedByHand(Throwable failure, IProject project) throws ReflectiveOperationException {
		for (Throwable t = failure; t != null; t = t.getCause()) {
			if (!(t instanceof IMFModelConverter.ModelConverterException)
					|| ((IMFModelConverter.ModelConverterException) t).getManualConversionHandlerClassName() == null) {
				continue;
			}
			String className = ((IMFModelConverter.ModelConverterException) t).getManualConversionHandlerClassName();
			// the model's helper registers the builders of its handlers when it is first loaded
			createMFMultiEditorHelper();
			for (Object builder : com.cyderex.commons.mf.ui.MFUIRegistry.getManualModelConversionHandlerBuilders()) {
				IManualModelConversionHandler.AbstractManualModelConversionHandlerBuilder handlerBuilder = (IManualModelConversionHandler.AbstractManualModelConversionHandlerBuilder) builder;
				if (handlerBuilder.getModelId().equals(getModelId())) {
					IManualModelConversionHandler handler = handlerBuilder.build(className);
					MessageDialog.openInformation(getSite().getShell(), "Convert Projects", handler.getMessage());
					if (!handler.continueToConvert(project)) {
						return false;
					}
					handler.convert(project);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The model shown in place of one that could not be opened, when the failure is a model
	 * converter exception with a model filler: the filled root element, naming the handler of the
	 * page that shows it (the exception's, else the default one); null otherwise.
	 */
	private IMFRootElement replacementModel(Throwable failure) {
		for (Throwable t = failure; t != null; t = t.getCause()) {
			if (t instanceof IMFModelConverter.ModelConverterException
					&& ((IMFModelConverter.ModelConverterException) t).getModelFiller() != null) {
				IMFModelConverter.ModelConverterException exception = (IMFModelConverter.ModelConverterException) t;
				MFFactory factory = MFRegistry.getModelFactory(getModelId());
				org.dom4j.Document doc = MFRegistry.getDocumentFactory(getModelId()).createDocument();
				doc.addElement(factory.getRootTypeClassQualifiedName()).addAttribute(
						DefaultModelConverterExceptionHandler.HANDLER_ATTRIBUTE,
						exception.getExceptionHandler() != null ? exception.getExceptionHandler()
								: DefaultModelConverterExceptionHandler.class.getName());
				IMFRootElement model = factory.createRootElement(doc);
				exception.getModelFiller().fill(model);
				replacement = true;
				return model;
			}
		}
		return null;
	}

	/** Whether the input model stands in place of a model that could not be opened (it is never saved). */
	private boolean replacement;

	@Override
	protected void createPages() {
		if (replacement && helper != null) {
			try {
				ModelConverterExceptionEditor page = new ModelConverterExceptionEditor(
						helper.buildModelConverterExceptionHandler(inputModel, getModelId()));
				page.setMultiEditor(this, inputModel);
				addPage(0, page, getEditorInput());
				setPageText(0, getPartName());
			} catch (Exception e) {
				throw new IllegalStateException("Cannot show why " + getModelFile() + " cannot be opened", e);
			}
			return;
		}
		long start = System.currentTimeMillis();
		for (EditorInfo info : getEditorInfos()) {
			addEditorPage(getPageCount(), info);
		}
		if (helper != null) {
			helper.createdPages(this, start);
			helper.openedEditor(this);
		}
		com.cyderex.commons.mf.MFRegistry.getOperationManager(getModelId()).addElementChangedListener(pagesListener);
	}

	private void addEditorPage(int index, EditorInfo info) {
		try {
			IEditorPart editor = info.editorClass.getDeclaredConstructor().newInstance();
			if (editor instanceof MFGraphEditor) {
				((MFGraphEditor) editor).setMultiEditor(this, info.element);
				if (info.extraChildrenProviderClass != null) {
					((MFGraphEditor) editor).setExtraChildrenProvider((com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper.IExtraChildrenProvider) info.extraChildrenProviderClass
							.getDeclaredConstructor().newInstance());
				}
			}
			addPage(index, editor, getEditorInput());
			setPageText(index, pageText(editor, info.element));
		} catch (PartInitException e) {
			MFUIPlugin.getDefault().getLog().log(e.getStatus());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create page " + info.editorClass.getName(), e);
		}
	}

	/** The listed element the page shows (its input or the input's ancestor); null: none. */
	private IMFElement listedElement(int pageIndex, List<IMFElement> listed) {
		if (!(getEditor(pageIndex) instanceof MFGraphEditor)) {
			return null;
		}
		for (IMFElement e = ((MFGraphEditor) getEditor(pageIndex)).getGraphEditorElement(); e != null; e = e.getParentElement()) {
			if (listed.contains(e)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Keeps one page per element getEditorInfos lists while the model changes (a view added, its
	 * addition undone): removes the graph pages of elements no longer listed, adds the missing ones
	 * in their place.
	 */
	private final com.cyderex.commons.mf.IMFElementChangedListener pagesListener = new com.cyderex.commons.mf.IMFElementChangedListener() {
		public void elementChanged(com.cyderex.commons.mf.MFElementChangedEvent event) {
			if (disposed || inputModel == null || !event.isRootAffected(inputModel) || getContainer() == null
					|| getContainer().isDisposed() || getContainer().getDisplay().getThread() != Thread.currentThread()) {
				return;
			}
			List<EditorInfo> infos = getEditorInfos();
			List<IMFElement> listed = new ArrayList<IMFElement>();
			for (EditorInfo info : infos) {
				listed.add(info.element);
			}
			for (int i = getPageCount() - 1; i >= 0; i--) {
				if (getEditor(i) instanceof MFGraphEditor && listedElement(i, listed) == null) {
					removePage(i);
				}
			}
			for (int i = 0; i < infos.size(); i++) {
				EditorInfo info = infos.get(i);
				if (!MFGraphEditor.class.isAssignableFrom(info.editorClass)) {
					continue;
				}
				boolean shown = false;
				for (int j = 0; j < getPageCount() && !shown; j++) {
					shown = listedElement(j, listed) == info.element;
				}
				if (!shown) {
					addEditorPage(Math.min(i, getPageCount()), info);
				}
			}
		}
	};

	private static String pageText(IEditorPart editor, IMFElement element) {
		String name = element.valueOf("@name");
		return name.length() > 0 ? name : element.getQName() != null ? element.getQName().getName() : editor.getTitle();
	}

	/** The Outline view's page, showing the active page's outline. */
	private MFMultiContentOutlinePage outline;

	@Override
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		if (getEditor(newPageIndex) instanceof MFGraphEditor) {
			lastActiveGraphEditor = (MFGraphEditor) getEditor(newPageIndex);
			if (outline != null) {
				outline.show(lastActiveGraphEditor);
			}
			if (partListener instanceof AbstractMultiEditorPartListener) {
				((AbstractMultiEditorPartListener) partListener).activeGraphEditorChanged(lastActiveGraphEditor);
			}
		}
	}

	public boolean isDisposed() {
		return disposed;
	}

	/** Shows a message in the status line of the active editor (from any thread). */
	public static void setStatusLineMessage(final String message) {
		org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getDefault();
		display.asyncExec(new Runnable() {
			public void run() {
				org.eclipse.ui.IWorkbenchWindow window = org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				org.eclipse.ui.IWorkbenchPage page = window != null ? window.getActivePage() : null;
				org.eclipse.ui.IEditorPart editor = page != null ? page.getActiveEditor() : null;
				if (editor != null) {
					editor.getEditorSite().getActionBars().getStatusLineManager().setMessage(message);
				}
			}
		});
	}

	/** A breakpoint of the debug location manager's model added, changed or removed: the debug location layers are rebuilt. */
	private final org.eclipse.debug.core.IBreakpointListener breakpointListener = new org.eclipse.debug.core.IBreakpointListener() {
		public void breakpointAdded(org.eclipse.debug.core.model.IBreakpoint breakpoint) {
			breakpointChanged(breakpoint, null);
		}

		public void breakpointRemoved(org.eclipse.debug.core.model.IBreakpoint breakpoint, org.eclipse.core.resources.IMarkerDelta delta) {
			breakpointChanged(breakpoint, delta);
		}

		public void breakpointChanged(org.eclipse.debug.core.model.IBreakpoint breakpoint, org.eclipse.core.resources.IMarkerDelta delta) {
			if (debugLocationManager.getBreakpointModelIdentifier().equals(breakpoint.getModelIdentifier())) {
				org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> {
					if (!disposed) {
						refreshBreakpointsLayersVisibility();
					}
				});
			}
		}
	};

	@Override
	public void dispose() {
		disposed = true;
		org.eclipse.debug.core.DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(breakpointListener);
		MFPlugin.getDefault().setInUse(inputModel, false);
		if (partListener != null && getSite() != null) {
			getSite().getPage().removePartListener(partListener);
		}
		if (helper != null) {
			helper.dispose(this);
		}
		com.cyderex.commons.mf.MFRegistry.getOperationManager(getModelId()).removeElementChangedListener(pagesListener);
		boolean discarded = isDirty();
		if (getCommandStack() != null) {
			getCommandStack().removeCommandStackListener(commandStackListener);
		}
		if (discarded && MFUIPlugin.getDefault().getWorkingEditors(inputModel).stream().allMatch(editor -> editor == this)) {
			// closed without saving its changes: they go with the model, which the next opening reads from its files
			MFUIPlugin.getDefault().unregister(inputModel);
		}
		// another editor showing the model keeps the model's id provider, and gives it up in its turn
		MFMultiEditor other = idProvider == null ? null : (MFMultiEditor) MFUIPlugin.getDefault().getWorkingEditors(inputModel)
				.stream().filter(editor -> editor != this).findFirst().orElse(null);
		if (other != null) {
			other.idProvider = idProvider;
			idProvider = null;
		}
		if (idProvider != null) {
			idProvider.dispose();
			if (inputModel != null && inputModel.getIdProvider() == idProvider) {
				inputModel.setIdProvider(null);
			}
			idProvider = null;
		}
		super.dispose();
	}

	/** The id provider this editor gave its model (null when the model had one already). */
	private com.cyderex.commons.mf.IMFIdProvider idProvider;

	// ---- model and pages

	public IMFRootElement getInputModel() {
		return inputModel;
	}

	public IFile getModelFile() {
		return getEditorInput() instanceof IFileEditorInput ? ((IFileEditorInput) getEditorInput()).getFile() : null;
	}

	public MFEditDomain getEditDomain() {
		return inputModel != null && MFUIPlugin.getDefault() != null ? MFUIPlugin.getDefault().getEditDomain(inputModel)
				: null;
	}

	public CommandStack getCommandStack() {
		MFEditDomain domain = getEditDomain();
		return domain == null ? null : domain.getCommandStack();
	}

	public IMFDebugLocationManager getDebugLocationManager() {
		return debugLocationManager;
	}

	/** The breakpoints of the model file (computed once after each {@link #refreshBreakpointsLayersVisibility()}); null without a debug location manager. */
	public MFDebugLocationLayer.MFDebugLocationLayerInfoSet getDebugLocationLayerInfoSet() {
		if (debugLocationLayerInfoSet == null && debugLocationManager != null) {
			debugLocationLayerInfoSet = debugLocationManager.getDebugLocationLayerInfoSet(this);
		}
		return debugLocationLayerInfoSet;
	}

	/** Breakpoints or executing locations changed: the debug location layers of the graph pages are rebuilt. */
	public void refreshBreakpointsLayersVisibility() {
		debugLocationLayerInfoSet = null;
		for (MFGraphEditor editor : getGraphEditorList()) {
			editor.refreshDebugLocationLayer();
		}
	}

	/** The graph editor pages, in page order. */
	public List<MFGraphEditor> getGraphEditorList() {
		List<MFGraphEditor> editors = new ArrayList<MFGraphEditor>();
		for (int i = 0; i < getPageCount(); i++) {
			if (getEditor(i) instanceof MFGraphEditor) {
				editors.add((MFGraphEditor) getEditor(i));
			}
		}
		return editors;
	}

	@Override
	public IEditorPart getEditor(int pageIndex) {
		return super.getEditor(pageIndex);
	}

	/** The page that shows the element (or the nearest ancestor shown by a page). */
	public MFGraphEditor getEditor(IMFElement element) {
		for (IMFElement current = element; current != null; current = current.getParentElement()) {
			for (MFGraphEditor editor : getGraphEditorList()) {
				if (editor.getGraphEditorInputElement() == current || editor.getGraphEditorElement() == current) {
					return editor;
				}
			}
		}
		return null;
	}

	public MFGraphEditor getActiveGraphEditor() {
		IEditorPart editor = getActiveEditor();
		return editor instanceof MFGraphEditor ? (MFGraphEditor) editor : null;
	}

	public MFGraphEditor getLastActiveGraphEditor() {
		return lastActiveGraphEditor != null ? lastActiveGraphEditor : getActiveGraphEditor();
	}

	public void setActiveEditor(MFGraphEditor editor) {
		for (int i = 0; i < getPageCount(); i++) {
			if (getEditor(i) == editor) {
				setActivePage(i);
				return;
			}
		}
	}

	/** Shows the page; null does nothing. */
	public void activateEditor(MFGraphEditor editor) {
		if (editor != null) {
			setActiveEditor(editor);
		}
	}

	/** The page showing the element at the XPath, or null. */
	public MFGraphEditor getGraphEditorByPath(String xpath) {
		IMFElement element = inputModel == null || xpath == null ? null : inputModel.selectSingleElement(xpath);
		return element == null ? null : getEditor(element);
	}

	/** Brings the editor to the front. */
	public void open() {
		getSite().getPage().activate(this);
	}

	public void refreshActiveGraphEditor() {
		MFGraphEditor editor = getActiveGraphEditor();
		if (editor != null && editor.getGraphicalViewer() != null && editor.getGraphicalViewer().getContents() != null) {
			editor.getGraphicalViewer().getContents().refresh();
		}
	}

	/** Whether the model cannot be changed here (its file is read-only or its project not editable). */
	public boolean isReadOnlyEditor() {
		IFile file = getModelFile();
		return file == null || file.isReadOnly() || !isEditableProject(inputModel);
	}

	/** Whether the element's model belongs to an open project of the workspace. */
	public static boolean isEditableProject(IMFElement element) {
		if (element == null || element.getRootElement() == null) {
			return false;
		}
		IFile file = MFPlugin.getDefault().getFile(element.getRootElement());
		IProject project = file == null ? null : file.getProject();
		return project != null && project.isAccessible();
	}

	public boolean isCheckReferencedProjectsEnabled() {
		return checkReferencedProjectsEnabled;
	}

	public void setCheckReferencedProjectsEnabled(boolean enabled) {
		checkReferencedProjectsEnabled = enabled;
	}

	/** Notes that the file changed on disk; resetFileChanged clears the note. */
	public void setFileChanged() {
		fileChanged = true;
	}

	public boolean isFileChanged() {
		return fileChanged;
	}

	public void resetFileChanged() {
		fileChanged = false;
	}

	/** A command run, undone or saved: the editor shows itself dirty or not, and its global actions follow. */
	private final org.eclipse.gef.commands.CommandStackListener commandStackListener = new org.eclipse.gef.commands.CommandStackListener() {
		public void commandStackChanged(java.util.EventObject event) {
			firePropertyChange(PROP_DIRTY);
			updateGlobalActions();
		}
	};

	/** The stack and selection actions of the global handlers take the current state (the workbench's menus and tool bar show it). */
	private void updateGlobalActions() {
		for (java.util.Iterator<?> actions = getActionRegistry().getActions(); actions.hasNext();) {
			Object action = actions.next();
			if (action instanceof org.eclipse.gef.ui.actions.StackAction
					|| action instanceof org.eclipse.gef.ui.actions.SelectionAction) {
				((org.eclipse.gef.ui.actions.UpdateAction) action).update();
				// a lazy action computes its state when asked
				((IAction) action).isEnabled();
			}
		}
	}

	// ---- saving

	@Override
	public boolean isDirty() {
		CommandStack stack = getCommandStack();
		return dirtyOnOpening || stack != null && stack.isDirty();
	}

	/** Dirty since the opening, as the model creation pre-checker said, until saved. */
	private boolean dirtyOnOpening;

	@Override
	public void doSave(IProgressMonitor monitor) {
		if (replacement) {
			return;
		}
		AbstractMultiEditorPartListener listener = partListener instanceof AbstractMultiEditorPartListener
				? (AbstractMultiEditorPartListener) partListener
				: null;
		try {
			if (listener != null) {
				listener.handleAboutToSave(getModelFile().getProject());
			}
			MFUIPlugin.saveProject(inputModel, getModelFile(), monitor);
			if (listener != null) {
				listener.handleSaved(java.util.Collections.singleton(getModelFile()), getModelFile().getProject());
			}
			if (getCommandStack() != null) {
				getCommandStack().markSaveLocation();
			}
			dirtyOnOpening = false;
			resetFileChanged();
			firePropertyChange(PROP_DIRTY);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot save " + getModelFile(), e);
		}
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	// ---- navigation

	public void gotoMarker(IMarker marker) {
		String xpath = marker.getAttribute("xpath", marker.getAttribute("LOCATIONS", null));
		if (xpath != null && inputModel != null) {
			select(inputModel.selectSingleElement(xpath));
		}
	}

	/**
	 * Shows the page of the element and selects the element there: in its diagram or, when it has no figure there (a
	 * database of the domain model), in the Outline, which then hands it to the Properties view.
	 */
	public void select(IMFElement element) {
		MFGraphEditor editor = getEditor(element);
		if (editor == null || element == null) {
			return;
		}
		showInputOf(element, editor);
		editor = getEditor(element);
		setActiveEditor(editor);
		org.eclipse.gef.EditPartViewer viewer = editor.getGraphicalViewer();
		if (viewer != null && viewer.getEditPartRegistry().get(element) == null) {
			try {
				getSite().getPage().showView(org.eclipse.ui.IPageLayout.ID_OUTLINE);
			} catch (PartInitException e) {
				return;
			}
			viewer = editor.getOutlinePage().getViewer();
		}
		if (viewer != null) {
			EditPart part = (EditPart) viewer.getEditPartRegistry().get(element);
			if (part != null) {
				viewer.setSelection(new StructuredSelection(part));
				viewer.reveal(part);
			}
		}
	}

	/**
	 * An element that the page found shows only through an ancestor of its input (one of a definition while the page of its
	 * definitions lists them): the page the editor's contributor names for it shows that input (the definition holding it,
	 * as the model's root XPath provider gives it).
	 */
	private void showInputOf(IMFElement element, MFGraphEditor editor) {
		for (IMFMultiEditorContributor contributor : contributors(getEditorSite())) {
			IMFElement input = inputModel.selectSingleElement(contributor.computeGraphEditorInputPath(element));
			IMFElement pageElement = inputModel.selectSingleElement(contributor.computeGraphEditorPath(element));
			MFGraphEditor page = pageElement == null ? null : getEditor(pageElement);
			if (input != null && page != null && page.getGraphEditorElement() == pageElement && page.getGraphEditorInputElement() != input
					&& !com.cyderex.commons.mf.MFElementHelper.hasAsAncestorOrSelf(editor.getGraphEditorInputElement(), input)) {
				page.changeInput(input);
			}
		}
	}

	/** The contributors registered for this editor, by its site's id or its class. */
	private List<IMFMultiEditorContributor> contributors(IEditorSite site) {
		List<IMFMultiEditorContributor> result = new ArrayList<>();
		for (IMFMultiEditorContributor contributor : MFUIPlugin.getMFUIContributorsByType(IMFMultiEditorContributor.class)) {
			if (contributor.contributeTo(site.getId()) || contributor.contributeTo(getClass().getName())) {
				result.add(contributor);
			}
		}
		return result;
	}

	/** Opens the file in the editor of the id and returns it if it is a multi-page model editor. */
	public static MFMultiEditor openMultiEditor(IFile file, String editorId) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page == null) {
			return null;
		}
		// an editor named by the simple name of its class (as some callers name it): the file's editor of that name
		if (PlatformUI.getWorkbench().getEditorRegistry().findEditor(editorId) == null) {
			for (org.eclipse.ui.IEditorDescriptor descriptor : PlatformUI.getWorkbench().getEditorRegistry()
					.getEditors(file.getName())) {
				if (descriptor.getId().endsWith("." + editorId)) {
					editorId = descriptor.getId();
				}
			}
		}
		IEditorPart editor;
		try {
			editor = IDE.openEditor(page, file, editorId, true);
		} catch (PartInitException e) {
			throw new IllegalStateException("Unable to open " + file.getFullPath(), e);
		}
		return editor instanceof MFMultiEditor ? (MFMultiEditor) editor : null;
	}

	/**
	 * Opens the model file, shows the page of the element at graphEditorInputPath (or
	 * graphEditorPath) and selects the element at elementXPath (several may be separated by '$').
	 */
	public static MFMultiEditor gotoOpeningEditor(IFile file, String editorId, String elementXPath,
			String graphEditorPath, String graphEditorInputPath, boolean select) throws PartInitException {
		MFMultiEditor editor = openMultiEditor(file, editorId);
		if (editor == null || editor.getInputModel() == null) {
			return editor;
		}
		IMFRootElement root = editor.getInputModel();
		String pagePath = graphEditorInputPath != null ? graphEditorInputPath : graphEditorPath;
		if (pagePath != null) {
			IMFElement pageElement = root.selectSingleElement(pagePath);
			MFGraphEditor namedPage = editor.namedPage(graphEditorPath != null ? graphEditorPath : pagePath, graphEditorInputPath, null);
			MFGraphEditor page = namedPage != null ? namedPage : pageElement == null ? null : editor.getEditor(pageElement);
			if (page != null) {
				editor.setActiveEditor(page);
				if (page == namedPage && pageElement != null && pageElement != page.getGraphEditorInputElement()) {
					page.changeInput(pageElement);
				}
			}
		}
		if (select && elementXPath != null) {
			for (String xpath : elementXPath.split("\\$")) {
				IMFElement element = root.selectSingleElement(xpath);
				if (element != null) {
					editor.select(element);
				}
			}
		}
		return editor;
	}

	/** As above, the page paths computed from the model once it is loaded. */
	public static MFMultiEditor gotoOpeningEditor(IFile file, String editorId, String elementXPath,
			Function<IMFRootElement, String> graphEditorPath, Function<IMFRootElement, String> graphEditorInputPath,
			boolean select) throws PartInitException {
		MFMultiEditor editor = openMultiEditor(file, editorId);
		if (editor == null || editor.getInputModel() == null) {
			return editor;
		}
		IMFRootElement root = editor.getInputModel();
		return gotoOpeningEditor(file, editorId, elementXPath,
				graphEditorPath == null ? null : graphEditorPath.apply(root),
				graphEditorInputPath == null ? null : graphEditorInputPath.apply(root), select);
	}

	private org.eclipse.gef.ui.actions.ActionRegistry actionRegistry;

	/** The editor's global action handlers (by action id), created once. */
	public org.eclipse.gef.ui.actions.ActionRegistry getActionRegistry() {
		if (actionRegistry == null) {
			actionRegistry = new org.eclipse.gef.ui.actions.ActionRegistry();
			for (IAction action : createGlobalActionHandlers(this)) {
				if (action != null && action.getId() != null) {
					actionRegistry.registerAction(action);
				}
			}
			// Delete of the active page's selection (asks first)
			IAction delete = new com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction(this, null);
			if (actionRegistry.getAction(delete.getId()) == null) {
				actionRegistry.registerAction(delete);
			}
			for (java.util.Iterator<?> actions = actionRegistry.getActions(); actions.hasNext();) {
				Object action = actions.next();
				if (action instanceof org.eclipse.gef.ui.actions.SelectionAction) {
					((org.eclipse.gef.ui.actions.SelectionAction) action).setSelectionProvider(getSite().getSelectionProvider());
				}
			}
			IAction print = createPrintAction(this);
			if (print != null && actionRegistry.getAction(print.getId()) == null) {
				actionRegistry.registerAction(print);
			}
			// grid and snapping of the active page's diagram, retargeted by MFMultiEditorContributor
			registerToggle(actionRegistry, org.eclipse.gef.ui.actions.GEFActionConstants.TOGGLE_GRID_VISIBILITY, "Grid",
					org.eclipse.gef.SnapToGrid.PROPERTY_GRID_VISIBLE, org.eclipse.gef.SnapToGrid.PROPERTY_GRID_ENABLED);
			registerToggle(actionRegistry, org.eclipse.gef.ui.actions.GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY,
					"Snap to Geometry", org.eclipse.gef.SnapToGeometry.PROPERTY_SNAP_ENABLED);
			// the model kind's documentation and image export, retargeted by MFMultiEditorContributor
			for (IAction action : new IAction[] { getGenerateModelDocAction(), getExportDiagramImageAction() }) {
				if (action != null && action.getId() != null && actionRegistry.getAction(action.getId()) == null) {
					actionRegistry.registerAction(action);
				}
			}
		}
		return actionRegistry;
	}

	/** A check action switching boolean properties of the active page's viewer on and off. */
	private void registerToggle(org.eclipse.gef.ui.actions.ActionRegistry registry, String id, String text,
			final String... properties) {
		IAction action = new org.eclipse.jface.action.Action(text, IAction.AS_CHECK_BOX) {
			@Override
			public boolean isChecked() {
				MFGraphEditor page = getActiveGraphEditor();
				return page != null && page.getGraphicalViewer() != null
						&& Boolean.TRUE.equals(page.getGraphicalViewer().getProperty(properties[0]));
			}

			@Override
			public void run() {
				MFGraphEditor page = getActiveGraphEditor();
				if (page == null || page.getGraphicalViewer() == null) {
					return;
				}
				Boolean value = Boolean.valueOf(!Boolean.TRUE.equals(page.getGraphicalViewer().getProperty(properties[0])));
				for (String property : properties) {
					page.getGraphicalViewer().setProperty(property, value);
				}
			}
		};
		action.setId(id);
		if (registry.getAction(id) == null) {
			registry.registerAction(action);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class type) {
		if (type == org.eclipse.gef.ui.actions.ActionRegistry.class) {
			return getActionRegistry();
		}
		if (type == CommandStack.class) {
			return getCommandStack();
		}
		if (type == EditDomain.class || type == MFEditDomain.class) {
			return getEditDomain();
		}
		if (type == IMFRootElement.class) {
			return inputModel;
		}
		if (type == com.cyderex.commons.mf.ui.actions.ClipboardManager.class) {
			return getClipboardManager();
		}
		if (type == org.eclipse.ui.views.contentoutline.IContentOutlinePage.class) {
			// one at a time: a new one once the Outline view disposed the last
			if (outline == null || outline.getControl() != null && outline.getControl().isDisposed()) {
				outline = new MFMultiContentOutlinePage(this);
			}
			return outline;
		}
		if (type == org.eclipse.ui.views.properties.IPropertySheetPage.class) {
			return new com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage(this);
		}
		return super.getAdapter(type);
	}

	/** The tabbed properties of the editor are contributed under the editor's id. */
	@Override
	public String getContributorId() {
		return getSite().getId();
	}
}
