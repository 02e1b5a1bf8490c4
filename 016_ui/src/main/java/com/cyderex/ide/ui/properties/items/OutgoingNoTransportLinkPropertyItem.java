/*
 * Lets the user choose one of a plugin component's outgoing navigation flows as the attribute's
 * value, and jump to the chosen flow. The base id-ref item gets its candidates from
 * getAvailableElements and builds its navigation action from createAction.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GoToElementByIdRefAction;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.ui.IWorkbenchPart;

public final class OutgoingNoTransportLinkPropertyItem extends WebMLIdRefPropertyItem {

    public OutgoingNoTransportLinkPropertyItem(String attrName, String labelText, int externalEditorsCount) {
        super(attrName, labelText, "Choose a flow:", 2, externalEditorsCount, "Go to Flow", 
        		WebMLImages.NAVIGATION_FLOW.get(), WebMLImages.NAVIGATION_FLOW.get());
    }
    
    @Override
    protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
        // An element that is not a plugin component, including null because instanceof is false
        // for null, gets an empty mutable list, so the chooser has nothing to offer.
        if (elem instanceof IPluginComponent) {
            return Lists.newArrayList(Flows.getOutgoingNavigationFlowsFromViewComponent((IPluginComponent) elem));
        } else {
            return Lists.newArrayList();
        }
    }
    
    protected GoToMFElementAction createAction(IWorkbenchPart part, IMFElement element) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // A new action is built on each call for the given part and element, keyed by this item's
        // attribute name.
        return new GoToElementByIdRefAction(part, element, getAttributeName()); 
    }
    
}
