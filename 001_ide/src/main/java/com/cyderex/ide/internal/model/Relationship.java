/*
 * Wraps a webml Relationship element. It resolves the source and target entities through ID
 * references and exposes the two role children. A single static update strategy is shared by all
 * relationships.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.RelationshipUpdateStrategy;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;

import org.dom4j.Element;
import org.dom4j.QName;

public class Relationship extends WebMLElement implements IRelationship {
	public static final QName QNAME = getQName("Relationship", "webml");

	private static final Class<IRelationship> PUBLIC_TYPE = IRelationship.class;

	private static final IMFUpdateStrategy UPDATE_STRATEGY = new RelationshipUpdateStrategy();

	public Relationship(Element elem, String modelId) {
		super(elem, modelId);
	}

	public IMFUpdateStrategy getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	@Override
	public Class<IRelationship> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * The XPath id() function finds the element whose ID equals the sourceEntity attribute value,
	 * and the result is cast to IEntity.
	 */
	public IEntity getSourceEntity() {
		return (IEntity) selectSingleElement("id(@sourceEntity)", null);
	}

	public IEntity getTargetEntity() {
		return (IEntity) selectSingleElement("id(@targetEntity)", null);
	}
	
	/**
	 * True when either role has a non-empty derivationQuery attribute. XPath string() of a missing
	 * attribute yields the empty string, so a role without the attribute counts as not derived.
	 */
	public boolean isDerived() {
		return booleanValueOf("(string(RelationshipRole1/@derivationQuery) != '') or (string(RelationshipRole2/@derivationQuery) != '')", null);
	}

	public IRelationshipRole1 getRelationshipRole1() {
		return (IRelationshipRole1) selectSingleElement("RelationshipRole1", null);
	}
	
	public IRelationshipRole2 getRelationshipRole2() {
		return (IRelationshipRole2) selectSingleElement("RelationshipRole2", null);
	}
}
