/*
 * Base for commands that add service classes, roles and methods to a model root. execute hands the
 * shared redo/undo list, the debug info and the root element to the subclass's doExecute, then
 * ends the session. undo and redo replay that list. The static helpers build elements through the
 * webml model factory and record each insertion through Operations.addNode.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.core.IDataServiceMethodType;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Collection;
import java.util.Map;

public abstract class AbstractChangeServiceMethodsCommand extends SelectionCommand {

	private final RedoUndoOperations operations = new RedoUndoOperations();

	public AbstractChangeServiceMethodsCommand(IMFRootElement rootElement) {
		super("webml"); //$NON-NLS-1$
		// Set at construction so execute can read it back; a null root fails here rather than
		// later.
		setRootElement((IMFElement) Preconditions.checkNotNull(rootElement));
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

	/**
	 * No precondition is checked, so execution is always allowed.
	 */
	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public final void execute() {
		IMFRootElement rootElement = getRootElement();
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		doExecute(operations, debugInfo, rootElement);
		endOperationSession();
	}

	protected abstract void doExecute(final RedoUndoOperations operations, MFUpdater.MFUpdaterDebugInfo debugInfo,
			IMFRootElement rootElement);

	/**
	 * Returns false and adds nothing for a null or empty collection, true otherwise. Each method
	 * type yields one new method, added under the role.
	 */
	protected static boolean addMissingServiceMethods(IServiceRole sRole, Collection<IDataServiceMethodType> methods,
			RedoUndoOperations operations, IMFRootElement rootElement) {
		if (methods == null || methods.isEmpty()) {
			return false;
		}
		for (IDataServiceMethodType method : methods) {
			IServiceMethod sMethod = method.createServiceMethod();
			Operations.addNode(sMethod, sRole, null, false, operations, rootElement);
		}
		return true;
	}

	/**
	 * Creates one role per map entry, keyed by role id. Entries with null or empty method
	 * collections are logged and skipped, so no empty role is added.
	 */
	protected static void addMissingServiceRoles(IServiceClass sClass,
			Map<String, Collection<IDataServiceMethodType>> chosenMethodsByRoleId, RedoUndoOperations operations,
			IMFRootElement rootElement) {
		if (chosenMethodsByRoleId == null || chosenMethodsByRoleId.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Collection<IDataServiceMethodType>> entry : chosenMethodsByRoleId.entrySet()) {
			Collection<IDataServiceMethodType> methods = entry.getValue();
			if (methods == null || methods.isEmpty()) {
				Logs.logError("Unexpected no methods", WRUIPlugin.getDefault().getBundle()); //$NON-NLS-1$
				continue;
			}
			String roleId = entry.getKey();
			IServiceRole sRole = createServiceRole(roleId);
			// Methods are added to the role before the role is added to the class, so the role's
			// own insertion is recorded last.
			addMissingServiceMethods(sRole, methods, operations, rootElement);
			Operations.addNode(sRole, sClass, null, false, operations, rootElement);
		}
	}

	protected static IServiceClass createServiceClass(String dClassId) {
		// A null or empty id is rejected with an IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(dClassId));
		MFElement sClass = (MFElement) MFRegistry.getModelFactory("webml").createElement(IServiceClass.class); //$NON-NLS-1$
		sClass.setAttribute("class", dClassId); //$NON-NLS-1$
		return (IServiceClass) sClass;
	}

	protected static IServiceRole createServiceRole(String roleId) {
		MFElement sRole = (MFElement) MFRegistry.getModelFactory("webml").createElement(IServiceRole.class); //$NON-NLS-1$
		// A null or empty role id leaves the role attribute unset.
		if (!Strings.isNullOrEmpty(roleId)) {
			sRole.setAttribute("role", roleId); //$NON-NLS-1$
		}
		return (IServiceRole) sRole;
	}
}
