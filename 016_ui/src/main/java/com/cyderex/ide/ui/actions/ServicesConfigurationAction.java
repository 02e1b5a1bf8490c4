/*
 * Lets the user configure data services: the action is enabled only when exactly one IDataServices
 * element is selected. When run, it opens ServicesConfigurator and, if that returns a Result,
 * executes a _Command. The command reconciles the model with the chosen methods for each domain
 * class and role: it removes unchosen methods, adds missing methods, roles and service classes,
 * and may set the database. It then runs the model updater and appends the resulting operations,
 * so undo and redo cover the whole change.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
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
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.ServicesConfigurator.Result;
import com.cyderex.ide.ui.commands.AbstractChangeServiceMethodsCommand;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.StructuredSelection;

public final class ServicesConfigurationAction extends MFSelectionAction {
	public static final String LABEL = "Configure Services";
	public static final IMFImageProvider IMAGE_PROVIDER = WebMLImages.SERVICES_CONFIGURATION;

	/**
	 * Command that applies a configurator Result to one IDataServices element; all its model edits
	 * go through the passed RedoUndoOperations.
	 */
	private static final class _Command extends AbstractChangeServiceMethodsCommand {
		private final Result fResult;
		private final IDataServices fDataServices;

		public _Command(Result result, IDataServices dataServices) {
			super(dataServices.getRootElement());
			fResult = Preconditions.checkNotNull(result);
			fDataServices = Preconditions.checkNotNull(dataServices);
		}

		@Override
		public boolean canExecute() {
			return true;
		}

		@Override
		protected void doExecute(RedoUndoOperations operations,
				MFUpdater.MFUpdaterDebugInfo debugInfo, IMFRootElement rootElement) {
			// Copies the map because entries are removed while matching; whatever is left after
			// the first loop belongs to domain classes that have no service class yet.
			Map<String, Result.ServiceClassInfo> serviceClassInfoByDomainClassId = Maps
					.newHashMap(fResult.getServiceClassInfoByDomainClassId());
			final Set<IMFElement> elementsToPostUpdate = Sets.newHashSet();
			for (IServiceClass sClass : fDataServices.getServiceClassList()) {
				final String dClassId = sClass.getDomainClassId();
				final Result.ServiceClassInfo serviceClassInfo = serviceClassInfoByDomainClassId
						.remove(dClassId);
				final Map<String, Collection<IDataServiceMethodType>> chosenMethodsByRoleId;
				// With no info for an existing class, every role gets an empty chosen set, so all
				// of its existing methods are removed.
				if (serviceClassInfo == null) {
					chosenMethodsByRoleId = Maps.newHashMap();
				} else {
					chosenMethodsByRoleId = Maps.newHashMap(serviceClassInfo
							.getChosenMethodsByRoleId());
				}
				for (IServiceRole sRole : sClass.getServiceRoleList()) {
					boolean changed = false;
					// Removing the entry marks the role as handled; roles still left in the map
					// after this loop are created by addMissingServiceRoles.
					Collection<IDataServiceMethodType> methods = chosenMethodsByRoleId
							.remove(sRole.getRoleId());
					if (methods == null) {
						methods = Sets.newHashSet();
					} else {
						// Copies the set so the removals below never alter the Result's own
						// collections.
						methods = Sets.newHashSet(methods);
					}
					for (IServiceMethod sMethod : sRole.getServiceMethodList()) {
						IDataServiceMethodType method = sMethod.getMethod();
						// A method still chosen is taken out of the set and kept, and an unchosen
						// one is removed from the model. With chosen {A,B} and existing {A,C}, C
						// is removed and B is left for adding.
						if (!methods.remove(method)) {
							changed |= Operations.removeNode(sMethod,
									operations, rootElement);
						}
					}
					changed |= addMissingServiceMethods(sRole, methods,
							operations, rootElement);
					if (changed || "".equals("")) {
						elementsToPostUpdate.add(sRole);
					}
				}
				addMissingServiceRoles(sClass, chosenMethodsByRoleId,
						operations, rootElement);
			}
			boolean createdNewServiceClasses = false;
			// These are the domain classes the configurator chose methods for but that had no
			// service class.
			for (Result.ServiceClassInfo serviceClassInfo : serviceClassInfoByDomainClassId
					.values()) {
				final Map<String, Collection<IDataServiceMethodType>> chosenMethodsByRoleId = serviceClassInfo
						.getChosenMethodsByRoleId();
				// A new class with no chosen methods is logged and skipped rather than created
				// empty.
				if (chosenMethodsByRoleId == null
						|| chosenMethodsByRoleId.isEmpty()) {
					Logs.logError("Unexpected no methods", WRUIPlugin.getDefault()
							.getBundle());
					continue;
				}
				final IServiceClass sClass = createServiceClass(serviceClassInfo
						.getDomainClassId());
				// Roles are filled in before the new class is attached to the data services by
				// addNode.
				addMissingServiceRoles(sClass, chosenMethodsByRoleId,
						operations, rootElement);
				Operations.addNode(sClass, fDataServices, null, false,
						operations, rootElement);
				createdNewServiceClasses = true;
			}
			final String dbId = fDataServices
					.valueOf("@db:dataServicesDatabase");
			// A database is assigned only when none is set and at least one service class was
			// created in this run.
			if (Strings.isNullOrEmpty(dbId) && createdNewServiceClasses) {
				List<IDatabase> dbList = fDataServices.getWebProject()
						.getDomainModel().getDatabaseList();
				// The database is filled in only when exactly one exists; with zero or several,
				// the attribute stays unset.
				if (dbList.size() == 1) {
					Operations.changeAttributeValue(fDataServices,
							"db:dataServicesDatabase",
							dbList.iterator().next()
									.valueOf("@id"),
							operations, rootElement);
				}
			}
			// Queues the data services, the user services and every affected role and domain class
			// for the model updater, whose post-update operations are then appended to this
			// command's operations.
			MFUpdater updater = getRootElement().getModelUpdater();
			updater.prepareToPostUpdate(fDataServices, this.getClass(),
					debugInfo);
			updater.prepareToPostUpdate(fDataServices.getWebProject()
					.getDomainModel().getUserServices(), this.getClass(),
					debugInfo);
			// Includes the domain classes of newly created service classes, since the list is read
			// after the additions.
			for (IServiceClass sClass : fDataServices.getServiceClassList()) {
				elementsToPostUpdate.add(sClass.getDomainClass());
			}
			updater.prepareToPostUpdate(elementsToPostUpdate, this.getClass(),
					debugInfo);
			RedoUndoOperations postOperations = updater.update(false);
			operations.addAll(postOperations);
		}

	}

	public ServicesConfigurationAction(MFGraphEditor part) {
		super(part);
		setText(LABEL + "...");
		setToolTipText(getText());
		setImageDescriptor(IMAGE_PROVIDER.getDescriptor());
	}

	/**
	 * Replaces the selection with this single element, which getDataServices and calculateEnabled
	 * then read.
	 */
	public void setDataServices(IDataServices dataServices) {
		setSelection(new StructuredSelection(dataServices));
	}

	/**
	 * Returns null unless the selection holds exactly one model element and that element is an
	 * IDataServices.
	 */
	private IDataServices getDataServices() {
		final List<IMFElement> elems = SelectionHelper.getModelElements(
				getSelection(), true);
		if (elems == null || elems.size() != 1) {
			return null;
		}
		final IMFElement element = elems.iterator().next();
		if (element instanceof IDataServices) {
			return (IDataServices) element;
		}
		return null;
	}

	@Override
	protected boolean calculateEnabled() {
		if (getDataServices() != null) {
			return true;
		}
		return false;
	}

	@Override
	public void run() {
		try {
			final IDataServices dataServices = getDataServices();
			final Result result = ServicesConfigurator.run(dataServices);
			// A null result ends the run with no command executed.
			if (result == null) {
				return;
			}
			final Command command = new _Command(result, dataServices);
			MFEditorHelper.executeCommand(dataServices, command);
		} catch (Exception exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

}
