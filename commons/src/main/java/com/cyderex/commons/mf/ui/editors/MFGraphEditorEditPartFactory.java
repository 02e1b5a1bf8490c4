package com.cyderex.commons.mf.ui.editors;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

import com.cyderex.commons.mf.IMFElement;

/**
 * Makes the edit parts of a graph editor: the diagram for the input element, a node for each
 * element whose public type has a node configuration.
 */
public class MFGraphEditorEditPartFactory implements EditPartFactory {

	protected final Set<Class<? extends IMFElement>> rootPublicTypes;

	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs;

	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connectionConfigs;

	public MFGraphEditorEditPartFactory(Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connectionConfigs) {
		this.rootPublicTypes = rootPublicTypes == null ? Collections.<Class<? extends IMFElement>> emptySet()
				: rootPublicTypes;
		this.nodeConfigs = nodeConfigs == null ? Collections.<Class<? extends IMFElement>, IMFGraphNodeConfig> emptyMap()
				: nodeConfigs;
		this.connectionConfigs = connectionConfigs == null
				? Collections.<Class<? extends IMFElement>, IMFGraphConnectionConfig> emptyMap()
				: connectionConfigs;
	}

	/** The node configuration of the element's public type (or of an interface it implements). */
	public IMFGraphNodeConfig getNodeConfig(Object model) {
		for (Map.Entry<Class<? extends IMFElement>, IMFGraphNodeConfig> entry : nodeConfigs.entrySet()) {
			if (entry.getKey().isInstance(model)) {
				return entry.getValue();
			}
		}
		return null;
	}

	public EditPart createEditPart(EditPart context, Object model) {
		DefaultGraphicalNodeEditPart part = new DefaultGraphicalNodeEditPart(this, context == null
				|| context.getParent() == null && context.getModel() == null);
		part.setModel(model);
		return part;
	}
}
