/*
 * Lets the user choose which service operations a user-services element holds, enabled only when
 * exactly one such element with a user domain class is selected. Running the action asks the
 * configurator for the wanted operation types. It then applies the difference as an editor command
 * that removes deselected operations, creates missing ones and runs the model updater. Every
 * change, updater follow-ups included, is recorded so undo and redo replay it.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.actions.MFSelectionAction;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;

import java.util.Collection;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.StructuredSelection;

public final class ConfigureUserServicesAction extends MFSelectionAction {
	public static final String LABEL = "Configure Services";
	public static final IMFImageProvider IMAGE_PROVIDER = WebMLImages.CONFIGURE_USER_SERVICES;

	public ConfigureUserServicesAction(MFGraphEditor part) {
		super(part);
		setText(LABEL + "...");
		setToolTipText(getText());
		setImageDescriptor(IMAGE_PROVIDER.getDescriptor());
	}

	/**
	 * Replaces the action's selection so a caller can target a specific element; getUserServices
	 * and calculateEnabled read it back from there.
	 */
	public void setUserServices(IUserServices userServices) {
		setSelection(new StructuredSelection(userServices));
	}

	private IUserServices getUserServices() {
		// The selection must resolve to exactly one model element, and that element must itself be
		// the user-services node, otherwise null is returned.
		List<IMFElement> elems = SelectionHelper.getModelElements(getSelection(), true);
		if (elems != null && elems.size() == 1) {
			IMFElement element = elems.iterator().next();
			if (element instanceof IUserServices) {
				return (IUserServices) element;
			}
			return null;
		}
		return null;
	}

	@Override
	protected boolean calculateEnabled() {
		IUserServices userServices = getUserServices();
		if (userServices == null) {
			return false;
		}
		// A user-services element without a user domain class is not configurable.
		if (getUserServices().getUserDomainClass() == null) {
			return false;
		}
		return true;
	}

	static public String getCurrentServicesAsLabel(IUserServices userServices) {
		return UserServicesConfigurator.getCurrentServicesAsLabel(userServices);
	}

	@Override
	public void run() {
		try {
			IUserServices userServices = getUserServices();
			// A null result leaves the model untouched, since no command is built.
			UserServicesConfigurator.Result result = UserServicesConfigurator.run(userServices);
			if (result == null) {
				return;
			}
			Command command = new ConfigureServicesCommand(result, userServices);
			MFEditorHelper.executeCommand(userServices, command);
		} catch (Exception e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
	}

	private static final class ConfigureServicesCommand extends SelectionCommand {
		/**
		 * Collects the operations performed by execute and the updater, and undo and redo replay
		 * them instead of recomputing anything from fResult.
		 */
		private final RedoUndoOperations operations = new RedoUndoOperations();
		private final UserServicesConfigurator.Result fResult;
		private final IUserServices fUserServices;

		public ConfigureServicesCommand(UserServicesConfigurator.Result result, IUserServices userServices) {
			super("webml");
			fUserServices = Preconditions.checkNotNull(userServices);
			setRootElement((IMFElement) Preconditions.checkNotNull(userServices.getRootElement()));
			fResult = Preconditions.checkNotNull(result);
		}

		@Override
		public boolean canExecute() {
			return true;
		}

		@Override
		public final void undo() {
			operations.executeUndoOperations();
			endOperationSession();
		}

		@Override
		public final void redo() {
			operations.executeRedoOperations();
			endOperationSession();
		}

		@Override
		public final void execute() {
			IMFRootElement rootElement = getRootElement();

			MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
			// Worked example: the existing operations have types A and B, and the result is {B,
			// C}. A is not in the set, so A is removed; B is taken out of the set and kept; the
			// next loop then creates only C.
			Collection<IUserServiceOperation.Type> types = Sets.newHashSet(fResult.getOperationTypes());
			// drop operations no longer selected, keeping only the types still to be created
			for (IUserServiceOperation op : fUserServices.getUserServiceOperationList()) {
				IUserServiceOperation.Type type = op.getType();
				if (!types.remove(type)) {
					Operations.removeNode(op, operations, rootElement);
				}
			}
			for (IUserServiceOperation.Type type : types) {
				// Each new operation gets only its type code attribute before it is added under
				// fUserServices.
				MFElement op = (MFElement) MFRegistry.getModelFactory("webml").createElement(IUserServiceOperation.class);
				op.setAttribute("type", type.code);
				Operations.addNode(op, fUserServices, null, false, operations, rootElement);
			}

			// The updater runs after the structural changes, and its returned operations are
			// appended so that undo also reverts these follow-up updates.
			MFUpdater updater = getRootElement().getModelUpdater();
			updater.prepareToPostUpdate(fUserServices.getUserServiceOperationList(), getClass(), debugInfo);
			RedoUndoOperations postOperations = updater.update(false);
			operations.addAll(postOperations);
			endOperationSession();
		}
	}
}
