/*
 * Concrete wrapper for the webml RelationshipRole1 element. It inherits the shared update strategy
 * and the join-column listing from RelationshipRole and only adds its qualified name and public
 * type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IRelationshipRole1;

import org.dom4j.Element;
import org.dom4j.QName;

public class RelationshipRole1 extends RelationshipRole implements
		IRelationshipRole1 {
	public static final QName QNAME = getQName("RelationshipRole1", "webml");

	private static final Class<IRelationshipRole1> PUBLIC_TYPE = IRelationshipRole1.class;
	
	public RelationshipRole1(Element elem, String modelId) {
		super(elem, modelId);
	}
	
	@Override
	public Class<IRelationshipRole1> getPublicType() {
		return PUBLIC_TYPE;
	}
}
