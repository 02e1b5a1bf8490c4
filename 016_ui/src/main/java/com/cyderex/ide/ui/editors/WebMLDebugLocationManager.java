/*
 * Links Web debug breakpoints and currently executing locations to the graph editors of a model
 * file, and builds the breakpoint entries of the diagram context menu. Breakpoints come from the
 * Eclipse breakpoint manager under the identifier returned by getModelIdentifier. They are
 * filtered by model file and then mapped either to edit parts, through each graph viewer's
 * edit-part registry, or to layer info records. Executing locations come from the shared manager
 * held by WebMLDebugElementListener, and getBookmarksLocations merges them with breakpoint
 * locations. computeLocation and computeItems convert between item ids and locations written as
 * id('...').
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer.MFDebugLocationLayerInfo;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer.MFDebugLocationLayerInfoSet;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.ide.debug.core.model.IWebBreakpointIdProvider;
import com.cyderex.ide.debug.core.model.WebBreakpoint;
import com.cyderex.ide.debug.core.model.WebDebugLocation;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.WRIdProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.ToggleBreakpointAction;
import com.cyderex.rtx.debug.LocationType;
import com.cyderex.rtx.debug.StepGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IFileEditorInput;

public final class WebMLDebugLocationManager implements IMFDebugLocationManager,
		IWebBreakpointIdProvider {

	/**
	 * Set by setSelectedWebLocation and only stored and returned; the cast there makes any
	 * non-null value that is not a WebDebugLocation throw ClassCastException.
	 */
	private WebDebugLocation selectedWebLocation;

	/**
	 * Estrae gli edit part del graphEditor multiEditor relativi al breakpoint
	 * breakpoint.
	 * 
	 * @param breakpoint
	 *            il breakpoint corrente
	 * @param multiEditor
	 *            il multi-editor corrente
	 * @return gli edit part del graphEditor multiEditor relativi al breakpoint
	 *         breakpoint, se esiste
	 */
	public final Collection<GraphicalEditPart> extractEditParts(
			IBreakpoint breakpoint, MFMultiEditor multiEditor) {
		// Holds at most one edit part. It stays empty when the breakpoint is not a WebBreakpoint,
		// belongs to another model file, or its element has no edit part.
		Collection<GraphicalEditPart> editParts = new HashSet<GraphicalEditPart>();
		if (breakpoint instanceof WebBreakpoint) {
			try {
				final WebBreakpoint wbkp = (WebBreakpoint) breakpoint;
				final IMFRootElement inputModel = multiEditor.getInputModel();
				IFile modelFile = MFPlugin.getDefault().getFile(inputModel);
				if (modelFile != null && modelFile.equals(wbkp.getModelFile())) {
					// The breakpoint's graph editor path selects the diagram, and its location
					// then selects the element shown inside that diagram.
					IMFElement graphEditorElement = inputModel
							.selectSingleElement(wbkp.getGraphEditorPath());
					final MFGraphEditor graphEditor = multiEditor
							.getEditor(graphEditorElement);
					final IMFElement element = inputModel
							.selectSingleElement(wbkp.getLocation());
					final GraphicalEditPart editPart = (GraphicalEditPart) graphEditor
							.getGraphicalViewer().getEditPartRegistry()
							.get(element);
					if (editPart != null) {
						editParts.add(editPart);
					}
				}
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
		}
		return editParts;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager#isAvailableFor(com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	public boolean isAvailableFor(MFGraphEditor graphEditor) {
		// Only these three editor classes take part in breakpoint display and bookmark lookup.
		if (!(graphEditor instanceof SiteViewEditor)
				&& !(graphEditor instanceof ServiceViewEditor)
				&& !(graphEditor instanceof DefinitionsEditor)) {
			return false;
		}
		return true;
	}

	/**
	 * Controlla se esiste un'associazione puntuale di un breakpoint con l'edit
	 * part well-formed child
	 * 
	 * @param child
	 *            l'edit part child e' da considerarsi well-formed
	 * @return l'esistenza di un'associazione puntuale di un breakpoint con
	 *         l'edit part well-formed child
	 */
	public boolean hasBookmarks(EditPart child) {
		try {
			// A model that is not an IMFElement throws ClassCastException, which the catch below
			// turns into false.
			IMFElement element = (IMFElement) child.getModel();
			if (element == null) {
				return false;
			}
			IFile modelFile = MFPlugin.getDefault().getFile(
					element.getRootElement());
			if (modelFile == null) {
				return false;
			}
			// Passing the element's XPath puts getBookmarksLocations into search mode, so the
			// result is either that single location or empty.
			Collection<String> locations = getBookmarksLocations(modelFile,
					element.getXPath());
			return !locations.isEmpty();
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return false;
		}
	}

	/**
	 * Restituisce gli edit part con associazioni puntuali di breakpoint
	 * 
	 * @param multiEditor
	 *            il multi editor corrente
	 * @return gli edit part con associazioni puntuali di breakpoint
	 */
	public Collection<EditPart> getEditPartsWithBookmarks(
			MFMultiEditor multiEditor) {
		final Collection<EditPart> editParts = Sets.newHashSet();
		try {
			IMFRootElement inputModel = multiEditor.getInputModel();
			if (inputModel == null) {
				return editParts;
			}
			IFile modelFile = MFPlugin.getDefault().getFile(inputModel);
			if (modelFile == null) {
				return editParts;
			}
			// A null location asks for every executing and breakpoint location of the file.
			Collection<String> locations = getBookmarksLocations(modelFile,
					null);
			if (locations == null || locations.isEmpty()) {
				return editParts;
			}
			// The editors are filtered once, before the loop, so each location is checked only
			// against breakpoint-capable diagrams.
			final List<MFGraphEditor> graphEditors = Lists.newArrayList();
			for (MFGraphEditor graphEditor : multiEditor.getGraphEditorList()) {
				if (isAvailableFor(graphEditor)) {
					graphEditors.add(graphEditor);
				}
			}
			for (final String loc : locations) {

				// Locations that no longer resolve in the model are skipped.
				IMFElement element = inputModel.selectSingleElement(loc);
				if (element == null) {
					continue;
				}

				for (MFGraphEditor graphEditor : graphEditors) {
					// Only editors whose selection handler reports the element as belonging to
					// them are searched. An element that belongs to several editors therefore adds
					// one edit part from each.
					if (!graphEditor.getSelectionHandler().belongsTo(element,
							graphEditor)) {
						continue;
					}
					EditPart editPart = (EditPart) graphEditor
							.getGraphicalViewer().getEditPartRegistry()
							.get(element);
					if (editPart != null) {
						editParts.add(editPart);
					}
				}
			}
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
		return editParts;
	}

	/**
	 * Works in two modes. With a null locationToFind it returns the union of the file's executing
	 * locations and its non-empty breakpoint locations. Otherwise it returns a singleton of
	 * locationToFind if either source holds it, and an empty set if not. Example: executing {a},
	 * breakpoints {b}; null gives {a, b}, "b" gives {b}, "c" gives {}.
	 */
	private final Collection<String> getBookmarksLocations(IFile modelFile,
			String locationToFind) {
		Collection<String> locations = Sets.newHashSet();
		try {
			Collection<String> modelLocations = WebMLDebugElementListener.EXECUTING_DEBUG_LOCATION_MANAGER
					.getModelExecutingLocationsByFile(modelFile);

			if (locationToFind == null) {
				locations.addAll(modelLocations);
			} else if (modelLocations.contains(locationToFind)) {
				return Collections.singleton(locationToFind);
			}

			IBreakpoint[] breakpoints = DebugPlugin.getDefault()
					.getBreakpointManager()
					.getBreakpoints(getModelIdentifier());
			if (breakpoints != null && breakpoints.length > 0) {
				for (IBreakpoint bkp : breakpoints) {
					// Every breakpoint under this model identifier is cast to WebBreakpoint. A
					// failed cast is caught below, which leaves a partial set in collect mode and
					// an empty set in search mode.
					final WebBreakpoint wbkp = (WebBreakpoint) bkp;
					if (!modelFile.equals(wbkp.getModelFile())) {
						continue;
					}
					final String loc = wbkp.getLocation();
					if (!Strings.isNullOrEmpty(loc)) {
						if (locationToFind == null) {
							locations.add(loc);
						} else if (locationToFind.equals(loc)) {
							return Collections.singleton(locationToFind);
						}
					}
				}
			}
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
		// Reaching this point in search mode means no source matched or a failure was logged.
		if (locationToFind != null) {
			return Collections.emptySet();
		}
		return locations;
	}

	/**
	 * Uses the same identifier that the breakpoint lookups in this class use.
	 */
	public String getBreakpointModelIdentifier() {
		return getModelIdentifier();
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager#contributeToMenu(com.cyderex.commons.mf.ui.editors.MFGraphEditor,
	 *      org.eclipse.jface.action.IMenuManager,
	 *      org.eclipse.draw2d.geometry.Point)
	 */
	public void contributeToMenu(MFGraphEditor graphEditor, IMenuManager menu,
			Point location) {

		if (graphEditor == null) {
			return;
		}

		IMFElement graphEditorInputElement = graphEditor
				.getGraphEditorInputElement();

		// Breakpoint menus are offered only for diagrams of site views, service views and generic
		// module definitions.
		if (!(graphEditorInputElement instanceof ISiteView)
				&& !(graphEditorInputElement instanceof IServiceView)
				&& !(graphEditorInputElement instanceof IGenericModuleDefinition)) {
			return;
		}

		// The element comes from the workbench window's current selection, not from the clicked
		// point. The point is only handed on to the actions.
		final ISelection selection = graphEditor.getSite().getWorkbenchWindow()
				.getSelectionService().getSelection();
		IMFElement elem = SelectionHelper.getModelElement(selection, true);
		if (elem == null) {
			return;
		}

		final List<ToggleBreakpointAction> actions = computeActions(elem,
				graphEditor);
		if (actions == null || actions.isEmpty()) {
			return;
		}
		// The actions go into a "Breakpoints" submenu appended to the breakpoint menu group.
		addSubMenu("Breakpoints", actions, menu, location, selection,
				"com.cyderex.mf.ui.group.breakpoint");
	}

	/**
	 * Returns null when the element is a module with a content definition, when it matches no
	 * location type, or when no info set is available. Otherwise it returns one toggle action per
	 * step group of each matching type.
	 */
	private List<ToggleBreakpointAction> computeActions(IMFElement elem,
			MFGraphEditor graphEditor) {
		List<ILocationType> availableTypes = new ArrayList<ILocationType>();
		// PAGE
		if (elem instanceof IPage && ((IPage) elem).isTopLevel()) {
			availableTypes.add(LocationType.PAGE);
		}
		// MODULE
		if (elem instanceof IModule
				&& ((IModule) elem).getDefinition() instanceof IContentModuleDefinition) {
			return null;
		}
		// COMPONENT_OPERATION
		if (elem instanceof IPluginComponent) {
			if (elem instanceof IViewComponent) {
				availableTypes.add(LocationType.VIEW_COMPONENT);
			} else if (elem instanceof IOperation) {
				availableTypes.add(LocationType.OPERATION);
			} else {
				// A plugin component that is neither a view component nor an operation throws
				// here, and contributeToMenu does not catch it.
				throw new RuntimeException();
			}
		}
		// JOB
		if (elem instanceof IJob) {
			availableTypes.add(LocationType.JOB);
		}
		// OPERATION_MODULE
		if (elem instanceof IActionDefinition) {
			availableTypes.add(LocationType.OPERATION_MODULE);
		}
		// LINK
		if (elem instanceof IParameterFlow) {
			availableTypes.add(LocationType.LINK);
		}
		// If no type matched, there is no submenu.
		if (availableTypes == null || availableTypes.isEmpty()) {
			return null;
		}

		MFDebugLocationLayerInfoSet debugLocationLayerInfoSet = getDebugLocationLayerInfoSet(
				graphEditor.getMultiEditor());
		if (debugLocationLayerInfoSet == null) {
			return null;
		}

		final List<ToggleBreakpointAction> actions = new ArrayList<ToggleBreakpointAction>();
		// Breakpoint infos are keyed by the element's XPath together with type and step names.
		String location = elem.getXPath();

		for (ILocationType type : availableTypes) {
			String typeName = type.name();
			for (Object groupObj : type.getStepGroups()) {
				ILocationStepGroup group = (ILocationStepGroup) groupObj;
				String groupName = group.name();
				// Holds the first step info found in this group. Later steps of the group are
				// checked against it.
				MFDebugLocationLayerInfo aDebugLocationLayerInfo = null;
				for (Object stepObj : group.getSteps()) {
					IDistinctStep step = (IDistinctStep) stepObj;
					String stepName = step.name();
					MFDebugLocationLayerInfo info = debugLocationLayerInfoSet
							.getInfo(location, typeName, stepName);
					if (info != null && aDebugLocationLayerInfo == null) {
						aDebugLocationLayerInfo = info;
						continue;
					}
					// This is true whenever no reference info exists yet, so steps are skipped
					// until the first info is found. Example: for steps S1, S2, S3 with info only
					// for S2, S1 is skipped, S2 becomes the reference, and S3 is logged as
					// missing.
					if (info == null && aDebugLocationLayerInfo == null
							|| aDebugLocationLayerInfo == null) {
						continue;
					}
					if (info == null) {
						Logs.logError(MFDebugLocationLayerInfo.class
								.getSimpleName()
								+ " not found for location="
								+ location
								+ " type="
								+ typeName
								+ " step=" + stepName, WRUIPlugin.getDefault()
								.getBundle());
					} else {
						// Steps of one group are expected to share the same enabled state, and a
						// mismatch is only logged.
						if (!ObjectUtils.equals(info.enabledBreakpoint,
								aDebugLocationLayerInfo.enabledBreakpoint)) {
							Logs.logError("Invalid enable breakpoint state for "
									+ MFDebugLocationLayerInfo.class
											.getSimpleName()

									+ " not found for location="
									+ location
									+ " type="
									+ typeName
									+ " step="
									+ stepName
									+ "; "
									+ info.enabledBreakpoint
									+ " instead of "
									+ aDebugLocationLayerInfo.enabledBreakpoint,
									WRUIPlugin.getDefault().getBundle());
						}
					}
				}
				// The second argument is true when some step of the group has info. The third is
				// true only when that first info's enabledBreakpoint is Boolean.TRUE.
				ToggleBreakpointAction action = new ToggleBreakpointAction(
						graphEditor,
						aDebugLocationLayerInfo != null? true: false,
								aDebugLocationLayerInfo != null && Boolean.TRUE.equals(aDebugLocationLayerInfo.enabledBreakpoint)? true: false,
										typeName, groupName
						);
				// The group description is used as the label, description and tooltip alike.
				String label = group.getDescription();
				action.setText(label);
				action.setDescription(action.getText());
				action.setToolTipText(action.getText());
				actions.add(action);
			}
		}
		return actions;
	}

	/**
	 * Maps step group names to BEGIN or END execution. Any group not listed here gets a null
	 * execution type.
	 */
	private final static Map<String, ExecutionType> EXECUTION_TYPE_BY_STEP_GROUP_NAME;

	static {
		Map<String, ExecutionType> temp = Maps.newHashMap();
		temp.put(StepGroup.EXECUTE.name(), ExecutionType.BEGIN);
		temp.put(StepGroup.RESULT.name(), ExecutionType.END);
		temp.put(StepGroup.PAGE_EXECUTE.name(), ExecutionType.BEGIN);
		temp.put(StepGroup.PAGE_RESULT.name(), ExecutionType.END);
		EXECUTION_TYPE_BY_STEP_GROUP_NAME = Collections.unmodifiableMap(temp);
	}

	private static void addSubMenu(String label,
			List<ToggleBreakpointAction> actions, IMenuManager menu,
			Point location, ISelection selection, String groupName) {
		for (Iterator<ToggleBreakpointAction> i = actions.iterator(); i
				.hasNext();) {
			ToggleBreakpointAction action = i.next();
			// update runs before isEnabled so enablement reflects the current selection and
			// breakpoint state.
			action.update();
			action.setLocation(location);
			// Disabled actions are removed through the iterator, which changes the caller's list,
			// unless the test flag keeps them.
			if (action.isEnabled()
					|| AbstractContextMenuContributor.DISABLE_TEST_ENABLED) {
				continue;
			} else {
				i.remove();
			}
		}
		// When every action was removed, no empty submenu is added.
		if (actions.isEmpty()) {
			return;
		}
		MenuManager subMenu = new MenuManager(label);
		for (LazySelectionAction action : actions) {
			subMenu.add(action);
		}
		menu.appendToGroup(groupName, subMenu);
	}

	/**
	 * Never returns null. A non-file editor input yields an empty set.
	 */
	public MFDebugLocationLayerInfoSet getDebugLocationLayerInfoSet(
			MFMultiEditor multiEditor) {
		MFDebugLocationLayerInfoSet debugLocationLayerInfoSet = new MFDebugLocationLayerInfoSet();
		IFile modelFile = null;
		if (multiEditor.getEditorInput() instanceof IFileEditorInput) {
			modelFile = ((IFileEditorInput) multiEditor.getEditorInput())
					.getFile();
		}
		if (modelFile == null) {
			return debugLocationLayerInfoSet;
		}

		IBreakpoint[] breakpoints = DebugPlugin.getDefault()
				.getBreakpointManager()
				.getBreakpoints(getModelIdentifier());
		if (breakpoints != null && breakpoints.length > 0) {
			for (IBreakpoint bkp : breakpoints) {
				// This cast is not caught here, so a breakpoint of another class under the same
				// identifier would throw ClassCastException to the caller.
				final WebBreakpoint wbkp = (WebBreakpoint) bkp;
				if (!modelFile.equals(wbkp.getModelFile())) {
					continue;
				}
				// One breakpoint can cover several web debug locations, and each one becomes its
				// own info.
				Set<MFDebugLocationLayerInfo> set = buildMFDebugLocationLayerInfoSetFor(wbkp);
				for (MFDebugLocationLayerInfo debugLocationLayerInfo : set) {
					debugLocationLayerInfoSet
							.addMFDebugLocationLayerInfo(debugLocationLayerInfo);
				}
			}
		}
		return debugLocationLayerInfoSet;
	}

	private final static Set<MFDebugLocationLayerInfo> buildMFDebugLocationLayerInfoSetFor(
			WebBreakpoint wbkp) {
		// Defaults to enabled when reading the marker state throws CoreException.
		boolean enabled = true;
		try {
			enabled = wbkp.isEnabled();
		} catch (CoreException e) {
		}

		Set<MFDebugLocationLayerInfo> set = Sets.newHashSet();
		Set<WebDebugLocation> webDebugLocations = wbkp.getWebDebugLocations();
		for (WebDebugLocation webDebugLocation : webDebugLocations) {
			MFDebugLocationLayerInfo debugLocationLayerInfo = buildMFDebugLocationLayerInfoFor(
					webDebugLocation, Boolean.valueOf(enabled));
			set.add(debugLocationLayerInfo);
		}
		return set;
	}

	/**
	 * Passes a null enabled state. Only infos built from breakpoints carry TRUE or FALSE, so
	 * computeActions treats these as not enabled.
	 */
	public final static MFDebugLocationLayerInfo buildMFDebugLocationLayerInfoFor(
			WebDebugLocation webDebugLocation) {
		return buildMFDebugLocationLayerInfoFor(webDebugLocation, null);
	}

	private final static MFDebugLocationLayerInfo buildMFDebugLocationLayerInfoFor(
			WebDebugLocation webDebugLocation, Boolean enabled) {
		// A missing type, group or step becomes an empty string, and a missing group also gives a
		// null execution type.
		ILocationType type = webDebugLocation.type;
		ILocationStepGroup group = webDebugLocation.group;
		IDistinctStep step = webDebugLocation.step;
		MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType executionType = getExecutionType(group != null ? group
				.name() : null);
		// Argument order: location, step description, type name, group name, group description,
		// step name, enabled state, execution type.
		MFDebugLocationLayer.MFDebugLocationLayerInfo debugLocationLayerInfo = new MFDebugLocationLayer.MFDebugLocationLayerInfo(
				webDebugLocation.location, step != null ? step
						.getDescription() : "", type != null ? type.name()
						: "", group != null ? group.name() : "",
				group != null ? group.getDescription() : "", step != null ? step
						.name() : "", enabled, executionType);
		return debugLocationLayerInfo;
	}

	public void setSelectedWebLocation(Object webLocation) {
		selectedWebLocation = (WebDebugLocation) webLocation;
	}

	public Object getSelectedWebLocation() {
		return selectedWebLocation;
	}

	/**
	 * Returns null for a null or empty name and for names absent from the map; for example, the
	 * name of StepGroup.RESULT maps to END.
	 */
	public final static ExecutionType getExecutionType(String groupName) {
		if (Strings.isNullOrEmpty(groupName)) {
			return null;
		}
		return EXECUTION_TYPE_BY_STEP_GROUP_NAME.get(groupName);
	}

	public String getModelIdentifier() {
		// Used both for breakpoint manager lookups and as the breakpoint model identifier.
		return "web.debugModel";
	}

	/**
	 * Returns null for a null or inaccessible project, or when the item has no full id. Otherwise
	 * a full id x1 gives id('x1').
	 */
	public String computeLocation(String item, IProject project) {
		if (project == null || !project.isAccessible()) {
			return null;
		}
		String fullId = WRIdProvider.findFullId(item, project);
		if (fullId == null) {
			return null;
		}
		return (new StringBuilder()).append("id('").append(fullId).append(
				"')").toString();
	}

	public Iterable<String> computeItems(String location, IProject project) {
		// The model is read from Model.wr at the project root, and project must not be null.
		IMFRootElement rootElement = MFPlugin.getDefault().getModel(
				project.getFile("Model.wr"));
		String fullId = null;
		try {
			// Strips the four leading characters id(' and the two trailing ') that computeLocation
			// adds, so id('x1') gives x1. A shorter string throws, which is ignored and leaves
			// fullId null.
			fullId = location.substring(4, location.length() - 2);
		} catch (Throwable e) {
			// ignore;
		}
		if (rootElement != null) {
			IMFElement element = rootElement != null ? rootElement
					.selectSingleElement(location) : null;
			if (element != null) {
				// When the location resolves in the model, the element's id attribute must equal
				// the extracted id, or a RuntimeException is thrown.
				String fullId2 = element.valueOf("@id");
				if (!fullId2.equals(fullId)) {
					throw new RuntimeException(
							(new StringBuilder()).append(
									"Invalid id: found ").append(
									fullId).append(
									" instead of ").append(
									fullId2).toString());
				}
			}
		}
		// A location that could not be parsed yields no items.
		if (fullId == null) {
			return Collections.emptySet();
		}
		return WRIdProvider.findRtxIds(fullId, project);
	}

}
