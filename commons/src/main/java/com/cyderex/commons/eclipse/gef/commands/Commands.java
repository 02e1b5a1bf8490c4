package com.cyderex.commons.eclipse.gef.commands;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

public class Commands {

	protected Commands() {
	}

	/** The commands of the compound command, in order (the live list). */
	@SuppressWarnings("unchecked")
	public static List<Command> getCommands(CompoundCommand command) {
		return command.getCommands();
	}
}
