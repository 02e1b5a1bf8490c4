/*
 * Adds a layout event element under a parent, optionally before a sibling. Its eventType attribute
 * comes from the given roaming event descriptor.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.core.IRoamingEventDescriptor;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.ILayoutEvent;

public final class AddRoamingEventCommand extends AbstractAddLayoutPlacebleItemCommand<IRoamingEventDescriptor, ILayoutEvent> {

    public AddRoamingEventCommand(IMFElement parent, IMFElement nextSibling, IRoamingEventDescriptor roamingEventDescriptor) {
        super(parent, nextSibling, roamingEventDescriptor);
    }

    @Override
    ILayoutEvent createLayoutElement(IRoamingEventDescriptor source, IMFElement parent, IMFRootElement rootElement) {
        MFElement newLayoutSubElem = WebMLElementHelper.createElement(ILayoutEvent.class, parent, getRootElement(), false, false);
        // The descriptor is read through getSource(), which is still set at this point because the
        // base execute clears it only after this call.
        newLayoutSubElem.setAttribute("eventType", getSource().getEventType());
        return (ILayoutEvent) newLayoutSubElem;
    }

}
