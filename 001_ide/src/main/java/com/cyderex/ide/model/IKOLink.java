/*
 * KO link type; redeclares the inherited getLinkParameterList with the same signature.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IKOLink extends IMFElement, IGenericLink {

  public List<ILinkParameter> getLinkParameterList();
}
