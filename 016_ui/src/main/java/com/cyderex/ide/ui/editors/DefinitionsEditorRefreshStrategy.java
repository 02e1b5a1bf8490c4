/*
 * Tells the definitions graph editor which model types to refresh as nodes and as parameter-flow
 * connections, taking both from the DefinitionsEditorConfigs maps. It also chains the outline's
 * refresh and decides which changed elements require a title update.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.ui.viewers.DefinitionsOutlineRefreshStrategy;

import java.util.Set;

import org.eclipse.gef.GraphicalEditPart;

public final class DefinitionsEditorRefreshStrategy extends AbstractViewEditorRefreshStrategy {

	@Override
	protected Set<Class<? extends IParameterFlow>> computeParameterFlowPublicTypes() {
		// The connection config map's keys serve directly as the refreshable parameter-flow types.
		return (Set<Class<? extends IParameterFlow>>) (Set<?>) DefinitionsEditorConfigs.CONNECTION_CONFIGS
				.keySet();
	}

	@Override
	protected Set<Class<? extends IMFElement>> computeNodePublicTypes() {
		// The node keys are copied into a new set, so adding port definition parameters leaves the
		// config map unchanged.
		Set<Class<? extends IMFElement>> set = Sets
				.newHashSet(DefinitionsEditorConfigs.GRAPH_NODE_CONFIGS.keySet());
			set.add(IPortDefinitionParameter.class);
		return set;
	}
	
	@Override
	public void doRefresh(MFElementChangedEvent event, MFRefreshHandler<Object, GraphicalEditPart> handler) {
		// The base refresh runs first, then the outline refresh runs with the same event and
		// handler.
		super.doRefresh(event, handler);
		DefinitionsOutlineRefreshStrategy.doRefresh3(event, handler);
	}
	
	public boolean refreshTitle(IMFElement elem, MFElementChangedEvent event) {
		// Only the element's type matters; the event is not consulted.
		if (elem instanceof IModuleView || elem instanceof IModulePackage
				|| elem instanceof IGenericModuleDefinition) {
			return true;
		}
		return false;
	}

}
