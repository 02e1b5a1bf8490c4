package com.cyderex.ws.wsdl;

import com.cyderex.ws.WebService;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapVersion;

/** A port of a WSDL service, with the SOAP version and style of its binding. */
public class WsdlPort extends WebService {

	private final String address;
	private final SoapVersion soapVersion;
	private final SoapBindingStyle bindingStyle;

	public WsdlPort(String id, String name, String address, SoapVersion soapVersion, SoapBindingStyle bindingStyle) {
		super(id, name);
		this.address = address;
		this.soapVersion = soapVersion;
		this.bindingStyle = bindingStyle;
	}

	public String getAddress() {
		return address;
	}

	public SoapVersion getSoapVersion() {
		return soapVersion;
	}

	public SoapBindingStyle getBindingStyle() {
		return bindingStyle;
	}
}
