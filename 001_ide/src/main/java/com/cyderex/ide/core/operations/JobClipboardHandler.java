/*
 * Clipboard handler for jobs, built on the container handler. It adds triggers to the inherited
 * child types, requires an operations child, and counts jump, landing and set-context events as
 * extra public types. Each override calls its superclass first and then adds to the collection it
 * is given.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ITrigger;

import java.util.Map;
import java.util.Set;

public final class JobClipboardHandler extends AbstractContainerClipboardHandler {

	public JobClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodes) {
		super.fillChildNodeTypesMap(nodes);
		// Triggers are added on top of whatever child node types the container handler already
		// maps.
		addChildNodeType(nodes, ITrigger.class);
	}

	@Override
	void fillRequiredChildNodeTypes(Set<Class<? extends IMFElement>> types) {
		super.fillRequiredChildNodeTypes(types);
		// Operations becomes a required child type in addition to any the container handler
		// requires.
		types.add(IOperations.class);
	}

	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> types) {
		super.fillCustomPublicTypes(types);
		types.add(IJumpEvent.class);
		types.add(ILandingEvent.class);
		types.add(ISetContextEvent.class);
	}
}
