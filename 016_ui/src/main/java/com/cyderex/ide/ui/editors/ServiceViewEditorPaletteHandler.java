/*
 * Configures the service view palette. Component tools are enabled only for operation types
 * enabled for the ServiceView view type under the project nature, and every event type is
 * disabled. One built-in group offers the Set Context Event tool, whose factory builds a new
 * add-event command for the command class on each request and binds it to this handler's editor.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AbstractAddEventCommand;
import com.cyderex.ide.ui.commands.AddSetContextEventCommand;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;

import java.util.List;

import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;

public final class ServiceViewEditorPaletteHandler
        extends
            AbstractCydeRexViewEditorPaletteHandler {    

    public ServiceViewEditorPaletteHandler(MFGraphEditor editor) {
        super(editor);
    }

    @Override
    protected final boolean doIsEnabled(final IComponentType componentType) {
        // A null type is rejected before the view-type check, so that check is never called on
        // null.
        if (componentType == null) {
            return false;
        }
        if (componentType.isOperation()
                && componentType
                        .isEnabledForViewType("ServiceView", //$NON-NLS-1$
                                getProjectNatureId())) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    protected boolean validate(IComponentType componentType, ISpecialInputElementType specialInputElementType) {
        // The special input element type is ignored, and the component rule above decides.
        return doIsEnabled(componentType);
    }

    @Override
    protected boolean doIsEnabled(final IEventType eventType) {
        // Returns false for every event type, including null.
        return false;
    }

    @Override
    protected CreationFactory createBuiltInEventToolFactory(final Class<? extends AbstractAddEventCommand<?>> addEventCommandClass) {
        return new ServiceViewToolCommandCreationFactory() {
            @Override
            public Object getNewObject() {
                // A new command is built on every call instead of being reused.
                final SelectionCommand cmd =
                        AbstractAddEventCommand
                                .createAddEventCommand(
                                        addEventCommandClass, true);
                cmd.setEditor(ServiceViewEditorPaletteHandler.this.getEditor());
                return cmd;
            }

            @Override
            public Object getObjectType() {
                // The command class is also the object type reported for this tool.
                return addEventCommandClass;
            }
        };
    }
    
    @Override
    protected void fillBuiltInEventToolEntryGroups(final List<IMFDynamicPaletteHandler.ToolEntryGroup> groups) {
        groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(new ToolEntry[] {
                createBuiltInEventCreationToolEntry(AddSetContextEventCommand.class, "Set Context Event", WebMLImages.SET_CONTEXT_EVENT, WebMLImages.TOOL_LARGE_SET_CONTEXT_EVENT)}));
    }
}
