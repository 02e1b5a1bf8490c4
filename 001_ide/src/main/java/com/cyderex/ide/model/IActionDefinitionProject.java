/*
 * Root-element form of IActionDefinition, adding no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IActionDefinitionProject extends IMFRootElement, IActionDefinition {

}
