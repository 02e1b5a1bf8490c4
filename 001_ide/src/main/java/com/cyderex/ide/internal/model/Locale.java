/*
 * Models a Locale element: it reports ILocale as its public type, shares one LocaleUpdateStrategy
 * among all instances, and answers XPath-based questions about itself.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.LocaleUpdateStrategy;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IPatternConfiguration;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Locale extends WebMLElement implements ILocale {

	public static final QName QNAME = WebMLElement.getQName("Locale");

	/**
	 * Constructor.
	 * @param elem
	 */
	public Locale(Element elem, String modelId) {
		super(elem, modelId);
	}

	private static final Class<ILocale> PUBLIC_TYPE = ILocale.class;

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	@Override
	public final Class<ILocale> getPublicType() {
		return PUBLIC_TYPE;
	}
	
	@Override
	public final boolean isDefaultLocale() {
		// The variable $id is bound to this element's @id, so the test is true only when the
		// parent's defaultLocale attribute equals this locale's id; if either value is absent, the
		// comparison is false.
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return booleanValueOf("../@defaultLocale = $id", varSet.evaluate(this));
	}
	
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new LocaleUpdateStrategy();
	
	@Override
	public final List<IPatternConfiguration> getPatternConfigurationList() {
		// Selects the PatternConfiguration child elements with no variables bound.
		return selectElements("PatternConfiguration", null);
	}
}
