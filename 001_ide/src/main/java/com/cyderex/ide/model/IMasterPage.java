/*
 * A kind of IGenericPage that declares no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IMasterPage extends IMFElement, IGenericPage {

}
