package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of every IFML Elements providing
 * representation of the realm value defined on a UML file.
 * 
 *
 */
public interface IUMLRealmDefiner extends IMFElement, IRealmDefiner {
}
