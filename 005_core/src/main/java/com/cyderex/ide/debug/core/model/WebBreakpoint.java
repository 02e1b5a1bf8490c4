/*
 * Represents a breakpoint in the Eclipse debug framework. Its data lives in marker attributes: a
 * type name, a step-group name, a location string, two graph-editor paths and a preferred text.
 * The constructor writes these attributes and then calls setMarker, which may run only once and
 * immediately expands the breakpoint into locations. Type and group names are resolved lazily, and
 * only once, against the profile from WebDebugAdapter into an Info snapshot. The resolved group
 * yields one WebDebugLocation per step. Server-side ids come from a hex counter shared by every
 * instance and are recorded in a synchronized per-instance set. Id and adapter providers come from
 * extension points and are cached in static fields.
 */
package com.cyderex.ide.debug.core.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.ExtensionPoints;
import com.cyderex.commons.eclipse.core.resources.MarkerBuilder;
import com.cyderex.commons.eclipse.core.resources.Markers;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.ide.debug.core.WebDebugConstants;
import com.cyderex.rtx.debug.WebDebugAdapter;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IBreakpoint;

public final class WebBreakpoint extends Breakpoint {

  /**
   * Marker attributes.
   */
  public enum MarkerAttribute {
    /**
     * Each string is the key stored in the marker. Changing a key means existing markers no longer
     * supply that attribute, so the getters fall back to their "" defaults.
     */
    TYPE("bkpType"), STEP_GROUP("bkpStgp"), GRAPHEDITOR_PATH("GRAPHEDITOR_PATH"), GRAPHEDITOR_INPUT_PATH(
        "GRAPHEDITOR_INPUT_PATH"), LOCATIONS("LOCATIONS"), PREFERRED_TEXT("preferredText");
    
    public final String attribute;

    private MarkerAttribute(String p_attribute) {
      attribute = p_attribute;
    }
  }

  /**
   * Counter shared by all breakpoints and guarded by the class lock. Starting at -1 makes the
   * first generated server id "0".
   */
  private static int lastManagedId = -1;

  /**
   * The Web breakpoint marker type.
   */
  public static final String MARKER_TYPE = "com.cyderex.ide.debug.core.web.markerType.breakpoint";

  /**
   * Filled by the first lookup that finds a matching provider. While it is null, every call to
   * getWebBreakpointIdProvider scans the extension point again.
   */
  private static IWebBreakpointIdProvider webBreakpointIdProvider;

  /**
   * Utility field to avoid reinitialization.
   */
  private boolean initDone;

  /**
   * Breakpooint identifier.
   */
  private String id;

  /**
   * Breakpooint locations.
   */
  private Set<WebDebugLocation> webDebugLocations;

  /**
   * Breakpoint ids registered on the server for this breakpoint.
   */
  private Set<String> fServerBreakpointIds = Sets.newHashSet();

  /**
   * Created cyderex breakpoint marker preferred text.
   */
  private String fPreferredText;

  /**
   * The breakpoint information. May be null before marker initialization.
   */
  private Info fInfo;

  /**
   * Default constructor is used to instantiate persistent breakpoints.
   */
  public WebBreakpoint() {
  }

  /**
   * Copies every argument into a marker attribute instead of a field, so the getters below read
   * them back through the marker or through Info.
   */
  public WebBreakpoint(IResource p_resource, String p_type, String p_step,
      String p_location, String graphEditorPath, String graphEditorInputPath,
      String preferredText) throws CoreException {
    MarkerBuilder markerBuilder = MarkerBuilder.on(p_resource,
        WebBreakpoint.MARKER_TYPE);
    markerBuilder.attribute(IBreakpoint.ENABLED, true);
    // Tags the marker with the same model id that getModelIdentifier returns, "web.debugModel".
    markerBuilder.attribute(IBreakpoint.ID, getModelIdentifier());
    markerBuilder.attribute(MarkerAttribute.TYPE.attribute, p_type);
    markerBuilder.attribute(MarkerAttribute.STEP_GROUP.attribute, p_step);
    markerBuilder.attribute(MarkerAttribute.LOCATIONS.attribute, p_location);
    markerBuilder.attribute(MarkerAttribute.GRAPHEDITOR_PATH.attribute,
        graphEditorPath);
    markerBuilder.attribute(MarkerAttribute.GRAPHEDITOR_INPUT_PATH.attribute,
        graphEditorInputPath);
    markerBuilder.attribute(MarkerAttribute.PREFERRED_TEXT.attribute,
            preferredText);

    // The built marker goes through setMarker, so a breakpoint created here goes through the same
    // one-time initialization as a persisted one.
    IMarker marker = markerBuilder.build();
    setMarker(marker);
  }

