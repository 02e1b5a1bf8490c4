package com.cyderex.cloud.client;

/** The domain of an account; applications are named "domain-application". */
public class Domain {

	private final String name;

	public Domain(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
