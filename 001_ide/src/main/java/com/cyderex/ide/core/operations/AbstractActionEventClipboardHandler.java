/*
 * Clipboard behaviour for events and ports that hang off an action or module. Copying such an
 * event carries the notification message attribute. Cutting is always refused. Deleting is allowed
 * only after the superclass checks pass and doCanDelete agrees. doCanDelete allows the deletion
 * when the element has no definition, when one of its containers is being deleted along with it,
 * or when its definition is no longer listed by the owning action or module.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionReference;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.IWebModel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public abstract class AbstractActionEventClipboardHandler extends
		AbstractEventClipboardHandler {

	public AbstractActionEventClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	protected void fillEventAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributes) {
		// The notification message descriptor is the only attribute this class contributes to the
		// list.
		attributes.add(NOTIFICATION_MESSAGE_PROPERTY);
	}

	/**
	 * The method is final, so no subclass can turn cutting back on.
	 */
	public final boolean canCut(IMFElement nodeElem, Set<IMFElement> allNodes) {
		return false;
	}

	/**
	 * <p>
	 * This implementation calls {@link #doCanDelete(IPortDefinitionReference, Set)} for performing all the
	 * checks having nodeElem as parameter.
	 * </p>
	 */
	@Override
	public final boolean canDelete(IMFElement nodeElem, Set<IMFElement> allNodes) {
		// The superclass checks run first, and a failure returns before the casts inside
		// doCanDelete are reached.
		if (!super.canDelete(nodeElem, allNodes)) {
			// not all checks succeeds
			return false;
		}
		// The cast assumes every element handled here is a port definition reference; any other
		// type throws ClassCastException.
		return doCanDelete((IPortDefinitionReference<?, ?>) nodeElem, allNodes);

	}

	/**
	 * The method is static so other handlers in the package can reuse it. When it returns false,
	 * the element still mirrors a live definition of its owner. For example, a success event whose
	 * definition is still in the action's success port list cannot be deleted on its own.
	 */
	static boolean doCanDelete(
			@Nonnull IPortDefinitionReference<?, ?> nodeElem,
			Set<IMFElement> allNodes) {
		IPortDefinition<?> definition = (IPortDefinition<?>) nodeElem
				.getDefinition();
		if (definition == null) {
			// no reference definition
			return true;
		}
		// check is succeeding a basic delete, so try to find if we are deleting
		// the module that
		// contains the reference : in this case it is enough to have a valid
		// reference definition
		if (allNodes != null && allNodes.size() > 1) {
			IMFElement container = nodeElem.getParentElement();
			// The walk stops at the IWebModel, so having the whole model in the set does not count
			// as deleting the container.
			while (container != null && !(container instanceof IWebModel)) {
				if (allNodes.contains(container)) {
					return true;
				}
				container = container.getParentElement();
			}
		}
		// let's verify if the needed definition is still valid

		IMFElement parent = nodeElem.getParentElement();
		// Ports may sit inside a bag, so one bag level is skipped to reach the owning action or
		// module.
		if (parent instanceof IBag) {
			parent = parent.getParentElement();
		}
		IGenericModuleDefinitionReference<?> reference = (IGenericModuleDefinitionReference<?>) parent;
		List<? extends IPortDefinition<?>> definitionList;
		// The definition list is chosen by both the owner kind and the element kind. Any other
		// pairing throws, and so does a parent that is neither an action nor a module.
		if (reference instanceof IAction) {
			IActionDefinition actionDefinition = ((IAction) reference)
					.getDefinition();
			if (nodeElem instanceof ISuccessEvent) {
				definitionList = actionDefinition
						.getSuccessPortDefinitionList();
			} else if (nodeElem instanceof IErrorEvent) {
				definitionList = actionDefinition.getErrorPortDefinitionList();
			} else {
				throw new RuntimeException("Invalid element " + nodeElem);
			}
		} else if (reference instanceof IModule) {
			IModuleDefinition<?> moduleDefefinition = (IModuleDefinition<?>) ((IModule) reference)
					.getDefinition();
			if (nodeElem instanceof IInputPort) {
				definitionList = moduleDefefinition.getInputPortDefinitionList();
			} else if (nodeElem instanceof IOutputPort) {
				definitionList = moduleDefefinition
						.getOutputPortDefinitionList();
			} else {
				throw new RuntimeException("Invalid element " + nodeElem);
			}
		} else {
			throw new RuntimeException("Invalid element " + reference);
		}

		// The element is deletable only once its definition has disappeared from the owner's list;
		// membership uses the list's contains.
		return !definitionList.contains(definition);
	}

}
