/*
 * Repairs the properties of a plugin component or plugin event after the model changes. It checks
 * each reference that the property holder declares and clears, trims or replaces any that no
 * longer resolves to a fitting element. The two fixProperties overloads walk the holder's
 * properties type by type in a fixed order. Each type goes either to a validity predicate defined
 * here or to the shared post-update helpers, and every edit is recorded in the given
 * RedoUndoOperations. The ATTRIBUTES pass must run before SORT_ATTRIBUTES, because the attribute
 * lists it rewrites are handed on through a map and decide which sort entries are kept.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.MFPostUpdateStrategyOperationHelper;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGenericPluginComponent;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginComponentLike;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IPluginEventLike;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISortableEvent;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Holds only static members; the private constructor prevents instances.
 */
final class UnitPropertiesFixer {

	static final boolean SELECTION_EXPRESSION_FIXER_DISABLED = true;

	private UnitPropertiesFixer() {
	}

	public static boolean removeInvalidRoleChain(
			String attributeName,
			IDomainClass dClass,
			IMFElement element,
			IMFRootElement rootElement,
			RedoUndoOperations operations) {

		// With no target class there is nothing to check the chain against, so the stored value is
		// left as it is and false is returned.
		if (dClass == null) {
			return false;
		}
		if (hasValidOrEmptyRoleChain(attributeName, dClass, element)) {
			return false;
		} else {
			// The attribute is cleared as a whole rather than trimmed, so one bad link drops the
			// entire chain. checkState turns a failed change into an IllegalStateException, so a
			// true result always means the value was removed.
			boolean result = Operations.changeAttributeValue(element, attributeName, null, operations, rootElement);
			Preconditions.checkState(result);
			return result;
		}
	}
	
