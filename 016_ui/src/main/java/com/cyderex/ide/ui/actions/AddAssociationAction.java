/*
 * Connection action that creates an association between domain classes. Enablement combines the
 * inherited check with AddAssociationCommand.canStart for the selected element. The source of the
 * new connection is the class that the command derives from the selection.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddAssociationCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddAssociationAction extends AbstractConnectionAction {

	public AddAssociationAction(IWorkbenchPart part) {
		super(part, "Association");
		setText("Add Association");
		setDescription(getText());
		setImageDescriptor(WebMLImages.ASSOCIATION.getDescriptor());
	}
	
	@Override
	protected final boolean calculateEnabled() {
		if (!super.calculateEnabled()) {
			return false;
		}
        return AddAssociationCommand.canStart(SelectionHelper.getModelElement(
                getSelection(), true));
	}

    @Override
	protected IMFElement retrieveSelectedSourceElement() {
        return AddAssociationCommand.getSourceClass(SelectionHelper
                .getModelElement(getSelection(), true));
    }
    
    /**
     * Only a domain class can be joined to a domain class; any other pair, including one with a
     * null end, is refused.
     */
    @Override
    public boolean canJoin(IMFElement source, IMFElement target) {
    	if (source instanceof IDomainClass && target instanceof IDomainClass) {
    		return true;
    	}
    	return false;
    }
}