  /**
   * Overridden to check the state.
   */
  @Override
  public void setMarker(IMarker p_marker) throws CoreException {
    // A second call throws IllegalStateException. initDone is set only after super.setMarker
    // returns, so a failing call can be repeated.
    Preconditions.checkState(!initDone);
    super.setMarker(p_marker);
    initDone = true;
    try {
      // Builds the locations eagerly. A failure, such as a missing profile, is only logged
      // together with the Info summary. webDebugLocations then stays null and is rebuilt on the
      // next getWebDebugLocations call.
      getWebDebugLocations();
    } catch (Throwable e) {
      Info info = getInfo();
      Logs.logWarning(e, "Invalid breakpoint information: " + info, null);
    }
  }

  public String getPreferredText() {
      // Throws IllegalStateException until a marker has been set, so this fails before the
      // marker is read.
      Preconditions.checkState(initDone, WebBreakpoint.class.getSimpleName() + " not initialized");
      // Reads the marker on every call, so later attribute changes are seen. Returns "" when the
      // attribute is absent.
      fPreferredText = getMarker().getAttribute(MarkerAttribute.PREFERRED_TEXT.attribute, "");
      return fPreferredText;
  }
  
  public String getModelIdentifier() {
    return "web.debugModel";
  }

  /**
   * Returns the model file where the breakpoint is requested.
   * 
   * @return the model file where the breakpoint is requested.
   */
  public IFile getModelFile() {
    // Null when there is no marker or the project lacks a supported nature. Frozen in Info after
    // the first call.
    return getInfo().modelFile;
  }

  /**
   * Always points to "Model.wr" at the root of the project that owns the marker's resource,
   * whether or not that file exists.
   */
  private IFile retrieveModelFile() {
    if (getMarker() == null)
      return null;
    IProject project = getMarker().getResource().getProject();
    if (!WebDebugConstants.SUPPORTED_PROJECT_NATURES_PREDICATE.apply(project)) {
      return null;
    }
    return project.getFile("Model.wr");
  }

  /**
   * Returns the location written in breakpoint, maybe the empty string after
   * marker initialization, but cannot be null.
   * 
   * @return the breakpoint location or empty string.
   */
  public String getLocation() {
    return Strings.nullToEmpty(getInfo().location);
  }

  /**
   * The breakpoint type or null, could be null when it is invalid or is not
   * found in the loaded configuration.
   * 
   * @return the breakpoint type or null when it is invalid.
   */
  public ILocationType getType() {
    return getInfo().type;
  }

  /**
   * The breakpoint group or null, could be null when it is invalid or is not
   * found in the loaded configuration.
   * 
   * @return the breakpoint group or null when it is invalid.
   */
  public ILocationStepGroup getGroup() {
    return getInfo().group;
  }

  /**
   * Built once and then reused, even when the result is an empty set. Callers get the internal
   * set, not a copy.
   */
  public Set<WebDebugLocation> getWebDebugLocations() {
    if (webDebugLocations == null) {
      webDebugLocations = buildWebDebugLocations();
    }
    return webDebugLocations;
  }

  /**
   * Breakpoint info.
   */
  private Info getInfo() {
    // Computed once. Later changes to the marker attributes do not alter the file, location, type
    // or group reported by the getters that rely on Info.
    if (fInfo == null) {
      fInfo = createInfo();
    }
    return fInfo;
  }

  /**
   * Resolves the type by exact name among the profile's location types, then resolves the group by
   * name within that type only. For example, a marker with bkpType "X" that is absent from the
   * profile leaves both type and group null, and only a warning is logged.
   */
  private Info createInfo() {
    IFile modelFile = retrieveModelFile();
    String location = getMarker().getAttribute(
        MarkerAttribute.LOCATIONS.attribute, "");
    String typeName = getMarker().getAttribute(MarkerAttribute.TYPE.attribute,
        "");
    ILocationType type = null;
    try {
      // The profile returns untyped elements, so each one is cast before its name is compared.
      for (Object typeObj : WebDebugAdapter.getProfile().getLocationTypes()) {
        ILocationType t = (ILocationType) typeObj;
        if (t.name().equals(typeName)) {
          type = t;
          break;
        }
      }
    } catch (Throwable e) {
      Logs.logWarning(e, "Cannot compute location type for " + typeName, null);
    }
    String groupName = getMarker().getAttribute(
        MarkerAttribute.STEP_GROUP.attribute, "");
    ILocationStepGroup group = null;
    try {
      // The group search is skipped when the type is unresolved, so group can be non-null only if
      // type is.
      if (type != null) {
        for (Object groupObj : type.getStepGroups()) {
          ILocationStepGroup g = (ILocationStepGroup) groupObj;
          if (groupName.equals(g.name()) ) {
            group = g;
            break;
          }
        }
      }
    } catch (Throwable e) {
      Logs.logWarning(e, "Cannot compute location step group for " + groupName
          + " of type " + typeName, null);
    }
    return new Info(modelFile, location, typeName, type, groupName, group);
  }

