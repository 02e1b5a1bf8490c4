/*
 * Connection action that draws a navigation flow between two model elements, with its own label
 * and icon. AddNavigationFlowCommand decides whether the two may be joined.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddNavigationFlowCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddNavigationFlowAction extends AbstractAddParameterFlowAction
{
    public AddNavigationFlowAction(IWorkbenchPart part)
    {
        super(part, "Navigation Flow");
        setText("Add Navigation Flow");
        setDescription(getText());
        setImageDescriptor(WebMLImages.NAVIGATION_FLOW.getDescriptor());
    }

    @Override
    public boolean canJoin(IMFElement source, IMFElement target)
    {
        // The source is first narrowed by extractSource against INavigationFlow, and canConnect
        // receives that narrowed source together with the raw target.
        return AddNavigationFlowCommand.canConnect(AddNavigationFlowCommand
                .extractSource(source, INavigationFlow.class), target, true);
    }

}
