/*
 * Runs the workbench's new-wizard command through the intro site's services. The wizard id taken
 * from the action's properties is bound to the command's matching parameter, and the handler
 * service executes the result. Any failure from the command framework ends the action silently,
 * with no message shown.
 */
package com.cyderex.ide.ui.samples.actions;

import java.util.Properties;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * Intro action that opens the new wizard identified by the
 * {@code newWizardId} parameter.
 */
public class RunNewWizardAction implements IIntroAction {

	public void run(IIntroSite site, Properties params) {
		ICommandService commandService = site.getService(ICommandService.class);
		IHandlerService handlerService= site.getService(IHandlerService.class);

		// Only fetches a command handle; if the command is not defined, the failure surfaces later
		// as the NotDefinedException from getParameter.
		Command command= commandService.getCommand("org.eclipse.ui.newWizard");

		String wizardId = params.getProperty("newWizardId");
		//set parameter
		try {
			IParameter wizardIdParm= command.getParameter("newWizardId");
			Parameterization parm = new Parameterization(wizardIdParm, wizardId);
			// The array holds only this one parameterization, so the wizard id is the single value
			// passed to the command.
			ParameterizedCommand parmCommand = new ParameterizedCommand(command, new Parameterization[] {parm});
			//execute
			handlerService.executeCommand(parmCommand, null);
		} catch (NotDefinedException e) {
			// ignored
		} catch (ExecutionException e) {
			// ignored
		} catch (NotEnabledException e) {
			// ignored
		} catch (NotHandledException e) {
			// ignored
		}

	}

}
