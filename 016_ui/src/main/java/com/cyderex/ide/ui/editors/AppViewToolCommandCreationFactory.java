/*
 * Base for app view tool factories. Its validate check casts the subclass's object type to a
 * command class and passes it to AppViewEditorPaletteHandler.validateCommand, so subclasses must
 * return a command class from getObjectType.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;

import org.eclipse.gef.commands.Command;

public abstract class AppViewToolCommandCreationFactory
    extends AbstractCydeRexViewToolCommandCreationFactory implements IMFDynamicPaletteHandler.IValidatingCreationFactory  {
  @Override
  @SuppressWarnings("unchecked")
  public boolean validate(ISpecialInputElementType specialInputElementType) {
    return AppViewEditorPaletteHandler.validateCommand((Class<? extends Command>)getObjectType(), specialInputElementType);
  }
}
