package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.AssociationPostUpdateStrategy;
import com.cyderex.ide.core.operations.AssociationUpdateStrategy;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IDomainClass;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The Class Association
 *
 */
public final class Association extends WebMLElement implements IAssociation {

	/** The Constant QNAME */
	public static final QName QNAME = getQName("Association");

	/** The Constant PUBLIC_TYPE */
	private static final Class<IAssociation> PUBLIC_TYPE = IAssociation.class;

	/** The Constant UPDATE_STRATEGY */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new AssociationUpdateStrategy();

	/** The Constant POST_UPDATE_STRATEGY */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY =
			new AssociationPostUpdateStrategy();

	/**
	 * Instantiates a new association
	 * 
	 * @param elem the elem
	 * @param modelId the id of the model the element belongs to
	 */
	public Association(Element elem, String modelId) {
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
	 * Gets the post update strategy
	 * 
	 * @return the post update strategy
	 */
	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	/**
	 * Gets the public type
	 * 
	 * @return the public type
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final Class<IAssociation> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Gets the source domain class
	 * 
	 * @return the source domain class
	 */
	@Override
	public final IDomainClass getSourceDomainClass() {
		// @sourceClass holds the id of a domain class. The result is null if no element is found.
		// The cast throws if the id names a different kind of element.
		return (IDomainClass) getElementById(valueOf("@sourceClass"));
	}

	/**
	 * Gets the target domain class
	 * 
	 * @return the target domain class
	 */
	@Override
	public final IDomainClass getTargetDomainClass() {
		return (IDomainClass) getElementById(valueOf("@targetClass"));
	}

	/**
	 * Returns true if any of the roles has derivation query
	 * 
	 * @return true if any of the roles has derivation query
	 */
	@Override
	public final boolean hasDerivationQuery() {
		// Role 1 is checked before role 2. A missing role is skipped, and the result is true if
		// either role has a derivation query.
		IAssociationRole role = getAssociationRole1();
		if (role != null && role.hasDerivationQuery()) {
			return true;
		}
		role = getAssociationRole2();
		if (role != null && role.hasDerivationQuery()) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the association role1
	 * 
	 * @return the association role1
	 */
	@Override
	public final IAssociationRole1 getAssociationRole1() {
		// Only the first AssociationRole1 child is returned. The result is null when there is
		// none.
		return (IAssociationRole1) selectSingleElement("AssociationRole1", null);
	}

	/**
	 * Gets the association role2
	 * 
	 * @return the association role2
	 */
	@Override
	public final IAssociationRole2 getAssociationRole2() {
		return (IAssociationRole2) selectSingleElement("AssociationRole2", null);
	}
}
