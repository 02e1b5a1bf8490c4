/*
 * Wraps the Operations element, the holder whose children make up the operation plugin components;
 * apart from its qualified name and public type, it only lists those children.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Operations extends WebMLElement implements IOperations {

	public static final QName QNAME = getQName("Operations");

	private static final Class<IOperations> PUBLIC_TYPE = IOperations.class;

	public Operations(Element element, String modelId) {
		super(element, modelId);
	}

	@Override
	public final Class<IOperations> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final List<IOperation> getPluginComponentList() {
		// Every child element is returned with no type filter, unlike the filtered lists in
		// Operation, so any child is treated as an IOperation.
		return selectElements("*", null);
	}
}
