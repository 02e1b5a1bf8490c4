package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * interface addresses the elements that will configure a layout such as theme
 * layout and layout manager
 */
public interface ILayoutConfigurator
    extends IMFElement, ILayoutDecorationHolder {
}
