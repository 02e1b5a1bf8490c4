package com.cyderex.commons.mf.modeldoc;

/**
 * A kind of appendix page of the documentation (statistics, report...).
 */
public class AppendixInfoKind {

	private final String name;

	public AppendixInfoKind(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public String getLabel() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
