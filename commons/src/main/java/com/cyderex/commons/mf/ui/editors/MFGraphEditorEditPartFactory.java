/*
 * Builds GEF edit parts for graph editor models by looking up the model's public type in two
 * configuration maps. createEditPart checks the connection map first, so a type with a connection
 * configuration becomes a connection. Any other model becomes a node, including objects that are
 * not IMFElement and null; such a node's configuration may be null. A node may act as a root when
 * it has no context or its context is a RootEditPart. The two create methods are the points where
 * subclasses supply their own edit part classes.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.RootEditPart;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

/**
 * Makes the edit parts of a graph editor from the configurations of the element types: a
 * connection for the types with a connection configuration, a node for the others.
 */
public class MFGraphEditorEditPartFactory implements EditPartFactory {

	protected final Set<Class<? extends IMFElement>> rootPublicTypes;

	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs;

	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connectionConfigs;

	public MFGraphEditorEditPartFactory(Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connectionConfigs) {
		// Null arguments become empty immutable collections, so the lookups below need no null
		// checks. Non-null arguments are kept as given, not copied, so later changes by the caller
		// show through here.
		this.rootPublicTypes = rootPublicTypes == null ? Collections.<Class<? extends IMFElement>> emptySet()
				: rootPublicTypes;
		this.nodeConfigs = nodeConfigs == null ? Collections.<Class<? extends IMFElement>, IMFGraphNodeConfig> emptyMap()
				: nodeConfigs;
		this.connectionConfigs = connectionConfigs == null
				? Collections.<Class<? extends IMFElement>, IMFGraphConnectionConfig> emptyMap()
				: connectionConfigs;
	}

	public Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getNodeConfigs() {
		return nodeConfigs;
	}

	public Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		return connectionConfigs;
	}

	/** The node configuration of the element's public type. */
	public IMFGraphNodeConfig getNodeConfig(Object model) {
		// Models that are not elements, and types without a node configuration, both yield null.
		return model instanceof IMFElement ? nodeConfigs.get(((IMFElement) model).getPublicType()) : null;
	}

	/** The XPath of the diagram's comment elements (none by default). */
	protected String getCommentXPath(IMFRootElement root) {
		return null;
	}

	protected DefaultGraphicalNodeEditPart createGraphicalNodeEditPart(boolean canBeRoot, IMFGraphNodeConfig nodeConfig) {
		return new DefaultGraphicalNodeEditPart(canBeRoot, nodeConfig);
	}

	protected DefaultGraphicalConnectionEditPart createGraphicalConnectionEditPart(IMFGraphConnectionConfig connConfig) {
		return new DefaultGraphicalConnectionEditPart(connConfig);
	}

	public EditPart createEditPart(EditPart context, Object model) {
		// The type is null for models that are not IMFElement, which skips both map lookups below.
		Class<? extends IMFElement> type = model instanceof IMFElement ? ((IMFElement) model).getPublicType() : null;
		EditPart part;
		IMFGraphConnectionConfig connConfig = type == null ? null : connectionConfigs.get(type);
		// A connection configuration wins, so a type listed in both maps gets a connection edit
		// part.
		if (connConfig != null) {
			part = createGraphicalConnectionEditPart(connConfig);
		} else {
			// Only a top-level part, with no context or the viewer's root part as context, is told
			// it may be a root.
			boolean canBeRoot = context == null || context instanceof RootEditPart;
			part = createGraphicalNodeEditPart(canBeRoot, type == null ? null : nodeConfigs.get(type));
		}
		// The model is set here after creation, so overriding create methods need not set it
		// themselves.
		part.setModel(model);
		return part;
	}
}
