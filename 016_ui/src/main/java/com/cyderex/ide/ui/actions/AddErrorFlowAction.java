/*
 * Connection action that draws an error flow between two model elements, with its own label and
 * icon, and leaves the joinability decision to AddErrorFlowCommand.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddErrorFlowCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddErrorFlowAction extends AbstractAddParameterFlowAction
{
    public AddErrorFlowAction(IWorkbenchPart part)
    {
        super(part, "Error Flow");
        setText("Add Error Flow");
        setDescription(getText());
        setImageDescriptor(WebMLImages.ERROR_FLOW.getDescriptor());
    }

    @Override
    public boolean canJoin(IMFElement source, IMFElement target)
    {
        // The source is first narrowed by extractSource against IErrorFlow, and canConnect then
        // judges that narrowed source together with the raw target.
        return AddErrorFlowCommand.canConnect(
                AddErrorFlowCommand.extractSource(source, IErrorFlow.class),
                target, true);
    }

}
