/*
 * Wraps the webml OperationUnits container, declaring its qualified name and public type;
 * OperationModule and Port list the units nested beneath it.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IOperationUnits;

import org.dom4j.Element;
import org.dom4j.QName;

public class OperationUnits extends WebMLElement implements
		IOperationUnits {

	public static final QName QNAME = getQName("OperationUnits", "webml");

	private static final Class<IOperationUnits> PUBLIC_TYPE = IOperationUnits.class;

	public OperationUnits(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public Class<IOperationUnits> getPublicType() {
		return PUBLIC_TYPE;
	}
}
