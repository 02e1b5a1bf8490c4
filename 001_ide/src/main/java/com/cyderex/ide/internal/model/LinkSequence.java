/*
 * Binds LinkSequence DOM elements to a model type that reports ILinkSequence as its public type
 * and hands updates to a LinkSequenceUpdateStrategy shared by all instances.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.LinkSequenceUpdateStrategy;
import com.cyderex.ide.model.ILinkSequence;

import org.dom4j.Element;
import org.dom4j.QName;

public final class LinkSequence extends WebMLElement implements ILinkSequence {

	public static final QName QNAME = WebMLElement.getQName("LinkSequence");

	/**
	 * Constructor.
	 * @param elem
	 */
	public LinkSequence(Element elem, String modelId) {
		super(elem, modelId);
	}

	private static final Class<ILinkSequence> PUBLIC_TYPE = ILinkSequence.class;

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	@Override
	public final Class<ILinkSequence> getPublicType() {
		return PUBLIC_TYPE;
	}
	
	/**
	 * Set during class initialization, which finishes before any instance can call
	 * getUpdateStrategy, even though the field is declared below that method.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new LinkSequenceUpdateStrategy();
	
}
