package com.cyderex.commons.mf.ui.palette;

import com.cyderex.commons.mf.IMFElement;

/** A kind of element a graph editor can show, for which the palette shows only some entries. */
public interface ISpecialInputElementType {

	Class<? extends IMFElement> getPublicType();
}
