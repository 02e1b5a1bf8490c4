/*
 * Bag of action definitions whose qualified name carries the temp: prefix.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IActionDefinitionsBag extends IMFElement, IDefinitionsBag {

	String QUALIFIED_NAME = "temp:ActionDefinitionsBag";
}
