package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * interface representing elements that may be used pointed by a landmark or
 * that could be in turn a landmark
 */
public interface ILandmarkContributor
  extends IMFElement, IGenericLandmarkContributor {
  /**
   * Attribute that stores the contributeLandmarks setting of the element.
   */
  String LANDMARK_CONTRIBUTOR_ATTRIBUTE_NAME = "contributeLandmarks";
}