  /**
   * Immutable snapshot of the marker data. The raw type and group names are kept even when
   * resolution failed, so logs can still show what the marker asked for.
   */
  private final static class Info {

    final IFile modelFile;

    final String location;

    final String typeName;

    final ILocationType type;

    final String groupName;

    final ILocationStepGroup group;

    private Info(IFile modelFile, String location, String typeName,
        ILocationType type, String groupName, ILocationStepGroup group) {
      super();
      this.modelFile = modelFile;
      this.location = location;
      this.typeName = typeName;
      this.type = type;
      this.groupName = groupName;
      this.group = group;
    }

    @Override
    public String toString() {
      // Appends "-NULL" to a name that did not resolve, for example "F=null L= T=X-NULL G=g-NULL".
      return "F=" + modelFile + " L=" + location + " T=" + typeName
          + (type == null ? "-NULL" : "") + " G=" + groupName
          + (group == null ? "-NULL" : "");
    }
  }

  /**
   * Resolves the type and group again from Info's names. Unlike createInfo, it lets profile
   * exceptions propagate to the caller. It returns an empty set when no group resolves.
   */
  private Set<WebDebugLocation> buildWebDebugLocations() {
    Set<WebDebugLocation> set = Sets.newHashSet();

    Info info = getInfo();

    ILocationType type = null;
    for (Object typeObj : WebDebugAdapter.getProfile().getLocationTypes()) {
      ILocationType t = (ILocationType) typeObj;
      if (t.name().equals(info.typeName)) {
        type = t;
        break;
      }
    }
    ILocationStepGroup group = null;
    if (type != null) {
      for (Object groupObj : type.getStepGroups()) {
        ILocationStepGroup g = (ILocationStepGroup) groupObj;
        if (g.name().equals(info.groupName)) {
          group = g;
          break;
        }
      }
    }

    if (group == null) {
      return set;
    }

    // One location is created per step. A step whose cast or construction throws is dropped. A
    // null model file makes the WebDebugLocation null check throw for every step, so the set ends
    // up empty.
    for (Object item : group.getSteps()) {
      try {
        IDistinctStep s = (IDistinctStep) item;
        WebDebugLocation webDebugLocation = new WebDebugLocation(info.modelFile, type,
            group, s, info.location);
        set.add(webDebugLocation);
      } catch (Throwable e) {
      }
    }
    return set;
  }

  public String getGraphEditorPath() {
      // Returns "" when the marker has no graph editor path.
      return getMarker().getAttribute(MarkerAttribute.GRAPHEDITOR_PATH.attribute, "");
  }

  public String getGraphEditorInputPath() {
      // Returns "" when the attribute is absent.
      return getMarker().getAttribute(
                MarkerAttribute.GRAPHEDITOR_INPUT_PATH.attribute, "");
  }

  /**
   * Cached after the first computation. toString reads the field directly, so it prints "null"
   * until getId has run.
   */
  public String getId() {
    if (id == null) {
      id = computeId();
    }
    return id;
  }

  private String computeId() {
    Preconditions.checkState(initDone, WebBreakpoint.class.getSimpleName() + " not initialized");
    StringBuilder sb = new StringBuilder();
    sb.append(getModelFile() + "$");
    sb.append("[");
    sb.append(getType().name());
    sb.append(",");
    sb.append(getGroup().name());
    sb.append(",");
    sb.append(getLocation());
    sb.append("]");
    return sb.toString();
  }

  @Override
  public String toString() {
    // Uses the cached id field and does not trigger computeId.
    return WebBreakpoint.class.getSimpleName() + ":" + id;
  }

  /**
   * Returns "" when Markers.toString fails, after logging the CoreException.
   */
  public static final String getMarkerToString(IMarker marker) {
    try {
      return Markers.toString(marker);
    } catch (CoreException e) {
      Logs.logError(e, null, null);
    }
    return "";
  }

