/*
 * Supplies the abstract parent with a connection command. It tries the success-flow add command
 * first and then the error-flow one, building each by reflection with this command's model id. A
 * class that fails to build is logged and skipped, so the first one that builds is used.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import java.lang.reflect.Constructor;

public final class ChainContributorCommand extends
        AbstractChainContributorCommand {

    private static final Class<?>[] CMDS = new Class<?>[] {
            AddSuccessFlowCommand.class, AddErrorFlowCommand.class };

    public ChainContributorCommand(String modelId) {
        super(modelId);
    }

    @Override
    protected AbstractAddParameterFlowCommand<?, ?, ?> retrieveConnectionCommand() {
        AbstractAddParameterFlowCommand<?, ?, ?> cmd = null;
        // A command that builds is returned at once; null comes back only when both classes fail.
        for (Class<?> clazz : CMDS) {
            cmd = retrieveConnectionCommand(clazz);
            if (cmd != null) {
                return cmd;
            }
        }
        return cmd;
    }

    /**
     * Needs a public constructor taking the model id string. Any exception, including the cast, is
     * logged against the UI plug-in bundle and turned into null.
     */
    private AbstractAddParameterFlowCommand<?, ?, ?> retrieveConnectionCommand(
            Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getConstructor(String.class);
            return (AbstractAddParameterFlowCommand<?, ?, ?>) constructor
                    .newInstance(getModelId());
        } catch (Exception exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
            return null;
        }
    }

}
