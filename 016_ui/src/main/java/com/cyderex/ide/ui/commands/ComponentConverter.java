/*
 * Converts a model element into an element of another component or sub-component type, and scores
 * how closely two types match so callers can offer conversion targets. convert builds the new
 * element through createNewSubUnit, which carries over matched properties, unmatched attributes,
 * matched sub-units (recursively) and a fixed set of child tags; addRequiredChildren then inserts
 * empty key conditions for automatic selectors. Scoring pairs properties and sub-units greedily
 * (matchProperties, matchSubUnits), averages their scores in evaluate, and filters candidates
 * through the ConversionInfo sets of forbidden and always-accepted name pairs. The same
 * ComponentConverterContext is passed down every nested conversion call for id registration, id
 * allocation and reference rewriting. A console routine prints the full score matrix for each
 * nature.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginComponentBag;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.units.AddSubElementCommand;
import com.cyderex.ide.ui.editors.AbstractCydeRexViewEditorPaletteHandler;
import com.cyderex.ide.ui.properties.items.AttributesPropertyItem;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IAssociationRoleCondition;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.PluginPropertyEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public class ComponentConverter {

	/**
	 * Property types handed to PluginPropertyEvaluator on every property comparison in this class,
	 * both when pairing properties and when scoring a pairing.
	 */
	static final Collection<IComponentProperty.Type> PRIMITIVE_TYPES = 
		ImmutableSet.<IComponentProperty.Type>builder()
			.add(IComponentProperty.Type.BOOLEAN)
			.add(IComponentProperty.Type.CONTENT_TYPE)
			.add(IComponentProperty.Type.ENUM)
			.add(IComponentProperty.Type.FILE)
			.add(IComponentProperty.Type.FLOAT)
			.add(IComponentProperty.Type.INTEGER)
			.add(IComponentProperty.Type.LIST)
			.add(IComponentProperty.Type.PASSWORD)
			.add(IComponentProperty.Type.STRING)
			.add(IComponentProperty.Type.TEXT)
			.add(IComponentProperty.Type.XSD_TYPE)
			.build();
	
	/**
	 * Every caller passes "webml" as the model id, so all new elements come from the same model
	 * factory. The element name becomes the new tag.
	 */
	private static final IMFElement createGenericElement(Class<? extends IMFElement> publicType,
			String elemName, String modelId) {
		return MFRegistry.getModelFactory(modelId).createGenericElement(publicType, elemName);
	}
	
	/**
	 * Returns null without touching the model when ctx.used has no public type. Otherwise it
	 * builds the replacement for ctx.oldElement and returns it; convert itself does not add the
	 * result to any parent.
	 */
	public static final IMFElement convert(ComponentConverterContext ctx) {
		
		Class<? extends IMFElement> publicType = ctx.used.publicType;
		if(publicType == null) {
			return null;
		}
		// The name path is used only when the old parent is itself a component or sub-unit; for
		// any other parent the path starts empty.
		String subUnitPath = ctx.oldParent instanceof IPluginComponent || ctx.oldParent instanceof ISubUnit 
			? UnitHelper.getNamePath(ctx.oldParent) : ""; //$NON-NLS-1$
		
		MFElement oldElem = (MFElement) ctx.oldElement;
		IPluginPropertyHolder newType = ctx.tgElementType;
		// The old type is resolved from the old element within the context's components project
		// type, while the target type comes ready-made from ctx.
		IPluginPropertyHolder oldType = UnitHelper.getPluginPropertyHolder(oldElem, ctx.getComponentsProjectType());
		
		String newQualifiedName = UnitHelper.getQualifiedName(newType);
		
		IMFElement parentElement = oldElem.getParentElement();
		// Components sit inside a view-components or operations bag, so in that case the id of the
		// bag's own parent is used; for any other parent, that parent's own id is used.
		String parentId = parentElement instanceof IViewComponents || parentElement instanceof IOperations
			? parentElement.getParentElement().valueOf("@id") //$NON-NLS-1$
			: parentElement.valueOf("@id"); //$NON-NLS-1$
		
		//creo la nuova unit copiando attributi e subunits
		MFElement newElem = createNewSubUnit(ctx, oldElem, publicType, subUnitPath, newType, oldType, newQualifiedName, parentId, null);
		// Runs after the full copy, so the check for existing selector conditions sees sub-units
		// already carried over from the old element.
		addRequiredChildren(ctx, newElem, oldElem, subUnitPath);
		
		//faccio fixing dell'id appena diventato local id corretto
		ctx.replaceLocalIdRefs(newElem, newElem);
		
		//ritorno la unit
		return newElem;
	}
	
	/**
	 * Builds one element of the new type and its whole subtree. copySubUnits calls it again for
	 * each matched sub-unit, so conversion recurses down the old tree. monitor is null on the
	 * top-level call and is only passed on to the clipboard handlers.
	 */
	private static final MFElement createNewSubUnit(ComponentConverterContext ctx, MFElement oldElem, 
			Class<? extends IMFElement> publicType, String subUnitPath, IPluginPropertyHolder<?, ?, ?> newType,
			IPluginPropertyHolder<?, ?, ?> oldType, String newQualifiedName, String parentId, IProgressMonitor monitor) {
		MFElement newElem = (MFElement) createGenericElement(publicType, newQualifiedName, "webml"); //$NON-NLS-1$
		
		// The path is extended with the new element before registering, and this extended path is
		// what the nested sub-unit and child copies receive.
		subUnitPath = WRClipboardContext.updatePathToUnit(subUnitPath, newElem.getDOMElement());
		// The old-to-new mapping is registered in ctx before any child is copied; all nested
		// copies share this ctx.
		ctx.registerId(oldElem, newElem, subUnitPath, parentId);

		//copio eventuali attributi non mai trattati
		Set<String> copiedAttributes = new HashSet<>();
		// Seeding the set with id keeps copyRemainingAttributes from copying the old element's id
		// onto the new one.
		copiedAttributes.add("id");
		// Order matters: copyProperties adds each matched attribute name to copiedAttributes, and
		// copyRemainingAttributes then copies every other attribute verbatim, so a matched
		// attribute is written only through copyProperty.
		copyProperties(newElem, oldElem, newType, oldType, copiedAttributes);
		copyRemainingAttributes(newElem, oldElem, copiedAttributes);
		
		//copio eventuali subunits
		copySubUnits(ctx, newElem, oldElem, newType, oldType, subUnitPath, newElem.valueOf("@id"), monitor); //$NON-NLS-1$

		//copio eventuali children non gia' trattati
		copyRemainingChildren(ctx, newElem, oldElem, subUnitPath, newElem.valueOf("@id"), monitor); //$NON-NLS-1$
		
		//fix di eventuali settaggi custom
		fixCustomSettings(ctx, newElem, oldElem, newType, oldType, subUnitPath);
		
		return newElem;
	}
	
	/**
	 * For each automatic conditional-expression sub-type of the new element's type, makes sure its
	 * selector element holds at least one KeyCondition, AttributesCondition or
	 * AssociationRoleCondition. If none exist, the selector is created when missing and one
	 * KeyCondition is added. Non-automatic selectors and other sub-types are left alone.
	 */
	private static final void addRequiredChildren(ComponentConverterContext ctx,
			MFElement newElem, MFElement oldElem, String subUnitPath) {
		//controllo se la unit ha delle automatic-selectors - sostituita automatic subunit
		//e in caso non siano gia' state aperte metto delle key conditions vuote
		List<ISubPluginType> suTypes = getSubUnitTypes(UnitHelper.getPluginPropertyHolder(newElem, ctx.getComponentsProjectType()));
		for(ISubPluginType subUnitType : suTypes) {
			if(subUnitType instanceof IConditionalExpression) {
				IConditionalExpression selector = (IConditionalExpression) subUnitType;
				if(!selector.isAutomatic()) continue;
				String xpath = new StringBuilder()
							.append(selector.getElementName())
							.append("/*[self::").append("KeyCondition") //$NON-NLS-1$
								.append(" or self::").append("AttributesCondition") //$NON-NLS-1$
								.append(" or self::").append("AssociationRoleCondition") //$NON-NLS-1$
							.append("]") //$NON-NLS-1$
							.toString();
				//se ci sono gia' selectors dei tipi supportati abbasta
				if(!newElem.selectElements(xpath).isEmpty()) continue;
				// Reuses an existing selector element if one is present, so only the condition is
				// added to it.
				MFElement selectorElement = (MFElement) newElem.selectSingleElement(selector.getElementName());
				if(selectorElement == null) {
					selectorElement = (MFElement) createGenericElement(ISubUnit.class, selector.getElementName(), "webml");
					// The id is requested from the id provider as the first free one under the new
					// element's id, using the sub-type's id prefix.
					IMFIdProvider.FirstFreeId selectorFirstFreeId = ctx.idProvider.getFirstFreeId(newElem.valueOf("@id"), subUnitType.getIdPrefix(), null, true); //$NON-NLS-1$
					selectorElement.setAttribute("id", selectorFirstFreeId.idValue);
					selectorElement.setAttribute("defaultPolicy", "fill");
					selectorElement.setAttribute("booleanOperator", "and");
					newElem.addChild(selectorElement, null);
				}
				// The KeyCondition element is created and added even when its sub-type is not
				// found; in that case it has no id, name or predicate.
				MFElement keyCondition = (MFElement) createGenericElement(ISubUnit.class, "KeyCondition", "webml");
				ISubPluginType type = subUnitType.getSubPluginType("KeyCondition");
				if(type != null) {
					// Both id and name come from the same first-free result: the name is the
					// type's name prefix followed by the free index, e.g. prefix kc and index 2
					// give kc2.
					IMFIdProvider.FirstFreeId conditionFirstFreeId = ctx.idProvider.getFirstFreeId(selectorElement.valueOf("@id"), type.getIdPrefix(), null, true); //$NON-NLS-1$
					keyCondition.setAttribute("id", conditionFirstFreeId.idValue);
					keyCondition.setAttribute("name", type.getNamePrefix() + conditionFirstFreeId.idIndex);
					keyCondition.setAttribute("predicate", "in");
					keyCondition.setAttribute("implied", Boolean.FALSE.toString().toLowerCase());
				}
				selectorElement.addChild(keyCondition, null);
			}
		}
	}

	/**
	 * Child tags carried over through the clipboard handlers after sub-units are copied; a child
	 * tag not listed here and not matched as a property or sub-unit is left behind.
	 */
	private static final List<String> REMAINING_CHILDREN_TAGS = 
			Collections3.getSorted(ImmutableSet.of(
					"VRules", "Events", 
					"DataFlow", "SuccessFlow", "ErrorFlow", 
					"Property", "Comment"));

	private static final void copyRemainingChildren(ComponentConverterContext ctx,
			MFElement newElem, MFElement oldElem, String subUnitPath, String parentId, IProgressMonitor monitor) {
		// Children are copied tag by tag in this list's order, so in the new element they are
		// grouped by tag rather than kept in their original interleaving.
		for(String name : REMAINING_CHILDREN_TAGS) {
			for(IMFElement child : oldElem.selectElements(name)) {
				//le copio
				Element copy = ((MFElement)child).getDOMElement();
				IMFElement newChild = null; 
				// Each child's own clipboard handler builds the copy from its DOM element, with
				// the new element as target and the new element's id as parent id; a null pair or
				// a null first entry means the child is skipped.
				Pair<IMFElement, IMFElement> pair = child.getClipboardHandler().getElementToPaste(copy, ctx, subUnitPath, newElem, parentId, monitor);
				newChild = pair != null ? pair.first : null;
				if(newChild != null) {
					newElem.addChild(newChild, null);
				}
			}
		}
	}
	
	/**
	 * Applies adjustments that property matching alone cannot express. It runs last, after
	 * attributes, sub-units and children are in place.
	 */
	private static final void fixCustomSettings(ComponentConverterContext ctx,
			MFElement newElem, MFElement oldElem, IPluginPropertyHolder<?, ?, ?> newType,
			IPluginPropertyHolder<?, ?, ?> oldType, String subUnitPath) {
		String oldTag = oldElem.getQName().getQualifiedName();
		String newTag = newElem.getQName().getQualifiedName();
		// A CheckableList becoming a List keeps its checkable behaviour through the flag
		// attribute.
		if("CheckableList".equals(oldTag) && "List".equals(newTag)) { //$NON-NLS-1$ //$NON-NLS-2$
			//rendo la unit checkable
			newElem.setAttribute("checkable", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(newType instanceof IAttributesCondition) {
			// Only an element whose old parent is ctx.oldParent is updated, i.e. the element
			// converted directly rather than one nested further down. Each property with a
			// non-blank attribute name triggers an update against that parent.
			if(oldElem != null && oldElem.getParentElement() == ctx.oldParent) {
				//se l'elemento e' stato copiato direttamente
				for(IPluginProperty prop : newType.getProperties()) {
					String attrName = prop.get("attributeName");
					if(StringUtils.isBlank(attrName)) continue;
					AddSubElementCommand.updateAttributesCondition((ISubUnit)newElem, (ISubPluginType)newType, ctx.oldParent, attrName);
				}
			}
		}
		// Same rule as above, applied to association role conditions.
		if(newType instanceof IAssociationRoleCondition) {
			if(oldElem != null && oldElem.getParentElement() == ctx.oldParent) {
				//se l'elemento e' stato copiato direttamente
				for(IPluginProperty prop : newType.getProperties()) {
					String attrName = prop.get("attributeName");
					if(StringUtils.isBlank(attrName)) continue;
					AddSubElementCommand.updateAssociationRoleCondition((ISubUnit)newElem, (ISubPluginType)newType, ctx.oldParent, attrName);
				}
			}
		}
	}

	/**
	 * Pairs the new type's sub-unit types with the old type's by element name and, for each pair
	 * present on both sides, converts every old sub-unit element with that name into a new one
	 * through createNewSubUnit. Sub-unit types found on only one side copy nothing here.
	 */
	private static final void copySubUnits(ComponentConverterContext ctx, MFElement newElem, MFElement oldElem,
			IPluginPropertyHolder newType, IPluginPropertyHolder oldType, 
			String subUnitPath, String parentId, IProgressMonitor monitor) {
		// Argument order is new then old, so firstSubUnitType is the new side and
		// secondSubUnitType the old one; copyProperties uses the reverse order.
		List<SubUnitMatch> suPair = matchSubUnits(newType, oldType);
		for(SubUnitMatch match : suPair) {
			ISubPluginType firstSubUnitType = match.firstSubUnitType;
			ISubPluginType secondSubUnitType = match.secondSubUnitType;
			if(firstSubUnitType != null && secondSubUnitType != null) {
				String newSubUnitName = firstSubUnitType.getElementName();
				String oldSubUnitName = secondSubUnitType.getElementName();
				for(IMFElement oldSubUnit : oldElem.selectElements(oldSubUnitName)) {
					MFElement newSubUnit = createNewSubUnit(ctx, (MFElement)oldSubUnit, ISubUnit.class, subUnitPath, firstSubUnitType, secondSubUnitType, newSubUnitName, parentId, monitor);
					newElem.addChild(newSubUnit,null);
				}
			}
		}
	}

	/**
	 * Walks the property pairing from old type to new type, so firstProperty belongs to the old
	 * element and secondProperty to the new one. For each pair it records the attribute name as
	 * handled, copies nested sub-elements whose names are set on both sides, and then writes the
	 * attribute value through copyProperty.
	 */
	private static final void copyProperties(MFElement newElem, MFElement oldElem,
			IPluginPropertyHolder newType, IPluginPropertyHolder oldType, Set<String> copiedAttributes) {
		List<PropertyMatch> propsMatches = matchProperties(oldType, newType);
		for(PropertyMatch match : propsMatches) {
			IPluginProperty firstProperty = match.firstProperty;
			IPluginProperty secondProperty = match.secondProperty;
			String attrName1 = firstProperty != null ? firstProperty.get("attributeName") : null;
			String attrName2 = secondProperty != null ? secondProperty.get("attributeName") : null;
			// The old side's attribute name wins; the new side's is used when the old one is null
			// or empty. A property found only on the old side is still recorded, so its attribute
			// is dropped rather than copied by copyRemainingAttributes.
			String attrName = StringUtils.defaultIfEmpty(attrName1, attrName2);
			if(attrName != null) {
				copiedAttributes.add(attrName);
			}
			// Nothing is written for a property without a counterpart in the new type.
			if(secondProperty == null) continue;
			String elemName1 = firstProperty != null ? firstProperty.get("elementName") : null; //$NON-NLS-1$
			String elemName2 = secondProperty != null ? secondProperty.get("elementName") : null; //$NON-NLS-1$
			// Every old sub-element named by the old property becomes a new element named by the
			// new property, with its attributes and text copied over.
			if(!StringUtils.isBlank(elemName1) && !StringUtils.isBlank(elemName2)) {
				for(IMFElement oldSubElem : oldElem.selectElements(elemName1)) {
					MFElement newSubElem = (MFElement) createGenericElement(IUnitSubElement.class, elemName2, "webml");
					newElem.addChild(newSubElem, null);
					copyUnitSubElementAttributes((IUnitSubElement)newSubElem, (IUnitSubElement)oldSubElem);
				}
			}
			if(!StringUtils.isBlank(attrName)) {
				copyProperty(newElem, oldElem, firstProperty, secondProperty);
			}
		}
	}
	
	/**
	 * Writes one attribute on the new element under the new property's attribute name. The value
	 * is the old element's attribute named by the old property, possibly rewritten for ATTRIBUTES
	 * properties. It falls back to the new property's defaultValue when empty, and if that is
	 * empty too nothing is set. A new-only property (firstProperty null) therefore receives just
	 * the default.
	 */
	private static void copyProperty(MFElement newElem, MFElement oldElem,
			IPluginProperty firstProperty, IPluginProperty secondProperty) {
		if(secondProperty == null) return;
		String oldValue = null; 
		if(firstProperty != null){
			String attrName1 = firstProperty.get("attributeName");
			oldValue = oldElem.valueOf("@" + attrName1);
			IComponentProperty.Type propertyType = (IComponentProperty.Type)firstProperty.getPropertyType();
			switch(propertyType) {
			case ATTRIBUTES:
				String allAttrName1 = firstProperty.get("allAttributeName");
				// Applies only when the old property names an all-attributes flag and that flag
				// reads true; new Boolean yields true only for the text true, ignoring case.
				if(allAttrName1 != null && !allAttrName1.equals("") && new Boolean(oldElem.valueOf("@" + allAttrName1))) {
					String allAttrName2 = secondProperty.get("allAttributeName");
					// The new type has no such flag, so the old shortcut is expanded into an
					// explicit space-separated list of the available attribute ids of the domain
					// class; e.g. two attributes with ids a1 and a2 give a1 a2.
					if(allAttrName2 == null || allAttrName2.equals("")) {
						oldValue = "";
						String classIdExpr = firstProperty.get("classIdExpr");
						// classIdExpr is placed inside an XPath id() call to look up the domain
						// class element.
						IDomainClass dClass = (IDomainClass) oldElem.selectSingleElement("id("+classIdExpr+")");
						List<NavigationHelper.NavigatedAttributeInfo> navAttrs = 
							AttributesPropertyItem.getInfo((IWebMLElement)oldElem, 
									firstProperty.get("attributeName"), dClass, 
									"true".equals(firstProperty.get("includeDerived")),
									true, "true".equals(firstProperty.get("filterOutNonBindableAttributes")), 
									"true".equals(firstProperty.get("enabledImportExtraAttributes")), 
									true, true).availableAttributes;
						for (NavigationHelper.NavigatedAttributeInfo navAttr : navAttrs) {
							oldValue += navAttr.getId() + ' ';
						}
						// trim removes the separator left after the last id. It leaves an empty
						// string when no attributes are available, and the default value then
						// applies.
						oldValue = oldValue.trim();
					} else {
						// Both types have the flag, so it is copied across, and the attribute
						// value read above is kept unchanged.
						String oldAllValue = oldElem.valueOf("@" + allAttrName1);
						if(!oldAllValue.equals("")) {
							newElem.setAttribute(allAttrName2, oldAllValue);
						}
					}
				}
				break;
			default:
				break;
			}
		}
		if(StringUtils.isEmpty(oldValue)) {
			oldValue = secondProperty.get("defaultValue");
		}
		if(!StringUtils.isEmpty(oldValue)) {
			String attrName2 = secondProperty.get("attributeName");
			newElem.setAttribute(attrName2, oldValue);
		}
	}
	
	/**
	 * Copies every attribute and any non-whitespace text of one sub-element onto another; used for
	 * the sub-elements created in copyProperties.
	 */
	@SuppressWarnings("unchecked")
	private static void copyUnitSubElementAttributes(IUnitSubElement newSubElem, IUnitSubElement oldSubElem) {
		Element source = ((MFElement)oldSubElem).getDOMElement();
		Element target = ((MFElement)newSubElem).getDOMElement();
				
		// copying attributes
		List<Attribute> attributesToCopy = source.attributes();
		for(Attribute attribute : attributesToCopy) {
			// An attribute that can carry a parent is already owned by the source element, so an
			// equal one with the same name and value is added instead; other attributes are added
			// as they are.
			if(attribute.supportsParent()) {
				target.addAttribute(attribute.getQName(), attribute.getValue());
			}
			else {
				target.add(attribute);
			}
		}
		
		// copying text
		String text = source.getText();
		// Text that is only whitespace, including empty text, is not copied; real text is marked
		// xml:space=preserve so its whitespace survives.
		if(!StringUtils.isWhitespace(text)) {
			target.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
			target.setText(text);
		}
	}
	
	/**
	 * Same copying as copyUnitSubElementAttributes, but skips attributes already handled. Names
	 * are compared by qualified name, so a prefixed attribute must appear with its prefix in
	 * copiedAttributes.
	 */
	@SuppressWarnings("unchecked")
	private static final void copyRemainingAttributes(MFElement newElem, MFElement oldElem, Set<String> copiedAttributes) {
		Element source = oldElem.getDOMElement();
		Element target = newElem.getDOMElement();
		
		// copying attributes
		List<Attribute> attributesToCopy = source.attributes();
		for(Attribute attribute : attributesToCopy) {
			if(copiedAttributes.contains(attribute.getQName().getQualifiedName())) continue; //skip already copied
			if(attribute.supportsParent()) {
				target.addAttribute(attribute.getQName(), attribute.getValue());
			}
			else {
				target.add(attribute);
			}
		}
		
		// copying text
		String text = source.getText();
		if(!StringUtils.isWhitespace(text)) {
			target.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
			target.setText(text);
		}
	}
	
	/**
	 * One result of matchProperties. Either side may be null when a property had no partner;
	 * equality and hash use both sides.
	 */
	private static final class PropertyMatch {
		private final IPluginProperty firstProperty;
		private final IPluginProperty secondProperty;
		private PropertyMatch(IPluginProperty firstProperty, IPluginProperty secondProperty) {
			this.firstProperty = firstProperty;
			this.secondProperty = secondProperty;
		}
		@Override
		public boolean equals(Object obj) {
			if(this == obj) return true;
			if(obj instanceof PropertyMatch) {
				PropertyMatch other = (PropertyMatch) obj;
				return Objects.equal(firstProperty, other.firstProperty) 
					&& Objects.equal(secondProperty, other.secondProperty);
			}
			return false;
		}
		@Override
		public int hashCode() {
			return Objects.hashCode(firstProperty, secondProperty);
		}
		private static PropertyMatch of(IPluginProperty elementA, IPluginProperty elementB) {
			return new PropertyMatch(elementA, elementB);
		}
	}
	
	/**
	 * Greedy pairing: each property of h1, in order, takes the not-yet-used property of h2 with
	 * the highest score strictly above 0.5, with ties going to the earlier one. E.g. if a scores
	 * 0.8 with x and 0.9 with y, a takes y and the next h1 property can only get x. Unpaired h1
	 * properties get a null partner, and leftover h2 properties are appended with a null first
	 * side. A null holder contributes no properties.
	 */
	private static List<PropertyMatch> matchProperties(IPluginPropertyHolder h1, IPluginPropertyHolder h2) {
		List<IPluginProperty> props1 = new ArrayList<IPluginProperty>();
		List<IPluginProperty> props2 = new ArrayList<IPluginProperty>();
		if(h1 != null) props1.addAll(h1.getProperties());
		if(h2 != null) props2.addAll(h2.getProperties());
		
		List<PropertyMatch> result = Lists.newArrayList();
		for(IPluginProperty prop1 : props1) {
			IPluginProperty p2 = null;
			float val = 0;
			for(IPluginProperty prop2 : props2) {
				float newVal = PluginPropertyEvaluator.evaluate(prop1, prop2, PRIMITIVE_TYPES);
				if (newVal > 0.5f && newVal > val) {
					val = newVal;
					p2 = prop2;
				}
			}
			PropertyMatch pair = PropertyMatch.of(prop1, p2);
			result.add(pair);
			// Removing the chosen partner keeps later h1 properties from claiming it, so each h2
			// property appears in at most one pair.
			if(p2 != null) props2.remove(p2);
		}
		for(IPluginProperty prop2 : props2) {
			PropertyMatch pair = PropertyMatch.of(null, prop2);
			result.add(pair);			
		}
		
		return result;
	}
	
	/**
	 * One result of matchSubUnits, with the same null-side and equality rules as PropertyMatch.
	 */
	private static final class SubUnitMatch {
		private final ISubPluginType firstSubUnitType;
		private final ISubPluginType secondSubUnitType;
		private SubUnitMatch(ISubPluginType firstSubUnitType, ISubPluginType secondSubUnitType) {
			this.firstSubUnitType = firstSubUnitType;
			this.secondSubUnitType = secondSubUnitType;
		}
		@Override
		public boolean equals(Object obj) {
			if(this == obj) return true;
			if(obj instanceof SubUnitMatch) {
				SubUnitMatch other = (SubUnitMatch) obj;
				return Objects.equal(firstSubUnitType, other.firstSubUnitType) 
					&& Objects.equal(secondSubUnitType, other.secondSubUnitType);
			}
			return false;
		}
		@Override
		public int hashCode() {
			return Objects.hashCode(firstSubUnitType, secondSubUnitType);
		}
		private static SubUnitMatch of(ISubPluginType elementA, ISubPluginType elementB) {
			return new SubUnitMatch(elementA, elementB);
		}
	}
	
	/**
	 * Only component types and sub-plugin types expose sub-types; any other holder, or null, gives
	 * an empty list. The list is a fresh copy, so callers may remove from it.
	 */
	private static List<ISubPluginType> getSubUnitTypes(IPluginPropertyHolder h) {
		List<ISubPluginType> suTypes = new ArrayList<ISubPluginType>();
		if(h instanceof IComponentType)
			suTypes.addAll(((IComponentType)h).getSubPluginTypes());
		else if(h instanceof ISubPluginType)
			suTypes.addAll(((ISubPluginType)h).getSubPluginTypes());
		return suTypes;
	}
	
	/**
	 * Pairs sub-unit types by exact element name only: a name match scores 100 and nothing else
	 * scores, so each h1 sub-type takes the first unused h2 sub-type with the same name. Unpaired
	 * types on either side get a null partner, with h2 leftovers at the end of the list.
	 */
	private static List<SubUnitMatch> matchSubUnits(IPluginPropertyHolder h1, IPluginPropertyHolder h2) {
		List<ISubPluginType> suTypes1 = getSubUnitTypes(h1);
		List<ISubPluginType> suTypes2 = getSubUnitTypes(h2);
		
		List<SubUnitMatch> result = Lists.newArrayList();
		for(ISubPluginType su1 : suTypes1) {
			ISubPluginType p2 = null;
			int val = 0;
			for(ISubPluginType su2 : suTypes2) {
				String su1Name = su1.getElementName();
				String su2Name = su2.getElementName();
				int newVal = 0;
				if (su1Name.equals(su2Name))
					newVal = 100;
				if(newVal > val){
					val = newVal;
					p2 = su2;
				}
			}
			SubUnitMatch pair = SubUnitMatch.of(su1, p2);
			result.add(pair);
			if(p2 != null) suTypes2.remove(p2);
		}
		for(ISubPluginType su2 : suTypes2) {
			SubUnitMatch pair = SubUnitMatch.of(null, su2);
			result.add(pair);			
		}
		
		return result;
	}
	
	/**
	 * Scores converting type1 into type2. A null current type returns minAvg so it passes the
	 * caller's threshold, and the same type returns 0. Invalid name pairs score 0. Otherwise both
	 * must be content components or both operations, and both must be enabled for at least one of
	 * the five listed view types under the given nature; failing that, the score is 0. Passing
	 * pairs in the extra set score exactly minAvg without evaluation, and the rest get evaluate's
	 * score.
	 */
	private static final float evaluateUnitTypes(IComponentType type1, IComponentType type2, float minAvg, String projectNatureId) {
		float avg = 0;
		if(type1 == null) return minAvg;
		if(type1 == type2) return avg;
		String name1 = type1.getName();
		String name2 = type2.getName();
		
		ConversionInfo info = new ConversionInfo(name1, name2);
		if(info.isInvalidConversion()) return 0;
		
		boolean ct1 = type1.isContent();
		boolean ct2 = type2.isContent();
		boolean op1 = type1.isOperation();
		boolean op2 = type2.isOperation();
		boolean siv1 = type1.isEnabledForViewType("SiteView", projectNatureId);
		boolean siv2 = type2.isEnabledForViewType("SiteView", projectNatureId);
		boolean sew1 = type1.isEnabledForViewType("ServiceView", projectNatureId);
		boolean sew2 = type2.isEnabledForViewType("ServiceView", projectNatureId);
		boolean mow1 = type1.isEnabledForViewType("ModuleView", projectNatureId);
		boolean mow2 = type2.isEnabledForViewType("ModuleView", projectNatureId);
		boolean aw1 = type1.isEnabledForViewType("AppView", projectNatureId);
		boolean aw2 = type2.isEnabledForViewType("AppView", projectNatureId);
		boolean wv1 = type1.isEnabledForViewType("WebView", projectNatureId);
		boolean wv2 = type2.isEnabledForViewType("WebView", projectNatureId);
		if((ct1 && ct2) || (op1 && op2)) {
			if((siv1 && siv2) || (sew1 && sew2) || (mow1 && mow2) || (aw1 && aw2) || (wv1 && wv2)) {
				// E.g. List to Details, once past the checks above, returns minAvg and so always
				// meets the caller's avg >= minAvg test, whatever their properties.
				if(info.isExtraConversion()) return minAvg;
				avg = evaluate(type1, type2);
			}
		}
		return avg;
	}
	
	/**
	 * Same scheme for sub-units, without content, operation or view checks; extra pairs return
	 * minAvg before any evaluation.
	 */
	private static final float evaluateSubUnitTypes(ISubPluginType type1, ISubPluginType type2, float minAvg) {
		float avg = 0;
		if(type1 == null) return minAvg;
		if(type1 == type2) return avg;
		String name1 = type1.getElementName();
		String name2 = type2.getElementName();
		
		ConversionInfo info = new ConversionInfo(name1, name2);
		if(info.isInvalidConversion()) return 0;
		if(info.isExtraConversion()) return minAvg;
		
		avg = evaluate(type1, type2);
		
		return avg;
	}
	
	/**
	 * Returns 0 if either holder is null. Otherwise it averages up to two figures. One is the mean
	 * property score over all property pairs, where a pair under 0.5 adds nothing but still counts
	 * in the divisor. The other is the mean of recursive scores over all sub-unit pairs. With
	 * neither properties nor sub-units on either side, the result is 1.
	 */
	private static final float evaluate(IPluginPropertyHolder h1, IPluginPropertyHolder h2) {
			
		if (h1 != null && h2 != null) {
			List<Float> avgs = new ArrayList<Float>();

			List<PropertyMatch> propsMatches = matchProperties(h1,h2); 
			if(!propsMatches.isEmpty()) {
				float vTot = 0;
				for(PropertyMatch pair : propsMatches) {
					IPluginProperty p1 = pair.firstProperty;
					IPluginProperty p2 = pair.secondProperty;
					float v = PluginPropertyEvaluator.evaluate(p1, p2, PRIMITIVE_TYPES);
					if(v >= 0.5f) vTot += v;
				}
				// E.g. pair scores of 1.0, 0.8 and 0.3 give (1.0 + 0.8) / 3 = 0.6.
				float a = vTot/propsMatches.size();
				avgs.add(a);
			}
			
			List<SubUnitMatch> suPair = matchSubUnits(h1,h2);
			if(!suPair.isEmpty()) {
				float vTot = 0;
				for(SubUnitMatch pair : suPair) {
					ISubPluginType p1 = pair.firstSubUnitType;
					ISubPluginType p2 = pair.secondSubUnitType;
					// A sub-unit with no partner has a null side and so adds 0, lowering the mean.
					vTot += evaluate(p1, p2);
				}
				float a = vTot/suPair.size();
				avgs.add(a);
			}
			
			float cnt = 0; 
			for(float a : avgs) {
				cnt += a;
			}
			
			int size = avgs.size();
			// E.g. a property mean of 0.6 and a sub-unit mean of 1.0 give 0.8.
			return (size > 0) ? (cnt / size) : 1;
			
		} else {
			return 0;
		}
	}
	
	/**
	 * Lists the component types the given component could be converted into. A candidate comes
	 * from the unit projects of referencedProjects and must pass the palette contributors' check.
	 * It must also differ from the current type, match the content or operation role of the bag
	 * holding the component, be enabled for the enclosing CydeRex view, and score at least minAvg.
	 * The result follows the order in which projects and types are returned.
	 */
	public static final List<IComponentType> getAvailableComponentsFor(IPluginComponent<?> pluginComponent, 
			float minAvg, IProject[] referencedProjects, MFGraphEditor graphEditor) {
		IProject project = MFPlugin.getDefault().getFile(
				pluginComponent.getRootElement()).getProject();
		ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getSupportedType(project);
		List<IComponentType> availableComponentTypes = Lists.newArrayList();
		IComponentType currentType = (IComponentType) UnitHelper.getTopPluginType(
			pluginComponent, componentsProjectType);
		
		// Analizzo la gerarchia per trovare una CydeRexView
		IMFElement cydeRexView = WebModelHelper
				.getAncestorOrSelfCydeRexView(pluginComponent);
		// With no enclosing view, the empty name is what each candidate's enabled view types are
		// checked against.
		String cydeRexViewQName = cydeRexView != null ? cydeRexView
				.getQualifiedName() : ""; //$NON-NLS-1$
		
		IPluginComponentBag<?> parentBag = pluginComponent.getParentBag();
		boolean isUsedAsContentUnit = parentBag instanceof IViewComponents;
		boolean isUsedAsOperationUnit = parentBag instanceof IOperations;
		
		for(IUnitProject unitPrj : UnitsPlugin.getUnitModel(componentsProjectType).getUnitProjects(referencedProjects)) {
			for(ITopPluginType<?, ?, ?> t : unitPrj.getTopPluginTypes()) {
				if(!(t instanceof IComponentType)) continue;
				IComponentType componentType = (IComponentType) t;
				
				boolean b;
				// Candidates rejected by the palette contributors are skipped before any other
				// check.
				b = AbstractCydeRexViewEditorPaletteHandler.valuateComponentByContributors(componentType, graphEditor);
				if(!b) continue;
				
				// does not consider current type
				b = currentType != componentType;
				// if pluginComponent is used as view component its component has the content flag
				if(b && isUsedAsContentUnit && !componentType.isContent()) {
					b = false;
				}
				// same reasoning for operations
				if(b && isUsedAsOperationUnit && !componentType.isOperation()) {
					b = false;
				}
				
				// The nature id is looked up per candidate; if the lookup throws, it is logged and
				// the checks below run with a null nature id.
				String projectNatureId = null;
				// Verifico se per il tipo tecnologico è prevista la CydeRexView corrente
				if (b) {
					try {
						projectNatureId = CydeRexNatures
								.getGenericWRNature(project);
					} catch (Exception e) {
						Logs.logError(e, WRCorePlugin.getDefault().getBundle());
					}
					if (!componentType.isEnabledForViewType(cydeRexViewQName,projectNatureId)) {
						b = false;
					}
				}
				
				if(b) {
					// Because a null current type scores minAvg, every candidate that passed the
					// checks above is accepted in that case.
					float avg = evaluateUnitTypes(currentType, componentType, minAvg, projectNatureId);
					if(avg >= minAvg) {
						availableComponentTypes.add(componentType);
					}
				}
			}
		}
		return availableComponentTypes;
	}
	
	/**
	 * Lists sibling sub-unit types, declared by the parent element's type, that the given sub-unit
	 * could become. subUnits holds every other type scoring at least minAvg, and
	 * subUnitsAlreadyPlaced holds other single-cardinality types already present under the parent.
	 * A type can be in both lists. If the parent's type cannot be resolved, both lists are empty.
	 */
	public static final AvailableSubUnits getAvailableSubUnitsFor(ISubUnit subUnit, 
			float minAvg, IProject[] referencedProjects, ComponentsProjectType componentsProjectType) {
		List<ISubPluginType> subUnits = new ArrayList<ISubPluginType>();
		List<ISubPluginType> subUnitsAlreadyPlaced = new ArrayList<ISubPluginType>();
		IMFElement parent = subUnit.getParentElement();
		IPluginPropertyHolder<?, ?, ?> parentType = UnitHelper.getPluginPropertyHolder(parent,
			componentsProjectType);
		if(parentType != null) {
			ISubPluginType currentSubUnitType = (ISubPluginType) UnitHelper
					.getSubComponentType(subUnit, componentsProjectType);
			for(ISubPluginType subUnitType : parentType.getSubPluginTypes()) {
				// does not consider current type
				boolean b = currentSubUnitType != subUnitType;
				// For non-multiple cardinality subUnits, if already places add on separate list
				if (b && !subUnitType.isMultipleCardinality() && parent.selectSingleElement(subUnitType.getElementName()) != null) {
					subUnitsAlreadyPlaced.add(subUnitType);
				}			
				// Evaluation
				if (b) {
					float avg = evaluateSubUnitTypes(currentSubUnitType, subUnitType, minAvg);
					if (avg >= minAvg) {
						subUnits.add(subUnitType);
					}
				}
			}
		}
		return AvailableSubUnits.of(subUnits, subUnitsAlreadyPlaced);
	}
	
	/**
	 * Result of getAvailableSubUnitsFor; neither list may be null, and equality is by list
	 * contents.
	 */
	public static final class AvailableSubUnits {
		public final List<ISubPluginType> subUnits;
		public final List<ISubPluginType> subUnitsAlreadyPlaced;
		private AvailableSubUnits(List<ISubPluginType> subUnits, List<ISubPluginType> subUnitsAlreadyPlaced) {
			super();
			this.subUnits = Preconditions.checkNotNull(subUnits);
			this.subUnitsAlreadyPlaced = Preconditions.checkNotNull(subUnitsAlreadyPlaced);
		}
		@Override
		public boolean equals(Object obj) {
			if(this == obj) return true;
			if(obj instanceof AvailableSubUnits) {
				AvailableSubUnits other = (AvailableSubUnits) obj;
				return Objects.equal(subUnits, other.subUnits) 
					&& Objects.equal(subUnitsAlreadyPlaced, other.subUnitsAlreadyPlaced);
			}
			return false;
		}
		@Override
		public int hashCode() {
			return Objects.hashCode(subUnits, subUnitsAlreadyPlaced);
		}
		private static AvailableSubUnits of(List<ISubPluginType> elementA, List<ISubPluginType> elementB) {
			return new AvailableSubUnits(elementA, elementB);
		}
	}
	
	/**
	 * Case-insensitive pairs of type names used as conversion rules. Pairs in INVALID_CONVERSIONS
	 * score 0 unless they are also extra, and pairs in EXTRA_CONVERSIONS are accepted at exactly
	 * minAvg. ALL on one side matches any name on the other side.
	 */
	private static final class ConversionInfo {
		
		public static final String ALL = "*";
		
		private final String name1;
		private final String name2;
		
		private static final Set<ConversionInfo> INVALID_CONVERSIONS = new HashSet<ConversionInfo>();
		private static final Set<ConversionInfo> EXTRA_CONVERSIONS = new HashSet<ConversionInfo>(); 

		static {
			// Each call adds every pair among its names in both directions, e.g. Login with Time
			// and Time with Login, so no two of these four can convert into each other.
			addInvalidConversion(new String[]{"Login", "ErrorResponse", "Time", "ChangeRole"});
			addExtraConversion(new String[]{"Form", "MultipleForm"});
			addExtraConversion(new String[]{"List", "SimpleList"});
			addExtraConversion(new String[]{"List", "Alphabet"});
			addExtraConversion(new String[]{"List", "Details"});
			addExtraConversion(new String[]{"List", "Calendar"});
			addExtraConversion(new String[]{"List", "Hierarchy"});
			addExtraConversion(new String[]{"List", "MultipleDetails"});
			addExtraConversion(new String[]{"List", "Scroller"});
			addExtraConversion(new String[]{"List", "Selector"});
			// With ALL in the group, Operation and ViewComponent each pair with the wildcard, so
			// converting from or into either name is extra, as is converting between them.
			addExtraConversion(new String[]{"Operation", "ViewComponent", ALL});
			addExtraConversion(new String[]{"Create", "Delete", "Update"});
		}
		
		/**
		 * Names are upper-cased so matching ignores case, and ALL is unaffected by this. Both
		 * names must be non-null.
		 */
		private ConversionInfo(String name1, String name2) {
			this.name1 = name1.toUpperCase();
			this.name2 = name2.toUpperCase();
		}

		@Override
		public int hashCode() {
			// Hashing the concatenation agrees with equals, since equal pairs concatenate to the
			// same string.
			return (name1 + name2).hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof ConversionInfo)) return false;
			ConversionInfo other = (ConversionInfo) obj;
			if(other.name1.equals(name1) && other.name2.equals(name2))
				return true;
			else
				return false;
		}
		
		public static final void addInvalidConversion(String[] names) {
			addConversion(INVALID_CONVERSIONS, names);
		}
		
		public static final void addExtraConversion(String[] names) {
			addConversion(EXTRA_CONVERSIONS, names);
		}
		
		private static final void addConversion(Set<ConversionInfo> conversions, String[] names) {
			// Duplicates are dropped first, so a name repeated in the array is never paired with
			// itself.
			List<String> list = new ArrayList<String>(new HashSet<String>(Arrays.asList(names)));
			for(int i=0; i<list.size(); i++) {
				for(int j=i+1; j<list.size(); j++) {
					String name1 = list.get(i);
					String name2 = list.get(j);
					conversions.add(new ConversionInfo(name1, name2));
					conversions.add(new ConversionInfo(name2, name1));
				}
			}
		}
		
		public static final void addSingleInvalidConversion(String name1, String name2) {
			INVALID_CONVERSIONS.add(new ConversionInfo(name1, name2));
		}
		
		public static final void addSingleExtraConversion(String name1, String name2) {
			EXTRA_CONVERSIONS.add(new ConversionInfo(name1, name2));
		}
		
		/**
		 * Being in the extra set overrides the invalid set.
		 */
		public boolean isInvalidConversion() {
			return contains(INVALID_CONVERSIONS, this) && !contains(EXTRA_CONVERSIONS, this);
		}
		
		public boolean isExtraConversion() {
			return contains(EXTRA_CONVERSIONS, this);
		}
		
		/**
		 * Besides the exact pair, a rule with ALL on the right matches any target of name1, and a
		 * rule with ALL on the left matches any source of name2.
		 */
		private static final boolean contains(Set<ConversionInfo> availableConversions, ConversionInfo info) {
			if(availableConversions.contains(info)) return true;
			if(availableConversions.contains(new ConversionInfo(info.name1, ALL))) return true;
			if(availableConversions.contains(new ConversionInfo(ALL, info.name2))) return true;
			return false;
		}
	}
	
	/**
	 * Prints a score matrix of all component types to standard output, once per CydeRex nature.
	 */
	public static final void printOutBestMachings(final float MIN_VALUE, final boolean useUselessTypes) {
		for(String projectNatureId : CydeRexNatures.ALL_WR_NATURES) {
			doPrintOutBestMachings(MIN_VALUE, useUselessTypes, projectNatureId);
		}
	}
	
	/**
	 * Builds a score map of every component type against every other under one nature and prints
	 * it as a text table. Column titles are written vertically, one character per row, followed by
	 * one row per type with percentages to two decimals. Scores below MIN_VALUE are stored as 0
	 * and shown blank, and the diagonal shows stars. If no components project type supports the
	 * nature, no types are listed.
	 */
	private static final void doPrintOutBestMachings(final float MIN_VALUE, final boolean useUselessTypes, String projectNatureId) {

		ComponentsProjectType type = ComponentsProjectType
		.getSupportedType(projectNatureId);
		List<IUnitProject> unitPrjs = 
				type != null ? UnitsPlugin.getUnitModel(type).getUnitProjects(null)
				: new ArrayList<IUnitProject>();
				List<IComponentType> allTypes = Lists.newArrayList();
				for(IUnitProject unitPrj : unitPrjs) {
					List<IComponentType> unitTypes = unitPrj.getComponentTypes();
					allTypes.addAll(unitTypes);
				}
				// Types are ordered by label, while rows and columns show names.
				Collections.sort(allTypes, new Comparator<IComponentType>() {
					public int compare(IComponentType o1, IComponentType o2) {
						return o1.getLabel().compareTo(o2.getLabel());
					}
				});

				List<Pair<String,String>> avgs100 = new ArrayList<Pair<String,String>>();
				int sizeMax = 0;
				Map<Pair<String,String>,Float> map = new HashMap<Pair<String,String>,Float>(); 
				Set<String> emptyUnits = new HashSet<String>();
				Set<IComponentType> useLessTypes = new HashSet<IComponentType>();
				for(IComponentType type1 : allTypes) {
					if(type1.getProperties().size()+type1.getSubPluginTypes().size() == 0) emptyUnits.add(type1.getName());
					boolean flag = false;
					for(IComponentType type2 : allTypes) {
						Pair<String,String> k1, k2;
						k1 = new Pair<String,String>(type1.getName(),type2.getName());
						k2 = new Pair<String,String>(type2.getName(),type1.getName());
						// Each pair is stored under both orders, so the value kept for a pair is
						// the one computed last for either order, and the table reads the same on
						// both sides of the diagonal.
						float avg = evaluateUnitTypes(type1, type2, MIN_VALUE, projectNatureId);
						if(avg < MIN_VALUE) {
							avg = 0; 
						} else {
							flag = true;
						}
						map.put(k1, avg);
						map.put(k2, avg);
						// sizeMax is the length of the longest type name and sets both the row
						// label width and the number of header rows.
						sizeMax = Math.max(sizeMax, Math.max(k1.first.length(), k2.first.length()));
						if(avg == 1) avgs100.add(k1);
					}
					// With useUselessTypes set, a type that reached MIN_VALUE against no type is
					// left out of rows and columns. Its own diagonal pair scores 0, so that pair
					// counts only when MIN_VALUE is 0 or less.
					if(!flag && useUselessTypes) useLessTypes.add(type1);
				}

				String emptyTitle = getText("", sizeMax, " "); //$NON-NLS-1$ //$NON-NLS-2$
				
				final int cellWidth = 6;

				String[] titles = new String[allTypes.size()-useLessTypes.size()];
				int titleIndex = 0;
				for(IComponentType type1 : allTypes) {
					if(useLessTypes.contains(type1)) continue;
					// Names are right-aligned to sizeMax, so shorter titles start further down and
					// all of them end on the last header row.
					titles[titleIndex] = getText(type1.getName(), sizeMax, " "); //$NON-NLS-1$
					titleIndex++;
				}
				for(int charIndex=0; charIndex<sizeMax; charIndex++) {
					
					// Three header rows carry the legend in the label column. A legend row appears
					// only when its index is not negative, so all three appear only when the
					// longest name has at least five characters.
					if(charIndex == sizeMax - 5) {
						System.out.print(getText("Conversion      ", sizeMax, " ") + "|"); //$NON-NLS-1$ //$NON-NLS-2$
					} else if(charIndex == sizeMax - 4) {
						System.out.print(getText("Evaluation      ", sizeMax, " ") + "|"); //$NON-NLS-1$ //$NON-NLS-2$
					} else if(charIndex == sizeMax - 3) {
						System.out.print(getText("MIN_VALUE="+(int)(MIN_VALUE*100) + "%    ", sizeMax, " ") + "|"); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						System.out.print(emptyTitle + "|"); //$NON-NLS-1$
					}
					for(int i=0; i<titles.length; i++) {
						// Each header cell is six characters wide, with the title's character in
						// the fifth position.
						String cell = getText(StringUtils.repeat(" ", cellWidth-2) + titles[i].charAt(charIndex) + StringUtils.repeat(" ", 1), cellWidth, " ");
						System.out.print(cell+ "|"); //$NON-NLS-1$
					}
					
					System.out.println();
				}
				String LINE = StringUtils.repeat("-", sizeMax) + "+" + StringUtils.repeat(StringUtils.repeat("-", cellWidth)+"+", allTypes.size()-useLessTypes.size());
				
				System.out.println(LINE);
				final int decimals = 2;
				float scale = (float) Math.pow(10, decimals);
				for(IComponentType type1 : allTypes) {
					if(useLessTypes.contains(type1)) continue;
					System.out.print(getText(type1.getName(), sizeMax, " ") + "|"); //$NON-NLS-1$ //$NON-NLS-2$
					for(IComponentType type2 : allTypes) {
						if(useLessTypes.contains(type2)) continue;
						Pair<String,String> k1 = new Pair<String,String>(type1.getName(), type2.getName());
						String cell = StringUtils.repeat(" ", cellWidth);
						if(!k1.first.equals(k1.second)) {
							// Turns the score into a percentage with two decimals: e.g. 0.75 gives
							// 7500, then 75.0, whole part 75 and fraction 0, printed as 75.00
							// right-aligned in the six-wide cell.
							int scaled = (int) (map.get(k1) * 100 * scale);
							float value = scaled/scale;
							int wholePart = (int)value;
							int fractionPart = (int) ((value-wholePart) * scale);
							String cellValue = getText(""+wholePart, cellWidth-1-decimals, " ") + "." + getText(""+fractionPart, decimals, "0");
							// Zero scores keep the blank cell.
							if(Float.parseFloat(cellValue)>0) {
								cell = cellValue;
							}
						} else {
							cell = StringUtils.repeat("*", cellWidth);
						}
						System.out.print(cell + "|"); //$NON-NLS-1$
					}
					System.out.println();
					System.out.println(LINE);
				}
	}
	
	/**
	 * Left-pads str to size with padStr and keeps the rightmost size characters, so longer input
	 * is cut from the left: abc at size 5 gives two spaces then abc, and abcdef at size 4 gives
	 * cdef.
	 */
	private static final String getText(String str, int size, String padStr) {
		str = StringUtils.leftPad(str, size, padStr);
		int index = str.length() - size;
		return StringUtils.substring(str, index, str.length());
	}
	
}
