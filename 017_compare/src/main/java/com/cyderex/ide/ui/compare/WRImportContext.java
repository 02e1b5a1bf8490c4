/*
 * Merges model elements from a source root into a target root during compare and rewrites
 * references when element ids change. initMaps scans the target tree first and registers every
 * attribute that holds ids: id-ref attributes, derivation queries, plugin and validation
 * properties, parameter binding sources and targets, and page variables. Later, handleReplacedId
 * and computeNewValue rewrite the values that depend on a replaced id. Each direct attribute
 * change is paired with a change-attribute operation passed to addOperation, so the compound
 * operation can undo it. Two lazily built caches hold parameter bindings, and both are filled only
 * while initMaps runs.
 */
package com.cyderex.ide.ui.compare;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.ui.compare.MFImportContext;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.SelectionExpressionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.model.ComponentPropertiesRegister;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IInteractionFlowElement;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutEventContainer;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IVariableHolder;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

/**
 * Implements the properties-register listener so that initMaps can pass this context to
 * ComponentPropertiesRegister.registerProperties.
 */
public final class WRImportContext extends MFImportContext implements ComponentPropertiesRegister.IComponentPropertiesRegisterListener {


	/**
	 * Holds the parameter bindings of flows attached to elements whose tags are in
	 * TAGS_WITH_TOTAL_REFS; it stays null until first read through
	 * getModuleAndJobUnitParameterBindings.
	 */
	private Set<IParameterBinding> fModuleAndJobUnitParameterBindings;
	/**
	 * A map containing all logical and physical parameter bindings of a unit.
	 */
	private Map<IParameterHolder, Set<IParameterBinding>> parameterBindingMap;


	public WRImportContext(IMFRootElement sourceRootElement, IMFRootElement targetRootElement, UndoManager.CompoundOperation compOp, IProject project) {
		super(sourceRootElement, targetRootElement, compOp, project);
	}

	/**
	 * Creates the set on first call, so code should read it through this method and not through
	 * the possibly null field.
	 */
	private Set<IParameterBinding> getModuleAndJobUnitParameterBindings() {
		if (this.fModuleAndJobUnitParameterBindings == null) {
			this.fModuleAndJobUnitParameterBindings = Sets.newHashSet();
		}
		return this.fModuleAndJobUnitParameterBindings;
	}

	/**
	 * Delegates to the clipboard helper and supplies this context's project as the current
	 * project.
	 */
	public MFAbstractClipboardContext.IdPrefixInfo getIdPrefix(String subUnitPath, IProject[] referencedProjects) {
		return WRClipboardContext.getIdPrefix(subUnitPath, getProject(), referencedProjects);
	}

