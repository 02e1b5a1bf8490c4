/*
 * Exposes the landmark contributors this element refers to as a single list, and declares a
 * constant for the landmarks attribute name.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * <p>
 * anchor element wrapper
 */
public interface ILandmarkElementsReference
  extends IMFElement, IWebMLElement {
  
  String LANDMARKS_ATTRIBUTE_NAME = "landmarks";
  List<IGenericLandmarkContributor> getGenericLandmarkContributors();
  
}
