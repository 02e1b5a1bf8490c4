/*
 * Lists, in a fixed order, the children compared under a plugin component, and inherits all other
 * comparison behavior from AbstractPluginComponentComparator. The order is sub-units, then VRule
 * entries, then boundary elements, then whatever fillSourceConnections appends to the list, then
 * properties, and finally the comment when one exists.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.editors.AbstractWebGraphNodeConfig;

import java.util.ArrayList;
import java.util.List;

public final class PluginComponentComparator extends AbstractPluginComponentComparator {

    public PluginComponentComparator(IMFCompareManager cmpMgr) {
        super(cmpMgr);
    }

    @Override
    public List<IMFElement> getChildElements() {
        // The cast throws ClassCastException if the element set on this comparator is not an
        // IPluginComponent.
        IPluginComponent<?> component = (IPluginComponent<?>) getElement();
        List<IMFElement> childElems = new ArrayList<IMFElement>();
        childElems.addAll(component.getSubUnitList());
        childElems.addAll(component.getVRuleList());
        // Boundary elements are added only for components that also implement
        // IBoundaryElementsContainer. Other components go straight on to source connections.
        if (component instanceof IBoundaryElementsContainer) {
            childElems.addAll(((IBoundaryElementsContainer) component).getBoundaryElementList());
        }
        AbstractWebGraphNodeConfig.fillSourceConnections(component, childElems);
        childElems.addAll(component.getPropertyList());
        IComment comment = component.getComment();
        if (comment != null) {
            childElems.add(comment);
        }
        return childElems;
    }
}
