/*
 * Models a PatternConfiguration element, giving its public type and reading whether the device
 * default applies.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IPatternConfiguration;

import org.dom4j.Element;
import org.dom4j.QName;

public final class PatternConfiguration extends WebMLElement implements
		IPatternConfiguration {
    public final static QName QNAME;

    static {
	QNAME = getQName("PatternConfiguration");
    }

    private static final Class<IPatternConfiguration> PUBLIC_TYPE = IPatternConfiguration.class;

    public PatternConfiguration(Element elem, String modelId) {
	super(elem, modelId);
    }

    @Override
    public final Class<IPatternConfiguration> getPublicType() {
	return PUBLIC_TYPE;
    }

    @Override
    public final boolean useDeviceDefault() {
	// Reads the deviceDefault attribute; only the exact value "true" yields true, and an absent
	// attribute yields false.
	return "true".equals(valueOf("@deviceDefault"));
    }

}
