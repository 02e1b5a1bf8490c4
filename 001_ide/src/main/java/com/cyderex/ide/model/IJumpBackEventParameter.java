/*
 * Parameter type returned in a jump event's back-parameter list; it declares only a name constant.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IJumpBackEventParameter
  extends IMFElement, IEventParameter {
  String QUALIFIED_NAME = "JumpBackEventParameter";
}
