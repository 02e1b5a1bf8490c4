/*
 * Generic module definition typed by a DefinitionTypes module type; it lists its input and output
 * port definitions and also acts as a realm definer and layout manager configurator.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DefinitionTypes;

import java.util.List;

public interface IModuleDefinition< T extends DefinitionTypes.ModuleType>
    extends
    IMFElement,
    IGenericModuleDefinition< T >,
    IModularizationElement,
    IIFMLRealmDefiner,
    ILayoutManagerConfigurator {
  List< IInputPortDefinition > getInputPortDefinitionList();
  List< IOutputPortDefinition > getOutputPortDefinitionList();
}
