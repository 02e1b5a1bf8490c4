/*
 * Builds the details section of a web model documentation sheet. It picks a card class name for
 * each element kind and decides which children are listed. It also gives sub-units a readable type
 * label before each details card is added. A child must pass the inherited relevance test and must
 * also sit under the main model in the element tree, unless the main model is one of a few
 * container kinds that accept any element. Item, div, path, card and section-element creation are
 * handed to shared helpers, with this section passed in.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.model.MFContainerUtils;
import com.cyderex.commons.mf.modeldoc.sections.DefaultDetailsSection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.modeldoc.model.WebMLContainerUtils;
import com.cyderex.ide.core.modeldoc.sheets.AbstractNavigationDocSheet;
import com.cyderex.ide.core.modeldoc.sheets.AbstractWebMLDocSheet;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class WebMLDetailsSection extends DefaultDetailsSection {

	public WebMLDetailsSection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext, ListOrderedMap childrenMap) {
		super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}

	/**
	 * Fills in the inherited ten-argument overload. A null section group becomes an empty string,
	 * and this section is passed as the owner. The boolean flag is set for plugin components and
	 * databases, and the fixed set holds only "AJAX_NOT_ENABLED".
	 */
	protected final void addPropertyCard(String localName, String sectionGroup, IMFElement element, IMFElement mainModel, boolean usedInPropertySection, AbstractContainer container, String elementType) {
		addPropertyCard(
			localName,
			StringUtils.defaultString(sectionGroup),
			element,
			mainModel,
			usedInPropertySection,
			this,
			container,
			elementType,
			element instanceof IPluginComponent || element instanceof IDatabase,
			Collections.singleton("AJAX_NOT_ENABLED"));
	}
	
	/**
	 * The checks run in this order and the first match wins, so an element that implements more
	 * than one of these interfaces gets the earliest name. Any other element uses the inherited
	 * name.
	 */
	protected final String computeDetailsCardClassName(IMFElement element) {
		if(element instanceof IPluginComponent) {
			return "Component";
		} 
		if(element instanceof ISubUnit) {
			return "SubComponent";
		}
		if(element instanceof IVRule) {
			return "ValidationRule";
		}
		if(element instanceof ISubVRule) {
			return "SubValidationRule";
		}
		return super.computeDetailsCardClassName(element);
	}
	
	@Override
	protected final boolean isEnableGoToHeader(SheetChildrenMapKey key) {
		if("Component".equals(key.value) || "db:Database".equals(key.value)) {
			return false;
		}
		return super.isEnableGoToHeader(key);
	}
	
	/**
	 * For each child, the element type starts as the pair's second value. Under the units key,
	 * which is compared by identity, the type is reset to null. Only a sub-unit whose
	 * sub-component type is found for the old web project type then gets a label from
	 * getNormalizedLabel; any other child under that key keeps a null type.
	 */
	protected final void createAndFillDetailsCard(List<ModelDocSheet.ChildInfo> subChildren, IMFElement mainModel, SheetChildrenMapKey key, ListOrderedMap childrenMap, AbstractContainer cardListContainer, Pair<List<ModelDocSheet.ChildInfo>, String> pair) {
		for (ModelDocSheet.ChildInfo child : subChildren) {
			IMFElement child_element = child.element;
			String subElementType = pair.second;
			if(AbstractNavigationDocSheet.UNITS_KEY == key) {
				subElementType = null;
				if(child_element instanceof ISubUnit) {
					ISubPluginType subUnitType = (ISubPluginType) UnitHelper.getSubComponentType((ISubUnit)child_element, ComponentsProjectType.WEB_OLD);
					if(subUnitType != null) {
						subElementType = getNormalizedLabel(((MFElement)child_element).getDOMElement(), subUnitType.getElementName());
					}
				}
			}
			addDetailsCard(child_element, mainModel, key, childrenMap, cardListContainer, subElementType);
		}
	}
		
	/* Uses the element label when present, otherwise splits the camel-case type name into words. */
	private static String getNormalizedLabel(Element rootElement, String unitTypeName) {
		// Splitting on whitespace and rejoining with single spaces trims the label and collapses
		// inner runs, so a label made only of spaces counts as empty. defaultString turns a null
		// join result into an empty string.
		String label = StringUtils.defaultString(StringUtils.join(StringUtils.split(rootElement.attributeValue("label", "")), ' '));
		if(label.equals("")) {
			// A space is put before each capital, and splitting drops the leading one. For
			// example, "MultiDataUnit" becomes Multi, Data, Unit and is rebuilt as "Multi Data
			// Unit".
			String[] words = StringUtils.split(unitTypeName.replaceAll("([A-Z])", " $1"));
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < words.length; i++) {
				buffer.append(words[i]);
				// No space goes between two one-letter words, so acronyms stay whole. For example,
				// "XMLReader" splits into X, M, L, Reader and is rebuilt as "XML Reader".
				if((i < words.length - 1) && (words[i].length() > 1 || words[i + 1].length() > 1)) {
					buffer.append(' ');
				}
			}
			return buffer.toString();
		}
		return label;
	}

	protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key, IMFElement mainModel) {
		if(!super.isRelevant(childInfo, key, mainModel))
			return false;
		if(!belongTo(childInfo.element, mainModel))
			return false;
		return true;
	}
	

	/**
	 * Walks up from element through getParentElement until it meets ancestorElement by identity,
	 * and returns false once a null is reached. If the ancestor is a service data providers, BPM
	 * resources or running profiles element, any non-null element is accepted at once. If the
	 * ancestor is a domain class, an association role also counts when it is one of that class's
	 * direct outgoing roles, even though it is not a descendant. Because this check runs at each
	 * step of the walk, descendants of such a role are accepted too.
	 */
	private static final boolean belongTo(IMFElement element, IMFElement ancestorElement) {
		if(ancestorElement == null || element == null)
			return false;
		if(element == ancestorElement)
			return true;
		if(ancestorElement instanceof IServiceDataProviders)
			return true;
		if(ancestorElement instanceof IBPMResources)
			return true;
		if(ancestorElement instanceof IRunningProfiles)
			return true;
		if((ancestorElement instanceof IDomainClass) && (element instanceof IAssociationRole)) {
			if(DomainClassHelper.getDirectOutgoingAssociationRoles((IDomainClass)ancestorElement).contains(element)) {
				return true;
			}
		}
		return belongTo(element.getParentElement(), ancestorElement);
	}

	protected final boolean canHaveReference(IMFElement node) {
		// Always passes null as the second argument of the web sheet's check.
		return AbstractWebMLDocSheet.canHaveReference(node, null);
	}

	
	protected final Item createItem(	String label,
										IMFElement elementToRef,
										String tag,
										boolean isElementName,
										String img,
										List<Item.ItemCommentData> comments,
										DocSheetKind sheetKind,
										IModelDocContext modelDocContext) {
		// Forwards every argument unchanged, the same way the other sections here build items.
		return WebMLContainerUtils.createItem(label, elementToRef, tag, isElementName, img, comments, sheetKind, modelDocContext);
	}

	protected final Div addDiv(String className, boolean addAnyway) {
		return WebMLContainerUtils.doAddDiv(className, addAnyway, this);
	}

	protected final void addPathElements(IMFElement element, Set<IMFElement> containerModels, Set<IMFElement> endingModelSet, boolean alwaysEnableHRef) {
		WebMLContainerUtils.doAddPathElements(element, containerModels, endingModelSet, alwaysEnableHRef, this);
	}

	protected final Card createCard(String name, String className) {
		return WebMLContainerUtils.createCard(name, className, this);
	}

	/**
	 * Builds this section's DOM element through the common container helper.
	 */
	public final Element createElement() {
		return MFContainerUtils.createSectionElement(this);
	}
}
