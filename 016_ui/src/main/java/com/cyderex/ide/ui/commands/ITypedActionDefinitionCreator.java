package com.cyderex.ide.ui.commands;

import com.google.common.base.Function;
import com.cyderex.ide.model.IWebProject;

import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Interface to create the typed action definitions.
 *
 */
public interface ITypedActionDefinitionCreator {

  /**
   * Creates the typed action definitions
   * 
   * @param created the already created definitions.
   * @param container the project of the target container
   * @param webmlContainer the webml project of the context
   * @param modulePathResolver the function to retrieve a file from a path
   *        within a module.
   */
  void create(Map<String, Object> created, IProject container,
      IWebProject webmlContainer, Function<Map<String, Object>, Object> modulePathResolver);

}
