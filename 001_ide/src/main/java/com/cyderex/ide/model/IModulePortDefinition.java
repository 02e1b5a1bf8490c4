package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * class representing a generic module port where E represent the Module definition
 */
public interface IModulePortDefinition< E extends IGenericModuleDefinition< ? > >
  extends IMFElement, IPortDefinition< E > {}
