/*
 * Post-update step for actions, run with the action, its model root and a redo/undo operation list
 * that records every change. It first trims the action's space-separated urlFragment attribute to
 * the input port parameters of the action's definition. It then brings the success and error
 * events in line with the definition's port definitions, creating an event for each port
 * definition that no existing event refers to.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.IWebProject;

import java.util.List;
import java.util.Set;

public final class ActionPostUpdateStrategy extends AbstractGenericModulePostUpdateStrategy<IAction> {
	
	@Override
	void doPostUpdate(IAction action, IMFRootElement rootElement, RedoUndoOperations operations) {
		clearInvalidURLFragments(action, rootElement, operations);
		postUpdateActionEvents(action, rootElement, operations);
	}
	
	/**
	 * Keeps only tokens whose element is an input port parameter of the definition, in their
	 * original order and without repeats; for example "p1 x p1 p2" with p1 and p2 available
	 * becomes "p1 p2". The attribute is written only when the result differs.
	 */
	private static void clearInvalidURLFragments(IAction action, IMFRootElement rootElement, RedoUndoOperations operations) {
		String oldURLFragments = action.valueOf("@urlFragment");
		if (!Strings.isNullOrEmpty(oldURLFragments)) {
			String newURLFragments;
			// Assumes the root is an IWebProject. Only the exact string "true" enables fragments;
			// any other value drops the whole attribute by setting it to null.
			if ("true".equals(((IWebProject) rootElement).getWebModel().valueOf("@enableURLFragments"))) {
				List<String> tokens = Lists.newArrayList();
				List<IPortDefinitionParameter> availables = getAvailableURLFragmentParameters(action);
				for (String token : Splitter.on(' ').omitEmptyStrings().split(oldURLFragments)) {
					IMFElement elem = rootElement.getElementById(token);
					// Ids that resolve to an element outside the available parameters are dropped,
					// and a later occurrence of an id already kept is skipped.
					if (availables.contains(elem) && !tokens.contains(token)) {
						tokens.add(token);
					}
				}
				// If every token is dropped, this joins to an empty string, which still differs
				// from the old non-empty value and so is written.
				newURLFragments = Joiner.on(' ').join(tokens);
			} else {
				newURLFragments = null;
			}
			// Null never equals the non-empty old value, so with fragments disabled the attribute
			// is always cleared.
			if (!oldURLFragments.equals(newURLFragments)) {
				Operations.changeAttributeValue(action, "urlFragment", newURLFragments, operations, rootElement);
			}
		}
	}
	
	/**
	 * Without a definition, null lists go to the clearing step and no events are created. With a
	 * definition, existing events are first matched against the available port definitions. The
	 * sets of already referenced port definitions returned by the clearing step then decide which
	 * definitions still need an event.
	 */
	static void postUpdateActionEvents(IAction action, IMFRootElement rootElement, RedoUndoOperations operations) {
		IActionDefinition actionDefinition = action.getDefinition();
		List<ISuccessPortDefinition> availableSuccessPortDefinitions;
		List<IErrorPortDefinition> availableErrorPortDefinitions;
		if (actionDefinition != null) {
			availableSuccessPortDefinitions = actionDefinition.getSuccessPortDefinitionList();
			availableErrorPortDefinitions = actionDefinition.getErrorPortDefinitionList();
			reuseWhenAvailable(availableSuccessPortDefinitions, action.getSuccessEventList(), rootElement, operations);
			reuseWhenAvailable(availableErrorPortDefinitions, action.getErrorEventList(), rootElement, operations);
		} else {
			availableSuccessPortDefinitions = null;
			availableErrorPortDefinitions = null;
		}
		Set<IPortDefinition<?>> referencedSuccessPortDefinitions =
			clearPortDefinitionRefElements(action.getSuccessEventList(), rootElement, operations, availableSuccessPortDefinitions);
		Set<IPortDefinition<?>> referencedErrorPortDefinitions =
			clearPortDefinitionRefElements(action.getErrorEventList(), rootElement, operations, availableErrorPortDefinitions);
		// Success and error events are filled separately, each against its own list and its own
		// referenced set.
		if (actionDefinition != null) {
			postUpdateActionEvents(action, availableSuccessPortDefinitions, ISuccessEvent.class, referencedSuccessPortDefinitions, rootElement, operations);
			postUpdateActionEvents(action, availableErrorPortDefinitions, IErrorEvent.class, referencedErrorPortDefinitions, rootElement, operations);
		}
	}
	
	/**
	 * Mutates referencedActionPortDefinitions: each port definition is added once it is handled,
	 * so a definition that appears twice in the list yields only one new event.
	 */
	private static void postUpdateActionEvents(IAction element, List<? extends IPortDefinition<?>> availablePortDefinitions, 
			Class<? extends IActionEvent<?>> actionEventPubliType, Set<IPortDefinition<?>> referencedActionPortDefinitions, IMFRootElement rootElement, RedoUndoOperations operations) {
		IActionEvent<?> newActionEvent;
		IEvents events;
		for (IPortDefinition<?> actionPortDefinition : availablePortDefinitions) {
			if (referencedActionPortDefinitions.contains(actionPortDefinition)) {
				continue;
			}
			referencedActionPortDefinitions.add(actionPortDefinition);
			newActionEvent = (IActionEvent<?>) WebMLElementHelper.createElement(actionEventPubliType, element, true, false);
			((MFElement) newActionEvent).setAttribute("definition", actionPortDefinition.valueOf("@id"));
			// The events container is created and added only when it is missing, and getEvents is
			// read again on every pass through the loop.
			if ((events = element.getEvents()) == null) {
				events = (IEvents) WebMLElementHelper.createElement(IEvents.class, element, false, false);
				Operations.addNode(events, element, null, false, operations, rootElement);
			}
			Operations.addNode(newActionEvent, events, null, false, operations, rootElement);
		}
	}
	
	/**
	 * Returns a new empty list when the action has no definition or the definition has no input
	 * port. Otherwise it returns the input port's parameter list as the model gives it.
	 */
	public static List<IPortDefinitionParameter> getAvailableURLFragmentParameters(IAction action) {
		IActionDefinition actionDefinition = action.getDefinition();
		if (actionDefinition == null) {
			return Lists.newArrayList();
		}
		IInputPortDefinition inDef = actionDefinition.getInputPortDefinition();
		if (inDef == null) {
			return Lists.newArrayList();
		}
		return inDef.getPortDefinitionParameterList();
	}
	
}
