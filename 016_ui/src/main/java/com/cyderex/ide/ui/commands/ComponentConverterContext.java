/*
 * Holds the working state for converting a model element (the old unit) into a new element of a
 * target plugin type, and serves as the ClipboardContext that clipboard handlers call while the
 * copy is built. The constructor collects every id under the old unit, the incoming physical
 * parameter flows, and where the old unit sits in its parent. registerId and both registerFullId
 * overloads take fresh ids from the root's id provider, skipping usedIds, and record each old/new
 * pair in both maps. replaceLocalIdRefs then rewrites id-reference attributes through
 * oldId2newIdMap, so it only gives full results after every copied element has been registered.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.ICompanionProperty;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationLinksProperty;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.SelectionExpressionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.ParameterFlowClipboardHandler;
import com.cyderex.ide.core.operations.SubUnitClipboardHandler;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

public final class ComponentConverterContext implements ClipboardContext {
	
	/**
	 * Classifies the old element's placement; UNKNOWN carries a null public type.
	 */
	public static enum Used { 
		VIEW_COMPONENT(IViewComponent.class),
		OPERATION(IOperation.class),
		SUB_UNIT(ISubUnit.class),
		UNKNOWN(null);
		
		/*
		 * Public model type associated with this usage
		 */
		public final Class<? extends IMFElement> publicType;
		
		private Used(Class<? extends IMFElement> publicType) {
			this.publicType = publicType;
		}
		
	}

	/**
	 * Set once in the constructor from the old parent: a "ViewComponents" qualified name gives
	 * VIEW_COMPONENT, "Operations" gives OPERATION, an IPluginComponent or ISubUnit parent gives
	 * SUB_UNIT, anything else UNKNOWN.
	 */
	public final Used used;
	
	public final IMFIdProvider idProvider;
	
	/**
	 * Filled by registerId and both registerFullId overloads and read by replaceLocalIdRefs;
	 * newId2oldIdMap holds the same pairs inverted.
	 */
	public final Map<String, String> oldId2newIdMap;
	public final Map<String, String> newId2oldIdMap;
	
	private final IProject project;
	private final ComponentsProjectType componentsProjectType;
	private final IProject[] referencedProjects;
	
	//all identifiers (used or not) contained in the clipboard
	private final Set<String> usedIds;
	
	// initialized with allIncFlows and extended with every copied generic parameter flow
	public final Set<IParameterFlow> newInOutGenericFlows;
	//old ids of new copied generic parameter flows (new ones in newInOutGenericFlows)
	public final Set<String> oldLinkIdSet;

	// incoming parameter flows physically related to the old unit
	public final Collection<IParameterFlow> allIncFlows;

	/**
	 * Maps a newly allocated id to its sub unit path, recorded only when the prefix type is
	 * COMPONENT or SUB_UNIT; replaceLocalIdRefs reads it to resolve the plugin type of an
	 * ISubUnit.
	 */
	private final Map<String, String> subUnitPathByUsedIds = new HashMap<String, String>();
	
	/**
	 * Elements reported through notifyCreatedElement, minus those withdrawn through
	 * notifyUnCreatedElement.
	 */
	private final Set<IMFElement> createdElements = new HashSet<IMFElement>();
	
	public final IMFRootElement rootElement;
	
	public final IPluginPropertyHolder tgElementType;
	public final IMFElement oldElement;
	public final IMFElement oldParent;
	
	public final String projectDir;
	/**
	 * Receives each element that the three-argument registerFullId registers with public type
	 * IParameterBinding.
	 */
	private Set<IParameterBinding> parameterBindings;
	/**
	 * Ids found under the old unit at construction; isUsedInClipboardElementSet answers from this
	 * set.
	 */
	private Set<String> copiedElementsIdSet;

	public ComponentConverterContext(IMFElement oldUnit, IPluginPropertyHolder tgUnitType) {
		oldElement = oldUnit;
		tgElementType = tgUnitType;
		
		rootElement = oldUnit.getRootElement();
		project = MFPlugin.getDefault().getFile(rootElement).getProject();
		// checkNotNull throws NullPointerException when the project has no supported components
		// type, so construction fails rather than leaving the type null.
		componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(project));
		
		referencedProjects = MFPlugin.getDefault().getReferencedProjects(getRootElement());
		idProvider = rootElement.getIdProvider();
		// Absolute path of the directory that holds the root element's file.
		projectDir = MFPlugin.getDefault().getFile(rootElement).getLocation().toFile().getParentFile().getAbsolutePath();
		oldId2newIdMap = new HashMap<String, String>();
		newId2oldIdMap = new HashMap<String, String>();
		
		oldParent = oldUnit.getParentElement();
		String parentQName = oldParent.getQName().getQualifiedName();
		if (parentQName.equals("ViewComponents"))
			used = Used.VIEW_COMPONENT;
		else if (parentQName.equals("Operations"))
			used = Used.OPERATION;
		else if ( (oldParent instanceof IPluginComponent ) || (oldParent instanceof ISubUnit ) )
			used = Used.SUB_UNIT;
		else
			used = Used.UNKNOWN;
		
		parameterBindings = Sets.newHashSet();
		copiedElementsIdSet = Sets.newHashSet();
		
		newInOutGenericFlows = Sets.newHashSet();
		// The incoming flows are wrapped as unmodifiable, and newInOutGenericFlows is seeded with
		// them so old and copied flows are tracked in one set.
		allIncFlows = Collections.unmodifiableCollection(Flows.getIncomingFlowsPhysically(oldUnit));
		// incoming generic flows are tracked together with the copied ones
		newInOutGenericFlows.addAll(allIncFlows);
		oldLinkIdSet = new HashSet<String>();	

		// initialize copiedElementsIdSet with the ids of all elements under the old unit
		Set<Element> elems = new HashSet<Element>();
		// DOM elements with no id attribute are skipped, so only real ids reach
		// copiedElementsIdSet.
		MFAbstractClipboardContext.fillElementSet(elems, ((MFElement)oldUnit).getDOMElement());
		for (Element elem : elems) {
			String id = elem.attributeValue("id");
			if (id != null) {
				copiedElementsIdSet.add(id);
			}
		}
		// Starting usedIds with the old ids keeps freshly allocated ids from colliding with ids
		// that still exist in the old unit.
		usedIds = new HashSet<String>(copiedElementsIdSet);
	}

	public final IProject getProject() {
		return project;
	}
	
	public final ComponentsProjectType getComponentsProjectType() {
		return componentsProjectType;
	}
	
	public IProject[] getReferencedProjects() {
		return referencedProjects;
	}

	/**
	 * If the prefix info for the sub unit path is missing or incomplete, it returns without
	 * changes: the element keeps its id and no mapping is recorded, so replaceLocalIdRefs leaves
	 * references to it untouched.
	 */
	public void registerId(IMFElement oldElem, IMFElement elem, String subUnitPath, String parentId) {
		String oldId = oldElem.valueOf("@id");
		MFAbstractClipboardContext.IdPrefixInfo idPrefixInfo = WRClipboardContext.getIdPrefix(subUnitPath, project, getReferencedProjects());
		if (idPrefixInfo == null || idPrefixInfo.idPrefix == null || idPrefixInfo.type == null) {
			return;
		}
		
		String idPrefix = idPrefixInfo != null ? idPrefixInfo.idPrefix : null;
		IMFIdProvider.FirstFreeId fId = (idPrefix != null) ? idProvider.getFirstFreeId(parentId, idPrefix, usedIds, true) : null;
		if (fId != null && fId.idValue != null) {
			String newId = fId.idValue;
			// Adding the new id to usedIds means the next allocation cannot return it again, e.g.
			// two siblings registered one after the other under the same parent and prefix get two
			// distinct ids.
			usedIds.add(newId);
			if ( (idPrefixInfo.type == WRClipboardContext.COMPONENT) || (idPrefixInfo.type == WRClipboardContext.SUB_UNIT) )
				subUnitPathByUsedIds.put(newId, subUnitPath);
			((MFElement)elem).setAttribute("id", newId);
			oldId2newIdMap.put(oldId, newId);
			newId2oldIdMap.put(newId, oldId);
			// Copied generic parameter flows join newInOutGenericFlows, and their old ids go to
			// oldLinkIdSet.
			if (ParameterFlowClipboardHandler.GENERIC_FLOW_PUBLIC_TYPES.contains(elem.getPublicType())) {
				newInOutGenericFlows.add((IParameterFlow)elem);
				oldLinkIdSet.add(oldId);
			}
		}
	}
	
	/**
	 * Walks input and all its descendants, rewriting id-reference attributes through
	 * oldId2newIdMap. attrNames collects each attribute already rewritten on this element, so an
	 * ordering or companion property naming the same attribute is not rewritten a second time,
	 * which could remap a new id that also appears as an old key.
	 */
	public void replaceLocalIdRefs(IMFElement input, IMFElement inputUnit) {
		IMFClipboardHandler handler = input.getClipboardHandler();		
		Set<String> attrNames = new HashSet<String>();
		if (input instanceof MFElement) {			
			Element elem = ((MFElement) input).getDOMElement();		
			// Sub units take their id-ref attributes from the handler's descriptors; parameter
			// flows take those attributes to copy whose descriptor is of id-refs type, which
			// requires the handler to be an AbstractWebMLElementClipboardHandler.
			if (handler instanceof SubUnitClipboardHandler) {
				List<ClipboardIdRefsAttributeDescriptor> descrList = ((SubUnitClipboardHandler) handler).getIdRefsAttributeDescriptors();
				if ( (descrList != null) && !descrList.isEmpty() ) {
					for (ClipboardIdRefsAttributeDescriptor a : descrList) {
						String attrName = a.getAttributeName();
						attrNames.add(attrName);
						MFAbstractClipboardContext.replace(elem, attrName, GENERIC_IDREF_SEPERATORS, 
								oldId2newIdMap, "webml");
					}
				}
			} else if (input instanceof IParameterFlow) {
				for (IClipboardAttributeDescriptor a : ((AbstractWebMLElementClipboardHandler) handler).getAttributesToCopy()) {
					if (a.isIdRefsType()) {
						String attrName = a.getAttributeName();
						attrNames.add(attrName);
						MFAbstractClipboardContext.replace(elem, attrName, GENERIC_IDREF_SEPERATORS, 
								oldId2newIdMap, "webml");
					}
				}
			}
			
			// resolve the plugin type of the sub unit or component to replace its id references
			IPluginPropertyHolder<?, ?, ?> unitType = null;
			if (input instanceof ISubUnit) {
				// The path lookup uses the element's current id, so it finds only sub units
				// already re-registered with a COMPONENT or SUB_UNIT prefix type; otherwise
				// unitType stays null and the plugin-property passes are skipped.
				String subUnitId = input.valueOf("@id");
				String subUnitPath = subUnitPathByUsedIds.get(subUnitId);
				if (subUnitPath != null)
					unitType = (UnitsPlugin.getUnitModel(componentsProjectType)).getSubPluginTypeByNamePath(subUnitPath, getReferencedProjects());				
			} else if (input instanceof IPluginComponent) {
					unitType = UnitHelper.getTopPluginType(input, componentsProjectType);			
			}
			
			if (unitType != null) {
				/*
				 * ids replacement: ordering properties
				 */
				for (IPluginProperty ordProp : unitType.getProperties(IComponentProperty.Type.ORDERING)) {
					String attrName = ordProp.get("attributeName");
					if (attrNames.contains(attrName) == false) {
						attrNames.add(attrName);
						MFAbstractClipboardContext.replace(elem, attrName, GENERIC_IDREF_SEPERATORS, oldId2newIdMap,
								"webml");
					}
				}				
				// Validation link children carry their reference in linkId, rewritten for each
				// VRValidationLink child when the plugin type declares validation-links
				// properties.
				if (!unitType.getProperties(IComponentProperty.Type.VALIDATION_LINKS).isEmpty()) {
					for (Object child : elem.selectNodes("VRValidationLink")) 
						MFAbstractClipboardContext.replace((Element)child,"linkId", GENERIC_IDREF_SEPERATORS, oldId2newIdMap,
								"webml");
				}
				/*
				 * ids replacement: selection expression
				 */
				if (unitType instanceof IConditionalExpression) {
					String oldExpression = input.valueOf("@expression");
					String newExpression = SelectionExpressionHelper.getNewSelectionExpressionIdRefs(oldExpression, oldId2newIdMap, null);	
					// The attribute is rewritten only when the mapped expression differs from the
					// current one.
					if (!oldExpression.equals(newExpression)) {
						((MFElement)input).setAttribute("expression", newExpression);
					}
				}				
			}
			/*
			 * ids replacement: ordering properties & validation links owned by ISubVRulesContainer element
			 */
			if (input instanceof ISubVRulesContainer) {
				// The validation container of a sub-rules container supplies more ordering,
				// companion and validation-link attributes, handled with the same attrNames check
				// as above.
				IValidationContainer validationContainer = VRuleHelper.getValidationContainer((ISubVRulesContainer) input, project);
				if ( validationContainer != null ) {
					for (IOrderingProperty prop : validationContainer.getPropertyList(IOrderingProperty.class)) {
						String attrName = prop.getStringValue(IOrderingProperty.AttributeName.class);
						if (attrNames.contains(attrName) == false) {
							attrNames.add(attrName);
							MFAbstractClipboardContext.replace(elem, attrName, GENERIC_IDREF_SEPERATORS, oldId2newIdMap,
									"webml");
						}
					}
					for (ICompanionProperty prop : validationContainer.getPropertyList(ICompanionProperty.class)) {
						String attrName = prop.getStringValue(ICompanionProperty.AttributeName.class);
						if (attrNames.contains(attrName) == false) {
							attrNames.add(attrName);
							MFAbstractClipboardContext.replace(elem, attrName, GENERIC_IDREF_SEPERATORS, oldId2newIdMap,
									"webml");
						}
					}
					if (!validationContainer.getPropertyList(IValidationLinksProperty.class).isEmpty()) {
						for (Object child : elem.selectNodes("VRValidationLink")) 
							MFAbstractClipboardContext.replace((Element)child,"linkId", GENERIC_IDREF_SEPERATORS, oldId2newIdMap,
									"webml");
					}
				}
			}	
		}
		
		// Recursion passes inputUnit through unchanged, so each child element is rewritten with
		// the same maps.
		for (IMFElement child : input.<IMFElement>selectElements("*")) {
			replaceLocalIdRefs(child, inputUnit);
		}
	}
	
	/**
	 * Copies the attribute value from the DOM copy only when the attribute is available for the
	 * new element, and leaves an empty value unset; it returns null in every case.
	 */
	public String copyAttribute(Element copy, IMFElement newElem, IClipboardAttributeDescriptor attrDescr, IMFElement targetElem) {
		MFElement newMFElem = (MFElement)newElem;
		String qName = attrDescr.getAttributeName();

		if (!MFAbstractClipboardContext.isAvailableAttributeFor(qName, newElem)) 
			return null;
		
		String value = MFPlugin.getAttribute(copy, qName, "webml");
		if (!"".equals(value)) {
			newMFElem.setAttribute(qName, value);
		}

		return null;
	}

	public void registerIdRefAttribute(Element elem, String attrName) { }

	public boolean excludeExternalConnections() {
		return false;
	}

	/**
	 * Every id counts as used in the project.
	 */
	public boolean isUsedInProject(String id) {
		return true;
	}

	public boolean isUsedInClipboardElementSet(String id) {
		return copiedElementsIdSet.contains(id);		
	}

	/**
	 * External connection ids go into usedIds so later allocations avoid them.
	 */
	public void setExternalConnectionSet(Collection<Object> externalConnectionSet) {
		MFAbstractClipboardContext.addExternalConnectionSet(usedIds, externalConnectionSet);
		
	}
	
	/**
	 * Allocates by the element's public type rather than a sub unit prefix, with no null check on
	 * the allocation result, then records the id mapping the same way registerId does.
	 */
	public void registerFullId(Element copy, IMFElement elem, String parentId) {
		String oldId = copy.attributeValue("id");
		Class<? extends IMFElement> publicType = elem.getPublicType();
		
		String newId = idProvider.getFirstFreeId(parentId, publicType, usedIds, true).idValue;
		usedIds.add(newId);
		((MFElement)elem).setAttribute("id", newId);
		oldId2newIdMap.put(oldId, newId);
		newId2oldIdMap.put(newId, oldId);
		
		// Parameter bindings are collected separately into parameterBindings.
		if (publicType == IParameterBinding.class)
			parameterBindings.add((IParameterBinding)elem);

		if (ParameterFlowClipboardHandler.GENERIC_FLOW_PUBLIC_TYPES.contains(elem.getPublicType())) {
			newInOutGenericFlows.add((IParameterFlow)elem);
			oldLinkIdSet.add(oldId);
		}
		
	}

	/**
	 * Same allocation as registerId but reads the old id from the DOM copy; it returns null when
	 * the prefix info is incomplete, otherwise the old id, the new id and the prefix type.
	 */
	public IRegisteredFullIdInfo registerFullId(Element copy, IMFElement elem, String subUnitPath, String parentId) {
		String oldId = copy.attributeValue("id");
		MFAbstractClipboardContext.IdPrefixInfo idPrefixInfo = WRClipboardContext.getIdPrefix(subUnitPath, project, getReferencedProjects());
		if (idPrefixInfo == null || idPrefixInfo.idPrefix == null || idPrefixInfo.type == null) {
			return null;
		}
		
		String idPrefix = idPrefixInfo != null ? idPrefixInfo.idPrefix : null;
		IMFIdProvider.FirstFreeId fId = idProvider.getFirstFreeId(parentId, idPrefix, usedIds, true);			
		String newId = fId.idValue;
		usedIds.add(newId);
		if ( (idPrefixInfo.type == WRClipboardContext.COMPONENT) || (idPrefixInfo.type == WRClipboardContext.SUB_UNIT) )
			subUnitPathByUsedIds.put(newId, subUnitPath);
		((MFElement)elem).setAttribute("id", newId);
		oldId2newIdMap.put(oldId, newId);
		newId2oldIdMap.put(newId, oldId);
		
		if (ParameterFlowClipboardHandler.GENERIC_FLOW_PUBLIC_TYPES.contains(elem.getPublicType())) {
			newInOutGenericFlows.add((IParameterFlow)elem);
			oldLinkIdSet.add(oldId);
		}
		return new RegisteredFullIdInfo(oldId, newId, (idPrefixInfo != null) ? idPrefixInfo.type : null);
	}

	public Set<IMFElement> getCreatedElements() {
		return Collections.unmodifiableSet(createdElements);
	}

	public void notifyCreatedElement(IMFElement createdElement) {
		// Null is ignored, and an element already present is not added again.
		if ((createdElement != null) && (!createdElements.contains(createdElement)))
			createdElements.add(createdElement);
	}

	public void notifyUnCreatedElement(IMFElement createdElement) {
		if ((createdElement != null) && (createdElements.contains(createdElement)))
			createdElements.remove(createdElement);
	}

	public void registerUnknownTag(String unknownTag) { }

	/**
	 * Multiple cardinality is always checked in this context.
	 */
	public boolean checkMultipleCardinality() {
		return true;
	}

	public IMFRootElement getRootElement() {
		return rootElement;
	}
}
