/*
 * Wraps a HybridModule element and lists its pages, operation groups, operation units, areas and
 * master pages as typed lists. Each list is a relative XPath selection with no variables. Update
 * and post-update strategies are static instances shared by all modules, including
 * HybridModuleProject, which inherits them.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.HybridModulePostUpdateStrategy;
import com.cyderex.ide.core.operations.HybridModuleUpdateStrategy;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class HybridModule extends GenericModule implements IHybridModule {
	
	public static final QName QNAME = getQName("HybridModule", "webml");
	private static final Class<IHybridModule> PUBLIC_TYPE = IHybridModule.class;
	private static final IMFUpdateStrategy UPDATE_STRATEGY = new HybridModuleUpdateStrategy();
	/**
	 * Returned by getPostUpdateStrategy for every HybridModule and HybridModuleProject; created
	 * once per class.
	 */
	private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY = new HybridModulePostUpdateStrategy();

	public HybridModule(Element elem, String modelId) {
		super(elem, modelId);
	}

	public IMFUpdateStrategy getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public IMFPostUpdateStrategy getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public Class<IHybridModule> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IPage> getPageList() {
		return selectElements("Page", null);
	}

	public List<IOperationGroup> getOperationGroupList() {
		return selectElements("OperationGroup", null);
	}

	public List<IOperationUnit> getOperationUnitList() {
		// Unlike the other lists, this one steps through the OperationUnits container and takes
		// every child element, whatever its tag. A module with no OperationUnits child gets an
		// empty selection.
		return selectElements("OperationUnits/*", null);
	}

	public List<IArea> getAreaList() {
		return selectElements("Area", null);
	}

	public List<IMasterPage> getMasterPageList() {
		// Direct MasterPage children only; master pages nested deeper are not included.
		return selectElements("MasterPage", null);
	}

}
