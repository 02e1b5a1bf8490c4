/*
 * Lists the SOAP versions, each with its version string and the namespace of its WSDL binding
 * extension; SOAP 1.1 is the default.
 */
package com.cyderex.ws.soap;

public enum SoapVersion {

	SOAP_11("1.1", "http://schemas.xmlsoap.org/wsdl/soap/"), SOAP_12("1.2", "http://schemas.xmlsoap.org/wsdl/soap12/");

	public static final SoapVersion DEFAULT = SOAP_11;

	public final String version;
	/** The namespace of the WSDL binding extension of this version. */
	public final String bindingNamespace;

	private SoapVersion(String version, String bindingNamespace) {
		this.version = version;
		this.bindingNamespace = bindingNamespace;
	}

	/**
	 * Compares the exact version string, such as "1.2"; an unknown string or null gives null, not
	 * DEFAULT.
	 */
	public static SoapVersion getByVersion(String version) {
		for (SoapVersion soapVersion : values()) {
			if (soapVersion.version.equals(version)) {
				return soapVersion;
			}
		}
		return null;
	}
}
