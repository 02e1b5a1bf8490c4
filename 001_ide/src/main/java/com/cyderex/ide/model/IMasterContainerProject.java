package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

/**
 * <p>
 * project instance of a MasterContainer
 */
public interface IMasterContainerProject
    extends IMFRootElement, IMasterContainer {
}
