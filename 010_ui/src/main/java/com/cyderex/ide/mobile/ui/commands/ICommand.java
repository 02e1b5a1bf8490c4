package com.cyderex.ide.mobile.ui.commands;

/**
 * A command that can be executed, undone and redone.
 */
public interface ICommand {

    /**
     * Execute the recipe for the first time
     */
    public void execute();

    /**
     * undo
     */
    public void undo();

    /**
     * redo, this method is called to consume again a recipe that was cooked
     * before and then undone
     */
    public void redo();

    /**
     * this method will be called when the program do not need the recipe
     * anymore, i.e. recipe history has been wiped or the recipe itself has been
     * undone and a new recipe has been added. This method is the right place to
     * notify the interested business entities the recipe chef don't need them
     * anymore.
     */
    public void dispose();

}
