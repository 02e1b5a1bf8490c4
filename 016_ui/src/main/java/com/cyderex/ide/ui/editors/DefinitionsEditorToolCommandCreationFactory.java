/*
 * Acts as a base creation factory for definitions-editor palette tools; it treats its object type
 * as a command class and asks DefinitionsEditorPaletteHandler.validateCommand whether that command
 * fits the given special input element type.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;

import org.eclipse.gef.commands.Command;

public abstract class DefinitionsEditorToolCommandCreationFactory extends AbstractCydeRexViewToolCommandCreationFactory implements IMFDynamicPaletteHandler.IValidatingCreationFactory {
   public boolean validate(ISpecialInputElementType specialInputElementType) {
      Class<? extends Command> commandClass = (Class)this.getObjectType();
      return DefinitionsEditorPaletteHandler.validateCommand(commandClass, specialInputElementType);
   }
}
