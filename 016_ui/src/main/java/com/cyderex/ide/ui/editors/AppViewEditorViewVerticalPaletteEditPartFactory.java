/*
 * Gives the app view's vertical palette a shared tester that hides a tool entry only when its
 * creation factory is a validating factory that rejects the current input element type. Entries
 * that are not tools, factories of other kinds, and a null input type all leave the entry
 * available. IAppView is the only special input element type the tester reports.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.DefaultSpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.ide.model.IAppView;

import java.util.Collection;

import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.CreationTool;

public final class AppViewEditorViewVerticalPaletteEditPartFactory
    extends WebViewVerticalPaletteEditPartFactory {

  public IMFPaletteEditPart.Tester getTester() {
    return TESTER;
  }

  private static final IMFPaletteEditPart.Tester TESTER = new IMFPaletteEditPart.AbstractTester() {

    public boolean computeIsAvailable(PaletteEntry paletteEntry, ISpecialInputElementType inputElementType, MFGraphEditor graphEditor) {
      if(paletteEntry instanceof ToolEntry) {
        Object factory = ((ToolEntry) paletteEntry).getToolProperty(CreationTool.PROPERTY_CREATION_FACTORY);
        // For the event tools built by AppViewEditorPaletteHandler, the factory is an
        // AppViewToolCommandCreationFactory, so this check reaches
        // AppViewEditorPaletteHandler.validateCommand.
        if(inputElementType != null && factory instanceof IMFDynamicPaletteHandler.IValidatingCreationFactory) {
          IMFDynamicPaletteHandler.IValidatingCreationFactory vf = (IMFDynamicPaletteHandler.IValidatingCreationFactory) factory;
          if(!vf.validate(inputElementType)) {
            return false;
          }
        }
      }
      return true;
    }
    
    public Collection<ISpecialInputElementType> getSpecialInputElementTypes() {
      return ImmutableSet.<ISpecialInputElementType>of(new DefaultSpecialInputElementType(IAppView.class));
    }
  };
}
