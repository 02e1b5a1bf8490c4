/*
 * Adds a new attribute to a domain class that is selected directly or reached through one of its
 * attributes. Enablement rejects every other element and every part of the system model. run
 * executes an AddAttributeCommand on the editor's command stack, so the addition can be undone.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddAttributeCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public final class AddAttributeAction extends LazySelectionAction {

	public AddAttributeAction(IWorkbenchPart part) {
		super(part);
		setText("Add Attribute");
		setDescription(getText());
		setImageDescriptor(WebMLImages.ATTRIBUTE.getDescriptor());
	}

	@Override
	protected final boolean calculateEnabled() {
        IMFElement element = SelectionHelper.getModelElement(getSelection(),
                true);
        // Accepting an attribute lets the user add to its class without first selecting the class.
        if (!(element instanceof IDomainClass) && !(element instanceof IAttribute)) {
            return false;
        }
        // Elements that belong to the system model keep the action disabled.
        if (DomainModelHelper.isSystemModelPart(element)) {
        	return false;
        }
        return true;
    }

    @Override
    public void run() {
    	IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
    	IDomainClass dClass = null;
    	if (model instanceof IDomainClass) {
    		dClass = (IDomainClass)model;
    	} else {
    		// The enablement check has already limited the selection to these two types, so here
    		// the element is an attribute and its parent element is taken as the domain class.
    		dClass = (IDomainClass) model.getParentElement();
    	}
    	if (dClass != null) {
	    	AddAttributeCommand cmd = new AddAttributeCommand(dClass);
	        // The command is bound to the editor, so the workbench part must be a graph editor.
	        cmd.setEditor((MFGraphEditor) getWorkbenchPart());
	        CommandStack cs = getWorkbenchPart().getAdapter(CommandStack.class);
	        cs.execute(cmd);
    	}
    }
}
