/*
 * Concrete link for KOLink elements. It adds a shared GenericLinkPostUpdateStrategy and its public
 * type. It keeps GenericLink's update strategy and target lookup, and redeclares the LinkParameter
 * list with the same query.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.GenericLinkPostUpdateStrategy;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILinkParameter;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class KOLink extends GenericLink implements IKOLink {
	
	public static final QName QNAME = getQName("KOLink", "webml");
	private static final Class<IKOLink> PUBLIC_TYPE = IKOLink.class;
	/**
	 * Static, so all KOLink instances share this post-update strategy, while getUpdateStrategy
	 * still comes from GenericLink.
	 */
	private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY = new GenericLinkPostUpdateStrategy();

	public KOLink(Element elem, String modelId) {
		super(elem, modelId);
	}

	public IMFPostUpdateStrategy getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public Class<IKOLink> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<ILinkParameter> getLinkParameterList() {
		// Same relative selection as GenericLink's version: direct LinkParameter children with no
		// variables.
		return selectElements("LinkParameter", null);
	}

}
