/*
 * Parameter type returned in a landing event's parameter list; it declares only a name constant.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ILandingEventParameter
  extends IMFElement, IEventParameter {
  String QUALIFIED_NAME = "LandingEventParameter";
}
