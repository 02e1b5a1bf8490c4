/*
 * Runs consistency and security checks on pages and master containers. doCheck first warns about
 * action definitions shared by several actions, then checks that each link sequence lists only
 * data flows whose closest top panel is this page. It also checks that custom link propagations
 * name an existing sequence and a navigated flow landing in this page. It then prunes URL fragment
 * tokens that match nothing. For top pages it reports orphaned pages, public pages showing
 * user-related data, and displayed password attributes. Fixes aimed at a child element are wrapped
 * to target that child by its id.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.WebSecurityProblem;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ActionDefinitionElements;
import com.cyderex.model.elements.ActionElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.web.elements.PageElements;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.QName;

public class PageCheck extends AbstractWebCheck {
	/**
	 * Element names handed to the superclass as this check's targets. The set has package
	 * visibility.
	 */
	static final ImmutableSet<QName> QNAMES = ImmutableSet.of(QName.get("Page"),
            QName.get("MasterContainer"));
	
	public PageCheck() {
		super(QNAMES);
	}

	protected void doCheck(Element page) {
		checkMultipleActions(page);
		String pageId = ViewComponentElements.getId(page);
		List<Element> sequences = Elements.selectElements(page, "LinkSequence");
		// Ids of all sequences on this page, collected before the sequences are checked. The
		// custom propagations further down are validated against this set.
		Set<String> seqIds = Sets.newHashSet();
		for (Element seq:sequences) {
			String seqId = seq.attributeValue("id");
			if (!Strings.isNullOrEmpty(seqId)) {
				seqIds.add(seqId);
			}
		}
		for (Element seq:sequences) {
			String linksValue = seq.attributeValue("links");
			List<String> newLinkIds = Lists.newArrayList();
			if (!Strings.isNullOrEmpty(linksValue)) {
				String[] currentLinkIds = linksValue.split(" ");
				String[] linkIdsCopy = currentLinkIds;
				int linkIdsCount = currentLinkIds.length;

				for (int i = 0; i < linkIdsCount; ++i) {
					String linkId = linkIdsCopy[i];
					// A flow id is kept only if it resolves, is a DATA flow, and has a closest top
					// panel carrying this page's id. Unresolved, non-data or foreign flows are
					// dropped.
					Element link = explorer.getByIdOptional(linkId).orNull();
					if (link != null) {
						FlowType linkType = FlowElements.getType(link);
						if (linkType.equals(FlowType.DATA) ) {
							Element container = FlowElements.getClosestTopPanel(link).orNull();
							if (container != null && pageId.equals(container.attributeValue("id"))) {
								newLinkIds.add(linkId); // ok
							}
						}
					}
				}  

				// newLinkIds is built from currentLinkIds in order, so equal lengths already mean
				// no id was dropped; the contains loop only confirms it. For example, links "f1
				// f2" where f2 is a navigation flow give [f1]: the lengths are 2 and 1, so a
				// problem is raised whose fix writes "f1".
				boolean problem = false;
				if (currentLinkIds.length == newLinkIds.size()) {
					String[] currentIds = currentLinkIds;
					int currentCount = currentLinkIds.length;

					for (int j = 0; j < currentCount; ++j) {
						String currentLinkId = currentIds[j];
						if (!newLinkIds.contains(currentLinkId)) {
							problem = true;
							break;
						}
					}
				} else {
					problem = true;
				}

				if (problem) {
					IFix<?> fix = fixFactory.changeAttribute(
							(new StringBuilder()).append("Remove the invalid flows from the sequence ").append(seq.attributeValue("id")).toString(), "links",
							StringUtils.join(newLinkIds, " "));
					// Wraps the attribute fix so it applies to the element matched by id('...')
					// for this sequence, not to the page.
					fix = fixFactory.distributed((new StringBuilder()).append("id('").append(seq.attributeValue("id", ""))
							.append("')").toString(), fix);
					createProblem(StructureProblem.REFERENCE_ILLEGAL, 
							"Invalid set of flows %s for the sequence %s", linksValue, seq.attributeValue("name", "") )
							.withFix(fix)
							.add();
				}
			}
		}
		
		// A propagation without a linkSequence is not checked at all. Otherwise its sequence must
		// be one of this page's, and its navigated flow must land in this page unless it is one of
		// the two reserved values.
		for (Element prop:Elements.selectElements(page, "CustomLinkPropagations")) {
			String seqId = prop.attributeValue("linkSequence");
			String navigatedLinkId = prop.attributeValue("navigatedLink", "");
			Element navigatedLink = explorer.getByIdOptional(navigatedLinkId).orNull();
			Element navigatedLinkTarget = navigatedLink != null ? FlowElements.getTarget(navigatedLink) : null;
			if (!Strings.isNullOrEmpty(seqId)) {
				if (!seqIds.contains(seqId)) {
					IFix<?> fix = fixFactory.removeAttribute(
							(new StringBuilder()).append("Remove the invalid attribute ").append(seqId).toString(), "linkSequence");
					fix = fixFactory.distributed((new StringBuilder()).append("id('").append(prop.attributeValue("id", ""))
							.append("')").toString(), fix);
					createProblem(StructureProblem.REFERENCE_ILLEGAL, 
							"Invalid flow sequence %s for the custom propagations %s", seqId, prop.attributeValue("id", "")).withFix(fix).add();
				}
				if (!( "#default#".equals(navigatedLinkId) || "#nc-links#".equals(navigatedLinkId) ) ) {
					// Any break in the chain removes the whole propagation element: an unknown
					// flow, a flow without a target, a target with no top panel, or a top panel
					// other than this page.
					if (navigatedLink == null || navigatedLinkTarget==null || !ViewComponentElements.getClosestTopPanel(navigatedLinkTarget).isPresent() || !pageId.equals( ViewComponentElements.getClosestTopPanel(navigatedLinkTarget).orNull().attributeValue("id") ) ) {
						IFix<?> fix = fixFactory.removeElement( "Remove the invalid custom propagation"); 
						fix = fixFactory.distributed((new StringBuilder()).append("id('").append(prop.attributeValue("id", ""))
								.append("')").toString(), fix);
						createProblem(StructureProblem.REFERENCE_ILLEGAL, 
								"Invalid navigated flow %s for the custom propagation %s", navigatedLinkId, prop.attributeValue("id", "")).withFix(fix).add();
					}
				}
			}
		}
		
		checkUrlFragment(page);
		checkSecurity(page);
	}
	
	/**
	 * Warns for each action whose definition is also referenced by another action anywhere under
	 * the page. For each action, a fresh copy of all definitions is made and one occurrence of its
	 * own definition is removed; if another occurrence remains, the definition is shared. For
	 * example, definitions [d1, d1, d2] warn for both d1 actions but not for the d2 one. Actions
	 * without a definition are skipped.
	 */
	private void checkMultipleActions (Element page) {
		List<Element> actions = Elements.selectElements(page, ".//Action");
		List<String> actionNames = Lists.newArrayList();
		for (Element act:actions) {
			actionNames.add(ActionElements.getName(act));
		}
		List<String> definitions = Lists.newArrayList();
		for (Element action:actions) {
			String def = action.attributeValue("definition");
			definitions.add(def);
		}
		for (Element action:actions) {
			List<String> definitionHelper = Lists.newArrayList();
			for (String definition:definitions) {
				definitionHelper.add(definition);
			}
			String def = action.attributeValue("definition");
			if (def != null && definitionHelper.contains(def)) {
				definitionHelper.remove(definitionHelper.indexOf(def));
				if (definitionHelper.indexOf(def) != -1) {
					createProblem(InteractionProblem.SUSPECT, "Action Definition %s referenced by %s is also referenced by other components of the same page.",
						ActionDefinitionElements.getName(explorer.getById(def)), ActionElements.getName(action)).add();
				}
			}
		}
	}

	/**
	 * Keeps only the tokens that name an input parameter of a view component, or the id of a page
	 * variable whose componentId is empty. When any token is dropped, a fix rewrites the attribute
	 * with the remaining tokens.
	 */
	private void checkUrlFragment(Element page) {
		String oldValue = page.attributeValue("urlFragment");
		if (Strings.isNullOrEmpty(oldValue) ) {
			return;
		}
		
		Set<String> allAvailableComponentParams = Sets.newHashSet();
		// Covers id-bearing direct children of any ViewComponents element at any depth under the
		// page.
		for(Element viewComponent : Elements.selectElements(page, ".//*[(parent::ViewComponents) and (string(@id) != '')]")) {
			for(Element param : explorer.intModel().getInputParameters(viewComponent)) {
				String paramName = param.attributeValue("name");
				if(!Strings.isNullOrEmpty(paramName)) {
					allAvailableComponentParams.add(paramName);
				}
			}
		}
		
		List<String> newValueList = Lists.newArrayList();
		// The value is split on whitespace and rejoined with single spaces, so a value such as "a
		// b" is reported even when every token is valid.
		for(String token : StringUtils.split(oldValue)) {
			if(allAvailableComponentParams.contains(token)
				|| Elements.selectSingleElement(page, "Variable[string(@id) = '" + token + "' and string(@componentId) = '']") != null) {
				newValueList.add(token);
			}
		}

		String newValue = StringUtils.join(newValueList, ' ');
		if(!oldValue.equals(newValue)) {
			IFix<?> fix = fixFactory.changeAttribute("Clear invalid references from the 'URL Fragment' property", "urlFragment", newValue);
			createProblem(InteractionProblem.PARAM_INVALID, "Invalid URL Fragment")
				.withFix(fix)
				.add();
		}		
	}
	
	/**
	 * A page is orphaned only when no navigation flow enters it and none of the exemptions below
	 * applies. The exemptions are: the page belongs to a hybrid definition with a content page, it
	 * is a landmark, it is its area's default page, or it is the home of an enclosing web view or
	 * site view.
	 */
	private boolean isOrphanedPage(Element page) {
		// valueOf yields an empty string when there is no such ancestor or attribute, so only a
		// non-empty content page exempts the page.
		if (!"".equals(page.valueOf("ancestor::HybridModuleDefinition/@contentPage"))) {
			return false;
		}
		
		if ("true".equals(page.attributeValue("landmark")) ) {
			return false;
		}
		
		String pageId = page.attributeValue("id");
		if (page.valueOf("ancestor::Area/@default").equals(pageId) ) {
			return false;
		}
		
		if ( (page.valueOf("ancestor::WebView/@home").equals(pageId)) || (page.valueOf("ancestor::SiteView/@home").equals(pageId)) ) {
			return false;
		}
		
		return Iterables.isEmpty(explorer.intModel().getEnteringFlows(page, new FlowType[]{FlowType.NAVIGATION}));
	}
	
	/**
	 * Returns true when the part, or recursively any id-bearing descendant, references through a
	 * domain-class property a class whose super-class hierarchy contains the element with id User.
	 * A part of unknown type, or a form or multiform that no flow enters, returns false before its
	 * descendants are examined.
	 */
	private boolean isBasedOnUserDClass(Element part) {
		String tag = UnitHelper.getNamePath(part);
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(projectType);
		IPluginPropertyHolder<?, ?, ?> propertyHolder = UnitHelper.getTypeByName(tag, null, componentsProjectType);
		if (propertyHolder == null) {
			return false;
		}
		// forms without entering flows are not considered
		if ( ("Form".equals(tag) || "MultiForm".equals(tag)) && Iterables.isEmpty(explorer.intModel().getEnteringFlows(part, new FlowType[0]))) {
			return false;
		}

		// The User class is resolved by its fixed id and then looked for in each referenced
		// class's super-class hierarchy.
		Element userClass = explorer.getById("User");
		for(IPluginProperty<?> property : propertyHolder.getProperties(IComponentProperty.Type.DOMAIN_CLASS)) {
			String propName = property.get("attributeName");
			if (Strings.isNullOrEmpty(propName)) {
				continue;
			}
			String ref = part.attributeValue(propName);
			if (ref == null) {
				continue;
			}
			
			Optional<Element> dClass = explorer.getByIdOptional(ref);
			if (dClass.isPresent() 
					&& explorer.domainModel().getSuperDomainClassHierarchy(dClass.get()).contains(userClass)) {
				return true;
			}			
		}
		

		// Descendants at every depth are selected here, and each recursive call selects its own
		// descendants, so nested parts can be visited more than once.
		for(Element subPart : Elements.selectElements(part, ".//*[string(@id) != '']")) {
			if (isBasedOnUserDClass(subPart)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * For the part and its id-bearing descendants, reads every ATTRIBUTE and ATTRIBUTES property
	 * and splits its space-separated references. Each referenced element whose type is password is
	 * reported, with a fix that removes only that token from the part's property.
	 */
	private void checkShownPasswordAttribute(Element part, String pageLabel) {
		String tag = UnitHelper.getNamePath(part);
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(projectType);
		IPluginPropertyHolder<?, ?, ?> propertyHolder = UnitHelper.getTypeByName(tag, null, componentsProjectType);
		if (propertyHolder == null) {
			return;
		}
		
		IComponentProperty.Type[] types;
		int typesCount = (types = new IComponentProperty.Type[]{IComponentProperty.Type.ATTRIBUTE, IComponentProperty.Type.ATTRIBUTES}).length;

		for(int i = 0; i < typesCount; ++i) {
			
			IComponentProperty.Type type = types[i];
			for(IPluginProperty<?> property : propertyHolder.getProperties(type)) {
				String propName = property.get("attributeName");
				if (Strings.isNullOrEmpty(propName)) {
					continue;
				}
				String refs = part.attributeValue(propName);
				if (refs == null) {
					continue;
				}
				
				for(String ref : Splitter.on(' ').omitEmptyStrings().split(refs)) {
					Optional<Element> o = explorer.getByIdOptional(ref);
					Element attr = o.isPresent() ? o.get() : null;
					if(attr != null && "password".equals(attr.attributeValue("type"))) {
						IFix<?> fix = fixFactory.removeAttributeTokens((new StringBuilder("Remove the attribute from the display attributes")).toString(), propName, new String[]{ref});
						fix = fixFactory.distributed((new StringBuilder()).append("id('").append(part.attributeValue("id", ""))
								.append("')").toString(), fix);
						createProblem(WebSecurityProblem.SERVER_VULNERABILITY, "The page '%s' shows the password '%s'", pageLabel, MElements.getName(attr)).withFix(fix).add();
					}
				}
				
			}
		}

		for(Element subPart : Elements.selectElements(part, ".//*[string(@id) != '']")) {
			// Only the nearest id-bearing descendants recurse; deeper ones are reached through them.
			Element parent = subPart.getParent();
			// Climbs until it reaches part or the first ancestor that has an id. The loop ends
			// because subPart was selected from under part.
			while (parent != part && Strings.isNullOrEmpty(parent.attributeValue("id"))) {
				parent = parent.getParent();
			}
			if (parent == part) {
				checkShownPasswordAttribute(subPart, pageLabel);
			}
		}
	}

	private void checkSecurity(Element page) {
		// Only Page elements listed among the top pages are checked, so master containers and
		// other pages skip every security check.
		if (!PageElements.is(page) || !explorer.intModel().getAllTopPages().contains(page)) {
			return;
		}
		String pageLabel = MElements.getName(page);
		if (isOrphanedPage(page)) {
			createProblem(WebSecurityProblem.SERVER_VULNERABILITY, "The page '%s' is orphan", pageLabel).add();
		}
		// A page counts as public when no enclosing access-aware element exists.
		boolean isPublic = !explorer.intModel().getClosestAccessAwareElement(page).isPresent();
		boolean userDClassChecked = false;
		for(Element viewComp : explorer.intModel().getViewComponents(page)) {
			// The flag limits the user-data warning to one per page, while the password check
			// still runs for every view component. The order of the conditions skips the recursive
			// user-class search once the page has been flagged or when it is not public.
			if (!userDClassChecked && isPublic && isBasedOnUserDClass(viewComp)) {
				IFix<?> fix = fixFactory.changeAttribute("Protect the page", "protected", "true");
				createProblem(WebSecurityProblem.SERVER_VULNERABILITY, "The page '%s' shows information about the user", pageLabel).withFix(fix).add();
				userDClassChecked = true;
			}
			
			checkShownPasswordAttribute(viewComp, pageLabel);
		}
	}
}