	/**
	 * Runs after elem's id has changed from oldId to newId; elem may match several of the branches
	 * below, and each applies its own update. Every update sets the attribute immediately and also
	 * records an operation with the new and old values so that undo can restore the previous text.
	 */
	protected void handleReplacedId(IMFElement elem, String oldId, String newId, Map<String, String> oldId2newIdMap) {
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(getProject());
		if (elem instanceof IViewComponent) {
			IViewComponent unit = (IViewComponent) elem;
			// Auto-expanded events whose names were built from the old id are renamed to match the
			// new id.
			List<ILayoutEvent> autoExpandedLayoutEvents = getAutoExpandedEvents(unit, oldId, componentsProjectType);
			for (ILayoutEvent layoutEvent : autoExpandedLayoutEvents) {
				WRClipboardContext.EventOld2NewValue eventValue = WRClipboardContext.eventValues(layoutEvent, oldId, newId);
				((MFElement) layoutEvent).setAttribute("event", eventValue.newEvent); //$NON-NLS-1$
				addOperation(UndoManager.Factory.getChangeAttributeOperation((MFElement) layoutEvent, "event", eventValue.newEvent, //$NON-NLS-1$
						eventValue.oldEvent));
			}
		}
		if (elem instanceof IGenericPanelLike) {
			IGenericPanelLike panel = (IGenericPanelLike) elem;
			List<ILayoutEvent> autoExpandedLayoutEvents = getAutoExpandedEvents(panel, oldId);
			for (ILayoutEvent layoutEvent : autoExpandedLayoutEvents) {
				WRClipboardContext.EventOld2NewValue eventValue = WRClipboardContext.eventValues(layoutEvent, oldId, newId);
				((MFElement) layoutEvent).setAttribute("event", eventValue.newEvent); //$NON-NLS-1$
				addOperation(UndoManager.Factory.getChangeAttributeOperation((MFElement) layoutEvent, "event", eventValue.newEvent, //$NON-NLS-1$
						eventValue.oldEvent));
			}
		}
		// A parent sub unit's selection expression is rewritten only when its sub component type
		// is a conditional expression. Comparing the old and new text avoids recording operations
		// that change nothing.
		if (elem.getParentElement() instanceof ISubUnit) {
			ISubUnit selector = (ISubUnit) elem.getParentElement();
			if (UnitHelper.getSubComponentType(selector, componentsProjectType) instanceof IConditionalExpression) {
				String oldExpression = elem.getParentElement().valueOf("@expression"); //$NON-NLS-1$
				String newExpression = SelectionExpressionHelper.getNewSelectionExpressionIdRefs(oldExpression, oldId2newIdMap, oldId);
				if (!(oldExpression.equals(newExpression))) {
					((MFElement) selector).setAttribute("expression", newExpression); //$NON-NLS-1$
					addOperation(UndoManager.Factory.getChangeAttributeOperation((MFElement) selector, "expression", newExpression, //$NON-NLS-1$
							oldExpression));
				}
			}
		}
		// Applies the same expression rewrite to a parent sub validation rule, using the
		// validation container that is resolved for the project.
		if (elem.getParentElement() instanceof ISubVRule) {
			ISubVRule selector = (ISubVRule) elem.getParentElement();
			IValidationContainer propHolder = VRuleHelper.getValidationContainer(selector, getProject());
			if (propHolder instanceof com.cyderex.ide.components.core.model.validation.IConditionalExpression) {
				String oldExpression = elem.getParentElement().valueOf("@expression"); //$NON-NLS-1$
				String newExpression = SelectionExpressionHelper.getNewSelectionExpressionIdRefs(oldExpression, oldId2newIdMap, oldId);
				if (!(oldExpression.equals(newExpression))) {
					((MFElement) selector).setAttribute("expression", newExpression); //$NON-NLS-1$
					addOperation(UndoManager.Factory.getChangeAttributeOperation((MFElement) selector, "expression", newExpression, //$NON-NLS-1$
							oldExpression));
				}
			}
		}
	}

	private static final List<ILayoutEvent> getAutoExpandedEvents(IViewComponent viewComponent, String oldViewComponentId,
			ComponentsProjectType componentsProjectType) {
		ITopPluginType unitType = UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
		boolean supportLayoutEvents = unitType != null && (!(unitType instanceof IComponentType)
				|| ((IComponentType) unitType).supportsLayoutEvents());
		if (supportLayoutEvents) {
			String newViewComponentId = viewComponent.valueOf("@id"); //$NON-NLS-1$
			List<ILayoutComponent> layoutComponents = viewComponent
					.selectElements("key('layoutComponents', '" + newViewComponentId + "')");
			// Returns early when no layout component references this view component.
			if (layoutComponents.isEmpty()) {
				return Collections.emptyList();
			}
			List<ILayoutEvent> autoExpandedLayoutEvents = Lists.newArrayList();
			for (ILayoutComponent layoutComponent : layoutComponents) {
				for (ILayoutEvent layoutEvent : layoutComponent.getLayoutEventList()) {
					if (WRClipboardContext.isAutoExpandedEvent(layoutEvent, oldViewComponentId)) {
						autoExpandedLayoutEvents.add(layoutEvent);
					}
				}
			}
			return autoExpandedLayoutEvents;
		}
		return Collections.emptyList();
	}

