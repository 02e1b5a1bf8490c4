/*
 * Base for actions that add an event element. The constructor builds a command instance only to
 * learn its public event type. From that type's generic label it derives the action id, text,
 * description, tooltip and image, so each command class gets a matching menu entry.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.ui.commands.AbstractAddEventCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractAddEventAction
	extends AddGenericElementAction
{

	public AbstractAddEventAction(IWorkbenchPart part,
			Class<? extends AbstractAddEventCommand> cl) {
		super(part, cl);
		
		AbstractAddEventCommand<?> cmd = (AbstractAddEventCommand<?>) createSelectionCommand(cl);
		Class<? extends IEvent<?>> publicType = cmd.getPublicType();
		String publicTypeLabel = WebMLElementLabelProvider.getGenericText(publicType);
		// The id is the simple class name, a dot and the label, for example
		// AbstractAddEventAction.<label>. Two command classes whose types share a label produce
		// the same id.
		setId(AbstractAddEventAction.class.getSimpleName() + "." + publicTypeLabel);
		setText(publicTypeLabel);
		setDescription("Add " + publicTypeLabel);
		setToolTipText(getDescription());
		setImageDescriptor(WebMLElementLabelProvider.INSTANCE.getImageDescriptorByPublicType((Class) publicType));
	}
	
	/**
	 * Final, so every subclass builds its command through AbstractAddEventCommand's factory with
	 * false as the flag.
	 */
	protected final AbstractAddEventCommand<?> createSelectionCommand(Class<? extends SelectionCommand> commandClass) {
		return AbstractAddEventCommand.createAddEventCommand(commandClass, false);
	}

}
