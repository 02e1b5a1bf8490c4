/*
 * Recognizes user service operations by name and maps an operation's "type" attribute to a
 * UserServiceOperationType.
 */
package com.cyderex.model.elements;

import com.cyderex.model.domain.UserServiceOperationType;
import org.dom4j.Element;

/**
 * Queries over user service operation elements.
 */
public class UserServiceOperationElements extends MElements {

	protected UserServiceOperationElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "UserServiceOperation");
	}

	/**
	 * When the type attribute is missing, null is handed to forAttributeValue.
	 */
	public static UserServiceOperationType getType(Element operation) {
		return UserServiceOperationType.forAttributeValue(operation.attributeValue("type"));
	}
}
