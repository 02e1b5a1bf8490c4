/*
 * Lists the children compared under a sub-event: nested sub-events first, then properties, then
 * the comment if one exists.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.ISubEvent;

import java.util.ArrayList;
import java.util.List;

public final class SubEventComparator extends AbstractPluginComponentComparator {

    public SubEventComparator(IMFCompareManager compare) {
        super(compare);
    }

    @Override
    public List<IMFElement> getChildElements() {
        ISubEvent subEvent = (ISubEvent) getElement();
        List<IMFElement> childElems = new ArrayList<IMFElement>();
        // Sub-events nest here, but unlike PluginEventComparator this class collects no source
        // connections.
        childElems.addAll(subEvent.getSubEventList());
        childElems.addAll(subEvent.getPropertyList());
        IComment comment = subEvent.getComment();
        // A null comment is skipped, so the list never contains null.
        if (comment != null) {
            childElems.add(comment);
        }
        return childElems;
    }
}
