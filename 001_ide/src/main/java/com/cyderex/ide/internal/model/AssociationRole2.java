package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IDomainClass;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The Class AssociationRole2
 *
 */
public final class AssociationRole2 extends AssociationRole implements IAssociationRole2 {

	/** The Constant QNAME */
	public static final QName QNAME = getQName("AssociationRole2");

	/** The Constant PUBLIC_TYPE */
	private static final Class<IAssociationRole2> PUBLIC_TYPE = IAssociationRole2.class;

	/**
	 * Instantiates a new association role2
	 * 
	 * @param elem the elem
	 * @param modelId the id of the model the element belongs to
	 */
	public AssociationRole2(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Gets the public type
	 * 
	 * @return the public type
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final Class<IAssociationRole2> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Gets the source domain class
	 * 
	 * @return the source domain class
	 */
	@Override
	public final IDomainClass getSourceDomainClass() {
		// Role 2 runs the association backwards, so its source is the association's target class.
		IAssociation rel = getParentAssociation();
		if (rel == null) {
			return null;
		}
		return rel.getTargetDomainClass();
	}

	/**
	 * Gets the target domain class
	 * 
	 * @return the target domain class
	 */
	@Override
	public final IDomainClass getTargetDomainClass() {
		// Likewise, its target is the association's source class.
		IAssociation rel = getParentAssociation();
		if (rel == null) {
			return null;
		}
		return rel.getSourceDomainClass();
	}

	/**
	 * Gets the inverse role
	 * 
	 * @return the inverse role
	 */
	@Override
	public final IAssociationRole getInverseRole() {
		// The inverse of role 2 is role 1. It is null if the parent or role 1 is missing.
		IAssociation rel = getParentAssociation();
		if (rel == null) {
			return null;
		}
		return rel.getAssociationRole1();
	}
}