	/**
	 * A panel that is not a layout event container has no events; otherwise its own events are
	 * filtered against the old panel id.
	 */
	private static final List<ILayoutEvent> getAutoExpandedEvents(IGenericPanelLike genericPanelLike, String oldPanelId) {
		if (!(genericPanelLike instanceof ILayoutEventContainer)) {
			return Collections.emptyList();
		}
		List<ILayoutEvent> autoExpandedLayoutEvents = Lists.newArrayList();
		for (ILayoutEvent layoutEvent : ((ILayoutEventContainer) genericPanelLike).getLayoutEventList()) {
			if (WRClipboardContext.isAutoExpandedEvent(layoutEvent, oldPanelId)) {
				autoExpandedLayoutEvents.add(layoutEvent);
			}
		}
		return autoExpandedLayoutEvents;
	}

	/**
	 * A derivationQuery that starts with the simple-imported-attribute prefix is rewritten by the
	 * clipboard helper using the id map; every other attribute goes to the base computation.
	 */
	@Override
	protected String computeNewValue(String oldValue, String qName, ClipboardContext.MapInfo info, Map<String, String> oldId2newIdMap, String oldId,
			String newId, char[] separatorChars) {
		String newValue = oldValue;
		if (qName.equals("derivationQuery") //$NON-NLS-1$
				&& oldValue.startsWith(DomainModelHelper.DERIVATION_QUERY_PREFIX.SIMPLE_IMPORTED_ATTRIBUTE.prefixStringMatch)) {
			newValue = WRClipboardContext.computeNewDerivationQueryValue(oldValue, separatorChars, oldId2newIdMap);
		} else {
			newValue = super.computeNewValue(oldValue, qName, info, oldId2newIdMap, oldId, newId, separatorChars);
		}
		return newValue;
	}