	/**
	 * A chain is a dot-separated list of association role ids, and its last link must start from
	 * the given class. An empty value counts as valid.
	 */
	private static boolean hasValidOrEmptyRoleChain(String attributeName, IDomainClass dClass, IMFElement element) {
		String value = element.valueOf('@' + attributeName);
		if (Strings.isNullOrEmpty(value)) {
			return true;
		}
		// commons-lang split drops empty tokens, so "r1..r2" is read as the two ids r1 and r2.
		String[] idRefs = StringUtils.split(value, '.');
		// The chain is walked from the last id back to the first. Each role must be available for
		// the current class, and the class then moves to that role's source class. For example,
		// with "r1.r2" and target class C, r2 is checked against C, then r1 is checked against
		// r2's source class.
		for (int i = idRefs.length - 1; i >= 0; i--) {
			IMFElement refElem = element.getElementById(idRefs[i]);
			if (!(refElem instanceof IAssociationRole)) {
				return false;
			}
			IAssociationRole role = (IAssociationRole) refElem;
			if (!UnitHelper.isAvailableRolesForChain(dClass, role)) {
				return false;
			}
			// A role without a source class ends the walk as invalid, even when it is the first id
			// of the chain, so every link needs a resolvable source.
			dClass = role.getSourceDomainClass();
			if (dClass == null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Fixes a component-like element against the property descriptors of its plugin.
	 * closestPluginComponent is used only for the view-component step at the end, where it
	 * supplies validation flows and ordered events.
	 */
	static final void fixProperties(
			@Nonnull final IPluginComponentLike pluginComponent,
			@Nonnull IPluginComponent<?> closestPluginComponent,
			@Nonnull final IPluginPropertyHolder<?, ?, ?> propHolder,
			@Nonnull final IWebProject webProject,
			@Nonnull final RedoUndoOperations operations) {
		// A plugin that cannot be named must not carry a name, so any existing name is cleared.
		if (!propHolder.canBeNamed()) {
			String oldName = pluginComponent.valueOf("@name");
			if (!Strings.isNullOrEmpty(oldName)) {
				Operations.changeAttributeValue(pluginComponent, "name", null, operations, webProject);
			}
		}
		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.DOMAIN_CLASS)) {
			String attributeName = prop.get("attributeName");
			// The helper gets a predicate that checks the class reference against this property's
			// rules. The extra system-model and best-role handling runs only when the helper
			// returns false.
			if (!MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, attributeName,
					new Predicate<IMFElement>() {
						
						public boolean apply(IMFElement input) {
							return hasValidOrEmptyDomainClass(pluginComponent, prop);
						}
					}, webProject, operations)) {
				// If the project does not support the system model, a reference to a system-model
				// part is cleared even though it passed the predicate.
				if(!WebModelPostUpdateStrategy.supportSystemModel(pluginComponent) &&
						DomainModelHelper.isSystemModelPart(pluginComponent.getElementById(pluginComponent.valueOf('@' + attributeName)))){
					Operations.changeAttributeValue(pluginComponent, attributeName, null, operations, webProject);
					continue;
				}
				else{
					IFile modelFile = MFPlugin.getDefault().getFile(pluginComponent.getRootElement());
					// If the root element has no backing file, the project is null and that null
					// is passed on to the project-type lookup.
					IProject project = modelFile!=null?modelFile.getProject():null;
					ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
					// With no supported project type the best-role search cannot run, so the error
					// is logged and this property is skipped without changing the model.
					if(componentsProjectType==null){
						Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
						continue;
					}
					// BestRoleFinder works on the whole component rather than on this property.
					// When it finds a role, it names the attribute to write and the role id to
					// store there.
					BestRoleFinder.BestRole bestRole = BestRoleFinder.find(pluginComponent, componentsProjectType);
					if(bestRole!=null){
						Operations.changeAttributeValue(pluginComponent, bestRole.rolePropAttrName, bestRole.roleIdRef, operations, webProject);
					}
				}
			}
		}
		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.ASSOCIATION_ROLE)) {
			// Single role references are checked by hasValidOrEmptyRole against this property's
			// source class, target class and derived settings.
			MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, prop
					.get("attributeName"), new Predicate<IMFElement>() {
				
				public boolean apply(IMFElement input) {
					return hasValidOrEmptyRole(pluginComponent, prop);
				}
			}, webProject, operations);
		}
		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN)) {
			String attributeName = prop.get("attributeName");
			String targetClassIdExpr = prop.get("targetClassIdExpr");
			// The target class comes from evaluating id(targetClassIdExpr) on the component. The
			// result is cast to IDomainClass, so the expression must resolve to a domain class or
			// nothing. An empty expression gives null, which makes removeInvalidRoleChain leave
			// the chain untouched.
			IDomainClass dClass = !Strings.isNullOrEmpty(targetClassIdExpr)
					? (IDomainClass) pluginComponent.selectSingleElement("id("
							+ targetClassIdExpr + ")") : null;
			removeInvalidRoleChain(attributeName, dClass, pluginComponent, webProject, operations);
		}
		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.ATTRIBUTE)) {
			MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, prop.get("attributeName"),
					new Predicate<IMFElement>() {

						public boolean apply(IMFElement input) {
							return hasValidOrEmptyAttribute(pluginComponent, prop);
						}

					}, webProject, operations);
		}
		// Maps '@' plus an attribute name to the list written for it in the ATTRIBUTES pass.
		// SORT_ATTRIBUTES looks up its attributeIdsExpr here, so only an expression of exactly
		// that form finds a rewritten value.
		final Map<String, String> newAttributesValues = Maps.newHashMap();
		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.ATTRIBUTES)) {
			String xmlAttrId = prop.get("attributeName");
			String attributeIdsExpr = '@' + xmlAttrId;
			String oldValue = pluginComponent.valueOf(attributeIdsExpr);
			// An absent or empty list has nothing to filter, so it is neither rewritten nor put in
			// the map.
			if (Strings.isNullOrEmpty(oldValue)) {
				continue;
			}
			// The value is split on spaces with empty pieces dropped. For example, "a1  a2 x",
			// with x not valid, gives tokens [a1, a2] and changed true, so "a1 a2" is written
			// back.
			ExtractValidAttributeIdsResult extractValidAttributeIdsResult = extractValidAttributeIds(pluginComponent, Splitter.on(' ').omitEmptyStrings().split(oldValue), prop);
			if(extractValidAttributeIdsResult!=null && extractValidAttributeIdsResult.changed){
				String newValue = Joiner.on(' ').join(extractValidAttributeIdsResult.tokens);
				boolean result = Operations.changeAttributeValue(pluginComponent, xmlAttrId, newValue, operations, webProject);
				Preconditions.checkState(result);
				newAttributesValues.put(attributeIdsExpr, newValue);
			}
		}
		// Sort entries are child elements chosen by the elementName expression. An entry whose
		// attrName value is missing from the valid set is removed from the model.
		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.SORT_ATTRIBUTES)) {
			String attrName = prop.get("attributeName");
			String classIdExpr = prop.get("classIdExpr");
			String attributeIdsExpr = prop.get("attributeIdsExpr");
			String attributesNewValue = null;
			if(!Strings.isNullOrEmpty(attributeIdsExpr)){
				// The map is checked first so the list just written in the ATTRIBUTES pass is
				// used. When that list did not change, the element's current value is read
				// instead. An empty attributeIdsExpr passes null to the helper.
				attributesNewValue = newAttributesValues.get(attributeIdsExpr);
				if(attributesNewValue==null){
					attributesNewValue = pluginComponent.valueOf(attributeIdsExpr);
				}
			}
			Set<String> validIds = UnitHelper.getValidSortAttributeRefs(pluginComponent, classIdExpr, attributesNewValue);
			Collection<IMFElement> sortAttributeElements = pluginComponent.selectElements(prop.get("elementName"));
			if (!sortAttributeElements.isEmpty()) {
				for (IMFElement sortAttr : sortAttributeElements) {
					if (!validIds.contains(sortAttr.valueOf('@' + attrName))) {
						Operations.removeNode(sortAttr, operations, webProject);
					}
				}
			}		
		}

		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.CONTEXT_PARAMETERS)) {
			// Reference lists of the given element kind go to the shared helper, which removes the
			// entries that no longer resolve.
			MFPostUpdateStrategyOperationHelper.removeInvalidReferences(pluginComponent, prop.get("attributeName"),
					"ContextParameter", webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.ROLES)) {
			MFPostUpdateStrategyOperationHelper.removeInvalidReferences(pluginComponent, prop.get("attributeName"),
					"Role", webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.DB)) {
			// Single references to a database, action, module, SMTP server, web service provider,
			// site view or job are each checked against the expected model interface by the
			// post-update helper.
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, prop.get("attributeName"),
					IDatabase.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.ACTION)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, prop.get("attributeName"),
					IActionDefinition.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.MODULE)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, prop.get("attributeName"),
					IModuleDefinition.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.SERVICE_DATA_PROVIDERS)) {
			MFPostUpdateStrategyOperationHelper.removeInvalidReferences(pluginComponent, prop.get("attributeName"),
					"ServiceDataProvider", webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.SMTP_SERVER)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, prop.get("attributeName"),
					ISMTPServer.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.WEB_SERVICE_PROVIDER)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, prop.get("attributeName"),
					IWebServiceProvider.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.SITE_VIEW)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, prop.get("attributeName"),
					ISiteView.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.JOB)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, prop.get("attributeName"),
					IJob.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.TYPE)) {
			String xmlSubTypeAttrId = prop.get("subTypeAttributeName");
			// The subtype reference is checked first. When the helper returns true, the type
			// attribute is not touched for this property.
			if(PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, xmlSubTypeAttrId,
						ISubType.class, webProject, operations)){
				continue;
			}
			String xmlTypeAttrId = prop.get("typeAttributeName");
			String subTypeId = pluginComponent.valueOf('@' + xmlSubTypeAttrId);
			// If a subtype is still set, its own @type is copied onto the type attribute so the
			// two stay consistent. This relies on the id resolving to an ISubType, which the check
			// above tested.
			if(!Strings.isNullOrEmpty(subTypeId)){
				ISubType subType = (ISubType)pluginComponent.getElementById(subTypeId);
				String newType = subType.valueOf("@type");
				// This overload of changeAttributeValue takes the undo and redo lists separately
				// rather than the combined operations object.
				Operations.changeAttributeValue(pluginComponent, xmlTypeAttrId, newType, operations.getUndoOperations(), operations.getRedoOperations(), webProject);
			}
		}

		// Ordering properties name, through elementsExpr, the full set of elements that the order
		// attribute must cover, and the shared helper brings the attribute into line with that
		// set.
		for (final IPluginProperty prop : propHolder.getProperties(IComponentProperty.Type.ORDERING)) {
			Collection<? extends IMFElement> allRequiredElements = pluginComponent.selectElements(prop.get("elementsExpr"));
			MFPostUpdateStrategyOperationHelper.fixOrderProperty(pluginComponent, allRequiredElements, prop.get("attributeName"), webProject, operations);
		}

		// Event ordering properties are also applied here, so a component holder can declare
		// orderings of either kind.
		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.ORDERING)) {
			Collection<? extends IMFElement> allRequiredElements = pluginComponent.selectElements(prop.get("elementsExpr"));
			MFPostUpdateStrategyOperationHelper.fixOrderProperty(pluginComponent, allRequiredElements, prop.get("attributeName"), webProject, operations);
		}

		// The validation-link and ajax-event checks run only when the closest plugin component is
		// a view component, because both depend on its flows and events.
		if (closestPluginComponent instanceof IViewComponent) {
			if (!propHolder.getProperties(IComponentProperty.Type.VALIDATION_LINKS).isEmpty()) {
				fixValidationLinksProperties(pluginComponent, (IViewComponent) closestPluginComponent, webProject, operations);
			}
			// The ordered event list is computed once and shared by all the predicates below. An
			// ajax reference is kept only if it points to one of these events.
			final List<ISortableEvent> events = WebModelHelper.getOrderedEventList((IViewComponent) closestPluginComponent,
					propHolder.getPluginModel().getType());
			if (pluginComponent instanceof IViewComponent) {
				for (String xmlAttrId : new String[] { "ajaxTooltipEvent",
						"ajaxDragEvent",
						"ajaxDropEvent" }) {
					MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, xmlAttrId,
							new Predicate<IMFElement>() {

								public boolean apply(IMFElement input) {
									return events.contains(input);
								}
							}, webProject, operations);
				}
			} else if (pluginComponent instanceof ISubUnit) {
				for (String xmlAttrId : new String[] { "ajaxAutocompleteEvent",
						"ajaxEventEvent" }) {
					MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginComponent, xmlAttrId,
							new Predicate<IMFElement>() {

								public boolean apply(IMFElement input) {
									return events.contains(input);
								}
							}, webProject, operations);
				}
				// The supplier returns the elements that an ajax autocomplete may depend on, and
				// the helper drops dependency references outside that collection.
				MFPostUpdateStrategyOperationHelper.removeInvalidReferences(pluginComponent,
						"ajaxAutocompleteDepending",
						new Supplier<Collection<? extends IMFElement>>() {

							public Collection<? extends IMFElement> get() {
								return SubUnitClipboardHandler.getAjaxAutocompleteDependingElements(pluginComponent);
							}

						}, webProject, operations);
			}
		}
	}
	
	/**
	 * Event counterpart of the component overload. It runs the same passes in the same order using
	 * the IEventProperty types and has no view-component step. closestPluginEvent is not read in
	 * the shown body.
	 */
	static final void fixProperties(
			@Nonnull final IPluginEventLike pluginEventLike,
			@Nonnull final IPluginEvent closestPluginEvent,
			@Nonnull final IPluginPropertyHolder<?, ?, ?> propHolder,
			@Nonnull final IWebProject webProject,
			@Nonnull final RedoUndoOperations operations) {
		// An event whose plugin cannot be named has any existing name cleared, as in the component
		// overload.
		if (!propHolder.canBeNamed()) {
			String oldName = pluginEventLike.valueOf("@name");
			if (!Strings.isNullOrEmpty(oldName)) {
				Operations.changeAttributeValue(pluginEventLike, "name", null, operations, webProject);
			}
		}
		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.DOMAIN_CLASS)) {
			String attributeName = prop.get("attributeName");
			// Same flow as for components: the system-model check and best-role search run only
			// when the helper returns false for the class reference.
			if (!MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginEventLike, attributeName,
					new Predicate<IMFElement>() {
						
						public boolean apply(IMFElement input) {
							return hasValidOrEmptyDomainClass(pluginEventLike, prop);
						}
					}, webProject, operations)) {
				if(!WebModelPostUpdateStrategy.supportSystemModel(pluginEventLike) &&
						DomainModelHelper.isSystemModelPart(pluginEventLike.getElementById(pluginEventLike.valueOf('@' + attributeName)))){
					Operations.changeAttributeValue(pluginEventLike, attributeName, null, operations, webProject);
					continue;
				}
				else{
					IFile modelFile = MFPlugin.getDefault().getFile(pluginEventLike.getRootElement());
					IProject project = modelFile!=null?modelFile.getProject():null;
					ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
					// Without a supported components project type the error is logged and this
					// property is skipped.
					if(componentsProjectType==null){
						Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
						continue;
					}
					BestRoleFinder.BestRole bestRole = BestRoleFinder.find(pluginEventLike, componentsProjectType);
					if(bestRole!=null){
						Operations.changeAttributeValue(pluginEventLike, bestRole.rolePropAttrName, bestRole.roleIdRef, operations, webProject);
					}
				}
			}
		}
		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.ASSOCIATION_ROLE)) {
			MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginEventLike, prop
					.get("attributeName"), new Predicate<IMFElement>() {
				
				public boolean apply(IMFElement input) {
					return hasValidOrEmptyRole(pluginEventLike, prop);
				}
			}, webProject, operations);
		}
		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.ASSOCIATION_ROLE_CHAIN)) {
			String attributeName = prop.get("attributeName");
			String targetClassIdExpr = prop.get("targetClassIdExpr");
			// If targetClassIdExpr is empty, dClass is null and the chain stays untouched.
			IDomainClass dClass = !Strings.isNullOrEmpty(targetClassIdExpr)
					? (IDomainClass) pluginEventLike.selectSingleElement("id("
							+ targetClassIdExpr + ")") : null;
			removeInvalidRoleChain(attributeName, dClass, pluginEventLike, webProject, operations);
		}
		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.ATTRIBUTE)) {
			MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginEventLike, prop.get("attributeName"),
					new Predicate<IMFElement>() {

						public boolean apply(IMFElement input) {
							return hasValidOrEmptyAttribute(pluginEventLike, prop);
						}

					}, webProject, operations);
		}
		// Carries the rewritten ATTRIBUTES lists over to the SORT_ATTRIBUTES pass, keyed by '@'
		// plus the attribute name.
		final Map<String, String> newAttributesValues = Maps.newHashMap();
		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.ATTRIBUTES)) {
			String xmlAttrId = prop.get("attributeName");
			String attributeIdsExpr = '@' + xmlAttrId;
			String oldValue = pluginEventLike.valueOf(attributeIdsExpr);
			if (Strings.isNullOrEmpty(oldValue)) {
				continue;
			}
			ExtractValidAttributeIdsResult extractValidAttributeIdsResult = extractValidAttributeIds(pluginEventLike, Splitter.on(' ').omitEmptyStrings().split(oldValue), prop);
			if(extractValidAttributeIdsResult!=null && extractValidAttributeIdsResult.changed){
				String newValue = Joiner.on(' ').join(extractValidAttributeIdsResult.tokens);
				boolean result = Operations.changeAttributeValue(pluginEventLike, xmlAttrId, newValue, operations, webProject);
				Preconditions.checkState(result);
				newAttributesValues.put(attributeIdsExpr, newValue);
			}
		}
		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.SORT_ATTRIBUTES)) {
			String attrName = prop.get("attributeName");
			String classIdExpr = prop.get("classIdExpr");
			String attributeIdsExpr = prop.get("attributeIdsExpr");
			String attributesNewValue = null;
			if(!Strings.isNullOrEmpty(attributeIdsExpr)){
				// The list just rewritten takes precedence, falling back to the value stored on
				// the event.
				attributesNewValue = newAttributesValues.get(attributeIdsExpr);
				if(attributesNewValue==null){
					attributesNewValue = pluginEventLike.valueOf(attributeIdsExpr);
				}
			}
			Set<String> validIds = UnitHelper.getValidSortAttributeRefs(pluginEventLike, classIdExpr, attributesNewValue);
			Collection<IMFElement> sortAttributeElements = pluginEventLike.selectElements(prop.get("elementName"));
			if (!sortAttributeElements.isEmpty()) {
				for (IMFElement sortAttr : sortAttributeElements) {
					if (!validIds.contains(sortAttr.valueOf('@' + attrName))) {
						Operations.removeNode(sortAttr, operations, webProject);
					}
				}
			}		
		}

		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.CONTEXT_PARAMETERS)) {
			MFPostUpdateStrategyOperationHelper.removeInvalidReferences(pluginEventLike, prop.get("attributeName"),
					"ContextParameter", webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.ROLES)) {
			MFPostUpdateStrategyOperationHelper.removeInvalidReferences(pluginEventLike, prop.get("attributeName"),
					"Role", webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.DB)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginEventLike, prop.get("attributeName"),
					IDatabase.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.ACTION)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginEventLike, prop.get("attributeName"),
					IActionDefinition.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.MODULE)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginEventLike, prop.get("attributeName"),
					IModuleDefinition.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.SERVICE_DATA_PROVIDERS)) {
			MFPostUpdateStrategyOperationHelper.removeInvalidReferences(pluginEventLike, prop.get("attributeName"),
					"ServiceDataProvider", webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.SMTP_SERVER)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginEventLike, prop.get("attributeName"),
					ISMTPServer.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.WEB_SERVICE_PROVIDER)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginEventLike, prop.get("attributeName"),
					IWebServiceProvider.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.SITE_VIEW)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginEventLike, prop.get("attributeName"),
					ISiteView.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.JOB)) {
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginEventLike, prop.get("attributeName"),
					IJob.class, webProject, operations);
		}

		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.TYPE)) {
			String xmlSubTypeAttrId = prop.get("subTypeAttributeName");
			// A subtype reference that the helper handles with a true result skips copying the
			// type.
			if(PostUpdateStrategyOperationHelper.removeInvalidSingleReference(pluginEventLike, xmlSubTypeAttrId,
						ISubType.class, webProject, operations)){
				continue;
			}
			String xmlTypeAttrId = prop.get("typeAttributeName");
			String subTypeId = pluginEventLike.valueOf('@' + xmlSubTypeAttrId);
			// The type attribute is reset from the subtype's @type, keeping it consistent with the
			// chosen subtype.
			if(!Strings.isNullOrEmpty(subTypeId)){
				ISubType subType = (ISubType)pluginEventLike.getElementById(subTypeId);
				String newType = subType.valueOf("@type");
				Operations.changeAttributeValue(pluginEventLike, xmlTypeAttrId, newType, operations.getUndoOperations(), operations.getRedoOperations(), webProject);
			}
		}

		for (final IPluginProperty prop : propHolder.getProperties(IEventProperty.Type.ORDERING)) {
			Collection<? extends IMFElement> allRequiredElements = pluginEventLike.selectElements(prop.get("elementsExpr"));
			MFPostUpdateStrategyOperationHelper.fixOrderProperty(pluginEventLike, allRequiredElements, prop.get("attributeName"), webProject, operations);
		}
	}
	
	/**
	 * An empty reference is valid. Otherwise it must resolve to a domain class. A class with a
	 * derivation query is accepted only when includeDerived is exactly "true", and any other
	 * value, including a missing one, rejects it.
	 */
	private static boolean hasValidOrEmptyDomainClass(IWebMLElement elem, IPluginProperty unitProp) {
		String entityId = elem.valueOf('@' + unitProp.get("attributeName"));
		if (Strings.isNullOrEmpty(entityId)) {
			return true;
		}
		IMFElement entity = elem.getElementById(entityId);
		if (!(entity instanceof IDomainClass)) {
			return false;
		}
		boolean includeDerived = "true".equals(unitProp.get("includeDerived"));
		if (!includeDerived && ((IDomainClass)entity).hasDerivationQuery()) {
			return false;
		}
		return true;
	}

	/**
	 * An empty value is valid. Otherwise the id must resolve to a role that has a parent
	 * association, and it must satisfy the optional source-class and target-class expressions and
	 * the derived rule.
	 */
	private static boolean hasValidOrEmptyRole(IWebMLElement elem, IPluginProperty unitProp) {
		String roleId = elem.valueOf('@' + unitProp.get("attributeName"));
		if (Strings.isNullOrEmpty(roleId)) {
			return true;
		}
		IMFElement temp = elem.getElementById(roleId);
		if (!(temp instanceof IAssociationRole)) {
			return false;
		}
		IAssociationRole role = (IAssociationRole) temp;
		IAssociation rel = role.getParentAssociation();
		if (rel == null) {
			return false;
		}
		
		String sourceClassIdExpr = unitProp.get("sourceClassIdExpr");
		if (!Strings.isNullOrEmpty(sourceClassIdExpr)) {
			// If the property names a source class that no longer resolves, the role is rejected
			// even though the role itself still exists.
			IDomainClass sourceEntity = (IDomainClass) elem.selectSingleElement("id(" + sourceClassIdExpr + ")");
			if (sourceEntity == null) {
				return false;
			}
			IDomainClass sourceEntityFromRole = role.getSourceDomainClass();
			// The source class named by the property is compared with the role's source class. The
			// role is rejected unless they match or the role's class is an ancestor.
			if (sourceEntity != sourceEntityFromRole && !sourceEntity.getAncestorDomainClassList().contains(sourceEntityFromRole)) {
				return false;
			}
		}
		String targetClassIdExpr = unitProp.get("targetClassIdExpr");
		if (!Strings.isNullOrEmpty(targetClassIdExpr)) {
			IDomainClass targetEntity = (IDomainClass) elem.selectSingleElement("id(" + targetClassIdExpr + ")");
			if (targetEntity == null) {
				return false;
			}
			IDomainClass targetEntityFromRole = role.getTargetDomainClass();
			// Same ancestor rule as for the source. If the property's class B has ancestor A, a
			// role targeting A or B is accepted, while a role targeting a subclass of B is
			// rejected.
			if (targetEntity != targetEntityFromRole && !targetEntity.getAncestorDomainClassList().contains(targetEntityFromRole)) {
				return false;
			}
		}
		
		boolean includeDerived = "true".equals(unitProp.get("includeDerived"));
		// The derived check applies to the association, not to the role, so both roles of a
		// derived association are rejected unless includeDerived is "true".
		if (!includeDerived && rel.hasDerivationQuery()) {
			return false;
		}
		return true;
	}
	
	/**
	 * The single attribute id is run through the list filter as a one-element list. It is valid
	 * only when nothing was dropped, so an id is rejected whenever the class yields no valid
	 * attributes.
	 */
	private static boolean hasValidOrEmptyAttribute(IWebMLElement elem, IPluginProperty unitProp) {
		String attrId = elem.valueOf('@' + unitProp.get("attributeName"));
		if (Strings.isNullOrEmpty(attrId)) {
			return true;
		}
		ExtractValidAttributeIdsResult result = extractValidAttributeIds(elem, Collections.singletonList(attrId), unitProp);
		if(result!=null && !result.changed){
			return true;
		}
		return false;
	}
	
	/**
	 * Filters attribute ids against the class found by id(classIdExpr). It keeps the first
	 * occurrence of each accepted id in input order, and changed is set when any input was
	 * dropped.
	 */
	private static ExtractValidAttributeIdsResult extractValidAttributeIds(IWebMLElement elem, Iterable<String> iterableIds, IPluginProperty unitProp){
		String classIdExpr = unitProp.get("classIdExpr");
		IDomainClass dClass = (IDomainClass) elem.selectSingleElement("id(" + classIdExpr + ")");
		List<String> tokens = Lists.newArrayList();
		// By default only the class's own attribute ids count, across its full attribute list.
		// With enabledImportExtraAttributes set to "true", each id is instead checked as a
		// navigated attribute path from the class.
		if(!"true".equals(unitProp.get("enabledImportExtraAttributes"))){
			boolean includeDerived = "true".equals(unitProp.get("includeDerived"));
			Set<String> validIds = Sets.newHashSet();
			if (dClass != null){
				for (IAttribute att : dClass.getAllAttributeList()) {
					// Derived attributes are left out of the valid set unless includeDerived is
					// exactly "true".
					if (!includeDerived && att.hasDerivationQuery()) {
						continue;
					}
					validIds.add(att.valueOf("@id"));
				}		
			}
			// A missing class or one with no usable attributes yields an empty list marked
			// changed, so the caller clears the whole value.
			if(validIds.isEmpty()){
				// just remove all values
				return new ExtractValidAttributeIdsResult(tokens, true);
			}
			boolean changed = false;
			for (String id : iterableIds) {
				// Duplicates count as dropped. For example, ids "a b a c" with valid set {a, b}
				// give [a, b] with changed true.
				if(validIds.contains(id) && !tokens.contains(id)){
					tokens.add(id);
				}
				else{
					changed = true;
				}
			}
			return new ExtractValidAttributeIdsResult(tokens, changed);
		}
		else{
			boolean changed = false;
			IMFRootElement rootElem = elem.getRootElement();
			for (String id : iterableIds) {
				// A non-null navigation info is the only test here. dClass may be null, and it is
				// passed on as is to the navigation lookup.
				NavigationHelper.NavigatedAttributeInfo navigatedAttributeInfo = NavigationHelper.NavigatedAttributeInfo.getNavigatedAttributeInfo(rootElem, id, dClass, true);
				// Duplicate ids are dropped here too and mark the result changed.
				if(navigatedAttributeInfo!=null && !tokens.contains(id)){
					tokens.add(id);
				}
				else{
					changed = true;
				}
			}
			return new ExtractValidAttributeIdsResult(tokens, changed);
		}

	}

	/**
	 * tokens is never null and holds the accepted ids in order. changed tells the caller whether
	 * the stored value differs from tokens and must be rewritten.
	 */
	private static final class ExtractValidAttributeIdsResult{
		private final List<String> tokens;
		private final boolean changed;
		public ExtractValidAttributeIdsResult(List<String> tokens, boolean changed) {
			this.tokens = Preconditions.checkNotNull(tokens);
			this.changed = changed;
		}
	}

	/**
	 * Removes VRValidationLink children that repeat an earlier link id, point to no element, have
	 * an empty action, or refer to a flow that is not a logic submit flow of the view component.
	 * Returns true if any child was removed.
	 */
	static final boolean fixValidationLinksProperties(
			IGenericPluginComponent item,
			IViewComponent closestViewComponent,
			IMFRootElement rootElement,
			RedoUndoOperations operations) {
		if (closestViewComponent == null) {
			return false;
		}
		boolean changed = false;
		// The set of allowed flows is built lazily on the first link that needs it and then reused
		// for the remaining links.
		Set<INavigationFlow> availableFlows = null;
		Set<String> alreadyVisistedLinkIds = Sets.newHashSet();
		for (IMFElement child : item.selectElements("VRValidationLink")) {
			String flowId = child.valueOf("@linkId");
			boolean removeFlag = false;
			if (alreadyVisistedLinkIds.contains(flowId)) {
				// remove duplicate references
				removeFlag = true;
			}
			else {
				// The id is recorded before the link is validated, so a later duplicate is removed
				// even when the first occurrence is itself removed as invalid.
				alreadyVisistedLinkIds.add(flowId);
				IMFElement flow = child.getElementById(flowId);
				if (flow == null || Strings.isNullOrEmpty(child.valueOf("@action"))) {
					removeFlag = true;
				}
				else{
					if(availableFlows==null){
						availableFlows = WebModelHelper.getLogicSubmitFlows(closestViewComponent);
					}
					if(!availableFlows.contains(flow)){
						removeFlag = true;
					}
				}
			}
			if(removeFlag){
				changed = true;
				// Every removal must succeed; checkState throws IllegalStateException otherwise,
				// so the returned flag matches what was actually removed.
				boolean b = Operations.removeNode(child, operations, rootElement);
				Preconditions.checkState(b);
			}
		}
		return changed;
	}
	
}
