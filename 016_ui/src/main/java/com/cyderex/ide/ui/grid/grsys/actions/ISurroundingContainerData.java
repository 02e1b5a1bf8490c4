/*
 * Supplies a surrounding command of type C, built on request by buildCommand.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.cyderex.ide.ui.grid.grsys.commands.GrSysSurroudingCommand;

public interface ISurroundingContainerData<C extends GrSysSurroudingCommand> {

    public abstract C buildCommand();
}
