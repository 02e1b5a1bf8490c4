/*
 * Base command for adding port definitions. It passes four true flags to the generic add command.
 * It accepts a target only if it is a generic module definition. Action definitions must also have
 * editable ports of the public type. Any target that passes these checks goes to the subclass
 * hook.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.operations.ActionDefinitionClipboardHandler;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IPortDefinition;

import javax.annotation.Nonnull;

public abstract class AbstractAddPortDefinitionCommand<T extends IPortDefinition<?>> extends
    AbstractAddGenericElementCommand<T> {

  public AbstractAddPortDefinitionCommand(@Nonnull Class<? extends T> publicType) {
    super(publicType,
        true,
        true,
        true,
        true
    );
  }

  @Override
  protected final boolean doCanAddTo(IMFElement targetModel) {
    if (!(targetModel instanceof IGenericModuleDefinition)) {
      return false;
    }
    if (targetModel instanceof IActionDefinition) {
      if (!ActionDefinitionClipboardHandler.hasEditablePorts((IActionDefinition) targetModel, getPublicType())) {
        return false;
      }
    }
    return doCanAddTo2((IGenericModuleDefinition<?>) targetModel);
  }

  /**
   * Package-private hook, so only subclasses in this package can implement it; it receives the
   * target already cast to a generic module definition.
   */
  abstract boolean doCanAddTo2(
      IGenericModuleDefinition<?> targetModel);
}
