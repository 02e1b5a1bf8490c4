/*
 * Base model element for modules and actions whose usage is derived from where the element sits in
 * the model tree.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAbstractModuleOrAction;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IWebComponent;

import org.dom4j.Element;

abstract class AbstractModuleOrAction extends WebMLElement implements
        IAbstractModuleOrAction {

    public AbstractModuleOrAction(Element elem, String modelId) {
        super(elem, modelId);
    }

    public final IWebComponent.Usage getUsage() {
        // No parent gives UNKNWON, an IGenericPanelLike parent gives PAGE, and any other parent
        // gives CHAIN.
        IMFElement parent = getParentElement();
        if (parent == null) {
            return IWebComponent.Usage.UNKNWON;
        } else if (parent instanceof IGenericPanelLike) {
            return IWebComponent.Usage.PAGE;
        }
        return IWebComponent.Usage.CHAIN;
    }
}
