/*
 * Root-element variant of IPort, adding no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IPortProject extends IMFRootElement, IPort {

}
