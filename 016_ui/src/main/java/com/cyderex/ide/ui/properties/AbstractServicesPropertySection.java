/*
 * Shared choice tables for SOAP service sections. Each values array is index-aligned with its
 * labels array, so the value at i shows the label at i.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapVersion;

public abstract class AbstractServicesPropertySection extends AbstractWebMLPropertySection {

	/**
	 * Index 0 is the empty choice. The last entry offers both versions, joined with "|" as a value
	 * and with " - " as a label.
	 */
	public static final String[] SOAP_VERSIONS_VALUES =  new String[] {"", SoapVersion.SOAP_11.version, SoapVersion.SOAP_12.version, SoapVersion.SOAP_11.version + "|" + SoapVersion.SOAP_12.version};
	public static final String[] SOAP_VERSIONS_LABELS =  new String[] {"", SoapVersion.SOAP_11.version, SoapVersion.SOAP_12.version, SoapVersion.SOAP_11.version + " - " + SoapVersion.SOAP_12.version};
	public static final String[] SOAP_BINDING_STYLE_VALUES = new String[] {"", SoapBindingStyle.RPC_LITERAL.value, SoapBindingStyle.DOCUMENT_LITERAL.value};
	public static final String[] SOAP_BINDING_STYLE_LABELS = new String[] {"", SoapBindingStyle.RPC_LITERAL.label, SoapBindingStyle.DOCUMENT_LITERAL.label};

	/**
	 * Default binding style value and label, both taken from SoapBindingStyle.DEFAULT.
	 */
	protected static final String DEFAULT_SOAP_BINDING_STYLE_VALUE = SoapBindingStyle.DEFAULT.value;
	protected static final String DEFAULT_SOAP_BINDING_STYLE_LABEL = SoapBindingStyle.DEFAULT.label;
}
