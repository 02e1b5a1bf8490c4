/*
 * Add action for success flows that sets its label, description and icon, and decides whether a
 * module element may be joined to a target.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddSuccessFlowCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddSuccessFlowAction extends AbstractAddParameterFlowAction {

	public AddSuccessFlowAction(IWorkbenchPart part) {
		super( part , "Success Flow");
		setText( "Add Success Flow" );
		setDescription( getText() );
		setImageDescriptor( WebMLImages.SUCCESS_FLOW.getDescriptor() );
	}


	@Override
	public boolean canJoin( IMFElement moduleElement, IMFElement targetElement ) {
		// Extracts the ISuccessFlow source of the module element, then lets AddSuccessFlowCommand
		// decide whether it can connect to the target.
		IMFElement flow = AddSuccessFlowCommand.extractSource( moduleElement, ISuccessFlow.class );
		return AddSuccessFlowCommand.canConnect( flow, targetElement, true );
	}

}
