package com.cyderex.commons.eclipse.core.resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProjectDescription;

/** Edits the build specification of a project description; the caller sets the description back. */
public final class ProjectBuilders {

	private ProjectBuilders() {
	}

	public static boolean isBuilderPresent(IProjectDescription description, String builderId) {
		for (ICommand command : description.getBuildSpec()) {
			if (builderId.equals(command.getBuilderName())) {
				return true;
			}
		}
		return false;
	}

	/** Appends the builder to the build spec unless it is there; returns whether it was added. */
	public static boolean addBuilder(IProjectDescription description, String builderId) {
		if (isBuilderPresent(description, builderId)) {
			return false;
		}
		ICommand[] commands = description.getBuildSpec();
		ICommand command = description.newCommand();
		command.setBuilderName(builderId);
		ICommand[] newCommands = Arrays.copyOf(commands, commands.length + 1);
		newCommands[commands.length] = command;
		description.setBuildSpec(newCommands);
		return true;
	}

	/** Removes the builder from the build spec; returns whether it was there. */
	public static boolean removeBuilder(IProjectDescription description, String builderId) {
		List<ICommand> commands = new ArrayList<>();
		boolean removed = false;
		for (ICommand command : description.getBuildSpec()) {
			if (builderId.equals(command.getBuilderName())) {
				removed = true;
			} else {
				commands.add(command);
			}
		}
		if (removed) {
			description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		}
		return removed;
	}
}
