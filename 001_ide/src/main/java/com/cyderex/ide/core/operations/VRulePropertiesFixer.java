/*
 * Repairs the references held by a validation-rule element after the model changes. For each kind
 * of property declared by the rule's validation container, it checks the stored value and clears
 * or rewrites it through changes recorded in the given RedoUndoOperations. Single references
 * (entity, attribute, role chain, database, companion) are removed when a predicate or type check
 * rejects them. Space-separated attribute lists are filtered down to the ids still valid for the
 * referenced class, and ordering attributes are reconciled with the current elements. Validation
 * links are fixed when the closest plugin component is a view component. The private helpers
 * resolve ids through the rule element and share the attribute filtering in
 * extractValidAttributeIds.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFPostUpdateStrategyOperationHelper;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.components.core.model.validation.IAssociationRoleChainProperty;
import com.cyderex.ide.components.core.model.validation.IAttributeProperty;
import com.cyderex.ide.components.core.model.validation.IAttributesProperty;
import com.cyderex.ide.components.core.model.validation.ICompanionProperty;
import com.cyderex.ide.components.core.model.validation.IDatabaseProperty;
import com.cyderex.ide.components.core.model.validation.IDomainClassProperty;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationLinksProperty;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IVRuleLike;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.ISubComponentType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

final class VRulePropertiesFixer {

	/**
	 * Only static members are used; the private constructor prevents instances.
	 */
	private VRulePropertiesFixer() {
		// empty
	}
	
	/**
	 * Handles the property kinds in a fixed order, and each loop takes its typed property list
	 * from the container. Every change goes into operations, so it can be redone or undone through
	 * that object.
	 */
	static final void fixProperties(@Nonnull final IVRuleLike vRuleLike, @Nullable IPluginComponent<?> closestPluginComponent, @Nonnull IValidationContainer container, 
			@Nonnull IWebProject webProject, @Nonnull RedoUndoOperations operations) {
		
		for(IDomainClassProperty prop 				    : container.getPropertyList(IDomainClassProperty.class)) {
			// The predicate ignores its input and rereads the rule's own attribute, so the
			// decision depends only on the entity id currently stored on vRuleLike.
			MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(vRuleLike, prop.getStringValue(IDomainClassProperty.AttributeName.class), new Predicate<IMFElement>() {
				@Override
				public boolean apply(IMFElement input) {
					return hasValidOrEmptyEntity(vRuleLike, prop);
				}
			}, webProject, operations);
		}
		
		for(IAttributeProperty prop 				    : container.getPropertyList(IAttributeProperty.class)) {
			MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(vRuleLike, prop.getStringValue(IAttributeProperty.AttributeName.class), new Predicate<IMFElement>() {
				@Override
				public boolean apply(IMFElement input) {
					return hasValidOrEmptyAttribute(vRuleLike, prop);
				}
			}, webProject, operations);
		}
		
		for(IAttributesProperty prop 						: container.getPropertyList(IAttributesProperty.class)) {
			final String xmlAttrId = prop.getStringValue(IAttributesProperty.AttributeName.class);
			// Builds an attribute selector, for example xmlAttrId "attributes" becomes
			// "@attributes".
			final String attributeIdsExpr = '@' + xmlAttrId;
			final String oldValue = vRuleLike.valueOf(attributeIdsExpr);
			// An empty or missing list is left untouched because there is nothing to filter.
			if(!Strings.isNullOrEmpty(oldValue)) {
				final String classIdExpr = prop.getStringValue(IAttributeProperty.ClassIdExpr.class);
				
				final boolean includeDerived = "true".equals(prop.getStringValue(IAttributeProperty.IncludeDerived.class));
				
				// Splitting on single spaces with omitEmptyStrings tolerates repeated spaces, so
				// "a1  a2" yields the tokens a1 and a2.
				final ExtractValidAttributeIdsResult extractValidAttributeIdsResult = extractValidAttributeIds(vRuleLike, Splitter.on(' ').omitEmptyStrings().split(oldValue), classIdExpr, includeDerived);
				
				// A null result means the class expression resolved to no domain class, and the
				// list is then kept as it is. Only a list that was filtered is written back,
				// rejoined with single spaces.
				if(extractValidAttributeIdsResult != null && extractValidAttributeIdsResult.changed) {
					final String newValue = Joiner.on(' ').join(extractValidAttributeIdsResult.tokens);
					final boolean result = Operations.changeAttributeValue(vRuleLike, xmlAttrId, newValue, operations, webProject);
					// The change must succeed; a false result aborts with IllegalStateException.
					Preconditions.checkState(result);
				}
			}
		}
		for(IAssociationRoleChainProperty prop 				: container.getPropertyList(IAssociationRoleChainProperty.class)) {
			MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(vRuleLike, prop.getStringValue(IAssociationRoleChainProperty.AttributeName.class), new Predicate<IMFElement>() {
				@Override
				public boolean apply(IMFElement input) {
					return hasValidOrEmptyRoleChain(vRuleLike, prop);				
				}
			}, webProject, operations);
		}
		
		for(IDatabaseProperty prop 					    : container.getPropertyList(IDatabaseProperty.class)) {
			// Database references are checked against the IDatabase type through the type-based
			// overload instead of a predicate.
			PostUpdateStrategyOperationHelper.removeInvalidSingleReference(vRuleLike, prop.getStringValue(IDatabaseProperty.AttributeName.class), 
					IDatabase.class, webProject, operations);
		}
		
		for(ICompanionProperty prop 					: container.getPropertyList(ICompanionProperty.class)) {
			MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(vRuleLike, prop.getStringValue(ICompanionProperty.AttributeName.class), new Predicate<IMFElement>() {
				@Override
				public boolean apply(IMFElement input) {
					// A companion must be a sub-unit whose sub-component type, resolved for the
					// project type of the container's rule, has validation rules enabled. Any
					// other element, or an unknown type, is rejected.
					if(!(input instanceof ISubUnit)) {
						return false;
					}
					ISubUnit field = (ISubUnit) input;
						
					ISubComponentType subUnitType = UnitHelper.getSubComponentType(field, container.getValidationRule().getProject().getType());
					
					if(subUnitType == null) {
						return false;
					}
					
					return subUnitType.isEnableValidationRules();
				}
			}, webProject, operations);
		}
		for(IOrderingProperty prop 					: container.getPropertyList(IOrderingProperty.class)) {
			// The expression selects, relative to the rule, every element the ordering attribute
			// must cover. fixOrderProperty then reconciles the stored order with that collection.
			final Collection<? extends IMFElement> allRequiredElements = vRuleLike.selectElements(prop.getStringValue(IOrderingProperty.ElementsExpr.class));
			MFPostUpdateStrategyOperationHelper.fixOrderProperty(vRuleLike, allRequiredElements, prop.getStringValue(IOrderingProperty.AttributeName.class), webProject, operations);
		}
		// Runs only when a view component is available and the container declares at least one
		// validation-links property. A null closest component skips this step.
		if(closestPluginComponent instanceof IViewComponent && !container.getPropertyList(IValidationLinksProperty.class).isEmpty()) {
			UnitPropertiesFixer.fixValidationLinksProperties(vRuleLike, (IViewComponent) closestPluginComponent, webProject, operations);
		}
	}	
	
	/**
	 * Returns true when the entity attribute is empty and false when the id does not resolve to an
	 * IDomainClass. A derived class (one with a derivation query) is also rejected unless the
	 * property's IncludeDerived value is exactly "true".
	 */
	protected static boolean hasValidOrEmptyEntity(final IVRuleLike vRuleLike, final IDomainClassProperty prop) {
		final String entityId = vRuleLike.valueOf('@' + prop.getStringValue(IDomainClassProperty.AttributeName.class));
		if(Strings.isNullOrEmpty(entityId)) {
			return true;
		}
		final IMFElement entity = vRuleLike.getElementById(entityId);
		if(!(entity instanceof IDomainClass)) {
			return false;
		}
		final boolean includeDerived = "true".equals(prop.getStringValue(IDomainClassProperty.IncludeDerived.class));
		if(!includeDerived && ((IDomainClass) entity).hasDerivationQuery()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Walks the dot-separated role chain from its last id back to the first, checking each role
	 * against the roles available for the current entity and then moving along that role's
	 * association. For example, "r1.r2" with target class C checks r2 among C's roles, steps to
	 * r2's next class, and checks r1 there.
	 */
	private static boolean hasValidOrEmptyRoleChain(IVRuleLike vRuleLike,
			IAssociationRoleChainProperty prop) {
		final String classIdExpr = prop.getStringValue(IAssociationRoleChainProperty.TargetEntityIdExpr.class);
		
		if(StringUtils.isBlank(classIdExpr)) {
			// no ref to domain class -> nothing to fix
			return true;
		}
		
		final String value = vRuleLike.valueOf('@' + prop
				.getStringValue(IAssociationRoleChainProperty.AttributeName.class));
		// Resolves the target class through id() on the class expression; if nothing is found, the
		// chain is invalid.
		IDomainClass entity = (IDomainClass) vRuleLike
				.selectSingleElement("id(" + classIdExpr + ")");
		
		if(entity == null) {
			return false;
		}
		
		// An empty value splits into no tokens, so the loop does not run and the chain is
		// accepted.
		String[] values = StringUtils.split(value, '.');
		
		for(int i = values.length - 1; i >= 0; i--) {
			String idRef = values[i];
			IMFElement refElem = vRuleLike.getElementById(idRef);
			if(!(refElem instanceof IAssociationRole)) {
				return false;
			}
			IAssociationRole role = (IAssociationRole) refElem;
			@SuppressWarnings("unchecked")
			List<IAssociationRole> roles = UnitHelper.getAvailableRolesForChain(entity);
			if(!roles.contains(role)) {
				return false;
			}
			IAssociation rel = role.getParentAssociation();
			// A role with no parent association leaves no next entity. An IAssociationRole1 leads
			// to the association's source class, and any other role leads to its target class.
			if(rel == null) {
				entity = null;
			}else if(role instanceof IAssociationRole1) {	
				entity = rel.getSourceDomainClass();
			}else {
				entity = rel.getTargetDomainClass();
			}
		}
		
		return true;
	}
	
	/**
	 * Reuses the list filter on a one-element list. The attribute is valid when it is empty, or
	 * when the class resolves and the single id survives filtering unchanged. An unresolved class
	 * counts as invalid here, while the list case keeps its value.
	 */
	private static boolean hasValidOrEmptyAttribute(
			IVRuleLike vRuleLike, IAttributeProperty prop) {

		final String attrId = vRuleLike.valueOf('@' + prop.getStringValue(IAttributeProperty.AttributeName.class));
		if(Strings.isNullOrEmpty(attrId)) {
			return true;
		}
		
		final String classIdExpr = prop.getStringValue(IAttributeProperty.ClassIdExpr.class);
		
		final boolean includeDerived = "true".equals(prop.getStringValue(IAttributeProperty.IncludeDerived.class));
		
		final ExtractValidAttributeIdsResult result = extractValidAttributeIds(vRuleLike, Collections.singletonList(attrId), classIdExpr, includeDerived);
		
		if(result != null && !result.changed) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Carries the filtered ids and whether filtering dropped anything; the token list must not be
	 * null.
	 */
	private static final class ExtractValidAttributeIdsResult {
		private final List<String> tokens;
		private final boolean changed;
		public ExtractValidAttributeIdsResult(List<String> tokens,
				boolean changed) {
			super();
			this.tokens = Preconditions.checkNotNull(tokens);
			this.changed = changed;
		}
	}
	
	private static ExtractValidAttributeIdsResult extractValidAttributeIds(IVRuleLike elem, 
			Iterable<String> iterableIds, String classIdExpr, boolean includeDerived) {
		
		// Returns null when the class expression does not resolve, which callers treat differently
		// from "no valid ids".
		final IDomainClass entity = (IDomainClass) elem.selectSingleElement("id("+classIdExpr+")");
		if (entity == null) {
			return null;
		}
		
		final List<String> tokens = Lists.newArrayList();
		
		final Set<String> validIds = Sets.newHashSet();
		
		// Collects the id of every attribute the class reports, skipping derived ones unless
		// includeDerived is set.
		for (IAttribute att : entity.getAllAttributeList()) {
			if (!includeDerived && att.hasDerivationQuery()) {
				continue;
			}
			validIds.add(att.valueOf("@id"));
		}
		
		// A class with no eligible attributes invalidates every id: an empty token list is
		// returned marked as changed, even when the input was empty too.
		if(validIds.isEmpty()) {
			return new ExtractValidAttributeIdsResult(tokens, true);
		}
		
		boolean changed = false;
		
		// Keeps valid ids in input order and drops repeats, and any dropped id marks the result
		// changed. For example, "a b a x" with valid ids {a, b} gives [a, b] with changed set to
		// true.
		for(String id : iterableIds) {
			if(validIds.contains(id) && !tokens.contains(id)) {
				tokens.add(id);
			}else {
				changed = true;
			}
		}
		return new ExtractValidAttributeIdsResult(tokens, changed);
	}
}
