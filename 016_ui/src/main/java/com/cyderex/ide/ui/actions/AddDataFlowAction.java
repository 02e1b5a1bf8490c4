/*
 * Draws data flows between model elements using the parameter-flow base action, set up with the
 * "Data Flow" label, icon and text; this class only decides whether two elements may be joined.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddDataFlowCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddDataFlowAction extends AbstractAddParameterFlowAction {
	
	public AddDataFlowAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart,"Data Flow");
		this.setText("Add Data Flow");
		this.setDescription(getText());
		this.setImageDescriptor(WebMLImages.DATA_FLOW.getDescriptor());
	}
	
	public boolean canJoin(IMFElement source, IMFElement target) {
		// The source is first resolved to its data-flow source through extractSource, and
		// canConnect then checks it against the target.
		return AddDataFlowCommand.canConnect(AddDataFlowCommand.extractSource(source, IDataFlow.class),target,true);
	}
}
