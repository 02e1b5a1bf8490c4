package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * this element represent a general reference to a SubUnit present in a Layout
 * per instance used for IAttribute and IField
 */
public interface ILayoutComponentInteractorPart<E extends IWebMLElement>
  extends IMFElement, ILayoutInteractor<E>, ILayoutComponentPart {}
