package com.cyderex.model.query;

import org.dom4j.Element;

/**
 * A binding of a flow: the source parameter whose value is passed and the target parameter.
 */
public class ParameterBindingInfo {

	private final String sourceParam;
	private final String targetParam;
	private final Element binding;

	public ParameterBindingInfo(String sourceParam, String targetParam, Element binding) {
		this.sourceParam = sourceParam;
		this.targetParam = targetParam;
		this.binding = binding;
	}

	public String getSourceParam() {
		return sourceParam;
	}

	public String getTargetParam() {
		return targetParam;
	}

	/** The ParameterBinding element, or null for an automatic binding. */
	public Element getBinding() {
		return binding;
	}
}
