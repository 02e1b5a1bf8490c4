/*
 * Lists the children compared under a VRule element: its sub-rule entries, then properties, then
 * the comment when it is non-null.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IVRule;

import java.util.ArrayList;
import java.util.List;

public final class VRuleComparator extends AbstractPluginComponentComparator {
    public VRuleComparator(IMFCompareManager compareManager) {
        super(compareManager);
    }

    @Override
    public List<IMFElement> getChildElements() {
        IVRule vRule = (IVRule) getElement();
        List<IMFElement> childElems = new ArrayList<IMFElement>();
        // Returns the same child kinds as SubVRuleComparator, so a rule and its sub-rules share
        // one child layout.
        childElems.addAll(vRule.getSubVRuleList());
        childElems.addAll(vRule.getPropertyList());
        IComment comment = vRule.getComment();
        // A null comment is skipped, so the list never holds null.
        if (comment != null) {
            childElems.add(comment);
        }
        return childElems;
    }
}
