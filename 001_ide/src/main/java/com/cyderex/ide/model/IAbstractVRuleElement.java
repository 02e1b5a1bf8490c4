/*
 * Abstract validation rule element type exposing its nested sub-rules.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IAbstractVRuleElement extends IMFElement, IWebMLElement {

  List<ISubVRule> getSubVRuleList();
}
