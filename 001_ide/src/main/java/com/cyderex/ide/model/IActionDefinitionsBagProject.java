/*
 * Root-element form of IActionDefinitionsBag, adding no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IActionDefinitionsBagProject extends IMFRootElement, IActionDefinitionsBag {

}
