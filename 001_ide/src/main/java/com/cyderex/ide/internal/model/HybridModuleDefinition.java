/*
 * Module definition that also holds floating events. Its pages, areas, master containers, actions,
 * nested modules, module mappings and input and output port definitions are each exposed as a list
 * selected by child element name. References held as id attributes, such as the content page, are
 * turned back into elements through getElementById, and the definition type comes from
 * DefinitionTypes. All instances share one update strategy and one post-update strategy.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.DefinitionTypes;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.operations.HybridModuleDefinitionPostUpdateStrategy;
import com.cyderex.ide.core.operations.HybridModuleDefinitionUpdateStrategy;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleMapping;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPortDefinition;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class HybridModuleDefinition extends FloatingEventsContainer implements IHybridModuleDefinition {

    public static final QName QNAME = getQName("HybridModuleDefinition"); 

	private static final Class<IHybridModuleDefinition> PUBLIC_TYPE = IHybridModuleDefinition.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new HybridModuleDefinitionUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new HybridModuleDefinitionPostUpdateStrategy();

	public HybridModuleDefinition(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IHybridModuleDefinition> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final List<IInputPortDefinition> getInputPortDefinitionList() {
		return selectElements("InputPortDefinition", null);
	}

	@Override
	public final List<IOutputPortDefinition> getOutputPortDefinitionList() {
		return selectElements("OutputPortDefinition", null);
	}

	@Override
	public final IPage getContentPage() {
		// The contentPage attribute stores an id that the id lookup resolves; the cast requires
		// that id to name a page element.
		return (IPage) getElementById(valueOf("@contentPage"));
	}

	@Override
	public final List<IGenericLandmarkContributor> getGenericLandmarkContributors() {
		return WebMLElementHelper.getGenericLandmarkContributors(this);
	}

	@Override
	public final boolean isLocalized() {
		// Localization is on only when the attribute is exactly "true".
		return "true".equals(valueOf("@localized"));
	}

	@Override
	public final List<IAction> getActionList() {
		return selectElements("Action", null);
	}

	@Override
	public final List<IModule> getModuleList() {
		return selectElements("Module", null);
	}

	@Override
	public final List<IPortDefinition<?>> getPortDefinitionList() {
		// The union path returns input and output definitions together in one list, unlike the two
		// separate lists above.
		return selectElements("InputPortDefinition|OutputPortDefinition", null);
	}

	@Override
	public final DefinitionTypes.HybridModuleType getDefinitionType() {
		// The cast assumes DefinitionTypes classifies this element as a hybrid module type; any
		// other type would throw ClassCastException.
		return (DefinitionTypes.HybridModuleType) DefinitionTypes.getType(this);
	}

	@Override
	public final List<IModuleMapping> getModuleMappingList() {
		return selectElements("ModuleMapping", null);
	}

	@Override
	public final List<IPage> getPageList() {
		return selectElements("Page", null);
	}

	@Override
	public final List<IArea> getAreaList() {
		return selectElements("Area", null);
	}

	@Override
	public final List<IMasterContainer> getMasterContainerList() {
		return selectElements("MasterContainer", null);
	}
}
