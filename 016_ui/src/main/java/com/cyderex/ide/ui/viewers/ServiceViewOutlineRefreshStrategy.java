package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.editors.ServiceViewEditorConfigs;

import java.util.Set;

/**
 * Takes care of refreshing (parts of) an opened Service View Editor
 * outline in response to changes made to the underlying Web application model.
 *
 */
public final class ServiceViewOutlineRefreshStrategy extends AbstractCydeRexViewOutlineRefreshStrategy {
	
	@Override
	protected Set<Class<? extends IParameterFlow>> computeParameterFlowPublicTypes() {
		// The double cast through Set<?> only retypes the key set of the connection configs; it
		// performs no conversion or copy.
		return (Set<Class<? extends IParameterFlow>>)(Set<?>)ServiceViewEditorConfigs.CONNECTION_CONFIGS.keySet();
	}
	
	@Override
	protected Set<Class<? extends IMFElement>> computeNodePublicTypes() {
		return ServiceViewEditorConfigs.TREE_NODE_CONFIGS.keySet();
	}
	
}
