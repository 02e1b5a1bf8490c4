/*
 * Lists the children compared under a sub-rule element: nested entries from getSubVRuleList first,
 * then properties, then the comment if present.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.ISubVRule;

import java.util.ArrayList;
import java.util.List;

public final class SubVRuleComparator extends AbstractPluginComponentComparator {

    public SubVRuleComparator(IMFCompareManager compare) {
        super(compare);
    }

    @Override
    public List<IMFElement> getChildElements() {
        ISubVRule subVRule = (ISubVRule) getElement();
        List<IMFElement> childElems = new ArrayList<IMFElement>();
        // The same child kind recurses at each level, so nesting depth is bounded only by the
        // model.
        childElems.addAll(subVRule.getSubVRuleList());
        childElems.addAll(subVRule.getPropertyList());
        IComment comment = subVRule.getComment();
        // A null comment is left out of the list.
        if (comment != null) {
            childElems.add(comment);
        }
        return childElems;
    }
}
