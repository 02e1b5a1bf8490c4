package com.cyderex.ws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A request or response: its parameters (message part nodes, or URL and header parameters). */
public class WebServiceMessage {

	private final List<WebServiceParameter> parameters = new ArrayList<WebServiceParameter>();

	public List<WebServiceParameter> getParameters() {
		return Collections.unmodifiableList(parameters);
	}

	public void addParameter(WebServiceParameter parameter) {
		parameters.add(parameter);
	}
}
