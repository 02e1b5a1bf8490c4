/*
 * Model object for an Alternative element that resolves two relations on demand. It finds its
 * default element by looking up the id held in its default attribute, and its pages by selecting
 * elements named Page. Every instance hands out the same update and post-update strategy objects.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.AlternativePostUpdateStrategy;
import com.cyderex.ide.core.operations.AlternativeUpdateStrategy;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IPage;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Alternative extends WebMLElement implements IAlternative {
	public static final QName QNAME = getQName("Alternative");

	private static final Class<IAlternative> PUBLIC_TYPE = IAlternative.class;

	/**
	 * Static, so one strategy instance is shared by all Alternative objects.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new AlternativeUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new AlternativePostUpdateStrategy();

	public Alternative(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IAlternative> getPublicType() {
		return PUBLIC_TYPE;
	}

	/** @sameas IAlternative#getDefaultElement() */
	@Override
	public final IDefaultElement getDefaultElement() {
		// The cast is not checked at compile time; an id that names an element which is not an
		// IDefaultElement throws ClassCastException here.
		return (IDefaultElement) getElementById(valueOf("@default"));
	}

	/** @sameas IAlternative#getPageList() */
	@Override
	public final List<IPage> getPageList() {
		return selectElements("Page", null);
	}
}
