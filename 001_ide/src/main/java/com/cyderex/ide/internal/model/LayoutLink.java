/*
 * Wraps a layout:Link element with its own update and post-update strategies. It extends
 * WebMLElement directly rather than GenericLink, so it has no target lookup or LinkParameter list.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.LayoutLinkPostUpdateStrategy;
import com.cyderex.ide.core.operations.LayoutLinkUpdateStrategy;
import com.cyderex.ide.model.ILayoutLink;

import org.dom4j.Element;
import org.dom4j.QName;

public class LayoutLink extends WebMLElement implements ILayoutLink {
	
	/**
	 * The local name carries the layout prefix, so this QName matches Link elements in that
	 * namespace, not plain WebML links.
	 */
	public static final QName QNAME = getQName("layout:Link", "webml");
	private static final Class<ILayoutLink> PUBLIC_TYPE = ILayoutLink.class;
	private static final IMFUpdateStrategy UPDATE_STRATEGY = new LayoutLinkUpdateStrategy();
	/**
	 * Both strategies are created once per class and shared by every LayoutLink instance.
	 */
	private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY = new LayoutLinkPostUpdateStrategy();

	public LayoutLink(Element elem, String modelId) {
		super(elem, modelId);
	}

	public IMFUpdateStrategy getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public IMFPostUpdateStrategy getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public Class<ILayoutLink> getPublicType() {
		return PUBLIC_TYPE;
	}

}
