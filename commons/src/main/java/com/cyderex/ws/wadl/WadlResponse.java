package com.cyderex.ws.wadl;

/** The response of a method; the statuses it answers with (empty when not declared). */
public class WadlResponse extends WadlMessage {

	private final String status;

	public WadlResponse(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
