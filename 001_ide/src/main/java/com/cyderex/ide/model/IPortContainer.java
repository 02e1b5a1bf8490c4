/*
 * Boundary container that lists its ports, either all together or split into input and output
 * ports.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IPortContainer extends IMFElement, IWebMLElement,
		IBoundaryElementsContainer {

	public List<IPort<?>> getPortList();

	public List<IInputPort> getInputPortList();

	public List<IOutputPort> getOutputPortList();
}
