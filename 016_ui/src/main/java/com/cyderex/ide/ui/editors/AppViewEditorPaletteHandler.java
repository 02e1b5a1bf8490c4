/*
 * Supplies the palette for the app view editor. A component type is offered only when it is
 * enabled for the "AppView" view type under the project's nature and is marked as content; any
 * non-null event type is offered. The built-in event tools form one group: On Select, On Submit
 * and Back events. The factory made here builds an add-event command bound to this handler's
 * editor each time it is asked. That factory extends AppViewToolCommandCreationFactory, whose
 * validate call comes back to validateCommand here, so the palette tester can hide tools for a
 * given input element type.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AbstractAddEventCommand;
import com.cyderex.ide.ui.commands.AddBackEventCommand;
import com.cyderex.ide.ui.commands.AddGenericSystemEventCommand;
import com.cyderex.ide.ui.commands.AddOnSelectEventCommand;
import com.cyderex.ide.ui.commands.AddOnSubmitEventCommand;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;

import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;

public final class AppViewEditorPaletteHandler extends
    AbstractCydeRexViewEditorPaletteHandler {

  public AppViewEditorPaletteHandler(MFGraphEditor editor) {
    super(editor);
  }

  @Override
  protected final boolean doIsEnabled(IComponentType componentType) {
    // A null type is never offered. The view-type check runs before the content check, so a type
    // must pass both to be enabled.
    if (componentType == null) {
      return false;
    }
    if (!componentType.isEnabledForViewType("AppView", getProjectNatureId())) {
      return false;
    }
    if (componentType.isContent()) {
      return true;
    }
    return false;
  }

  @Override
  protected boolean validate(IComponentType componentType, ISpecialInputElementType specialInputElementType) {
    // Validation ignores the special input element type and decides from the component type alone.
    return doIsEnabled(componentType);
  }

  /**
   * Called by AppViewToolCommandCreationFactory.validate with the factory's object type. The
   * generic system event command is rejected, and every other command class is accepted.
   */
  static boolean validateCommand(@Nonnull Class<? extends Command> commandClass, ISpecialInputElementType specialInputElementType) {
    Preconditions.checkNotNull(commandClass);
    Class<? extends IMFElement> publicType = specialInputElementType.getPublicType();
    Preconditions.checkNotNull(publicType == IAppView.class);
    if (AddGenericSystemEventCommand.class == commandClass) {
      return false;
    }
    return true;
  }

  @Override
  protected CreationFactory createBuiltInEventToolFactory(final Class<? extends AbstractAddEventCommand<?>> addEventCommandClass) {
    return new AppViewToolCommandCreationFactory() {
      // A new command is built on each call, so every use of the tool gets its own instance; the
      // editor comes from the enclosing handler.
      public Object getNewObject() {
        SelectionCommand cmd = AbstractAddEventCommand.createAddEventCommand(
            addEventCommandClass, true);
        cmd.setEditor(AppViewEditorPaletteHandler.this.getEditor());
        return cmd;
      }

      public Object getObjectType() {
        // Returning the command class is what lets validateCommand judge this tool.
        return addEventCommandClass;
      }
    };
  }

  @Override
  protected void fillBuiltInEventToolEntryGroups(
      List<IMFDynamicPaletteHandler.ToolEntryGroup> groups) {
    groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(new ToolEntry[] {
        createBuiltInEventCreationToolEntry(
            AddOnSelectEventCommand.class, "On Select Event",
            WebMLImages.ON_SELECT_EVENT,
            WebMLImages.TOOL_LARGE_ON_SELECT_EVENT),
        createBuiltInEventCreationToolEntry(
            AddOnSubmitEventCommand.class, "On Submit Event",
            WebMLImages.ON_SUBMIT_EVENT,
            WebMLImages.TOOL_LARGE_ON_SUBMIT_EVENT),
        createBuiltInEventCreationToolEntry(
            AddBackEventCommand.class, "Back Event",
            WebMLImages.BACK_EVENT, WebMLImages.TOOL_LARGE_BACK_EVENT)}));
  }

  @Override
  protected boolean doIsEnabled(IEventType eventType) {
    if (eventType == null) {
      return false;
    }
    return true;
  }
}
