package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IDomainClass;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The Class AssociationRole1
 *
 */
public final class AssociationRole1 extends AssociationRole implements IAssociationRole1 {

	/** The Constant QNAME */
	public static final QName QNAME = getQName("AssociationRole1");

	/** The Constant PUBLIC_TYPE */
	private static final Class<IAssociationRole1> PUBLIC_TYPE = IAssociationRole1.class;

	/**
	 * Instantiates a new association role1
	 * 
	 * @param elem the elem
	 * @param modelId the id of the model the element belongs to
	 */
	public AssociationRole1(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Gets the public type
	 * 
	 * @return the public type
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final Class<IAssociationRole1> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Gets the source domain class
	 * 
	 * @return the source domain class
	 */
	@Override
	public final IDomainClass getSourceDomainClass() {
		// Role 1 keeps the association's direction: its source is the association's source. Role 2
		// swaps the two classes.
		IAssociation rel = getParentAssociation();
		if (rel == null) {
			return null;
		}
		return rel.getSourceDomainClass();
	}

	/**
	 * Gets the target domain class
	 * 
	 * @return the target domain class
	 */
	@Override
	public final IDomainClass getTargetDomainClass() {
		// The result is null when the role has no parent association.
		IAssociation rel = getParentAssociation();
		if (rel == null) {
			return null;
		}
		return rel.getTargetDomainClass();
	}

	/**
	 * Gets the inverse role
	 * 
	 * @return the inverse role
	 */
	@Override
	public final IAssociationRole getInverseRole() {
		IAssociation rel = getParentAssociation();
		if (rel == null) {
			return null;
		}
		// The inverse of role 1 is role 2. It is null if the parent or role 2 is missing.
		return rel.getAssociationRole2();
	}
}