  /**
   * Takes the next value of the shared counter in hex, under the class lock. For example, a
   * counter at 9 yields "a". The id is then registered in this breakpoint's set under the set's
   * own lock. The two locks are never held together.
   */
  String generateNewServerBreakpointId() throws DebugException {
    Preconditions.checkState(initDone, WebBreakpoint.class.getSimpleName()
        + " not initialized");
    String id;
    synchronized (WebBreakpoint.class) {
      id = Integer.toString(++lastManagedId, 16);
    }
    synchronized (fServerBreakpointIds) {
      // An id already present in the set makes the call throw DebugException instead of
      // registering it twice.
      if (fServerBreakpointIds.contains(id)) {
        throw new DebugException(Statuses.getErrorStatus(null,
            "Runtime breakpoint ids already registered: id=" + id, null));
      }
      fServerBreakpointIds.add(id);
    }
    return id;
  }

  /**
   * Reads under the same lock that generateNewServerBreakpointId uses for adding.
   */
  boolean containsServerBreakpointId(String serverBreakpointId) {
    Preconditions.checkState(initDone, WebBreakpoint.class.getSimpleName()
        + " not initialized");
    synchronized (fServerBreakpointIds) {
      return fServerBreakpointIds.contains(serverBreakpointId);
    }
  }

  /**
   * Returns a copy taken under the lock, so callers can iterate while ids are being added or
   * cleared.
   */
  Iterable<String> getAllServerBrakpointIds() {
    Preconditions.checkState(initDone, WebBreakpoint.class.getSimpleName()
        + " not initialized");
    synchronized (fServerBreakpointIds) {
      return Sets.newHashSet(fServerBreakpointIds);
    }
  }

  /**
   * Clears only this breakpoint's ids. The shared counter keeps increasing, so later ids do not
   * restart at "0".
   */
  void clearServerBreakpointIds() {
    Preconditions.checkState(initDone, WebBreakpoint.class.getSimpleName()
        + " not initialized");
    synchronized (fServerBreakpointIds) {
      fServerBreakpointIds.clear();
    }
  }

  /**
   * The extension provider takes precedence. Next, a Supplier request yields the location string
   * from Info. Anything else goes to the Eclipse default.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public final Object getAdapter(Class p_adapter) {
    IWebDebugAdapaterProvider provider = WebDebugElement.getWebDebugCoreAdapater();
    Object result = provider == null ? null : provider.getAdapter(
        p_adapter, this);
    if (result != null) {
      return result;
    }
    if (Supplier.class == p_adapter) {
      return Suppliers.ofInstance(getInfo().location);
    }
    return super.getAdapter(p_adapter);
  }

  /**
   * Returns null when there is no model file or no provider. Otherwise it delegates to the
   * provider with the model file's project.
   */
  static String computeLocation(String item, IFile modelFile) {
    String l = null;
    if (modelFile != null && getWebBreakpointIdProvider() != null) {
      l = getWebBreakpointIdProvider().computeLocation(item,
          modelFile.getProject());
    }
    return l;
  }

  /**
   * Never returns null: a missing model file, a missing provider or a null provider result all
   * give an empty set.
   */
  static Iterable<String> computeItems(String location, IFile modelFile) {
    Iterable<String> items = null;
    if (modelFile != null && getWebBreakpointIdProvider() != null) {
      items = getWebBreakpointIdProvider().computeItems(location,
          modelFile.getProject());
    }
    if (items == null) {
      items = Collections.emptySet();
    }
    return items;
  }

  /**
   * Instantiates every contribution. It keeps only the first one whose model id is
   * "web.debugModel". A second match fails checkState, and the catch below logs it while keeping
   * the first provider.
   */
  private static final IWebBreakpointIdProvider getWebBreakpointIdProvider() {
    if (webBreakpointIdProvider == null) {
      for (IConfigurationElement elem : ExtensionPoints.getConfigurationElements(
					"com.cyderex.ide.debug.core.webBreakpointIdProvider", "provider", null)) {
			try {
				IWebBreakpointIdProvider provider = (IWebBreakpointIdProvider) elem
						.createExecutableExtension("class");
				if ("web.debugModel".equals(provider.getModelIdentifier())) {
					Preconditions.checkState(webBreakpointIdProvider == null,
							"Provider duplicated for debug model id web.debugModel");
					webBreakpointIdProvider = provider;
				}
			} catch (Throwable e) {
				Logs.logError(e, null, null);
			}
      }
    }
    // When nothing was found, this warning is logged on every call, because the lookup is
    // repeated.
    if (webBreakpointIdProvider == null) {
      Logs.logWarning(null, "Provider not found for debug model id web.debugModel", null);
    }
    return webBreakpointIdProvider;
  }
}
