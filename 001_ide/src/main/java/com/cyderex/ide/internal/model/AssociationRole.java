package com.cyderex.ide.internal.model;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.AssociationRoleUpdateStrategy;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IJoinColumn;

import java.util.List;

import org.dom4j.Element;

/**
 * The Class AssociationRole
 * 
 */
abstract class AssociationRole extends WebMLElement implements IAssociationRole {

	/** The Constant UPDATE_STRATEGY */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new AssociationRoleUpdateStrategy();

	/**
	 * Instantiates a new association role
	 * 
	 * @param elem the elem
	 * @param modelId the id of the model the element belongs to
	 */
	public AssociationRole(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Gets the update strategy
	 * 
	 * @return the update strategy
	 */
	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	/**
	 * Gets the join column list
	 * 
	 * @return the join column list
	 */
	@Override
	public final List<IJoinColumn> getJoinColumnList() {
		return selectElements("db:JoinColumn", null);
	}

	/**
	 * Gets the parent association
	 * 
	 * @return the parent association
	 */
	@Override
	public final IAssociation getParentAssociation() {
		// ".." selects the parent element. The cast assumes a role is always nested in an
		// association.
		return (IAssociation) selectSingleElement("..", null);
	}

	/**
	 * Returns true if role has derivation query
	 * 
	 * @return true if role has derivation query
	 */
	@Override
	public final boolean hasDerivationQuery() {
		// Any non-empty value counts, including whitespace alone. Unlike the custom URL name
		// check, the value is not trimmed.
		return !Strings.isNullOrEmpty(valueOf("@derivationQuery"));
	}

}
