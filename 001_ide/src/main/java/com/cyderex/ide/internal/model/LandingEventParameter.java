/*
 * Model wrapper for a LandingEventParameter element. Beyond what EventParameter provides, it only
 * supplies its QName, its public interface type and an update strategy.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.LandingEventParameterUpdateStrategy;
import com.cyderex.ide.model.ILandingEventParameter;

import org.dom4j.Element;
import org.dom4j.QName;

public final class LandingEventParameter extends EventParameter implements ILandingEventParameter {

	public static final QName QNAME = getQName("LandingEventParameter");
	private static final Class<ILandingEventParameter> PUBLIC_TYPE = ILandingEventParameter.class;
	/**
	 * A single strategy instance is shared by all LandingEventParameter objects.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new LandingEventParameterUpdateStrategy();

	public LandingEventParameter(final Element elem, final String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final Class<ILandingEventParameter> getPublicType() {
		return PUBLIC_TYPE;
	}
}
