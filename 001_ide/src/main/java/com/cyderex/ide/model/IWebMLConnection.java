/*
 * A WebML element that is also a model-framework connection and adds no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFConnection;
import com.cyderex.commons.mf.IMFElement;

public interface IWebMLConnection extends IMFElement, IWebMLElement,
		IMFConnection {
}
