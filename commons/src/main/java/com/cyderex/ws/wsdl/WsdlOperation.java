/*
 * One WSDL operation: its SOAP action and its input and output messages. All three are stored as
 * given, and the overrides return the messages unchanged as generic messages.
 */
package com.cyderex.ws.wsdl;

import com.cyderex.ws.WebServiceMessage;
import com.cyderex.ws.WebServiceOperation;

public class WsdlOperation extends WebServiceOperation {

	/**
	 * Stored exactly as passed to the constructor; no default is put in its place.
	 */
	private final String soapAction;
	private final WebServiceMessage inputMessage;
	private final WebServiceMessage outputMessage;

	public WsdlOperation(String id, String name, String soapAction, WebServiceMessage inputMessage, WebServiceMessage outputMessage) {
		super(id, name);
		this.soapAction = soapAction;
		this.inputMessage = inputMessage;
		this.outputMessage = outputMessage;
	}

	public String getSoapAction() {
		return soapAction;
	}

	@Override
	public WebServiceMessage getInputMessage() {
		return inputMessage;
	}

	@Override
	public WebServiceMessage getOutputMessage() {
		return outputMessage;
	}
}
