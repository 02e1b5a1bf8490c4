/*
 * Renames elements of an imported model and rewrites every attribute that refers to them by id,
 * acting as the clipboard context for the import. The constructor runs initMaps once. It scans the
 * target root for id-ref attributes, derivation queries, layout events, parameter bindings and
 * plugin properties. For each id that is a key of the old-to-new map and exists in the target, it
 * records which attributes mention that id and how the id sits inside their values. Later, a
 * registerFullId call whose id has a new id renames the target element and replays those records
 * through replace, also fixing layout events and selector expressions. Each change is logged as a
 * ReplaceIdInfo holding its old and new value.
 */
package com.cyderex.ide.model;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.commons.mf.SubProgressMonitorManager;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.SelectionExpressionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubEventType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * The maps are filled once, in the constructor, and read by every later registerFullId call. The
 * old-to-new map is fixed at construction, so an id that is not one of its keys is neither
 * registered nor renamed.
 */
public final class WRImportMultiFileProjectContext
		implements ClipboardContext, ComponentPropertiesRegister.IComponentPropertiesRegisterListener {

	/**
	 * Tags each registration path that reaches registerAttribute. checkDuplicates selects which
	 * codes are printed with their counters in the debug report at the end of initMaps.
	 */
	private static enum RegistrationAttributeCode {
		InitMaps(true), Coupling1(false), Coupling2(false), Coupling3(false),
		Coupling4(false), Coupling5(false), Coupling6(false), Property1(true),
		Property2(true), DerivationQuery(true);
		private final boolean checkDuplicates;

		private RegistrationAttributeCode(boolean checkDuplicates) {
			this.checkDuplicates = checkDuplicates;
		}
	}
	/**
	 * Model being renamed. Every id lookup, registration check and attribute rewrite in this class
	 * works on it.
	 */
	private final IMFRootElement targetRootElement;
	private final IProject fProject;
	private final LinkParametersProvider linkParametersProvider = new LinkParametersProvider();

	/**
	 * Computed once, in the constructor, from the root element.
	 */
	private final IProject[] referencedProjects;
	/**
	 * Maps an old id to the keys of infoKey2MapInfoExtended for the attributes that reference it.
	 * replaceId walks this set to know which attributes to rewrite.
	 */
	private final Map<String /* idRef */, Set<String> /* infoKeys */> idRef2InfoKeys = Maps
			.newHashMap();
	/**
	 * Holds one descriptor per key. The key does not contain the referenced id, so one descriptor
	 * serves every id registered for the same element, attribute and embedding.
	 */
	private final Map<String /* info key */, MapInfoExtended> infoKey2MapInfoExtended = Maps
			.newHashMap();

	/**
	 * Maintained only through notifyCreatedElement and notifyUnCreatedElement.
	 */
	private final Set<IMFElement> createdElements = Sets.newHashSet();

	/**
	 * Append-only log of every attribute write made by replaceId, replace and
	 * replaceIdForSelector, in the order the writes happen.
	 */
	private final List<ReplaceIdInfo> replaceIdInfoList = Lists
			.newArrayList();

	/**
	 * Read-only view of the caller's map rather than a copy, so later changes the caller makes are
	 * visible here. registerAttribute ignores any id that is not a key.
	 */
	private final Map<String, String> oldId2newIdMap;
	/**
	 * Caches QName objects by qualified name for getQNameFor.
	 */
	private final Map<String, QName> qNamesCache = Maps.newHashMap();
	/**
	 * Filled in the third phase of initMaps with plugin components that are neither reserved, nor
	 * renamed, nor locally referencing. None of their properties or bindings are registered.
	 */
	final Set<IPluginComponent<?>> skippedPluginComponents = Sets.newHashSet();
	private final ComponentsProjectType componentsProjectType;
	/**
	 * registerUnitParameterDep overwrites each reserved inner name with this whole string.
	 * SPLITTER_TEMP then splits on any of its three characters, so each reserved name becomes a
	 * break between tokens.
	 */
	private static final String SEP_CHARS_TEMP = "_.$";

	/**
	 * Does all registration work before returning, reporting progress on monitor and passing
	 * OperationCanceledException through from initMaps. A null localReferencingUnitIds means no
	 * plugin component is skipped. registerUnitParameterDepFlag adds the parameter-binding phases.
	 */
	WRImportMultiFileProjectContext(IMFRootElement targetRootElement,
			Map<String, String> oldId2newIdMap,
			boolean registerUnitParameterDepFlag,
			Set<String> localReferencingUnitIds, IProject project,
			IProgressMonitor monitor) throws OperationCanceledException {
		super();
		this.targetRootElement = targetRootElement;
		this.fProject = Preconditions.checkNotNull(project);
		componentsProjectType = ComponentsProjectType.getSupportedType(fProject);
		this.referencedProjects = MFPlugin.getDefault()
				.getReferencedProjects(getRootElement());
		this.oldId2newIdMap = Collections.unmodifiableMap(oldId2newIdMap);
		initMaps(registerUnitParameterDepFlag, localReferencingUnitIds, monitor,
				componentsProjectType);
	}

	/**
	 * Resolves a qualified name in the "webml" namespace once and caches the result. If the helper
	 * yields null, checkNotNull throws NullPointerException and nothing is cached.
	 */
	final QName getQNameFor(String qualifiedName) {
		QName qName = qNamesCache.get(qualifiedName);
		if (qName == null) {
			qName = Preconditions
					.checkNotNull(MFElementHelper.getQName(qualifiedName,
							"webml"));
			qNamesCache.put(qualifiedName, qName);
		}
		return qName;
	}

	@Override
	public final IProject getProject() {
		return fProject;
	}

	public IProject[] getReferencedProjects() {
		return referencedProjects;
	}

	/**
	 * These fixed answers set up the clipboard machinery for import. No external connection is
	 * excluded, every id counts as used in the project and none as used in the clipboard set, and
	 * the external connection set is ignored.
	 */
	public boolean excludeExternalConnections() {
		return false;
	}

	public boolean isUsedInProject(String id) {
		return true;
	}

	public boolean isUsedInClipboardElementSet(String id) {
		return false;
	}

	public void setExternalConnectionSet(Collection<Object> externalConnectionSet) {
		// Empty implementation
	}

	/**
	 * Both overloads ignore parentId and subUnitPath and share the private registerFullId below.
	 */
	public void registerFullId(Element copy, IMFElement elem, String parentId) {
		registerFullId(copy, elem);
	}

	@Override
	public IRegisteredFullIdInfo registerFullId(Element copy, IMFElement elem,
			String subUnitPath, String parentId) {
		return registerFullId(copy, elem);
	}

	/**
	 * Reads the old id from the DOM copy, or an empty string if it is absent, and returns null
	 * without any change when the map has no new id for it. Otherwise replaceId renames the target
	 * element that holds the old id and rewrites its references, and then the created element
	 * takes the old id. Example: with "a1" mapped to "a7", the element that was "a1" becomes "a7"
	 * with its references updated, and the new element becomes "a1".
	 */
	private IRegisteredFullIdInfo registerFullId(Element copy,
			IMFElement elem) {
		final String oldId = copy.attributeValue("id", "");
		final String newId = oldId2newIdMap.get(oldId);
		if (newId == null) {
			// safety check
			return null;
		}
		replaceId(oldId, newId);
		// the created element keeps the original id
		try {
			((MFElement) elem).setAttribute("id", oldId);
		} catch (ModelAccessException e) {
			// shouldn't happen
		}
		// Returns the old/new pair, with null as the third argument.
		return new RegisteredFullIdInfo(oldId, newId, null);
	}

	/**
	 * Copies the attribute value verbatim from the DOM copy, but only if the attribute is
	 * available for the new element. An empty value is not written, so the new element keeps what
	 * it had. Always returns null.
	 */
	public String copyAttribute(Element copy, IMFElement newElem, IClipboardAttributeDescriptor attrDescr,
			IMFElement targetElem) {
		final MFElement newMFElem = (MFElement) newElem;
		final String attrName = attrDescr.getAttributeName();
		if (!MFAbstractClipboardContext.isAvailableAttributeFor(attrName, newElem)) {
			return null;
		}
		final String value = MFPlugin.getAttribute(copy, attrName, "webml");
		if (!"".equals(value)) {
			try {
				newMFElem.setAttribute(attrName, value);
			} catch (ModelAccessException e) {
				// shouldn't happen
			}
		}
		return null;
	}

	/**
	 * Does nothing here. The references this context rewrites are only those that initMaps
	 * collected from the target root.
	 */
	@Override
	public void registerIdRefAttribute(@SuppressWarnings("unused") Element elem, @SuppressWarnings("unused") String attrName) {
	}

	/**
	 * Renames one element and then updates, in order, the registered referencing attributes, the
	 * auto-expanded layout events and an enclosing selector expression. The update of each
	 * reference uses a map with a single entry, so only oldId changes even when a value also
	 * mentions other ids due for rename; each of those is handled by its own call.
	 */
	private void replaceId(String oldId, String newId) {
		// An id mapped to itself needs no change and produces no log entry.
		if (oldId.equals(newId)) {
			return;
		}
		final IMFElement elem = targetRootElement.getElementById(oldId);
		// When the old id is not found, the message goes to standard error and the method returns
		// before any reference is touched, so attributes naming oldId keep it.
		if (!(elem instanceof MFElement)) {
			final String errMsg = new StringBuilder("Element not found with id '")
					.append(oldId).append("' (candidated new id '").append(newId)
					.append("')").toString();
			System.err.println(errMsg);
			return;
		}
		try {
			((MFElement) elem).setAttribute("id",
					newId);
		} catch (ModelAccessException e) {
			// shouldn't happen
		}
		replaceIdInfoList.add(new ReplaceIdInfo((MFElement) elem,
				"id", newId, oldId));
		final Map<String, String> oldId2newIdMapTemp = new HashMap<String, String>();
		oldId2newIdMapTemp.put(oldId, newId);
		// This is null when initMaps registered no attribute for oldId.
		final Set<String> infoKeys = idRef2InfoKeys.get(oldId);
		if (infoKeys != null) {
			if (MFDebugHelper.ENABLED) {
				if (infoKeys.isEmpty()) {
					MFDebugHelper.printOutTraceLine(
							new StringBuilder("Useless empty info set for id ")
									.append(oldId).toString());
				}
			}
			for (String infoKey : infoKeys) {
				final MapInfoExtended info = infoKey2MapInfoExtended
						.get(infoKey);
				if (info != null) {
					// A key with no descriptor is only traced in debug mode and skipped.
					replace(info, oldId2newIdMapTemp, oldId);
					continue;
				}
				if (MFDebugHelper.ENABLED) {
					MFDebugHelper.printOutTraceLine(
							new StringBuilder("Missing info for key ")
									.append(infoKey).toString());
				}
			}
		}
		// getAutoExpandedEvents is called after the id attribute was set to newId. The events are
		// therefore found under the new id, while auto-expansion is still tested against oldId.
		if (elem instanceof IViewComponent) {
			final IViewComponent unit = (IViewComponent) elem;
			final List<ILayoutEvent> autoExpandedLayoutEvents = getAutoExpandedEvents(
					unit, oldId, componentsProjectType);
			if (autoExpandedLayoutEvents != null
					&& !autoExpandedLayoutEvents.isEmpty()) {
				for (ILayoutEvent layoutEvent : autoExpandedLayoutEvents) {
					final WRClipboardContext.EventOld2NewValue eventValue = WRClipboardContext.eventValues(layoutEvent,
							oldId, newId);
					// StringUtils.isBlank treats a missing and a blank new id alike, so an event
					// is skipped only when its old value has a non-blank new id in the map.
					if (!StringUtils.isBlank(oldId2newIdMap
							.get(eventValue.oldEvent))) {
						// left to the replacement of the old event id
						continue;
					}
					try {
						((MFElement) layoutEvent).setAttribute(
								"event",
								eventValue.newEvent);
					} catch (ModelAccessException e) {
						// shouldn't happen
					}
					replaceIdInfoList.add(new ReplaceIdInfo((MFElement) layoutEvent,
							"event",
							eventValue.newEvent, eventValue.oldEvent));
				}
			}
		}
		// Panels get the same event handling as view components, through the panel variant of
		// getAutoExpandedEvents.
		if (elem instanceof IGenericPanelLike) {
			final IGenericPanelLike panel = (IGenericPanelLike) elem;
			final List<ILayoutEvent> autoExpandedLayoutEvents = getAutoExpandedEvents(
					panel, oldId);
			if (autoExpandedLayoutEvents != null
					&& !autoExpandedLayoutEvents.isEmpty()) {
				for (ILayoutEvent layoutEvent : autoExpandedLayoutEvents) {
					final WRClipboardContext.EventOld2NewValue eventValue = WRClipboardContext.eventValues(layoutEvent,
							oldId, newId);
					if (!StringUtils.isBlank(oldId2newIdMap
							.get(eventValue.oldEvent))) {
						// left to the replacement of the old event id
						continue;
					}
					try {
						((MFElement) layoutEvent).setAttribute(
								"event",
								eventValue.newEvent);
					} catch (ModelAccessException e) {
						// shouldn't happen
					}
					replaceIdInfoList.add(new ReplaceIdInfo((MFElement) layoutEvent,
							"event",
							eventValue.newEvent, eventValue.oldEvent));
				}
			}
		}
		// When the renamed element sits directly in a sub unit, sub event or sub validation rule
		// whose resolved type is a conditional expression, the parent's expression attribute is
		// rewritten for oldId. Validation rules test the components-core IConditionalExpression,
		// not the units-core one.
		if (elem.getParentElement() instanceof ISubUnit) {
			final ISubUnit selectorElement = (ISubUnit) elem
					.getParentElement();
			final ISubComponentType propHolder = UnitHelper
					.getSubComponentType(selectorElement, componentsProjectType);
			if (propHolder instanceof IConditionalExpression) {
				replaceIdForSelector(selectorElement, oldId, oldId2newIdMapTemp);
			}
		}
		if (elem.getParentElement() instanceof ISubEvent) {
			final ISubEvent selectorElement = (ISubEvent) elem
					.getParentElement();
			final ISubEventType propHolder = UnitHelper.getSubEventType(
					selectorElement, componentsProjectType);
			if (propHolder instanceof IConditionalExpression) {
				replaceIdForSelector(selectorElement, oldId, oldId2newIdMapTemp);
			}
		}
		if (elem.getParentElement() instanceof ISubVRule) {
			final ISubVRule selectorElement = (ISubVRule) elem
					.getParentElement();
			final IValidationContainer validationContainer = VRuleHelper
					.getValidationContainer(selectorElement,
							fProject);
			if (validationContainer instanceof com.cyderex.ide.components.core.model.validation.IConditionalExpression) {
				replaceIdForSelector(selectorElement, oldId, oldId2newIdMapTemp);
			}
		}
	}

	/**
	 * Reads the expression with valueOf, which yields an empty string when the attribute is
	 * absent, and lets SelectionExpressionHelper swap the id refs found in the temporary map. An
	 * unchanged expression is neither written nor logged.
	 */
	private void replaceIdForSelector(IMFElement selectorElement, String oldId,
			Map<String, String> oldId2newIdMapTemp) {
		final String oldExpression = selectorElement
				.valueOf("@expression");
		final String newExpression = SelectionExpressionHelper
				.getNewSelectionExpressionIdRefs(oldExpression,
						oldId2newIdMapTemp, oldId);
		if (oldExpression.equals(newExpression)) {
			return;
		}
		try {
			((MFElement) selectorElement).setAttribute(
					"expression", newExpression);
		} catch (ModelAccessException e) {
			// shouldn't happen
		}
		replaceIdInfoList.add(new ReplaceIdInfo((MFElement) selectorElement,
				"expression", newExpression,
				oldExpression));
	}

	/**
	 * Reads the id now stored on the element: the new id when called from replaceId, and the same
	 * as oldPluginComponentId when called from initMaps. It collects events keyed by that id and,
	 * if the component type supports layout events, the events of layout components keyed by it.
	 * It keeps those that isAutoExpandedEvent accepts for the old id. It returns null when nothing
	 * was collected, and otherwise a list that may be empty.
	 */
	private static final List<ILayoutEvent> getAutoExpandedEvents(
			IViewComponent viewComponent, String oldPluginComponentId, ComponentsProjectType componentsProjectType) {
		final String newPluginComponentId = ((MFElement) viewComponent)
				.getDOMElement().attributeValue("id");
		List<ILayoutEvent> layoutEventList = null;
		if (!Strings.isNullOrEmpty(newPluginComponentId)) {
			layoutEventList = viewComponent.selectElements("key('"
					+ "layoutEventsByComponentId" + "', '"
					+ newPluginComponentId + "')");
		}
		// The cast assumes the top plugin type of a view component is an IComponentType.
		final IComponentType unitType = (IComponentType) UnitHelper
				.getTopPluginType(viewComponent, componentsProjectType);
		if (unitType != null && unitType.supportsLayoutEvents()) {
			final List<ILayoutComponent> layoutComponents = viewComponent
					.selectElements("key('" + "layoutComponents"
							+ "', '" + newPluginComponentId + "')");
			for (ILayoutComponent layoutComponent : layoutComponents) {
				if (layoutEventList == null) {
					layoutEventList = Lists.newArrayList();
				}
				layoutEventList.addAll(layoutComponent.getLayoutEventList());
			}
		}
		if (layoutEventList != null && !layoutEventList.isEmpty()) {
			final List<ILayoutEvent> autoExpandedLayoutEvents = Lists
					.newArrayList();
			for (ILayoutEvent layoutEvent : layoutEventList) {
				if (WRClipboardContext.isAutoExpandedEvent(layoutEvent,
						oldPluginComponentId)) {
					autoExpandedLayoutEvents.add(layoutEvent);
				}
			}
			return autoExpandedLayoutEvents;
		}
		return null;
	}

	/**
	 * Works like the view-component variant, but uses the panel key for the events. A panel that
	 * is also an event container adds its own event list, even when the id is empty.
	 */
	private static final List<ILayoutEvent> getAutoExpandedEvents(
			IGenericPanelLike panel, String oldPanelId) {
		final String newPanelId = ((MFElement) panel).getDOMElement()
				.attributeValue("id");
		List<ILayoutEvent> layoutEventList = null;
		if (!Strings.isNullOrEmpty(newPanelId)) {
			layoutEventList = panel.selectElements("key('"
					+ "layoutEventsByPanelId"
					+ "', '" + newPanelId + "')");
		}
		if (panel instanceof ILayoutEventContainer) {
			if (layoutEventList == null) {
				layoutEventList = Lists.newArrayList();
			}
			layoutEventList
					.addAll(((ILayoutEventContainer) panel).getLayoutEventList());
		}
		if (layoutEventList != null && !layoutEventList.isEmpty()) {
			final List<ILayoutEvent> autoExpandedLayoutEvents = Lists
					.newArrayList();
			for (ILayoutEvent layoutEvent : layoutEventList) {
				if (WRClipboardContext.isAutoExpandedEvent(layoutEvent,
						oldPanelId)) {
					autoExpandedLayoutEvents.add(layoutEvent);
				}
			}
			return autoExpandedLayoutEvents;
		}
		return null;
	}

	/**
	 * Rewrites one registered attribute for oldId and reports whether its value changed. The
	 * embedding recorded in info selects one of five strategies: derivation query, prefix and
	 * suffix, prefix only, suffix only, or token list.
	 */
	private boolean replace(MapInfoExtended info,
			Map<String, String> oldId2newIdMap, String oldId) {
		final MFElement elem = info.elem;
		final String qName = info.attrName;
		final String oldValue = elem.getDOMElement()
				.attributeValue(getQNameFor(qName));
		// A missing or empty attribute is left alone and counts as no change.
		if (StringUtils.isEmpty(oldValue)) {
			return false;
		}
		// newId falls back to oldId. In debug mode the check rejects a call that would change
		// nothing.
		final String newId = StringUtils.defaultString(oldId2newIdMap
				.get(oldId), oldId);
		if (MFDebugHelper.ENABLED) {
			Preconditions.checkArgument(!newId.equals(oldId), "Useless change");
		}
		final String[] idsArray = info.idsArray;
		String newValue = oldValue;
		if (qName
				.equals("derivationQuery")
				&& oldValue
						.startsWith(DomainModelHelper.DERIVATION_QUERY_PREFIX.SIMPLE_IMPORTED_ATTRIBUTE.prefixStringMatch)) {
			newValue = WRClipboardContext
					.computeNewDerivationQueryValue(oldValue,
							info.getSeparatorChars(), oldId2newIdMap);
		} else if (info.hasStartingString && info.hasEndingString) {
			// Assumes the value still starts with startingString and contains endingString, as it
			// did at registration. The middle part must equal oldId as a whole. Example: start
			// "pre_", end "_suf", value "pre_x1_suf", old id x1 and new id x2 give "pre_x2_suf".
			String idRef2 = oldValue.substring(info.startingString.length());
			idRef2 = idRef2.substring(0, idRef2.lastIndexOf(info.endingString));
			if (!newId.equals(oldId) && idRef2.equals(oldId)) {
				newValue = info.startingString + newId + info.endingString;
			}
		} else if (info.hasStartingString) {
			// The value must start with the prefix followed by the id, and then either end or
			// continue with a separator. Example: prefix "cmp1", old id "evt2" and value
			// "cmp1evt2" give temp length 8, equal to the value length, so the result is
			// "cmp1evt9" for new id "evt9". For "cmp1evt20", the character '0' at index 8 is no
			// separator, so the value stays unchanged.
			final String temp = info.startingString + oldId;
			if (!newId.equals(oldId) && oldValue.startsWith(temp)) {
				final int index = temp.length();
				if (index < 0
						|| (oldValue.length() > index && ArrayUtils.contains(
								info.getSeparatorChars(), oldValue
										.charAt(index)))
						|| oldValue.length() == index) {
					newValue = info.startingString + newId
							+ ((index >= 0) ? StringUtils.substring(oldValue,
									index) : "");
				}
			}
		} else if (info.hasEndingString) {
			// index points at the character just before the id, which must be a separator, or the
			// id must open the value. Example: value "a.x1E", id x1 and ending "E" give length 5
			// and temp length 3, so index is 1. That character is '.', and the result is "a.x2E".
			// A value equal to temp gives index -1, and nothing precedes the new id.
			final String temp = oldId + info.endingString;
			if (!newId.equals(oldId) && oldValue.endsWith(temp)) {
				final int index = oldValue.length() - temp.length() - 1;
				if (index < 0
						|| (oldValue.length() > index && ArrayUtils.contains(
								info.getSeparatorChars(), oldValue
										.charAt(index)))) {
					newValue = ((index >= 0) ? StringUtils.substring(oldValue,
							0, index + 1) : "") + newId
							+ info.endingString;
				}
			}
		} else {
			// Descriptors that carry an ids array are tokenised on '.' with the array as known
			// ids. All others are tokenised on their separator characters.
			if (idsArray != null) {
				newValue = MFAbstractClipboardContext.computeNewValue(oldValue,
						'.', oldId2newIdMap, idsArray, false);
			} else {
				newValue = MFAbstractClipboardContext.computeNewValue(oldValue,
						info.getSeparatorChars(), oldId2newIdMap);
			}
		}
		// The write and the log entry happen only on a real change.
		if (!oldValue.equals(newValue)) {
			try {
				elem.setAttribute(qName, newValue);
			} catch (ModelAccessException e) {
				// shouldn't happen
			}
			replaceIdInfoList.add(new ReplaceIdInfo(elem, qName, newValue,
					oldValue));
			return true;
		}
		return false;
	}

	/**
	 * Runs five phases, each with its own share of the monitor. The shares are 700, 100, 100 and
	 * 100 units for the first four phases and partWork for the fifth. partWork doubles when the
	 * flag is set, because the fifth phase then does two units per holder. Example: with the flag,
	 * partWork is 20000 and totalWork is 1000 + 20000 = 21000.
	 */
	private void initMaps(boolean registerUnitParameterDepFlag,
			Set<String> localReferencingUnitIds, IProgressMonitor monitor,
			ComponentsProjectType componentsProjectType) throws OperationCanceledException {
		final int partWork = 10000 * (registerUnitParameterDepFlag ? 2 : 1);
		final int totalWork = 1000 + partWork;
		final SubProgressMonitorManager progressMonitorManager = new SubProgressMonitorManager(
				monitor, totalWork);
		final boolean useSubTaskNames = "".equals("xx");
		long lastMillis;
		final long startMillis = System.currentTimeMillis();
		final boolean enablePrintTiming = "".equals("x")
				&& MFDebugHelper.ENABLED;
		if (enablePrintTiming) {
			MFDebugHelper.printOutRemove();
		}
		try {
			lastMillis = startMillis;
			WRClipboardContext.IElementRetrieverById elementRetrieverById = null;
			// Phase one visits every descendant of the root.
			List<IMFElement> allElements = targetRootElement.selectElements(".//*");
			SubProgressMonitorManager monitorRegister = new SubProgressMonitorManager(
					progressMonitorManager.newChild(700), allElements.size());
			if (useSubTaskNames) {
				monitorRegister
						.startSubTask("Registering standard referencing properties");
			}
			try {
				for (IMFElement e : allElements) {
					// The cast assumes every element's clipboard handler is an
					// AbstractWebMLElementClipboardHandler.
					AbstractWebMLElementClipboardHandler handler = (AbstractWebMLElementClipboardHandler) e.getClipboardHandler();
					for (IClipboardAttributeDescriptor descr : handler.getAttributesToCopy()) {
						// Id-ref attributes are split on space and dot. derivationQuery gets its
						// own parser, and every other attribute is ignored here.
						if (descr.isIdRefsType()) {
							registerProperty((MFElement) e, descr.getAttributeName(), " .");
						} else {
							if (descr.getAttributeName().equals("derivationQuery")) {
								registerDerivationQueryProperty((MFElement) e);
							}
						}
					}
					monitorRegister.worked(1);
				}
			} finally {
				monitorRegister.done();
			}
			if (enablePrintTiming) {
				lastMillis = MFDebugHelper.printOutDeltaT("S1", lastMillis);
			}
			final Set<IParameterHolder> reservedParameterHolders;
			// Phase two runs only with the flag. It gathers actions, modules and schedule jobs as
			// reserved holders and collects their bindings.
			if (registerUnitParameterDepFlag) {
				final class TempInfo {
					final Set<IParameterHolder> parameterHolders;
					final Set<IParameterBinding> linkParameters = Sets
							.newHashSet();

					TempInfo(IMFRootElement rootElement,
							String... qualifiedNames) {
						final Set<IParameterHolder> set = Sets.newHashSet();
						for (String qualifiedName : qualifiedNames) {
							set
									.addAll(targetRootElement
											.getElementsByQualifiedName(qualifiedName));
						}
						parameterHolders = Collections.unmodifiableSet(set);
					}
				}
				final TempInfo actionsAndModules = new TempInfo(
						targetRootElement, "Action", "Module");
				final TempInfo scheduleJobUnits = new TempInfo(
						targetRootElement, "ScheduleJob");
				reservedParameterHolders = Sets
						.newHashSetWithExpectedSize(actionsAndModules.parameterHolders
								.size()
								+ scheduleJobUnits.parameterHolders.size());
				reservedParameterHolders
						.addAll(actionsAndModules.parameterHolders);
				reservedParameterHolders
						.addAll(scheduleJobUnits.parameterHolders);
				final SubProgressMonitorManager monitorBindings = new SubProgressMonitorManager(
						progressMonitorManager.newChild(100),
						reservedParameterHolders.size());
				if (useSubTaskNames) {
					monitorBindings
							.startSubTask("Retrieving bindings for module and schedule job components");
				}
				// The binding sets are handed to the provider before they are filled. The provider
				// keeps these same set objects, so the bindings added in the loop below show
				// through getExtraLinkParameters later. Each port definition thus gets the
				// bindings of all actions and modules, and InitJob gets those of all schedule
				// jobs.
				try {
					// external share parameters
					linkParametersProvider.putExtraLinkParameters(
							"InputPortDefinition",
							actionsAndModules.linkParameters);
					linkParametersProvider.putExtraLinkParameters(
							"OutputPortDefinition",
							actionsAndModules.linkParameters);
					linkParametersProvider.putExtraLinkParameters(
							"SuccessPortDefinition",
							actionsAndModules.linkParameters);
					linkParametersProvider.putExtraLinkParameters(
							"ErrorPortDefinition",
							actionsAndModules.linkParameters);
					linkParametersProvider
							.putExtraLinkParameters(
									"InitJob",
									scheduleJobUnits.linkParameters);
					// bindings for module and schedule job components
					for (TempInfo tempInfo : new TempInfo[] {
							actionsAndModules, scheduleJobUnits }) {
						for (IParameterHolder parameterHolder : tempInfo.parameterHolders) {
							reservedParameterHolders.add(parameterHolder);
							final Set<IParameterBinding> linkParams = linkParametersProvider
									.get(parameterHolder);
							tempInfo.linkParameters.addAll(linkParams);
							monitorBindings.worked(1);
						}
					}
				} finally {
					monitorBindings.done();
				}
			} else {
				// Without the flag no holder is reserved. worked(100) keeps the total in step with
				// the share phase two would have used.
				reservedParameterHolders = Sets.newHashSet();
				progressMonitorManager.worked(100);
			}
			if (enablePrintTiming) {
				lastMillis = MFDebugHelper.printOutDeltaT("S2", lastMillis);
			}
			// Phase three collects the parameter holders that are direct children of the view
			// component, operation, event and module bags.
			final List<IParameterHolder> parameterHolders = Lists.newArrayList();
			final List<IViewComponent> viewComponentList = Lists.newArrayList();
			final List<IGenericPanelLike> panelList = Lists.newArrayList();
			final Set<IMFElement> viewCompsBag = targetRootElement
					.getElementsByQualifiedName("ViewComponents");
			final Set<IMFElement> opersBag = targetRootElement.getElementsByQualifiedName("Operations");
			final Set<IMFElement> eventsBag = targetRootElement.getElementsByQualifiedName("Events");
			final Set<IMFElement> modules = targetRootElement.getElementsByQualifiedName("Module");
			// Progress counts bags, one unit per bag, not children.
			final int monitorSize = viewCompsBag.size() + opersBag.size()
					+ eventsBag.size() + modules.size();
			final SubProgressMonitorManager monitorVerify = new SubProgressMonitorManager(
					progressMonitorManager.newChild(100), monitorSize);
			if (useSubTaskNames) {
				monitorVerify
						.startSubTask("Verifying all parameter holder types");
			}
			try {
				for (Set<IMFElement> bagsLike : new Set[] { viewCompsBag,
						opersBag, eventsBag, modules }) {
					for (IMFElement bagLike : bagsLike) {
						for (IMFElement child : bagLike.selectElements("*")) {
							if (!(child instanceof IParameterHolder)) {
								continue;
							}
							final IParameterHolder parameterHolder = (IParameterHolder) child;
							// A plugin component whose type cannot be resolved is dropped from
							// every later phase.
							if (parameterHolder instanceof IPluginComponent) {
								ITopPluginType<?, ?, ?> type = UnitHelper
										.getTopPluginType(parameterHolder, componentsProjectType);
								if (type == null) {
									continue;
								}
								final String childId = parameterHolder
										.valueOf("@id");
								// Skipping happens only when a local set is given. Example: a
								// component "u5" that is not reserved, not a key of the old-to-new
								// map and not in the local set is put in skippedPluginComponents
								// and not collected.
								if (localReferencingUnitIds != null
										&& !reservedParameterHolders.contains(parameterHolder)
										&& !oldId2newIdMap.containsKey(childId)
										&& !localReferencingUnitIds.contains(childId)) {
									skippedPluginComponents.add((IPluginComponent<?>) parameterHolder);
									continue;
								}
								if (parameterHolder instanceof IViewComponent) {
									viewComponentList.add((IViewComponent) parameterHolder);
								}
							} else if (parameterHolder instanceof IGenericPanelLike) {
								// Panel-like holders go to panelList. Every holder that is not
								// skipped reaches parameterHolders.
								panelList.add((IGenericPanelLike) parameterHolder);
							}
							parameterHolders.add(parameterHolder);
						}
						monitorVerify.worked(1);
					}
				}
			} finally {
				monitorVerify.done();
			}
			if (enablePrintTiming) {
				lastMillis = MFDebugHelper.printOutDeltaT("S3", lastMillis);
			}
			// Phase four registers layout events whose value is a component or panel id followed
			// by the id of another element. Progress advances once per view component and once per
			// panel.
			final SubProgressMonitorManager monitorViews = new SubProgressMonitorManager(
					progressMonitorManager.newChild(100), viewComponentList
							.size()
							+ parameterHolders.size());
			try {
				for (IViewComponent viewComponent : viewComponentList) {
					try {
						final String viewComponentId = viewComponent
								.valueOf("@id");
						final List<ILayoutEvent> autoExpandedLayoutEvents = getAutoExpandedEvents(
								viewComponent, viewComponentId, componentsProjectType);
						if (autoExpandedLayoutEvents != null
								&& !autoExpandedLayoutEvents.isEmpty()) {
							for (ILayoutEvent layoutEvent : autoExpandedLayoutEvents) {
								final String oldValue = layoutEvent
										.valueOf("@event");
								// Example: component "cmp1" and event "cmp1evt2" give otherId
								// "evt2". That id is registered with "cmp1" as the starting
								// string, so renaming evt2 rewrites only the part after the
								// prefix.
								if (!oldValue.startsWith(viewComponentId)) {
									continue;
								}
								final String otherId = oldValue
										.substring(viewComponentId.length());
								// A blank suffix or an unknown id is ignored. registerAttribute
								// further drops ids that are not being renamed.
								if (StringUtils.isBlank(otherId)
										|| targetRootElement
												.getElementById(otherId) == null) {
									continue;
								}
								registerAttribute(otherId,
										(MFElement) layoutEvent,
										"event",
										" ",
										viewComponentId, null, null,
										RegistrationAttributeCode.InitMaps);
							}
						}
					} finally {
						monitorViews.worked(1);
					}
				}
				for (IGenericPanelLike panel : panelList) {
					try {
						final String panelId = panel
								.valueOf("@id");
						final List<ILayoutEvent> autoExpandedLayoutEvents = getAutoExpandedEvents(
								panel, panelId);
						if (autoExpandedLayoutEvents != null
								&& !autoExpandedLayoutEvents.isEmpty()) {
							for (ILayoutEvent layoutEvent : autoExpandedLayoutEvents) {
								final String oldValue = layoutEvent
										.valueOf("@event");
								if (!oldValue.startsWith(panelId)) {
									continue;
								}
								final String otherId = oldValue
										.substring(panelId.length());
								if (StringUtils.isBlank(otherId)
										|| targetRootElement
												.getElementById(otherId) == null) {
									continue;
								}
								registerAttribute(
										otherId,
										(MFElement) layoutEvent,
										"event",
										" ",
										panelId,
										null,
										null,
										RegistrationAttributeCode.InitMaps);
							}
						}
					} finally {
						monitorViews.worked(1);
					}
				}
			} finally {
				monitorViews.done();
			}
			if (enablePrintTiming) {
				lastMillis = MFDebugHelper.printOutDeltaT("S4", lastMillis);
			}
			// Phase five registers plugin properties for every collected holder and, with the
			// flag, the parameter dependencies, then the validation rules of domain classes.
			final Set<IDomainClass> dClasses = targetRootElement.getElementsByQualifiedName("Class");
			final int size = parameterHolders.size()
					* (registerUnitParameterDepFlag ? 2 : 1) + dClasses.size();
			final SubProgressMonitorManager monitorProps = new SubProgressMonitorManager(
					progressMonitorManager.newChild(partWork), size);
			if (useSubTaskNames) {
				monitorProps
						.startSubTask("Registering plugin referencing properties and parameter dependencies");
			}
			try {
				for (IParameterHolder parameterHolder : parameterHolders) {
					IPluginPropertyHolder<?, ?, ?> type = UnitHelper
							.getTopPluginType(parameterHolder, componentsProjectType);
					if (type != null) {
						// Passes this context as the listener of ComponentPropertiesRegister.
						ComponentPropertiesRegister.registerProperties(parameterHolder, type, this);
					}
					if (parameterHolder instanceof IPluginComponent) {
						final IPluginComponent<?> pluginComponent = (IPluginComponent<?>) parameterHolder;
						// Sub units without a resolvable definition are only logged as a warning,
						// with the path from getSubPluginElementTypeKey.
						for (ISubUnit subUnit : UnitHelper
								.getSubUnitDescendants(pluginComponent)) {
							ISubComponentType subPropHolder = UnitHelper
									.getSubComponentType(subUnit, componentsProjectType);
							if (subPropHolder != null) {
								ComponentPropertiesRegister.registerProperties(subUnit, subPropHolder, this);
							} else {
								Logs
										.logWarning(
												new StringBuilder(
														"Plugin component definition not found for the following key :\n")
														.append(
																getSubPluginElementTypeKey(subUnit))
														.toString(), WRCorePlugin
														.getDefault().getBundle());
							}
						}
						// Covers the component itself and every validation-rule descendant. A
						// missing validation container is only logged.
						for (ISubVRulesContainer vRuleElement : VRuleHelper
								.getVRuleElementDescendantsOrSelf(pluginComponent)) {
							final IValidationContainer validationContainer = VRuleHelper
									.getValidationContainer(vRuleElement,
											fProject);
							if (validationContainer != null) {
								ComponentPropertiesRegister.registerProperties(vRuleElement,
										validationContainer, this);
							} else {
								Logs
										.logWarning(
												new StringBuilder(
														"Validation component not found for the following node :\n")
														.append(
																vRuleElement
																		.getXPath())
														.toString(), WRCorePlugin
														.getDefault().getBundle());
							}
						}
					}
					if (parameterHolder instanceof IPluginEvent) {
						final IPluginEvent pluginEvent = (IPluginEvent) parameterHolder;
						for (ISubEvent subEvent : UnitHelper
								.getSubEventDescendants(pluginEvent)) {
							final ISubEventType subPropHolder = UnitHelper
									.getSubEventType(subEvent, componentsProjectType);
							if (subPropHolder != null) {
								ComponentPropertiesRegister.registerProperties(subEvent, subPropHolder, this);
							} else {
								Logs
										.logWarning(new StringBuilder(
												"Plugin event definition not found for the following key :\n")
												.append(
														getSubPluginElementTypeKey(subEvent))
												.toString(), WRCorePlugin
												.getDefault().getBundle());
							}
						}
					}
					// First unit of work for this holder. The flag adds a second one below.
					monitorProps.worked(1);
					if (registerUnitParameterDepFlag) {
						// Built from the first holder and reused for all later ones.
						if (elementRetrieverById == null) {
							elementRetrieverById = new WRClipboardContext.MFElementRetrieverById(
									parameterHolder);
						}
						final Element parameterHolderDOMElement = ((MFElement) parameterHolder)
								.getDOMElement();
						final WRClipboardContext.IElementRetrieverById retriever = elementRetrieverById;
						// Computes the ids array on first use only, which is when a token reaches
						// the last fallback of registerUnitParameterDep. Holders whose tokens all
						// resolve earlier never compute it.
						final Supplier<String[]> idsArraySupplier = new Supplier<String[]>() {
							private String[] array;

							public String[] get() {
								if (array == null) {
									array = WRClipboardContext
											.getIdsArrayForLinkParamReplace(
													parameterHolderDOMElement,
													retriever);
									Preconditions.checkNotNull(array);
								}
								return array;
							}
						};
						// The set includes the extra bindings tied to the holder's tag. Both the
						// source and the target attribute of each binding are registered.
						final Set<IParameterBinding> linkParams = getAllLinkParameters(parameterHolder);
						for (IParameterBinding linkParam : linkParams) {
							registerUnitParameterDep((MFElement) linkParam,
									"source",
									idsArraySupplier, targetRootElement);
							registerUnitParameterDep((MFElement) linkParam,
									"target",
									idsArraySupplier, targetRootElement);
						}
						// For view components, the variables of the top-level page, content pages
						// included, register their "parameter" attribute. A missing page is logged
						// as an error.
						if (parameterHolder instanceof IViewComponent) {
							final IGenericPanelLike page = WebModelHelper
									.getTopLevelGenericPanelLikeIncludingContentPage(parameterHolder);
							if (page == null) {
								Logs
										.logError(new StringBuilder(
												"Missing top level page for component:\n")
												.append(parameterHolder).toString());
							} else if (page instanceof IVariableHolder) {
								for (IVariable variable : ((IVariableHolder) page)
										.getVariableList()) {
									registerUnitParameterDep(
											(MFElement) variable,
											"parameter",
											idsArraySupplier,
											targetRootElement);
								}
							}
						}
						monitorProps.worked(1);
					}
				}
				// Validation rules of domain classes. Here a missing container is logged as an
				// error, not as a warning as for components.
				for (IDomainClass dClass : dClasses) {
					for (ISubVRulesContainer vRuleElement : VRuleHelper
							.getVRuleElementDescendantsOrSelf(dClass)) {
						final IValidationContainer validationContainer = VRuleHelper
								.getValidationContainer(vRuleElement,
										fProject);
						if (validationContainer != null) {
							ComponentPropertiesRegister.registerProperties(vRuleElement,
									validationContainer, this);
						} else {
							Logs
									.logError(new StringBuilder(
											"Validation component not found for the following node :\n")
											.append(vRuleElement.getXPath())
											.toString(), WRCorePlugin
											.getDefault().getBundle());
						}
					}
					monitorProps.worked(1);
				}
			} finally {
				monitorProps.done();
			}
			if (enablePrintTiming) {
				lastMillis = MFDebugHelper.printOutDeltaT("S5", lastMillis);
			}
		} finally {
			// Empties the provider's caches whether registration finished or failed.
			linkParametersProvider.dispose();
			if (MFDebugHelper.ENABLED && regAttrCodeCounter.size() > 0) {
				for (RegistrationAttributeCode code : RegistrationAttributeCode
						.values()) {
					if (code.checkDuplicates) {
						System.err.println(code + " => "
								+ regAttrCodeCounter.getUnchecked(code));
					}
				}
			}
			if (useSubTaskNames) {
				progressMonitorManager
						.startSubTask("Replacing initialization: done");
			}
			progressMonitorManager.done();
			if (enablePrintTiming) {
				MFDebugHelper.printOutDeltaT("TOT", startMillis);
			}
		}
	}

	/**
	 * Builds the path of qualified names from the element up to, but not including, the nearest
	 * view components, operations or events ancestor. Example: a sub unit "SubA" inside "CompB"
	 * inside a view components bag gives "/CompB/SubA". It returns "No-Parent" when the walk
	 * reaches the top without such an ancestor.
	 */
	private final static String getSubPluginElementTypeKey(IMFElement element) {
		final StringBuffer namePath = new StringBuffer();
		while (true) {
			if (element == null) {
				return "Null sub element";
			}
			namePath.insert(0, '/' + element.getQualifiedName());
			element = element.getParentElement();
			if (element == null) {
				return "No-Parent";
			}
			if (element instanceof IViewComponents
					|| element instanceof IOperations
					|| element instanceof IEvents) {
				break;
			}
		}
		return namePath.toString();
	}

	/**
	 * Splits on any single character of SEP_CHARS_TEMP and drops empty tokens, so runs of
	 * separators produce no blanks.
	 */
	private static final Splitter SPLITTER_TEMP = Splitter.on(
			CharMatcher.anyOf(SEP_CHARS_TEMP)).omitEmptyStrings();

	/**
	 * StringUtils.containsAny tests the single characters of PROP_CONST_TEMP, so any '(', '$' or
	 * ')' switches registerProperty to the wider separator set.
	 */
	private static final String PROP_SEP_CHARS = " .($)";
	private static final String PROP_CONST_TEMP = "($)";

	/**
	 * Derivation queries split on these characters. Tokens equal to SELF_CONST are never
	 * registered.
	 */
	private static final String DERIVATION_SEP_CHARS = " .():";
	private static final String SELF_CONST = "Self";

	/**
	 * Registers the id references in one attribute of a binding or variable. It tries, in order,
	 * the whole value as an id, then for each token the reserved start-and-end pairs, the reserved
	 * prefixes, the reserved suffixes, the token itself, and finally any id of the ids array found
	 * inside the token. The first form that registers something ends the search for that token.
	 */
	private void registerUnitParameterDep(MFElement element, String qName,
			Supplier<String[]> idsArraySupplier, IMFRootElement rootElement) {
		if (MFDebugHelper.ENABLED
				&& WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
			Preconditions.checkArgument(!qName.contains(":"),
					"Invalid qName %s, use attributeValue(QName) !!!", qName);
		}
		// Read by plain attribute name. In debug mode the check rejects names that carry a
		// namespace prefix.
		String oldValue = element.getDOMElement().attributeValue(qName);
		if (Strings.isNullOrEmpty(oldValue)) {
			return;
		}
		// A value that is a whole element id is registered with a space as separator, and no
		// splitting happens.
		if (rootElement.getElementById(oldValue) != null) {
			registerAttribute(oldValue, element, qName,
					" ", null, null, null,
					RegistrationAttributeCode.Coupling1);
			return;
		}
		for (final String remove : RESERVED_PARAM_INTRANAMES) {
			oldValue = StringUtils.replace(oldValue, remove, SEP_CHARS_TEMP);
		}
		for (final String idRef : SPLITTER_TEMP.split(oldValue)) {
			boolean done = false;
			// Inside this loop every matching pair registers, not only the first. done only stops
			// the later forms.
			for (final StartingEndingParameterInfo extraStartingEndingParameter : RESERVED_PARAM_STARTING_ENDING_NAMES) {
				final String extraStartingParameter = extraStartingEndingParameter.starting;
				final String extraEndingParameter = extraStartingEndingParameter.ending;
				if (idRef.startsWith(extraStartingParameter)
						&& idRef.endsWith(extraEndingParameter)) {
					String idRef2 = idRef.substring(extraStartingParameter
							.length());
					idRef2 = idRef2.substring(0, idRef2
							.lastIndexOf(extraEndingParameter));
					if (!StringUtils.isBlank(idRef2)
							&& rootElement.getElementById(idRef2) != null) {
						registerAttribute(idRef2, element, qName,
								SEP_CHARS_TEMP, extraStartingParameter,
								extraEndingParameter, null,
								RegistrationAttributeCode.Coupling2);
						done = true;
					}
				}
			}
			if (done) {
				continue;
			}
			for (final String extraStartingParameter : RESERVED_PARAM_STARTING_NAMES) {
				if (idRef.startsWith(extraStartingParameter)) {
					final String idRef2 = idRef.substring(extraStartingParameter
							.length());
					if (!StringUtils.isBlank(idRef2)
							&& rootElement.getElementById(idRef2) != null) {
						registerAttribute(idRef2, element, qName,
								SEP_CHARS_TEMP, extraStartingParameter, null,
								null, RegistrationAttributeCode.Coupling3);
						done = true;
					}
				}
			}
			if (done) {
				continue;
			}
			for (final String endingParameter : RESERVED_PARAM_ENDING_NAMES) {
				if (idRef.endsWith(endingParameter)) {
					final String idRef2 = idRef.substring(0, idRef
							.lastIndexOf(endingParameter));
					if (!StringUtils.isBlank(idRef2)
							&& rootElement.getElementById(idRef2) != null) {
						registerAttribute(idRef2, element, qName,
								SEP_CHARS_TEMP, null, endingParameter, null,
								RegistrationAttributeCode.Coupling4);
						done = true;
					}
				}
			}
			if (done) {
				continue;
			}
			if (!StringUtils.isBlank(idRef)
					&& rootElement.getElementById(idRef) != null) {
				registerAttribute(idRef, element, qName, SEP_CHARS_TEMP,
						null, null, null, RegistrationAttributeCode.Coupling5);
				continue;
			}
			// The last fallback matches by substring. Example: with ids array ["x1", "x12"] and
			// token "x12q", both ids occur, so both are registered.
			final String[] idsArray = idsArraySupplier.get();
			if (idsArray != null && idsArray.length > 0) {
				for (int j = 0; idsArray != null && j < idsArray.length; j++) {
					final String idRef2 = idsArray[j];
					if (idRef.indexOf(idRef2) >= 0) {
						registerAttribute(idRef2, element, qName,
								SEP_CHARS_TEMP, null, null, idsArray,
								RegistrationAttributeCode.Coupling6);
					}
				}
			}
		}
	}

	/**
	 * Returns the provider's cached set as it is when the holder's tag has no extras. Otherwise it
	 * returns a new set with the union.
	 */
	private Set<IParameterBinding> getAllLinkParameters(
			IParameterHolder parameterHolder) {
		final Set<IParameterBinding> linkParams = linkParametersProvider
				.get(parameterHolder);
		final Set<IParameterBinding> extraLinkParameters = linkParametersProvider
				.getExtraLinkParameters(parameterHolder.getQualifiedName());
		if (extraLinkParameters == null) {
			return linkParams;
		}
		final Set<IParameterBinding> set = new HashSet<IParameterBinding>(
				linkParams.size() + extraLinkParameters.size());
		set.addAll(linkParams);
		set.addAll(extraLinkParameters);
		return set;
	}

	/**
	 * Registers each distinct token of an id-ref attribute. Example: value "a.b(c)" with
	 * separators " ." contains '(', so the separators become " .($)" and the tokens a, b and c are
	 * registered, unless they are aggregate operation names. Without such characters the value is
	 * split on the given separators only.
	 */
	public final void registerProperty(MFElement elem, String attrName,
			String separatorChars) {
		final String attrValue = elem
				.getDOMElement().attributeValue(getQNameFor(attrName));
		if (Strings.isNullOrEmpty(attrValue)) {
			return;
		}
		if (StringUtils.containsAny(attrValue, PROP_CONST_TEMP)) {
			separatorChars += PROP_CONST_TEMP;
			// This branch always splits on PROP_SEP_CHARS, whatever separators the caller passed.
			final String[] idRefs = StringUtils.split(attrValue, PROP_SEP_CHARS);
			if (idRefs.length > 0) {
				// Skips repeated tokens early. registerAttribute would reject a repeated key as
				// well.
				final Set<String> alreadyRegistered = new HashSet<String>(
						idRefs.length);
				for (int i = 0; i < idRefs.length; i++) {
					final String idRef = idRefs[i];
					if (!alreadyRegistered.contains(idRef)) {
						alreadyRegistered.add(idRef);
						if (!NavigationHelper.AGGREGATE_OP_SET.contains(idRef)) {
							registerAttribute(idRef, elem, attrName,
									separatorChars, null, null, null,
									RegistrationAttributeCode.Property1);
						}
					}
				}
				return;
			}
		} else {
			final String[] idRefs = StringUtils.split(attrValue, separatorChars);
			if (idRefs.length > 0) {
				final Set<String> alreadyRegistered = new HashSet<String>(
						idRefs.length);
				for (int i = 0; i < idRefs.length; i++) {
					final String idRef = idRefs[i];
					if (!alreadyRegistered.contains(idRef)) {
						alreadyRegistered.add(idRef);
						registerAttribute(idRef, elem, attrName,
								separatorChars, null, null, null,
								RegistrationAttributeCode.Property2);
					}
				}
				return;
			}
		}
	}

	/**
	 * Reads the attribute by plain name, strips the query prefix, splits on DERIVATION_SEP_CHARS
	 * and registers each distinct token except "Self". The registered separators are
	 * DERIVATION_SEP_CHARS.
	 */
	private void registerDerivationQueryProperty(MFElement elem) {
		final String attrName = "derivationQuery";
		String attrValue = elem
				.getDOMElement().attributeValue(attrName);
		if (Strings.isNullOrEmpty(attrValue)) {
			return;
		}
		attrValue = DomainModelHelper
				.removeQueryPrefix(attrValue);
		final String[] idRefs = StringUtils.split(attrValue,
				DERIVATION_SEP_CHARS);
		if (idRefs != null && idRefs.length > 0) {
			final Set<String> alreadyRegistered = new HashSet<String>(idRefs.length);
			for (int i = 0; i < idRefs.length; i++) {
				final String idRef = idRefs[i];
				if (!alreadyRegistered.contains(idRef)) {
					alreadyRegistered.add(idRef);
					if (!idRef.equals(SELF_CONST)) {
						registerAttribute(idRef, elem, attrName,
								DERIVATION_SEP_CHARS, null, null, null,
								RegistrationAttributeCode.DerivationQuery);
					}
				}
			}
		}
	}

	/**
	 * Creates a zero counter for a code on first access. The counters are read only in the debug
	 * report of initMaps.
	 */
	private final LoadingCache<RegistrationAttributeCode, MutableInt> regAttrCodeCounter = CacheBuilder
			.newBuilder().build(new CacheLoader<RegistrationAttributeCode, MutableInt>() {
				@Override
				public MutableInt load(@SuppressWarnings("unused") RegistrationAttributeCode key)
						throws Exception {
					return new MutableInt();
				}
			});

	/**
	 * Records that attribute attrName of elem mentions idRef in the given embedding. The id must
	 * be a key of the old-to-new map and must exist in the target at registration time.
	 */
	private void registerAttribute(String idRef, MFElement elem,
			String attrName, String separatorChars, String startingString,
			String endingString, String[] idsArray,
			RegistrationAttributeCode regAttrCode) {
		if (!oldId2newIdMap.containsKey(idRef)) {
			return;
		}
		if (MFDebugHelper.ENABLED
				&& WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
			Preconditions.checkState(targetRootElement == (elem.getRootElement()));
			if (Strings.isNullOrEmpty(elem
					.getDOMElement().attributeValue(getQNameFor(attrName)))) {
				Logs.logError(new StringBuilder(
						"Useless registration for attribute name ").append(
						attrName).toString());
			}
		}
		if (targetRootElement.getElementById(idRef) == null) {
			return;
		}
		// The key identifies the element by its XPath, the attribute and the embedding, but not
		// the id. Two ids in the same attribute therefore share one key and one descriptor.
		final String key = MapInfoExtended.computeInfoKey(elem, attrName,
				separatorChars, startingString, endingString, idsArray != null);
		Set<String> infoKeys = idRef2InfoKeys.get(idRef);
		final boolean alreadyExists = infoKeys != null
				&& infoKeys.contains(key);
		// A repeated registration of the same key for the same id changes nothing.
		if (alreadyExists) {
			if (MFDebugHelper.ENABLED) {
				if (regAttrCode.checkDuplicates
						&& "".equals(null)) {
					regAttrCodeCounter.getUnchecked(regAttrCode).increment();
					if (idsArray != null) {
						MFDebugHelper.printOutTraceLine(new StringBuilder(
								"Key ").append(key).append(" already registered for id ref ").append(
								idRef).append(" and idsArray=").append(
								Joiner.on(';').join(idsArray))
								.append(" by ").append(regAttrCode).toString());
					}
				}
			}
			return;
		}
		// The first descriptor for a key wins. A later registration with an ids array that differs
		// from it is only logged as an error.
		MapInfoExtended mapInfo = infoKey2MapInfoExtended.get(key);
		if (mapInfo == null) {
			mapInfo = new MapInfoExtended(elem, attrName, separatorChars,
					startingString, endingString, idsArray);
			infoKey2MapInfoExtended.put(key, mapInfo);
		} else if (idsArray != null) {
			final MapInfoExtended mapInfo2 = new MapInfoExtended(elem,
					attrName, separatorChars, startingString, endingString,
					idsArray);
			if (!mapInfo2.equals(mapInfo)) {
				Logs.logError(new StringBuilder("Wrong info for ").append(key)
						.append(" :\nmapInfo=").append(mapInfo).append(
								"\nmapInfo2=").append(mapInfo2).append("\n")
						.toString());
			}
		}
		// Creates the id's key set on first use and adds the key.
		if (infoKeys == null) {
			infoKeys = Sets.newHashSet();
			idRef2InfoKeys.put(idRef, infoKeys);
		}
		infoKeys.add(key);
	}

	public final IMFRootElement getTargetRootElement() {
		return targetRootElement;
	}

	/**
	 * Returns a read-only view, so later notifications show through it.
	 */
	public Set<IMFElement> getCreatedElements() {
		return Collections.unmodifiableSet(createdElements);
	}

	@Override
	public void notifyCreatedElement(IMFElement createdElement) {
		// Null and elements already tracked are ignored.
		if (createdElement == null || createdElements.contains(createdElement)) {
			return;
		}
		createdElements.add(createdElement);
	}

	public void notifyUnCreatedElement(IMFElement createdElement) {
		// Null and elements that are not tracked are ignored.
		if (createdElement == null
				|| !createdElements.contains(createdElement)) {
			return;
		}
		createdElements.remove(createdElement);
	}

	public IMFRootElement getRootElement() {
		return getTargetRootElement();
	}

	public void registerUnknownTag(String unknownTag) {
	}

	public boolean checkMultipleCardinality() {
		return false;
	}

	/**
	 * Read-only view of the change log, in the order the changes were made.
	 */
	List<ReplaceIdInfo> getReplaceIdInfoList() {
		return Collections.unmodifiableList(replaceIdInfoList);
	}

	/**
	 * This class is immutable.
	 */
	public final static class ReplaceIdInfo {
		/**
		 * One attribute write: the element, the attribute name, the value written and the value it
		 * replaced.
		 */
		public final MFElement elem;
		public final String attrName;
		public final String newValue;
		public final String oldValue;

		public ReplaceIdInfo(MFElement elem, String attrName, String newValue,
				String oldValue) {
			super();
			this.elem = elem;
			this.attrName = attrName;
			this.newValue = newValue;
			this.oldValue = oldValue;
		}

		/**
		 * Cached text for toString, computed on first call.
		 */
		private String asString;

		/**
		 * Pads and truncates each column to a fixed width. The attribute in quotes takes 35
		 * characters, and each value in quotes takes 150. Example: attribute id becomes "'id'"
		 * followed by 31 spaces. The element's XML, with its line breaks turned into spaces, is
		 * added only in debug mode.
		 */
		private String computeAsString() {
			final String attrColumn = StringUtils.abbreviate(StringUtils.rightPad(
					new StringBuilder(String.valueOf('\'')).append(attrName).append('\'').toString(),
					35), 35);
			final String oldValueColumn = StringUtils.abbreviate(StringUtils.rightPad(
					new StringBuilder(String.valueOf('\'')).append(oldValue).append('\'').toString(),
					150), 150);
			final String newValueColumn = StringUtils.abbreviate(StringUtils.rightPad(
					new StringBuilder(String.valueOf('\'')).append(newValue).append('\'').toString(),
					150), 150);
			String elemColumn;
			if (MFDebugHelper.ENABLED) {
				elemColumn = new StringBuilder(" ").append(StringUtils.abbreviate(
						StringUtils.rightPad(StringUtils.replace(elem
								.toXMLString(), "\n", " "), 150), 150)).toString();
			} else {
				elemColumn = "";
			}
			return getClass().getSimpleName() + " @" + attrColumn + "=" + oldValueColumn
					+ " => " + newValueColumn + elemColumn;
		}

		@Override
		public String toString() {
			if (asString == null) {
				asString = computeAsString();
			}
			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}
	}

	/**
	 * A descriptor of how a registered attribute embeds an id. It adds an optional ids array to
	 * the inherited element, attribute, separators and start and end strings.
	 */
	private final static class MapInfoExtended extends MapInfo {
		private static final char[] EMPTY_CHARS = new char[0];

		/**
		 * The NUL character separates key fields and joins ids-array entries. '1' and '0' end a
		 * key to flag whether an ids array was given.
		 */
		private static final char KEY_SEP_CHAR = '\0';
		private static final char HAS_IDSARRAY_SEP_CHAR = '1';
		private static final char HAS_NO_IDSARRAY_SEP_CHAR = '0';

		public final String[] idsArray;

		public MapInfoExtended(MFElement elem, String attrName,
				String separatorChars, String startingString,
				String endingString, String[] idsArray) {
			super(elem, attrName, separatorChars, startingString, endingString);
			this.idsArray = idsArray;
		}

		private String idsArrayAsString;
		
		/**
		 * Builds the joined array string once and caches it. It returns null when there is no
		 * array.
		 */
		private String getIdsArrayAsString() {
			if (idsArray == null) {
				return null;
			}
			if (idsArrayAsString == null) {
				idsArrayAsString = Preconditions.checkNotNull(doComputeIdsArrayAsString(idsArray));
			}
			return idsArrayAsString;
		}

		/**
		 * A single entry is returned as it is. Several entries are joined with NUL.
		 */
		private static String doComputeIdsArrayAsString(String[] idsArray) {
			if (idsArray == null) {
				return null;
			}
			if (idsArray.length == 1) {
				return idsArray[0];
			}
			return Joiner.on(KEY_SEP_CHAR).join(idsArray);
		}

		/**
		 * Equal only when the inherited fields match and both ids arrays give the same joined
		 * string, or both are absent.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof MapInfoExtended)) {
				return false;
			}
			if (!super.equals(obj)) {
				return false;
			}
			final MapInfoExtended other = (MapInfoExtended) obj;
			return Objects.equal(getIdsArrayAsString(), other.getIdsArrayAsString());
		}

		/**
		 * Builds xPath NUL attrName NUL separators NUL start NUL end NUL flag. Example: XPath
		 * "/p", attribute "to", separator " " and no start or end give 2+1+2+1+1+1+0+1+0+2 = 11
		 * characters, ending with the flag '0'.
		 */
		public static String computeInfoKey(MFElement elem,
				String attrName, String separatorChars, String startingString,
				String endingString, boolean hasIdsArray) {
			final String xPath = elem.getXPath();
			final char[] xPathChars = xPath.toCharArray();
			final char[] attrNameChars = attrName.toCharArray();
			// A null string and an empty string give the same key.
			final char[] separatorCharArr = !Strings.isNullOrEmpty(separatorChars) ? separatorChars.toCharArray() : EMPTY_CHARS;
			final char[] startingChars = !Strings.isNullOrEmpty(startingString) ? startingString.toCharArray() : EMPTY_CHARS;
			final char[] endingChars = !Strings.isNullOrEmpty(endingString) ? endingString.toCharArray() : EMPTY_CHARS;
			// The +1 terms hold the NUL characters between fields. The final +2 holds the last NUL
			// and the flag character.
			final char[] chars = new char[xPathChars.length + 1 + attrNameChars.length + 1 + separatorCharArr.length + 1 + startingChars.length + 1 + endingChars.length + 2];
			System.arraycopy(xPathChars, 0, chars, 0, xPathChars.length);
			System.arraycopy(attrNameChars, 0, chars, xPathChars.length + 1, attrNameChars.length);
			System.arraycopy(separatorCharArr, 0, chars, xPathChars.length + 1 + attrNameChars.length + 1, separatorCharArr.length);
			System.arraycopy(startingChars, 0, chars, xPathChars.length + 1 + attrNameChars.length + 1 + separatorCharArr.length + 1, startingChars.length);
			System.arraycopy(endingChars, 0, chars, xPathChars.length + 1 + attrNameChars.length + 1 + separatorCharArr.length + 1 + startingChars.length + 1, endingChars.length);
			chars[xPathChars.length] = KEY_SEP_CHAR;
			chars[xPathChars.length + 1 + attrNameChars.length] = KEY_SEP_CHAR;
			chars[xPathChars.length + 1 + attrNameChars.length + 1 + separatorCharArr.length] = KEY_SEP_CHAR;
			chars[xPathChars.length + 1 + attrNameChars.length + 1 + separatorCharArr.length + 1 + startingChars.length] = KEY_SEP_CHAR;
			chars[xPathChars.length + 1 + attrNameChars.length + 1 + separatorCharArr.length + 1 + startingChars.length + 1 + endingChars.length] = KEY_SEP_CHAR;
			chars[xPathChars.length + 1 + attrNameChars.length + 1 + separatorCharArr.length + 1 + startingChars.length + 1 + endingChars.length + 1] = hasIdsArray ? HAS_IDSARRAY_SEP_CHAR : HAS_NO_IDSARRAY_SEP_CHAR;
			final String key = new String(chars);
			if (MFDebugHelper.ENABLED) {
				if ("".equals("xxx")) {
					// debug
					MFDebugHelper.printOutRemove();
					final String expected = new StringBuilder(xPath).append('\0').append(attrName).append('\0').append(Strings.nullToEmpty(separatorChars)).append('\0').append(Strings.nullToEmpty(startingString)).append('\0').append(Strings.nullToEmpty(endingString)).append('\0').append(hasIdsArray ? '1' : '0').toString();
					if (!expected.equals(key)) {
						throw new RuntimeException(new StringBuilder("Error computing key:\n").append(key).append("\ninstead of\n").append(expected).toString());
					}
				}
			}
			return key;
		}

		@Override
		public String toString() {
			// The ids array appears in the text only in debug mode.
			if (MFDebugHelper.ENABLED) {
                return new StringBuilder(super.toString())
                    .append(" idsArray='").append(getIdsArrayAsString())
                    .append("'").toString();
			}
			return super.toString();
		}
	}

	/**
	 * Caches the parameter bindings found for each holder. It also keeps extra binding sets by
	 * element tag, which initMaps uses while building its maps.
	 */
	private static final class LinkParametersProvider {
		private boolean disposed = false;
		private final Map<String, Set<IParameterBinding>> extraLinkParametersMap = Maps
				.newHashMap();
		private final Map<IParameterHolder, Set<IParameterBinding>> map = Maps.newHashMap();

		/**
		 * get and dispose throw IllegalStateException whenever the disposed flag is true.
		 */
		private void checkState() {
			Preconditions.checkState(!disposed, "Provider disposed");
		}

		/**
		 * Stores the given set itself, so later additions to it stay visible, and replaces any
		 * earlier set for the tag. Null is rejected.
		 */
		void putExtraLinkParameters(@Nonnull String tag,
				@Nonnull Set<IParameterBinding> linkParameters) {
			extraLinkParametersMap.put(Preconditions.checkNotNull(tag),
					Preconditions.checkNotNull(linkParameters));
		}

		Set<IParameterBinding> getExtraLinkParameters(String tag) {
			return extraLinkParametersMap.get(tag);
		}

		/**
		 * Empties both the bindings cache and the extra sets.
		 */
		void dispose() {
			checkState();
			extraLinkParametersMap.clear();
			map.clear();
		}

		/**
		 * Computes the bindings of a holder once and returns the cached set after that. Null
		 * holders are rejected.
		 */
		Set<IParameterBinding> get(@Nonnull IParameterHolder parameterHolder) {
			checkState();
			Set<IParameterBinding> res = map.get(Preconditions
					.checkNotNull(parameterHolder));
			if (res == null) {
				res = compute(Preconditions.checkNotNull(parameterHolder));
				map.put(parameterHolder, res);
			}
			return res;
		}

		/**
		 * Unites the bindings of the holder's incoming physical flows and outgoing logical flows.
		 * Duplicates collapse in the set, and the result is read-only.
		 */
		private Set<IParameterBinding> compute(
				@Nonnull IParameterHolder parameterHolder) {
			final Set<IParameterBinding> linkParams = Sets.newHashSet();
			for (IParameterFlow flow : Flows
					.getIncomingFlowsPhysically(parameterHolder)) {
				linkParams.addAll(flow.getParameterBindingList());
			}
			for (IParameterFlow flow : Flows
					.getOutgoingFlowsLogically(parameterHolder)) {
				linkParams.addAll(flow.getParameterBindingList());
			}
			return Collections.unmodifiableSet(linkParams);
		}
	}

}