	/**
	 * The order of steps matters: module and job unit bindings must be collected before the
	 * parameter-holder loop, because getAllParameterBindings copies them into each holder's set
	 * once, when that set is created. If the order were reversed, the holder sets would lack those
	 * bindings.
	 */
	protected void initMaps() {
		// initialization of target old id map
		for (IMFElement e : getTargetRootElement().selectElements(".//*")) { //$NON-NLS-1$
			AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) e.getClipboardHandler();
			for (IClipboardAttributeDescriptor descr : handler.getAttributesToCopy()) {
				if (descr.isIdRefsType()) {
					// Id-ref attributes are registered with space and dot as separators, so each
					// token between them is treated as a possible id.
					registerProperty((MFElement) e, descr.getAttributeName(), " ."); //$NON-NLS-1$
				} else if (descr.getAttributeName().equals("derivationQuery")) { //$NON-NLS-1$
					registerDerivationQueryProperty((MFElement) e, descr.getAttributeName());
				}
			}
		}
		// collect module and jobunit parameters
		List<IInteractionFlowElement> tempList = Lists.newArrayList();
		// Gathers every target element whose tag is listed in TAGS_WITH_TOTAL_REFS before reading
		// their flows.
		for (String tag : WRClipboardContext.TAGS_WITH_TOTAL_REFS) {
			tempList.addAll(getTargetRootElement().getElementsByQualifiedName(tag));
		}
		for (IInteractionFlowElement element : tempList) {
			// Uses both physically incoming and logically outgoing flows, matching what
			// getAllParameterBindings collects for each holder.
			for (IParameterFlow flow : Flows.getIncomingFlowsPhysically(element)) {
				getModuleAndJobUnitParameterBindings().addAll(flow.getParameterBindingList());
			}
			for (IParameterFlow flow : Flows.getOutgoingFlowsLogically(element)) {
				getModuleAndJobUnitParameterBindings().addAll(flow.getParameterBindingList());
			}
		}
		// units flow and search
		Collection<IParameterHolder> parameterHolders = WebModelHelper.getAllParameterHolder(getTargetRootElement());
		// Ids of attributes and association roles let registerUnitParameterDep recognise these ids
		// inside parameter names even when they carry a reserved prefix or suffix.
		Set<IMFElement> attributeAndRoleSet = Sets.newHashSet();
		// attributes and association roles
		attributeAndRoleSet.addAll(getTargetRootElement().getElementsByQualifiedName("Attribute")); //$NON-NLS-1$
		attributeAndRoleSet.addAll(getTargetRootElement().getElementsByQualifiedName("AssociationRole1")); //$NON-NLS-1$
		attributeAndRoleSet.addAll(getTargetRootElement().getElementsByQualifiedName("AssociationRole2")); //$NON-NLS-1$
		Set<String> attrAndRoleIdSet = new HashSet<String>();
		if (attributeAndRoleSet != null) {
			for (IMFElement e : attributeAndRoleSet) {
				attrAndRoleIdSet.add(e.valueOf("@id")); //$NON-NLS-1$
			}
		}
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(getProject());
		for (IParameterHolder parameterHolder : parameterHolders) {
			// Properties are registered only for plugin components whose top plugin type resolves,
			// but parameter bindings below are registered for every holder.
			ITopPluginType type = parameterHolder instanceof IPluginComponent ? UnitHelper.getTopPluginType(parameterHolder, componentsProjectType) : null;
			if (type != null) {
				IPluginComponent<?> pluginComponent = (IPluginComponent<?>) parameterHolder;
				ComponentPropertiesRegister.registerProperties(pluginComponent, type, this);
				for (ISubUnit subUnit : UnitHelper.getSubUnitDescendants(pluginComponent)) {
					ISubComponentType subComponentType = UnitHelper.getSubComponentType(subUnit, componentsProjectType);
					if (subComponentType != null) {
						ComponentPropertiesRegister.registerProperties(subUnit, subComponentType, this);
					} else {
						// A sub unit without a sub component type is logged with its element-name
						// path and skipped, and the scan continues.
						Logs.logError(IPluginPropertyHolder.class.getSimpleName()+" not found for the following key :\n"+getSubUnitTypeKey(subUnit), WRComparePlugin.getDefault().getBundle()); //$NON-NLS-1$
					}
				}

				for (ISubVRulesContainer vRuleElement : VRuleHelper.getVRuleElementDescendantsOrSelf(pluginComponent)) {
					IValidationContainer validationContainer = VRuleHelper.getValidationContainer(vRuleElement, getProject());
					if (validationContainer != null) {
						ComponentPropertiesRegister.registerProperties(vRuleElement, validationContainer, this);
					} else {
						Logs.logError("Validation component not found for the following node :\n"+vRuleElement.getXPath(), WRComparePlugin.getDefault().getBundle()); //$NON-NLS-1$
					}
				}

			}
			Element parameterHolderDOMElement = ((MFElement) parameterHolder).getDOMElement();
			// These ids are the fallback candidates for substring matching in
			// registerUnitParameterDep.
			String[] idsArray = WRClipboardContext.getIdsArrayForLinkParamReplace(parameterHolderDOMElement, null);
			for (IParameterBinding parameterBinding : getAllParameterBindings(parameterHolder)) {
				registerUnitParameterDep((MFElement) parameterBinding, "source", idsArray, attrAndRoleIdSet); //$NON-NLS-1$
				registerUnitParameterDep((MFElement) parameterBinding, "target", idsArray, attrAndRoleIdSet); //$NON-NLS-1$
			}

			// For view components, the parameter attribute of each variable on the top-level page
			// is registered as well.
			if (parameterHolder instanceof IViewComponent) {
				IGenericPanelLike page = WebModelHelper.getTopLevelGenericPanelLike(parameterHolder);
				if (page instanceof IVariableHolder) {
					for (IVariable variable : ((IVariableHolder) page).getVariableList()) {
						registerUnitParameterDep((MFElement) variable, "parameter", idsArray, attrAndRoleIdSet);//$NON-NLS-1$
					}
				}
			}
		}

