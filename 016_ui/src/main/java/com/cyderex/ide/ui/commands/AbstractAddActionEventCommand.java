package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IActionPortDefinition;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessPortDefinition;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public abstract class AbstractAddActionEventCommand<E extends IActionEvent<?>> extends AbstractAddEventCommand<IActionEvent<?>> {

	/**
	 * Basic constructor passing all parameters to the super class.
	 *
	 * @param publicType
	 * @param modelId
	 * @param autoPinBoundaryEvents
	 */
	public AbstractAddActionEventCommand(Class<? extends IActionEvent<?>> publicType, String modelId, boolean autoPinBoundaryEvents) {
		super(publicType, modelId, autoPinBoundaryEvents);
	}

	/**
	 * Returns {@code false}.
	 */
	@Override
	protected boolean setDefaultName() {
		return false;
	}

	/**
	 * Calls {@link #fillNewActionEvent(IActionEvent, IAction)}, passing
	 * {@code newPortDefinitionReference} and {@code eventsContainer}.
	 *
	 * @see com.cyderex.ide.ui.commands.AbstractAddEventCommand#fillNewElement(com.cyderex.commons.internal.mf.MFElement, com.cyderex.ide.model.IEventsContainer)
	 */
	@Override
	protected final void fillNewElement(@Nonnull MFElement newPortDefinitionReference, @Nonnull IEventsContainer<IActionEvent<?>> eventsContainer) {
		// The new element must be an IActionEvent and the container an IAction. Otherwise this
		// throws ClassCastException.
		IActionEvent<?> newActionEvent = (IActionEvent<?>) newPortDefinitionReference;
		IAction action = (IAction) eventsContainer;
		fillNewActionEvent(newActionEvent, action);
	}

	/**
	 * Retrieves the first from the unused available {@link IActionPortDefinition}
	 * for the given action and sets the value of its {@code @id} attribute to the
	 * attribute {@code definition} of {@code newActionEvent}.
	 *
	 * @param newActionEvent
	 * @param action
	 * @see #getUnusedAvailablePortDefinitions(IAction)
	 */
	private void fillNewActionEvent(IActionEvent<?> newActionEvent, IAction action) {
		// Only the first unused definition is taken. When none is left, the definition attribute
		// is not set.
		List<? extends IActionPortDefinition> usedPortDefs = getUnusedAvailablePortDefinitions(action);
		if ((usedPortDefs != null) && !usedPortDefs.isEmpty()) {
			String portDefId = usedPortDefs.iterator().next().valueOf("@id");
			((MFElement) newActionEvent).setAttribute("definition", portDefId);
		}
	}

	/**
	 * Checks the inherited conditions for {@code eventsContainer}, then calls
	 * {@link #doCanAddToAction(IAction)}.
	 *
	 * @see com.cyderex.ide.ui.commands.AbstractAddEventCommand#doCanAddTo(com.cyderex.ide.model.IEventsContainer)
	 */
	@Override
	final boolean doCanAddTo(IEventsContainer<IActionEvent<?>> eventsContainer) {
		// Inherited checks run first, so doCanAddToAction only sees containers that pass them.
		if (!super.doCanAddTo(eventsContainer)) {
			return false;
		}
		IAction action = (IAction) eventsContainer;
		return doCanAddToAction(action);
	}

	/**
	 * Checks for {@code action}, if there is any {@link IActionPortDefinition} of
	 * its definition that is not yet used by any of its existing events.
	 *
	 * @param action
	 * @return {@code true} if an unused {@link IActionPortDefinition} is available, else
	 *         {@code false}
	 * @see #getUnusedAvailablePortDefinitions(IAction)
	 */
	boolean doCanAddToAction(IAction action) {
		List<? extends IActionPortDefinition> usedPortDefs = getUnusedAvailablePortDefinitions(action);
		// True only if at least one definition of the kind matching the public type is still
		// unused.
		return !usedPortDefs.isEmpty();
	}

	/**
	 * Returns a list of usable port definitions, based on whether
	 * {@link #getPublicType()} is {@link ISuccessEvent} or
	 * {@link IErrorEvent}.
	 *
	 * @param action
	 * @return a list of available {@link IActionPortDefinition}
	 * @see #getUnusedAvailablePortDefinitions(IAction, boolean)
	 * @throws RuntimeException
	 */
	private List<? extends IActionPortDefinition> getUnusedAvailablePortDefinitions(IAction action) {
		boolean successFlag;
		// Only ISuccessEvent and IErrorEvent are supported as public types. Any other type throws
		// RuntimeException instead of returning false from doCanAddTo.
		if (getPublicType() == ISuccessEvent.class) {
			successFlag = true;
		} else if (getPublicType() == IErrorEvent.class) {
			successFlag = false;
		} else {
			throw new RuntimeException();
		}
		return getUnusedAvailablePortDefinitions(action, successFlag);
	}

	/**
	 * Returns a list of those port definitions belonging to {@code action}
	 * which have not yet been used by one of its events. If {@code isSuccess} is
	 * {@code true}, the lists contains exclusively {@link ISuccessPortDefinition}
	 * , otherwise it contains exclusively {@link IErrorPortDefinition}.
	 *
	 * @param action
	 * @param isSuccess
	 * @return a list of available {@link IActionPortDefinition}
	 */
	private static List<? extends IActionPortDefinition> getUnusedAvailablePortDefinitions(@Nonnull IAction action, boolean isSuccess) {
		IActionDefinition actionDefinition = action.getDefinition();
		// An action without a definition offers no ports, so nothing can be added to it.
		if (actionDefinition == null) {
			return Collections.emptyList();
		}
		List<? extends IActionPortDefinition> availablePortDefinitions;
		if (isSuccess) {
			// Removals below are applied to the list returned here.
			availablePortDefinitions = actionDefinition.getSuccessPortDefinitionList();
		} else {
			availablePortDefinitions = actionDefinition.getErrorPortDefinitionList();
		}
		if (availablePortDefinitions.isEmpty()) {
			// No port definition to check against the existing events
			return availablePortDefinitions;
		}

		// Events without a definition, or of the other kind, leave the list alone. Each matching
		// event removes its definition, e.g. definitions [s1, s2] with one event using s1 leave
		// [s2].
		for (IActionEvent<?> actionEvent : action.getEventList()) {
			IActionPortDefinition actionPortDefinition = ((IActionPortDefinition) actionEvent.getDefinition());
			if (actionPortDefinition == null) {
				continue;
			}
			if ((actionPortDefinition instanceof ISuccessPortDefinition && isSuccess)
					|| (actionPortDefinition instanceof IErrorPortDefinition && !isSuccess)) {
				availablePortDefinitions.remove(actionPortDefinition);
				// Stops early once every definition is used.
				if (availablePortDefinitions.isEmpty()) {
					return availablePortDefinitions;
				}
			}
		}
		return availablePortDefinitions;
	}

}
