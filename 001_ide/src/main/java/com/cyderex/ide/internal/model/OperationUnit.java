/*
 * Wraps a unit element; it adds nothing to Unit except reporting IOperationUnit as its public
 * type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IOperationUnit;

import org.dom4j.Element;

public class OperationUnit extends Unit implements
		IOperationUnit {

	private static final Class<IOperationUnit> PUBLIC_TYPE = IOperationUnit.class;

	public OperationUnit(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public Class<IOperationUnit> getPublicType() {
		return PUBLIC_TYPE;
	}
}
