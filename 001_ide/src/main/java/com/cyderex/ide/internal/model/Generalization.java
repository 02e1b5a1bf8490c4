/*
 * Wraps a Generalization element that links a domain class to its superclass, with the superclass
 * resolved by id and the join columns listed from its db-prefixed children.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.GeneralizationUpdateStrategy;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Generalization extends WebMLElement implements IGeneralization {
	
	public static final QName QNAME = getQName("Generalization");

	private static final Class<IGeneralization> PUBLIC_TYPE = IGeneralization.class;
	
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new GeneralizationUpdateStrategy();
	
	public Generalization(Element elem, String modelId) {
		super(elem, modelId);
	}
	
	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}
	
	public final Class<IGeneralization> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final IDomainClass getSuperDomainClass() {
		// Resolves the superClass attribute as an id; the element found must be a domain class or
		// the cast fails.
		return (IDomainClass) getElementById(valueOf("@superClass"));
	}
	
	@SuppressWarnings("unchecked")
	public final List<IJoinColumn> getJoinColumnList() {
		// Selects direct children in the db prefix only.
		return selectElements("db:JoinColumn", null);
	}
	
}
