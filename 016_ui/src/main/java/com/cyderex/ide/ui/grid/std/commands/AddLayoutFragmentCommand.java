/*
 * Adds a layout fragment element under a parent, before an optional sibling. Its type attribute is
 * taken from the value of the chosen LayoutFragmentType.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.core.LayoutFragmentHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.ILayoutFragment;

public final class AddLayoutFragmentCommand extends AbstractAddLayoutPlacebleItemCommand<LayoutFragmentHelper.LayoutFragmentType, ILayoutFragment> {

    public AddLayoutFragmentCommand(IMFElement parent, IMFElement nextSibling, LayoutFragmentHelper.LayoutFragmentType roamingEventDescriptor) {
        super(parent, nextSibling, roamingEventDescriptor);
    }

    @Override
    ILayoutFragment createLayoutElement(LayoutFragmentHelper.LayoutFragmentType source, IMFElement parent, IMFRootElement rootElement) {
        MFElement newLayoutSubElem = WebMLElementHelper.createElement(ILayoutFragment.class, parent, getRootElement(), false, false);
        // getSource() still returns the fragment type here, because the base execute clears the
        // source only after this method returns.
        newLayoutSubElem.setAttribute("type", getSource().value);
        return (ILayoutFragment) newLayoutSubElem;
    }

}
