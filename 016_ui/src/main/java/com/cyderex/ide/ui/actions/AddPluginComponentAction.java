/*
 * Palette action that adds a plugin component of one fixed component type to a graph editor. run
 * builds an AddPluginComponentCommand from the current selection, the optional drop location and
 * the editor, and then executes it on the editor's command stack. Enablement depends on flags
 * pushed in through enable, on whether the selected project is editable, on palette handler
 * contributors and finally on UnitHelper.canBeAdded. AddPluginEventAction also uses the static
 * contributor check defined here.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.contributors.IMFGenericUIContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.units.AddPluginComponentCommand;
import com.cyderex.ide.ui.editors.AbstractCydeRexViewEditorPaletteHandler;
import com.cyderex.ide.ui.editors.DefinitionsEditorSelectionHandler;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class AddPluginComponentAction extends LazySelectionAction {
	
	private final IComponentType fComponentType;
	/**
	 * Both flags start false, so the action stays disabled until enable is called with at least
	 * one flag set to true.
	 */
	private boolean fCanAddViewComponent;
	private boolean fCanAddOperation;
	
	public AddPluginComponentAction(final MFGraphEditor graphEditor, final IComponentType componentType) {
		super(graphEditor);
		fComponentType = componentType;
		// The id joins the simple class name and the type label with a dot. For example, a type
		// labelled X gives "AddPluginComponentAction.X", so each component type gets its own id.
		setId(String.valueOf(AddPluginComponentAction.class.getSimpleName()) + '.' + componentType.getLabel());
		setText(componentType.getLabel());
		setDescription("Add " + componentType.getLabel());
		setImageDescriptor(componentType.getSmallIconDescriptor());
	}
	
	public MFGraphEditor getGraphEditor() {
		return (MFGraphEditor) getWorkbenchPart();
	}
	
	@Override
    public void run() {
		AddPluginComponentCommand cmd = new AddPluginComponentCommand(fComponentType);
		// The selection is cast to IStructuredSelection, and the command receives its elements as
		// a list.
		cmd.setSelection(((IStructuredSelection) getSelection()).toList());
		// The location is optional; without one, the command is given no location.
		if (getLocation() != null) {
			cmd.setLocation(getLocation());
		}
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		// Executing through the editor's GEF CommandStack, rather than calling the command
		// directly, records the addition in that stack.
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
	
	/**
	 * Stores both flags and then calls update, so the enabled state is recomputed with the new
	 * flags.
	 */
	public void enable(final boolean canAddViewComponent, final boolean canAddOperation) {
		fCanAddViewComponent = canAddViewComponent;
		fCanAddOperation = canAddOperation;
		update();
	}
	
	@Override
	protected boolean calculateEnabled() {
	    if (DefinitionsEditorSelectionHandler.isModuleDefinitionContainerAsRootModel()) {
	        return false;
	    }
	    
	    if (!MFMultiEditor.isEditableProject(SelectionHelper.getModelElement(getSelection(), true))) {
	        return false;
	    }
	    
        // A content type needs fCanAddViewComponent, and an operation type needs fCanAddOperation.
        // For example, after enable(true, false) only content types can get past this test.
        if ((fCanAddViewComponent && fComponentType.isContent()) || (fCanAddOperation && fComponentType.isOperation())) {
            IMFElement selectedElement = SelectionHelper.getModelElement(
                getSelection(), false);
            // With no selected element the action is disabled.
            if (selectedElement != null) {
                if (preWebViewEditorPaletteHandlerCheck(fComponentType,
                    (MFGraphEditor) getWorkbenchPart())) {
                    return UnitHelper
                        .canBeAdded(fComponentType, selectedElement);
                }
            }              
        }
        return false;
	}
	
	/*
     * Asks the palette handler contributors whether the given type is enabled in the editor.
     */
	static boolean preWebViewEditorPaletteHandlerCheck(ITopPluginType<?, ?, ?> type, final MFGraphEditor editor) {		
		// A null type or a null editor disables the type outright.
		if(type != null && editor != null) {		
			for(final IMFGenericUIContributor contributor : MFUIPlugin
					.getMFUIContributorsByType(IMFGenericUIContributor.class)) {
				try {
					// A contributor that doesn't adapt to the palette handler contributor
					// interface yields null and is skipped.
					AbstractCydeRexViewEditorPaletteHandler.ICydeRexViewEditorPaletteHandlerContributor c = 
						contributor
							.getAdapter(AbstractCydeRexViewEditorPaletteHandler.ICydeRexViewEditorPaletteHandlerContributor.class);

					if(type instanceof IComponentType) {
						if(c != null) {							
							if(!c.isComponentTypeEnabled((IComponentType)type, editor)) {
								return false;
							}
						}							
					} else if(type instanceof IEventType) {						
						if(c != null) {
							if(!c.isEventTypeEnabled((IEventType)type, editor)) {
								return false;
							}
						}							
					} else {
						// Any type that is neither a component type nor an event type is rejected
						// at the first contributor.
						return false;
					}
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}			
			}
			
			// True is returned when no contributor vetoed, which includes the case where there are
			// no contributors at all.
			return true;
		}			
		
		return false;
	}	
	
}
