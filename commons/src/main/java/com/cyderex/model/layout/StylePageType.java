package com.cyderex.model.layout;

import com.cyderex.model.Constants;

import org.dom4j.QName;

/**
 * The special pages a style provides (error, session expired, login).
 */
public enum StylePageType {
	ERROR("Error", "error", "errorPage"), EXPIRE("Expire", "expire", "expirePage"), LOGIN("Login", "login", "loginPage");

	private final String label;
	private final String suffix;
	private final String attributeName;

	private StylePageType(String label, String suffix, String attributeName) {
		this.label = label;
		this.suffix = suffix;
		this.attributeName = attributeName;
	}

	public String getLabel() {
		return label;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getFileSuffix() {
		return suffix;
	}

	public String getAttributeName() {
		return attributeName;
	}

	/** The layout-namespace attribute of a page container that names the special page. */
	public QName getAttributeQName() {
		return QName.get(attributeName, Constants.LAYOUT_NS);
	}
}
