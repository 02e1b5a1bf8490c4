/*
 * Tomcat action that schedules a RESTART job once a valid home is found.
 */
package com.cyderex.ide.deploy.ui.tomcat.actions;

import com.cyderex.ide.deploy.core.jobs.TomcatRunnerJob.Command;

public class RestartTomcatAction extends AbstractTomcatAction {

    @Override
    protected Command getCommand() {
        return Command.RESTART;
    }

}
