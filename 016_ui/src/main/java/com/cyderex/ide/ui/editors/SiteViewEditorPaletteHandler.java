/*
 * Configures the site view palette. A component type is enabled only if it is non-null, enabled
 * for the SiteView view type under the project nature, and a content type; any non-null event type
 * is enabled. Built-in event tools come in four groups: jump and landing, select and submit, load,
 * and set context. Each tool's factory builds a new add-event command bound to this handler's
 * editor.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AbstractAddEventCommand;
import com.cyderex.ide.ui.commands.AddJumpEventCommand;
import com.cyderex.ide.ui.commands.AddLandingEventCommand;
import com.cyderex.ide.ui.commands.AddOnLoadEventCommand;
import com.cyderex.ide.ui.commands.AddOnSelectEventCommand;
import com.cyderex.ide.ui.commands.AddOnSubmitEventCommand;
import com.cyderex.ide.ui.commands.AddSetContextEventCommand;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;

import java.util.List;

import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;

public final class SiteViewEditorPaletteHandler
        extends
            AbstractCydeRexViewEditorPaletteHandler {

    public SiteViewEditorPaletteHandler(MFGraphEditor editor) {
        super(editor);
    }

    @Override
    protected final boolean doIsEnabled(final IComponentType componentType) {
        if (componentType == null) {
            return false;
        }
        // The view-type check runs first, so a content type not enabled for the site view is still
        // rejected.
        if (!componentType.isEnabledForViewType("SiteView", //$NON-NLS-1$
                getProjectNatureId())) {
            return false;
        }
        // A type that is enabled for the SiteView view type but is not content falls through to
        // false.
        if (componentType.isContent()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean validate(IComponentType componentType,
            ISpecialInputElementType specialInputElementType) {
        // The special input element type plays no part; validation is the component rule above.
        return doIsEnabled(componentType);
    }

    @Override
    protected boolean doIsEnabled(final IEventType eventType) {
        // Null is the only event type rejected.
        if (eventType == null) {
            return false;
        }
        return true;
    }

    @Override
    protected CreationFactory createBuiltInEventToolFactory(final Class<? extends AbstractAddEventCommand<?>> addEventCommandClass) {
        return new SiteViewToolCommandCreationFactory() {
            @Override
            public Object getNewObject() {
                // Each call builds a new command for the captured command class and attaches the
                // enclosing handler's editor before returning it.
                final SelectionCommand cmd =
                        AbstractAddEventCommand
                                .createAddEventCommand(addEventCommandClass,
                                        true);
                cmd.setEditor(SiteViewEditorPaletteHandler.this.getEditor());
                return cmd;
            }

            @Override
            public Object getObjectType() {
                // The command class is reported as the object type, matching the class this
                // factory was built for.
                return addEventCommandClass;
            }
        };
    }

    @Override
    protected void fillBuiltInEventToolEntryGroups(final List<IMFDynamicPaletteHandler.ToolEntryGroup> groups) {
        // Groups keep the order in which they are added, so the jump and landing pair comes first.
        groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(new ToolEntry[] {createBuiltInEventCreationToolEntry(
                AddJumpEventCommand.class, "Jump Event",
                WebMLImages.JUMP_EVENT, WebMLImages.TOOL_LARGE_JUMP_EVENT),
                createBuiltInEventCreationToolEntry(
                        AddLandingEventCommand.class, "Landing Event",
                        WebMLImages.LANDING_EVENT,
                        WebMLImages.TOOL_LARGE_LANDING_EVENT)}));
        // The second group pairs the on-select and on-submit event tools.
        groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(new ToolEntry[] {createBuiltInEventCreationToolEntry(
                AddOnSelectEventCommand.class, "On Select Event",
                WebMLImages.ON_SELECT_EVENT,
                WebMLImages.TOOL_LARGE_ON_SELECT_EVENT),
                createBuiltInEventCreationToolEntry(
                        AddOnSubmitEventCommand.class, "On Submit Event",
                        WebMLImages.ON_SUBMIT_EVENT,
                        WebMLImages.TOOL_LARGE_ON_SUBMIT_EVENT)}));
        // On-load stands alone in the third group.
        groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(new ToolEntry[] {createBuiltInEventCreationToolEntry(
                AddOnLoadEventCommand.class, "On Load Event",
                WebMLImages.ON_LOAD_EVENT, WebMLImages.TOOL_LARGE_ON_LOAD_EVENT)}));
        // Set context is the last group and uses the same arguments as the single service view
        // group.
        groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(new ToolEntry[] {
                createBuiltInEventCreationToolEntry(AddSetContextEventCommand.class, "Set Context Event", WebMLImages.SET_CONTEXT_EVENT, WebMLImages.TOOL_LARGE_SET_CONTEXT_EVENT)}));
    }
}
