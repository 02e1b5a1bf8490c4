/*
 * Brings a module's ports in line with the port definitions of its module definition, recording
 * each change in the given redo/undo operations. doPostUpdate first passes the existing input and
 * output ports to reuseWhenAvailable. clearPortDefinitionRefElements then returns the definitions
 * still referenced by a port, and postUpdatePorts adds one new port for each declared definition
 * not in that set. When exactly one input port was created, it may also become the parent's
 * default element.
 */
package com.cyderex.ide.core.operations;

import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IPortDefinition;

import java.util.List;
import java.util.Set;

public final class ModulePostUpdateStrategy
	extends AbstractGenericModulePostUpdateStrategy<IModule> {

	@Override
	void doPostUpdate(IModule element, IMFRootElement rootElement,
			RedoUndoOperations redoUndoOperations) {
		// The definition can be null. In that case no ports are created, and
		// clearPortDefinitionRefElements receives null lists of available definitions.
		IModuleDefinition<?> moduleDefinition = (IModuleDefinition<?>) element.getDefinition();
		List<IInputPortDefinition> availableInputModuleDefinitionList =
			null;
		List<IOutputPortDefinition> availableOutputModuleDefinitionList =
			null;
		if (moduleDefinition != null) {
			availableInputModuleDefinitionList =
				moduleDefinition.getInputPortDefinitionList();
			availableOutputModuleDefinitionList =
				moduleDefinition.getOutputPortDefinitionList();
			reuseWhenAvailable(availableInputModuleDefinitionList,
					element.getInputPortList(), rootElement,
					redoUndoOperations);
			reuseWhenAvailable(availableOutputModuleDefinitionList,
					element.getOutputPortList(), rootElement,
					redoUndoOperations);
		}
		// Runs after reuseWhenAvailable and before postUpdatePorts. The returned set tells
		// postUpdatePorts which definitions already have a port, so no definition gets a second
		// one.
		Set<IPortDefinition<?>> referencedInputModuleDefinitionList =
				clearPortDefinitionRefElements(element.getInputPortList(),
						rootElement, redoUndoOperations,
						availableInputModuleDefinitionList);
		Set<IPortDefinition<?>> referencedOutputModuleDefinitionList =
			clearPortDefinitionRefElements(element.getOutputPortList(),
				rootElement, redoUndoOperations,
				availableOutputModuleDefinitionList);
		if (moduleDefinition != null) {
			// Only newly created input ports are collected; the output call below passes null
			// instead of a set.
			Set<IPort<?>> createdInputPortList = Sets.newHashSet();
			postUpdatePorts(element, availableInputModuleDefinitionList,
					IInputPort.class, referencedInputModuleDefinitionList,
					createdInputPortList, rootElement,
					redoUndoOperations);
			postUpdatePorts(element, availableOutputModuleDefinitionList,
					IOutputPort.class, referencedOutputModuleDefinitionList,
					null, rootElement, redoUndoOperations);
			IMFElement parent = element.getParentElement();
			// Example: the definition declares two input ports and the module already has a port
			// for one of them, so one port is created. If the parent tracks a default element and
			// has none, the new port's id is stored in its default attribute. With zero, two or
			// more new ports the parent is left unchanged.
			if (createdInputPortList.size() == 1 &&
					parent instanceof IDefaultElementReference &&
					((IDefaultElementReference) parent).
						getDefaultElement() == null) {
				String inputPortId =
					createdInputPortList.iterator().next().valueOf("@id");
				Operations.changeAttributeValue(parent, "default", inputPortId,
						redoUndoOperations, rootElement);
			}
		}
	}

	/**
	 * Creates one port of the given type under the module for each definition in the list that is
	 * not in the referenced set. Each new port's definition attribute is set to that definition's
	 * id, and the port is then added as a child through Operations.addNode. createdPortList may be
	 * null, and then new ports are not collected.
	 */
	private static void postUpdatePorts(IModule element,
			List<? extends IPortDefinition<?>> modulePortDefinitionList,
			Class<? extends IPort<?>> portEventPubliType,
			Set<? extends IPortDefinition<?>> referencedModulePortDefinitionList,
			Set<IPort<?>> createdPortList, IMFRootElement rootElement,
			RedoUndoOperations redoUndoOperations) {
		for (IPortDefinition<?> modulePortDefinition :
					modulePortDefinitionList) {
			if (referencedModulePortDefinitionList.contains(modulePortDefinition)) {
				continue;
			}
			IPort<?> newPortRef = (IPort<?>) WebMLElementHelper.createElement(
					portEventPubliType, element, true, false);
			if (createdPortList != null) {
				createdPortList.add(newPortRef);
			}
			// The attribute is set before the node is added, so the port already carries its
			// definition when addNode records it.
			MFElement newPortRefImpl = (MFElement) newPortRef;
			newPortRefImpl.setAttribute("definition",
					modulePortDefinition.valueOf("@id"));
			Operations.addNode(newPortRef, element, null, false,
					redoUndoOperations, rootElement);
		}
	}

}
