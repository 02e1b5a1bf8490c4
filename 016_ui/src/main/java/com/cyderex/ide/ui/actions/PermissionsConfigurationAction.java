/*
 * Configures which data service methods each role of a service class may use. The action works on
 * exactly one selected service class that has a domain class. It runs a configurator to collect
 * the chosen methods per role and applies them through an undoable command. The command diffs the
 * chosen methods against the existing service roles: it removes methods that are no longer chosen,
 * adds missing methods and roles, then post-updates the affected elements.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.actions.MFSelectionAction;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.IDataServiceMethodType;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AbstractChangeServiceMethodsCommand;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Helper action to associate data service methods to the roles of a service
 * class. 
 */
public final class PermissionsConfigurationAction extends MFSelectionAction {

    public static final String LABEL = "Configure Service";

    public static final IMFImageProvider IMAGE_PROVIDER = WebMLImages.PERMISSIONS_CONFIGURATION;

    /**
     * Builds the action for the specified part
     * 
     * @param part
     */
    public PermissionsConfigurationAction(MFGraphEditor part) {
        super(part);
        setText(LABEL + "...");
        setToolTipText(getText());
        setImageDescriptor(IMAGE_PROVIDER.getDescriptor());
    }

    /**
     * Sets the serviceClass to configure
     * 
     * @param sClass
     */
    public void setServiceClass(IServiceClass sClass) {
        super.setSelection(new StructuredSelection(sClass));
    }

    /**
     * @return the current serviceClass
     */
    private IServiceClass getServiceClass() {
        // Returns a class only when exactly one model element is selected and it is a service
        // class; any other selection gives null.
        List<IMFElement> elems = SelectionHelper.getModelElements(getSelection(), true);

        if (elems == null || elems.size() != 1) {
            return null;
        } else {
            IMFElement element = elems.iterator().next();
            if (element instanceof IServiceClass) {
                return (IServiceClass) element;
            }
        }
        return null;
    }

    @Override
    protected boolean calculateEnabled() {
        IServiceClass sClass = getServiceClass();
        // Enabled only for a service class that has a domain class.
        if (sClass == null) {
            return false;
        } else if (sClass.getDomainClass() != null) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {

        IServiceClass sClass = getServiceClass();
        PermissionsConfigurator.Result result = PermissionsConfigurator.run(sClass);
        
        // A null result from the configurator ends the action without changing the model.
        if (result == null) {
            return;
        }
        
        Command command = new _Command(result, sClass);
        MFEditorHelper.executeCommand(sClass, command);
    }
    
	/**
	 * Rewrites the service roles and methods of one service class to match a configurator result,
	 * recording every change in the given operation list.
	 */
	private static final class _Command extends AbstractChangeServiceMethodsCommand {
	
		private final PermissionsConfigurator.Result fResult;

		private final IServiceClass fServiceClass;
		
		public _Command(PermissionsConfigurator.Result result, IServiceClass sClass) {
			super(sClass.getRootElement());
			fResult = Preconditions.checkNotNull(result);
			fServiceClass = Preconditions.checkNotNull(sClass);
		}

		@Override
		public boolean canExecute() {
			return true;
		}

		@Override
		protected void doExecute(RedoUndoOperations operations, MFUpdater.MFUpdaterDebugInfo debugInfo, IMFRootElement rootElement) {
			
			Set<IServiceRole> elementsToPostUpdate = Sets.newHashSet();
			Map<String, Collection<IDataServiceMethodType>> chosenMethodsByRoleId = Maps.newHashMap();

			// Collect the chosen methods by role id
			for (PermissionsConfigurator.Result.RoleInfo roleInfo : fResult.getServiceClassInfoByDomainClassId()) {
				Collection<IDataServiceMethodType> chosenMethods = roleInfo.getChosenMethods();
				if (chosenMethods == null || chosenMethods.isEmpty()) {
					Logs.logError("Unexpected no methods", WRUIPlugin.getDefault().getBundle());
					continue;
				}
				String roleId = roleInfo.getRoleId();
				// The "$Auth.User$" role is keyed under the empty id. If both "$Auth.User$" and ""
				// appear in the result, the later one is logged as a duplicate and skipped, so the
				// first entry wins.
				if ("$Auth.User$".equals(roleId)) {
					roleId = "";
				}
				if (chosenMethodsByRoleId.containsKey(roleId)) {
					Logs.logError("Role id " + roleId + " already used", WRUIPlugin.getDefault().getBundle());
					continue;
				}
				// The chosen methods are copied into a fresh set because the loop below removes
				// entries from it.
				chosenMethodsByRoleId.put(roleId, Sets.newHashSet(chosenMethods));
			}
			
			// Manage existing service roles
			for (IServiceRole sRole : fServiceClass.getServiceRoleList()) {
				elementsToPostUpdate.add(sRole);
				// Removing the role from the map leaves only roles without an existing service
				// role for addMissingServiceRoles. A role not in the map gets null, so all of its
				// methods are removed.
				Collection<IDataServiceMethodType> methods = chosenMethodsByRoleId.remove(sRole.getRoleId());
				
				// Remove unused service methods
				for (IServiceMethod sMethod : sRole.getServiceMethodList()) {
					IDataServiceMethodType method = sMethod.getMethod();
					// Each matched method is removed from the chosen set, so the set ends up
					// holding only the methods still to add. E.g. existing {A,B} with chosen {B,C}
					// removes A, keeps B and leaves {C}.
					if (methods == null || !methods.remove(method)) {
						Operations.removeNode(sMethod, operations, rootElement);
					}
				}
				
				// Add missing service methods
				addMissingServiceMethods(sRole, methods, operations, rootElement);
			}
			
			// Add missing service roles
			addMissingServiceRoles(fServiceClass, chosenMethodsByRoleId, operations, rootElement);
			
			// Post-update the UserServices container and the touched service roles
			MFUpdater updater = getRootElement().getModelUpdater();
			updater.prepareToPostUpdate(fServiceClass.getWebProject().getDomainModel().getUserServices(), getClass(), debugInfo);
			for (IServiceRole sRole : elementsToPostUpdate) {
				updater.prepareToPostUpdate(sRole, getClass(), debugInfo);
			}
			// The operations from the post-update are appended to the same list as the edits
			// above.
			RedoUndoOperations postOperations = updater.update(false);
			operations.addAll(postOperations);
		}
	}
}
