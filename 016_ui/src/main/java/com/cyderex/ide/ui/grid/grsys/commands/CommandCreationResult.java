package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;

import org.eclipse.gef.commands.Command;

/**
 * Result of a command creation, holding the {@link Command} together with
 * the {@link Type} of the result.
 * 
 */
public final class CommandCreationResult {

	/**
	 * Used to specify the type of a {@link CommandCreationResult}.
	 */
	public static enum Type {

		/**
		 * Should imply that
		 * {@link CommandCreationResult#command} is not null and
		 * {@link Command#canExecute()} returns true.
		 */
		OK,
		
		/**
		 * Should imply that
		 * {@link CommandCreationResult#command} is null or
		 * {@link Command#canExecute()} returns false and
		 * visual feedback should be shown.
		 */
		KO_AND_SHOW_FEEDBACK,
		
		/**
		 * Should imply that
		 * {@link CommandCreationResult#command} is null or
		 * {@link Command#canExecute()} returns false and
		 * visual feedback should not be shown.
		 */
		KO_AND_HIDE_FEEDBACK;
	}
	
	/**
	 * Shared results with no command. Every failed creation returns one of these instead of a new
	 * instance.
	 */
	public static final CommandCreationResult DEFAULT_HIDE_FEEDBACK = new CommandCreationResult(null, Type.KO_AND_HIDE_FEEDBACK);
	public static final CommandCreationResult DEFAULT_SHOW_FEEDBACK = new CommandCreationResult(null, Type.KO_AND_SHOW_FEEDBACK);
	
	/**
	 * A null command means hide feedback. A command that cannot execute is dropped and the result
	 * asks to show feedback. Only OK results carry a command.
	 */
	public static final CommandCreationResult get(Command command) {
		if (command == null) {
			return getDefaults(Type.KO_AND_HIDE_FEEDBACK);
		}
		
		if (command.canExecute()) {
			return new CommandCreationResult(command, Type.OK);
		}
		
		// Command is not null & canExecute() returned false
		return getDefaults(Type.KO_AND_SHOW_FEEDBACK);
	}
	
	private static final CommandCreationResult getDefaults(Type type) {
		if (type == Type.KO_AND_HIDE_FEEDBACK) {
			return DEFAULT_HIDE_FEEDBACK;
		} else if (type == Type.KO_AND_SHOW_FEEDBACK) {
			return DEFAULT_SHOW_FEEDBACK;
		} else {
			// Reached only for OK, which get never passes here.
			throw new RuntimeException("Unexpected type " + type);
		}
	}
	
	/**
	 * The {@link Command} whose {@link Command#canExecute()} result we're returning.
	 */
	public final Command command;
	
	/**
	 * As {@link #command} could be null, we need some more information
	 * to know if the user should see a visual feedback or not.
	 * 
	 * @see CommandCreationResult.Type#KO_AND_SHOW_FEEDBACK
	 * @see CommandCreationResult.Type#KO_AND_HIDE_FEEDBACK
	 */
	public final Type type;
	
	private CommandCreationResult(Command command, Type type) {
		super();
		this.command = command;
		this.type = type;
		
		// Runs after assignment; a null type throws, so no instance escapes without a type.
		Preconditions.checkNotNull(type);
	}
	
	private String computeAsString() {
		return CommandCreationResult.class.getSimpleName() + ": " + command;
	}
	
	private String asString;
	
	@Override
	public String toString() {
		// Built lazily on first call. The command's text is frozen at that moment.
		if (asString == null) {
			asString = computeAsString();
		}
		
		if (asString == null) {
			asString = super.toString();
		}
		
		return asString;
	}
}
