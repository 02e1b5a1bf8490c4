/*
 * Maps an association role's maxCard attribute value, "1" or "N", to a cardinality, reading it
 * from one of an association element's two role children.
 */
package com.cyderex.ide.core.mobile;

import com.google.common.base.Preconditions;

import org.dom4j.Element;

public enum MaxCardinality {

	ONE("1"),
	MANY("N");

	public final String attributeValue;

	MaxCardinality(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	/**
	 * Reads AssociationRole1 as the source end. A missing role element, or a value absent from
	 * MAX_CARDINALITY_BY_VALUE, ends in a NullPointerException.
	 */
	public static MaxCardinality getMaxSourceCardinality(Element association) {
		return Preconditions.checkNotNull(DataServiceDomainModels.ServerElementInfoProvider.IServerAssociationInfo.MAX_CARDINALITY_BY_VALUE.get(association.element("AssociationRole1")
				.attributeValue("maxCard")));
	}

	public static MaxCardinality getMaxTargetCardinality(Element association) {
		return Preconditions.checkNotNull(DataServiceDomainModels.ServerElementInfoProvider.IServerAssociationInfo.MAX_CARDINALITY_BY_VALUE.get(association.element("AssociationRole2")
				.attributeValue("maxCard")));
	}
}
