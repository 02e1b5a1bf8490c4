package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

public abstract class AbstractMFTreeNodeConfig<E extends IMFElement> {
}
