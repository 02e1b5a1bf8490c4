/*
 * Combines the root element contract with a hybrid module definition and adds no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IHybridModuleDefinitionProject extends IMFRootElement, IHybridModuleDefinition {

}
