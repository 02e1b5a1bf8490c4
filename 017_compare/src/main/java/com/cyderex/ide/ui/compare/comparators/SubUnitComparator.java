/*
 * Lists the children compared under a sub-unit in a fixed order: nested sub-units, then VRule
 * entries, then properties, and the comment last when it is non-null.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.ISubUnit;

import java.util.ArrayList;
import java.util.List;

public final class SubUnitComparator extends AbstractPluginComponentComparator {

    public SubUnitComparator(IMFCompareManager compare) {
        super(compare);
    }

    @Override
    public List<IMFElement> getChildElements() {
        ISubUnit subUnit = (ISubUnit) getElement();
        List<IMFElement> childElems = new ArrayList<IMFElement>();
        // Uses the same order as PluginComponentComparator but leaves out boundary elements and
        // source connections.
        childElems.addAll(subUnit.getSubUnitList());
        childElems.addAll(subUnit.getVRuleList());
        childElems.addAll(subUnit.getPropertyList());
        IComment comment = subUnit.getComment();
        // A null comment is skipped.
        if (comment != null) {
            childElems.add(comment);
        }
        return childElems;
    }
}
