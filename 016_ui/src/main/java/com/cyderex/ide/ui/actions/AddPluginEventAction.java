/*
 * Palette action that adds a plugin event of one fixed event type to a graph editor. validate
 * records whether a given element is a floating events container in the IFML realm.
 * calculateEnabled requires that recorded result, an editable project, the shared contributor
 * check from AddPluginComponentAction and UnitHelper.canBeAdded. run packs the selection, the
 * optional location and the editor into an AddPluginEventCommand and executes it on the editor's
 * command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.Realm;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IFloatingEventsContainer;
import com.cyderex.ide.ui.commands.units.AddPluginEventCommand;
import com.cyderex.ide.ui.editors.DefinitionsEditorSelectionHandler;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class AddPluginEventAction extends LazySelectionAction
{

    private final IEventType fEventType;
    /**
     * This flag is false until validate accepts an element, so the action starts out disabled.
     */
    private boolean fIsValid;

    public AddPluginEventAction(final MFGraphEditor graphEditor,
            final IEventType eventType)
    {
        super(graphEditor);
        fEventType = eventType;
        // The id is the simple class name, a dot and the event label, so each event type gets its
        // own id.
        setId(String.valueOf(AddPluginEventAction.class.getSimpleName()) + '.' + eventType.getLabel());
        setText(eventType.getLabel());
        setDescription("Add " + eventType.getLabel());
        setImageDescriptor(eventType.getSmallIconDescriptor());
    }

    public MFGraphEditor getGraphEditor()
    {
        return (MFGraphEditor) getWorkbenchPart();
    }

    public void validate(IMFElement elem)
    {
        // Both conditions must hold; a null element fails the instanceof test, so validate(null)
        // disables the action.
        fIsValid = (elem instanceof IFloatingEventsContainer
                && Realm.IFML == Realm.get(elem));
        // update follows so that the new flag takes effect in the enabled state.
        update();
    }

    @Override
    public void run()
    {

        AddPluginEventCommand cmd = new AddPluginEventCommand(fEventType);
        cmd.setSelection(((IStructuredSelection) getSelection()).toList());
        if (getLocation() != null)
        {
            cmd.setLocation(getLocation());
        }
        cmd.setEditor((MFGraphEditor) getWorkbenchPart());
        getWorkbenchPart().getAdapter(CommandStack.class)
                .execute(cmd);
    }

    @Override
    protected boolean calculateEnabled()
    {
        // The stored flag is checked first, before any lookup on the selection.
        if (!fIsValid)
            return false;
        if (DefinitionsEditorSelectionHandler
                .isModuleDefinitionContainerAsRootModel())
        {
            return false;
        }
        if (!MFMultiEditor.isEditableProject(SelectionHelper
                .getModelElement(getSelection(), true)))
        {
            return false;
        }
        IMFElement selectedElement = SelectionHelper
                .getModelElement(getSelection(), false);
        if (selectedElement != null)
        {
            // For an event type, the shared check asks each contributor's isEventTypeEnabled; any
            // veto disables the action.
            if (AddPluginComponentAction.preWebViewEditorPaletteHandlerCheck(
                    fEventType, (MFGraphEditor) getWorkbenchPart()))
            {
                return UnitHelper.canBeAdded(fEventType, selectedElement);
            }
        }
        return false;
    }

}
