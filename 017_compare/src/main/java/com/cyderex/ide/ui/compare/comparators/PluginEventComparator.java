/*
 * Gathers the children compared under a plugin event: sub-events first, then whatever
 * fillSourceConnections appends to the list, then properties, and the comment last when it is
 * present.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.ui.editors.AbstractWebGraphNodeConfig;

import java.util.ArrayList;
import java.util.List;

public class PluginEventComparator extends AbstractPluginComponentComparator {

    public PluginEventComparator(IMFCompareManager compare) {
        super(compare);
    }

    @Override
    public final List<IMFElement> getChildElements() {
        IPluginEvent event = (IPluginEvent) getElement();

        List<IMFElement> childElems = new ArrayList<IMFElement>();

        childElems.addAll(event.getSubEventList());

        AbstractWebGraphNodeConfig.fillSourceConnections(event, childElems);

        childElems.addAll(event.getPropertyList());
        IComment comment = event.getComment();
        if (comment != null) {
            childElems.add(comment);
        }
        return childElems;
    }
}
