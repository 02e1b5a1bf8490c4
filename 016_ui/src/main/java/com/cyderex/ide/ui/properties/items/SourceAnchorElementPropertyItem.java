/*
 * Source variant of the anchor element property item: it is labeled "Source" and gives the flow's
 * logical source element as the anchor to the shared anchor logic.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IParameterFlow;

public final class SourceAnchorElementPropertyItem extends
        AnchorElementPropertyItem {

    public SourceAnchorElementPropertyItem(int externalEditorsCount) {
        super("Source", externalEditorsCount);
    }

    /**
     * @see com.cyderex.ide.ui.properties.items.AnchorElementPropertyItem#computeAnchorElement(com.cyderex.ide.model.IParameterFlow)
     */
    @Override
    IMFElement computeAnchorElement(IParameterFlow flow) {
        return flow.getSourceElementLogically();
    }
}
