/*
 * Checks whether the references that model elements hold in their attributes still point at usable
 * targets, and trims attribute-id lists down to the valid ones. The references checked are entity
 * ids, relationship roles, dot-separated role chains and attribute ids. Each check reads the
 * attribute name and its filters from a unit property or from a typed validation property,
 * resolves ids through the element, and goes through lazily filled per-instance caches. Those
 * caches hold entity validity, attribute sets, ancestor lists, relationship endpoints, the
 * relationship list and context parameter ids. Nothing is ever evicted, so every answer stays as
 * first computed for the life of the instance, and a model change after a lookup is not seen.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.components.core.model.validation.IAttributeProperty;
import com.cyderex.ide.components.core.model.validation.IAttributesProperty;
import com.cyderex.ide.components.core.model.validation.IEntityProperty;
import com.cyderex.ide.components.core.model.validation.IRelationshipRoleChainProperty;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.units.core.IUnitProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PostUpdateStrategyHelper {

	/**
	 * Keyed first by property and then by entity id, because the same entity can be valid under
	 * one property (derived allowed) and invalid under another.
	 */
	private Map<IUnitProperty, Map<String, Boolean>> validEntitiesByUnitProperty = new HashMap<IUnitProperty, Map<String,Boolean>>();
	private Map<IValidationProperty, Map<String, Boolean>> validEntitiesByValidationProperty = new HashMap<IValidationProperty, Map<String,Boolean>>();
	private Map<IEntity, Set<IAttribute>> attributes = new HashMap<IEntity, Set<IAttribute>>();
	private Map<IEntity, Set<IAttribute>> nonDerivedAttributes = new HashMap<IEntity, Set<IAttribute>>();
	private Map<IEntity, List<IEntity>> ancestorEntities = new HashMap<IEntity, List<IEntity>>();
	private Map<IRelationship, IEntity> sourceEntities = new HashMap<IRelationship, IEntity>();
	private Map<IRelationship, IEntity> targetEntities = new HashMap<IRelationship, IEntity>();
	/**
	 * Both of these are filled from the project of the first element that needs them and are
	 * reused for any later element.
	 */
	private Set<String> ctxParamIds;
	private List<IRelationship> rels;
	
	/**
	 * An empty attribute means nothing is referenced, so it counts as valid; otherwise the id must
	 * resolve to an IEntity, and a derived entity passes only when includeDerived is "true".
	 */
	public boolean isValidOrEmptyEntity(final IWebMLElement elem, final IUnitProperty unitProp) {
		String entityId = elem.valueOf("@" + unitProp.get("attributeName"));
		if (entityId.equals(""))
			return true;
		Map<String, Boolean> values = validEntitiesByUnitProperty.get(unitProp);
		if (values == null) {
			values = new HashMap<String, Boolean>();
			validEntitiesByUnitProperty.put(unitProp, values);
		}
		Boolean result = values.get(entityId);
		if (result == null) {
			// Only the exact string "true" enables derived entities; a null or differently cased
			// value counts as false.
			boolean includeDerived = "true".equals(unitProp.get("includeDerived"));
			IMFElement entity = elem.getElementById(entityId);
			if (!(entity instanceof IEntity))
				result = false;
			else
				result = includeDerived || !((IEntity) entity).isDerived();
			// Negative results are cached too, so an unresolvable id is looked up only once per
			// property.
			values.put(entityId, result);
		}
		return result;
	}

	/**
	 * Same logic as the unit-property variant, but names come from typed property keys and results
	 * go into a separate cache.
	 */
	public boolean isValidOrEmptyEntity(final IWebMLElement elem, final IEntityProperty prop) {
		String entityId = elem.valueOf("@" + prop.getStringValue(IEntityProperty.AttributeName.class));
		if (entityId.equals(""))
			return true;
		Map<String, Boolean> values = validEntitiesByValidationProperty.get(prop);
		if (values == null) {
			values = new HashMap<String, Boolean>();
			validEntitiesByValidationProperty.put(prop, values);
		}
		Boolean result = values.get(entityId);
		if (result == null) {
			boolean includeDerived = "true".equals(prop.getStringValue(IEntityProperty.IncludeDerived.class));
			IMFElement entity = elem.getElementById(entityId);
			if (!(entity instanceof IEntity))
				result = false;
			else
				result = includeDerived || !((IEntity) entity).isDerived();
			values.put(entityId, result);
		}
		return result;
	}

	/**
	 * A role is valid if it is role 1 of a relationship whose ends fall in the source and target
	 * sets, or role 2 with those ends swapped; an empty filter expression disables that side's
	 * check.
	 */
	public boolean isValidOrEmptyRole(final IWebMLElement elem, final IUnitProperty unitProp) {
		String roleId = elem.valueOf("@" + unitProp.get("attributeName"));
		if (roleId.equals(""))
			return true;
		String sourceEntityIdExpr = unitProp.get("sourceEntityIdExpr");
		String targetEntityIdExpr = unitProp.get("targetEntityIdExpr");
		boolean filterSourceEntity = !sourceEntityIdExpr.equals("");
		boolean filterTargetEntity = !targetEntityIdExpr.equals("");
		boolean includeDerived = "true".equals(unitProp.get("includeDerived"));

		IMFElement role = elem.getElementById(roleId);
		if (!(role instanceof IRelationshipRole))
			return false;

		Set<IEntity> sourceEntities = null;
		Set<IEntity> targetEntities = null;
		if (filterSourceEntity) {
			// The set holds the entity plus its ancestors, so a relationship attached to a
			// super-entity of the filter entity also matches.
			IEntity sourceEntity = (IEntity) elem.selectSingleElement("id(" + sourceEntityIdExpr + ")");
			// A filter expression that resolves to nothing makes every role invalid, not merely
			// unfiltered.
			if (sourceEntity == null)
				return false;
			sourceEntities = new HashSet<IEntity>(getAncestorEntities(sourceEntity));
			sourceEntities.add(sourceEntity);
		}
		if (filterTargetEntity) {
			IEntity targetEntity = (IEntity) elem.selectSingleElement("id(" + targetEntityIdExpr + ")");
			if (targetEntity == null)
				return false;
			targetEntities = new HashSet<IEntity>(getAncestorEntities(targetEntity));
			targetEntities.add(targetEntity);
		}

		List<IRelationship> rels = getRelationships(elem);
		for (IRelationship rel : rels) {
			IRelationshipRole role1 = rel.getRelationshipRole1();
			if (role1 != null
					&& (!filterSourceEntity || sourceEntities.contains(getSourceEntity(rel)))
					&& (!filterTargetEntity || targetEntities.contains(getTargetEntity(rel)))
					&& (includeDerived || !rel.isDerived())) {
				// Compared by identity, so the resolved element must be the same instance the
				// relationship returns.
				if (role1 == role)
					return true;
			}
		}
		// the second role goes from the target entity to the source entity
		for (IRelationship rel : rels) {
			IRelationshipRole role2 = rel.getRelationshipRole2();
			if (role2 != null
					&& (!filterSourceEntity || sourceEntities.contains(getTargetEntity(rel)))
					&& (!filterTargetEntity || targetEntities.contains(getSourceEntity(rel)))
					&& (includeDerived || !rel.isDerived())) {
				if (role2 == role)
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Walks the chain from the last id to the first, starting at the target entity; e.g. "r1.r2"
	 * checks r2 against that entity, then moves to r2's other end and checks r1 there. A blank
	 * expression skips the check entirely, and an empty value yields no ids, so it returns true.
	 */
	public boolean isValidOrEmptyRoleChain(final IWebMLElement elem, final IUnitProperty unitProp) {
		String attrName = unitProp.get("attributeName");
		String value = elem.valueOf("@" + attrName);
		String entityIdExpr = unitProp.get("targetEntityIdExpr");
		if (StringUtils.isBlank(entityIdExpr))
			return true;
		IEntity entity = (IEntity) elem.selectSingleElement("id(" + entityIdExpr + ")");

		String[] values = StringUtils.split(value, '.');
		for (int i = values.length - 1; i >= 0; i--) {
			String idRef = values[i];
			IMFElement refElem = elem.getElementById(idRef);
			if (!(refElem instanceof IRelationshipRole))
				return false;
			IRelationshipRole role = (IRelationshipRole) refElem;
			List<IRelationshipRole> roles = UnitHelper.getAvailableRolesForChain(entity);
			if (!roles.contains(role))
				return false;
			// Role 1 runs from source to target, so walking backwards from it lands on the
			// relationship's source entity; role 2 lands on its target.
			if (role instanceof IRelationshipRole1)
				entity = (IEntity) role.getElementById(role.valueOf("../@sourceEntity"));
			else
				entity = (IEntity) role.getElementById(role.valueOf("../@targetEntity"));
		}

		return true;
	}


	/**
	 * A null endpoint is not distinguishable from a cache miss, so it is fetched again on each
	 * call.
	 */
	private IEntity getTargetEntity(IRelationship rel) {
		IEntity entity = targetEntities.get(rel);
		if (entity == null) {
			entity = (IEntity) rel.getTargetEntity();
			targetEntities.put(rel, entity);
		}			
		return entity;
	}

	private IEntity getSourceEntity(IRelationship rel) {
		IEntity entity = sourceEntities.get(rel);
		if (entity == null) {
			entity = (IEntity) rel.getSourceEntity();
			sourceEntities.put(rel, entity);
		}			
		return entity;
	}

	
	/**
	 * The relationship list comes from the first element's project and is reused for every later
	 * call.
	 */
	private List<IRelationship> getRelationships(final IWebMLElement elem) {
		if (rels == null)
			rels = elem.getWebProject().getDataModel().getRelationshipList();
		return rels;
	}

	/**
	 * Same chain walk as the unit-property variant, reading names through typed property keys.
	 */
	public boolean isValidOrEmptyRoleChain(final IWebMLElement elem, final IRelationshipRoleChainProperty prop) {
		String attrName = prop.getStringValue(IRelationshipRoleChainProperty.AttributeName.class);
		String value = elem.valueOf("@" + attrName);
		String entityIdExpr = prop.getStringValue(IRelationshipRoleChainProperty.TargetEntityIdExpr.class);
		if (StringUtils.isBlank(entityIdExpr))
			return true;
		IEntity entity = (IEntity) elem.selectSingleElement("id(" + entityIdExpr + ")");

		String[] values = StringUtils.split(value, '.');
		for (int i = values.length - 1; i >= 0; i--) {
			String idRef = values[i];
			IMFElement refElem = elem.getElementById(idRef);
			if (!(refElem instanceof IRelationshipRole))
				return false;
			IRelationshipRole role = (IRelationshipRole) refElem;
			List<IRelationshipRole> roles = UnitHelper.getAvailableRolesForChain(entity);
			if (!roles.contains(role))
				return false;
			if (role instanceof IRelationshipRole1)
				entity = (IEntity) role.getElementById(role.valueOf("../@sourceEntity"));
			else
				entity = (IEntity) role.getElementById(role.valueOf("../@targetEntity"));
		}

		return true;
	}


	/**
	 * Valid only if the single id survives filtering: "att1" known gives ["att1"], which joins
	 * back to "att1"; unknown gives [], which joins to "" and fails.
	 */
	public boolean isValidOrEmptyAttribute(final IWebMLElement elem, final IUnitProperty unitProp) {
		String attrId = elem.valueOf("@" + unitProp.get("attributeName"));
		if (attrId.equals(""))
			return true;

		List<String> newIds = extractValidAttributeIds(elem, Collections.singletonList(attrId), unitProp);
		return StringUtils.join(newIds, ' ').equals(attrId);
	}

	public boolean isValidOrEmptyAttribute(final IWebMLElement elem, final IAttributeProperty prop) {
		String attrId = elem.valueOf("@" + prop.getStringValue(IAttributeProperty.AttributeName.class));
		if (attrId.equals(""))
			return true;
		String entityIdExpr = prop.getStringValue(IAttributeProperty.EntityIdExpr.class);
		boolean includeDerived = "true".equals(prop.getStringValue(IAttributeProperty.IncludeDerived.class));

		IEntity entity = (IEntity) elem.selectSingleElement("id(" + entityIdExpr + ")");
		if (entity != null) {
			Set<IAttribute> atts = includeDerived ? getAttributes(entity) : getNonDerivedAttributes(entity);
			for (IAttribute att: atts) {
				if (attrId.equals(att.valueOf("@id"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Keeps the ids in their input order and drops duplicates. Without
	 * enabledImportExtraAttributes an id must belong to the entity's attribute set, derived or not
	 * by includeDerived. With it, any id NavigationHelper can resolve from the entity passes.
	 */
	public List<String> extractValidAttributeIds(final IWebMLElement elem, final List<String> ids, final IUnitProperty unitProp) {
		String entityIdExpr = unitProp.get("entityIdExpr");
		boolean includeDerived = "true".equals(unitProp.get("includeDerived"));
		IEntity entity = (IEntity) elem.selectSingleElement("id(" + entityIdExpr + ")");
		// The empty list returned here is immutable, unlike the ArrayList returned on the other
		// paths.
		if (entity == null)
			return Collections.emptyList();

		boolean enabledImportExtraAttributes = "true".equals(unitProp.get("enabledImportExtraAttributes"));
		List<String> res = new ArrayList<String>();
		if (!enabledImportExtraAttributes) {
			Set<String> validIds = new HashSet<String>();
			Set<IAttribute> atts = includeDerived ? getAttributes(entity) : getNonDerivedAttributes(entity);
			for (IAttribute att: atts) {
				validIds.add(att.valueOf("@id"));
			}
			for (String id: ids) {
				if (validIds.contains(id)) {
					// Duplicates collapse to their first occurrence: ["a","b","a"] gives
					// ["a","b"].
					if (!res.contains(id)) {
						res.add(id);
					}
				}
			}
		} else {
			IMFRootElement rootElem = entity.getRootElement();
			for (String id: ids) {
				// In this mode includeDerived is not consulted; acceptance rests only on whether
				// navigation info is found.
				NavigationHelper.NavigatedAttributeInfo navigatedAttributeInfo = NavigationHelper.NavigatedAttributeInfo.getNavigatedAttributeInfo(rootElem, id, entity, true);
				if (navigatedAttributeInfo != null) {
					if (!res.contains(id)) {
						res.add(id);						
					}
				}
			}
		}
		return res;
	}

	/**
	 * Unlike the unit-property variant, this keeps duplicate ids and has no navigation mode.
	 */
	public List<String> extractValidAttributeIds(final IWebMLElement elem, final List<String> ids, final IAttributesProperty prop) {
		String entityIdExpr = prop.getStringValue(IAttributesProperty.EntityIdExpr.class);
		boolean includeDerived = "true".equals(prop.getStringValue(IAttributesProperty.IncludeDerived.class));
		IEntity entity = (IEntity) elem.selectSingleElement("id(" + entityIdExpr + ")");
		if (entity == null)
			return Collections.emptyList();

		List<String> res = new ArrayList<String>();
		Set<String> validIds = new HashSet<String>();
		Set<IAttribute> atts = includeDerived ? getAttributes(entity) : getNonDerivedAttributes(entity);
		for (IAttribute att: atts) {
			validIds.add(att.valueOf("@id"));
		}
		for (String id: ids) {
			if (validIds.contains(id))
				res.add(id);
		}
		return res;
	}

	/**
	 * The set is built once from the first element's web model, and the cached set itself is
	 * returned, so every caller shares it.
	 */
	public Set<String> getValidContextParameterIds(final IWebMLElement element, final IUnitProperty prop) {
		if (ctxParamIds == null) {
			List<IContextParameter> ctxParams = element.getWebProject().getWebModel().getContextParameterList();
			ctxParamIds = new HashSet<String>();
			for (IContextParameter ctxParam: ctxParams) {
				ctxParamIds.add(ctxParam.valueOf("@id"));
			}
		}
		return ctxParamIds;
	}

	/**
	 * Cached per entity; every caller receives the same set instance.
	 */
	private Set<IAttribute> getAttributes(IEntity entity) {
		Set<IAttribute> atts = attributes.get(entity);
		if (atts == null) {
			atts = new HashSet<IAttribute>(entity.getAllAttributeList());
			attributes.put(entity, atts);
		}
		return atts;
	}

	/**
	 * Filters a fresh copy, so the full attribute set cached in the other map is left untouched.
	 */
	private Set<IAttribute> getNonDerivedAttributes(IEntity entity) {
		Set<IAttribute> atts = nonDerivedAttributes.get(entity);
		if (atts == null) {
			atts = new HashSet<IAttribute>(entity.getAllAttributeList());
			for (Iterator<IAttribute> iterator = atts.iterator(); iterator.hasNext();) {
				IAttribute attr = iterator.next();
				if (attr.isDerived()) {
					iterator.remove();							
				}
			}
			nonDerivedAttributes.put(entity, atts);
			return atts;
		}
		return atts;
	}

	/**
	 * The list the entity returns is stored and handed out as-is on every later call.
	 */
	private List<IEntity> getAncestorEntities(IEntity entity) {
		List<IEntity> entities = ancestorEntities.get(entity);
		if (entities == null) {
			entities = entity.getAncestorEntityList();
			ancestorEntities.put(entity, entities);
		}
		return entities;
	}

}
