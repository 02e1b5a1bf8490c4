/*
 * Keeps a one-to-one registry from action elements to their ActionHandler, so later steps can find
 * the handler placed for a given action element.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ActionHandler;

import java.util.Map;

import org.dom4j.Element;

final class ActionHandlersCollection {

    private final Map<Element, ActionHandler> fActionHandlerByElement = Maps
            .newHashMap();

    /**
     * Throws IllegalStateException if either the element or the very same handler is already
     * registered, keeping the map one-to-one; containsValue scans every entry. Returns its
     * argument for chaining.
     */
    ActionHandler registerActionHandler(ActionHandler actionHandler) {
        Preconditions.checkState(!this.fActionHandlerByElement
                .containsKey(actionHandler.element));
        Preconditions.checkState(!this.fActionHandlerByElement
                .containsValue(actionHandler));
        this.fActionHandlerByElement.put(actionHandler.element, actionHandler);
        return actionHandler;
    }

    /**
     * Expects the element to have been registered earlier; with assertions off, an unknown element
     * returns null.
     */
    ActionHandler getActionHandler(Element action) {
        assert action != null;
        ActionHandler actionHandler = this.fActionHandlerByElement.get(action);
        assert actionHandler != null;
        return actionHandler;
    }

}
