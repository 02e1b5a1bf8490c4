package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * The interface represents elements that define UML and IFML element realms.
 * 
 */
public interface IIFMLRealmDefiner extends IMFElement, IRealmDefiner {

}
