package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

public interface IMFTreeNodeConfig<E extends IMFElement> {
}
