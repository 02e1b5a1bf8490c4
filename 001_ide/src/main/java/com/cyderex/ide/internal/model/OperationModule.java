/*
 * Wraps a webml OperationModule XML element. It exposes the element's OperationGroup children and
 * the units nested under its OperationUnits child through inherited XPath queries. Update and
 * post-update handling is handed to strategy objects in static fields, so every OperationModule
 * shares the same two strategy instances.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.OperationModulePostUpdateStrategy;
import com.cyderex.ide.core.operations.OperationModuleUpdateStrategy;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class OperationModule extends GenericModule implements IOperationModule {
	public static final QName QNAME = getQName("OperationModule", "webml");

	private static final Class<IOperationModule> PUBLIC_TYPE = IOperationModule.class;
	
	private static final IMFUpdateStrategy UPDATE_STRATEGY = new OperationModuleUpdateStrategy();

	private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY = new OperationModulePostUpdateStrategy();

	public OperationModule(Element elem, String modelId) {
		super(elem, modelId);
	}

	public IMFUpdateStrategy getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public IMFPostUpdateStrategy getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public Class<IOperationModule> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IOperationGroup> getOperationGroupList() {
		return selectElements("OperationGroup", null);
	}

	/**
	 * The wildcard step returns each child of the OperationUnits element whatever its tag, so any
	 * unit kind placed there is listed.
	 */
	public List<IOperationUnit> getOperationUnitList() {
		return selectElements("OperationUnits/*", null);
	}
}
