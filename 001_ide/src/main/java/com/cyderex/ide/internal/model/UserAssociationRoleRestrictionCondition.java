/*
 * Restriction-condition model element for the UserAssociationRoleRestrictionCondition element
 * name. It adds to its parent class a dedicated update strategy and post-update strategy, plus
 * IUserAssociationRoleRestrictionCondition as its public type. Both strategies are single static
 * instances, so every condition of this kind shares the same two objects, and any state they hold
 * is shared too.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.UserAssociationRoleRestrictionConditionPostUpdateStrategy;
import com.cyderex.ide.core.operations.UserAssociationRoleRestrictionConditionUpdateStrategy;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;

import org.dom4j.Element;
import org.dom4j.QName;

public final class UserAssociationRoleRestrictionCondition extends
		RestrictionCondition implements
		IUserAssociationRoleRestrictionCondition {
	public static final QName QNAME = getQName("UserAssociationRoleRestrictionCondition");
	private final static Class<IUserAssociationRoleRestrictionCondition> PUBLIC_TYPE = IUserAssociationRoleRestrictionCondition.class;

	/**
	 * Created once when the class loads and returned by every instance.
	 */
	private final static IMFUpdateStrategy<?> UPDATE_STRATEGY = new UserAssociationRoleRestrictionConditionUpdateStrategy();
	private final static IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new UserAssociationRoleRestrictionConditionPostUpdateStrategy();
	
	public UserAssociationRoleRestrictionCondition(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IUserAssociationRoleRestrictionCondition> getPublicType() {
		return PUBLIC_TYPE;
	}
}
