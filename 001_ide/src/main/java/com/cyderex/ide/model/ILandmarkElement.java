package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * interface representing all the elements that may refer to a Landmark
 */
public interface ILandmarkElement extends IMFElement, IGenericLandmarkContributor {
  /**
   * Attribute that stores the landmark setting of a referring element.
   */
  String LANDMARK_ATTRIBUTE_NAME = "landmark";
}
