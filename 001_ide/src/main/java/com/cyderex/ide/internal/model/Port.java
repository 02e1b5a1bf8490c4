/*
 * Wraps a webml Port element and, like OperationModule, lists its OperationGroup children and the
 * elements under its OperationUnits child. It has a post-update strategy but no update strategy,
 * and a single static instance of it is shared by all ports.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.PortPostUpdateStrategy;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPort;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class Port extends WebMLElement implements IPort {
	public static final QName QNAME = getQName("Port", "webml");

	private static final Class<IPort> PUBLIC_TYPE = IPort.class;
	
	private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY = new PortPostUpdateStrategy();

	public Port(Element elem, String modelId) {
		super(elem, modelId);
	}
	
	public IMFPostUpdateStrategy getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public Class<IPort> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IOperationGroup> getOperationGroupList() {
		return selectElements("OperationGroup", null);
	}

	/**
	 * The wildcard step returns every child of OperationUnits regardless of its tag.
	 */
	public List<IOperationUnit> getOperationUnitList() {
		return selectElements("OperationUnits/*", null);
	}
}