		// Validation rules under domain classes are registered the same way as those under plugin
		// components, and missing containers are logged.
		for (IDomainClass dClass : getTargetRootElement().<IDomainClass>getElementsByQualifiedName("Class")) { //$NON-NLS-1$
			for (ISubVRulesContainer vRuleElement : VRuleHelper.getVRuleElementDescendantsOrSelf(dClass)) {
				IValidationContainer validationContainer = VRuleHelper.getValidationContainer(vRuleElement, getProject());
				if (validationContainer != null) {
					ComponentPropertiesRegister.registerProperties(vRuleElement, validationContainer, this);
				} else {
					Logs.logError("Validation component not found for the following node :\n"+vRuleElement.getXPath(), WRComparePlugin.getDefault().getBundle()); //$NON-NLS-1$
				}
			}
		}
	}



	/**
	 * Returns the cached parameter bindings of the given holder, computing them on first access.
	 */
	private Set<IParameterBinding> getAllParameterBindings(IParameterHolder parameterHolder) {

		if (parameterBindingMap == null) {
			parameterBindingMap = Maps.newHashMap();
		}

		Set<IParameterBinding> set = parameterBindingMap.get(parameterHolder);
		if (set == null) {
			set = Sets.newHashSet();
			// Seeds each holder's set with a copy of the module and job unit bindings present at
			// this moment.
			set.addAll(getModuleAndJobUnitParameterBindings());
			parameterBindingMap.put(parameterHolder, set);
		} else {
			// Later calls return the cached set unchanged, so flows are read only once per holder.
			return set;
		}

		for (IParameterFlow flow : Flows.getIncomingFlowsPhysically(parameterHolder)) {
			set.addAll(flow.getParameterBindingList());
		}

		for (IParameterFlow flow : Flows.getOutgoingFlowsLogically(parameterHolder)) {
			set.addAll(flow.getParameterBindingList());
		}

		return set;
	}


	/**
	 * Strips the query prefix, splits the rest on dots and registers every segment except Self;
	 * for example, "Self.a1.b2" after the prefix registers a1 and b2. StringUtils.split drops
	 * empty segments, so repeated dots add nothing.
	 */
	private void registerDerivationQueryProperty(MFElement elem, String attrName) {
		String separatorChars = "."; //$NON-NLS-1$
		String attrValue = DomainModelHelper.removeQueryPrefix(elem.valueOf("@" + attrName)); //$NON-NLS-1$
		String[] idRefs = StringUtils.split(attrValue, separatorChars);
		for (int i = 0; i < idRefs.length; i++) {
			String idRef = idRefs[i];
			if (!idRef.equals("Self")) { //$NON-NLS-1$
				registerAttribute(idRef, elem, attrName, separatorChars, null, null);
			}
		}
	}

	/**
	 * Builds a slash path of qualified names from the sub unit up to, but not including, the first
	 * view-components or operations ancestor. For example, sub unit X under Y under a
	 * view-components element gives "/Y/X". If the root is reached first, the method returns
	 * "No-Parent".
	 */
	private static final String getSubUnitTypeKey(ISubUnit subUnit) {
		IMFElement elem = subUnit;
		StringBuffer namePath = new StringBuffer();
		do {
			if (elem == null) {
				return "Null SubUnit"; //$NON-NLS-1$
			}
			namePath.insert(0, '/' + elem.getQName().getName());
			elem = elem.getParentElement();
			if (elem == null) {
				return "No-Parent"; //$NON-NLS-1$
			}
		} while (!(elem instanceof IViewComponents) && !(elem instanceof IOperations));
		return namePath.toString();
	}

	/**
	 * Splits the attribute value into tokens and, for each token, tries strategies in order,
	 * stopping at the first that registers something: a reserved start and end wrapped around an
	 * existing element id, a reserved start before an attribute or role id, a reserved end after
	 * such an id, the token itself as such an id, and finally every unit id found as a substring.
	 * Inside one strategy the loop does not stop, so a token can register several ids.
	 */
	private void registerUnitParameterDep(MFElement element, String qName, String[] idsArray, Set<String> attrAndRoleIdSet) {
		String separatorChars = "_."; //$NON-NLS-1$
		String oldValue = element.valueOf("@" + qName); //$NON-NLS-1$
		for (String remove : RESERVED_PARAM_INTRANAMES) {
			// Turning reserved inner names into separators makes them split points, so they never
			// appear inside a token.
			oldValue = StringUtils.replace(oldValue, remove, separatorChars);
		}
		String[] idRefs = StringUtils.split(oldValue, separatorChars);

		// recognize ids with specific starting/ending extra strings
		for (int i = 0; i < idRefs.length; i++) {
			String idRef = idRefs[i];
			boolean done = false;
			String idRef2;
			for (ClipboardContext.StartingEndingParameterInfo info : RESERVED_PARAM_STARTING_ENDING_NAMES) {
				String extraStartingParameter = info.starting;
				String extraEndingParameter = info.ending;
				// For a token shaped like start, id, end, the id is taken from between the two
				// markers and registered only if an element with that id exists.
				if (idRef.startsWith(extraStartingParameter) && idRef.endsWith(extraEndingParameter)) {
					idRef2 = idRef.substring(extraStartingParameter.length());
					idRef2 = idRef2.substring(0, idRef2.lastIndexOf(extraEndingParameter));
					// A blank inner id, as when the token is only the two markers, is skipped.
					if (!StringUtils.isBlank(idRef2)) {
						if (element.getElementById(idRef2) != null) {
							registerAttribute(idRef2, element, qName, separatorChars, extraStartingParameter,
									extraEndingParameter);
							done = true;
						}
					}
				}
			}
			if (!done) {
				// managing on exceptions to Strict rule
				for (String extraStartingParameter : RESERVED_PARAM_STARTING_NAMES) {
					// A prefix-only match must leave an attribute or role id; ids of other
					// elements do not qualify here.
					if (idRef.startsWith(extraStartingParameter)) {
						idRef2 = idRef.substring(extraStartingParameter.length());
						if (attrAndRoleIdSet.contains(idRef2)) {
							registerAttribute(idRef2, element, qName, separatorChars, extraStartingParameter, null);
							done = true;
						}
					}
				}
			}
			if (!done) {
				for (String extraEndingParameter : RESERVED_PARAM_ENDING_NAMES) {
					if (idRef.endsWith(extraEndingParameter)) {
						idRef2 = idRef.substring(0, idRef.lastIndexOf(extraEndingParameter));
						if (attrAndRoleIdSet.contains(idRef2)) {
							registerAttribute(idRef2, element, qName, separatorChars, null, extraEndingParameter);
							done = true;
						}
					}
				}
			}
			if (!done) {
				if (attrAndRoleIdSet.contains(idRef)) {
					registerAttribute(idRef, element, qName, separatorChars, null, null);
				} else {
					// register every unit id contained as a substring of the id ref
					if (idsArray != null) {
						// Any unit id that occurs anywhere in the token is registered, so one
						// token can register several ids.
						for (int j = 0; j < idsArray.length; j++) {
							idRef2 = idsArray[j];
							if (idRef.indexOf(idRef2) >= 0) {
								registerAttribute(idRef2, element, qName, separatorChars, null, null);
							}
						}

					}
				}
			}
		}
	}

}
