/*
 * Marks the selected synchronization nodes with one operation (import, export or remove) and pulls
 * in the related nodes that must share it. run shows a busy cursor and executes a progress
 * runnable in the wizard container. The runnable sends each selected node through processElement,
 * which dispatches by node type. For REMOVE it gathers references (nodes that depend on the
 * target) and asks whether to remove them too. For other operations it gathers dependencies, asks
 * to include them, or reports model elements that need manual mapping. Every accepted node becomes
 * a SetOperationCommand inside one composite command run by the command manager. setAction and
 * setNodes must be called before each run, and nodes is cleared afterwards.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncException;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.ModelValidator.ValidationException;
import com.cyderex.ide.ui.dbsync.commands.CommandManager;
import com.cyderex.ide.ui.dbsync.commands.CompositeCommand;
import com.cyderex.ide.ui.dbsync.commands.SetOperationCommand;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.EntityPackage;
import com.cyderex.ide.ui.dbsync.model.Generalization;
import com.cyderex.ide.ui.dbsync.model.Relationship;
import com.cyderex.ide.ui.dbsync.model.RelationshipRole;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * The SetOperationAction class contains the complete logic to mark an element
 * for sync. Each element has a checking procedure and dependency management to
 * avoid any broken dependency between logical and physical resource.
 */
public class SetOperationAction extends Action {
	// Command manager of this synchronization
	private final CommandManager commandManager;
	/**
	 * Supplies the command manager, the sync model, the database, the shell and the runnable
	 * container used throughout.
	 */
	private final SynchronizationPage page;
	/**
	 * Consulted only in updateAction and only for operations other than REMOVE.
	 */
	private final ModelValidator validator;

	// Elements list (with dependencies and/or references)
	private final Set<SyncNode> derivedElements;
	/**
	 * Operation being applied, read by nearly every helper; it must be set through setAction
	 * before run or the helpers fail on null.
	 */
	private Constants.Operation action;
	/**
	 * Current selection, held by reference from setNodes. checkProcessed and getReferences read
	 * it, so they only work while a run is in progress; _run resets it to null at the end.
	 */
	private Set<SyncNode> nodes;

	/**
	 * Create a new instance.
	 * 
	 * @param page
	 * @param validator
	 */
	public SetOperationAction(final SynchronizationPage page,
			final ModelValidator validator) {
		this.page = page;
		this.commandManager = page.getCommandManager();
		this.validator = validator;
		derivedElements = new HashSet<SyncNode>();
		// Derived nodes are collected once here from the page model. Nodes added to the model
		// after construction are never scanned by getReferences.
		for (SyncNode node : page.getModel().getAllNodes()) {
			if (SyncNode.isDerived(node)) {
				derivedElements.add(node);
			}
		}
	}

	/**
	 * Set sync operation on current selection
	 */
	@Override
	public void run() {
		// showWhile runs _run synchronously on the calling thread and shows a busy cursor until it
		// returns.
		BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
			public void run() {
				_run();
			}
		});
	}

	/**
	 * Public and callable directly, in which case no busy cursor is shown.
	 */
	public void _run() {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				// One unit of work per selected node. Nodes pulled in as dependencies or
				// references add no units.
				monitor.beginTask("Processing Elements...", nodes.size());
				try {
					// One composite collects every command of the batch. Its finalUpdate override
					// refreshes the tree and toolbar for the whole batch, not for each node.
					CompositeCommand compCommand = new CompositeCommand() {
						@Override
						public void finalUpdate() {
							page.getDBSyncTree().refresh();
							page.refreshToolbar();
						}
					};
					// Shared by every selected node in this run, so a node already marked through
					// one selection is not queued or asked about again through another.
					Set<SyncNode> processedElements = new HashSet<SyncNode>();
					for (SyncNode elem : nodes) {
						processElement(elem, compCommand, processedElements);
						monitor.worked(1);
					}
					// The composite stays empty when, for example, the user declined every dialog
					// or no node was compatible. Nothing is executed then.
					if (!compCommand.isEmpty()) {
						commandManager.executeCommand(compCommand);
					}
				} catch (Throwable t) {
					// Any failure, including a ValidationException from updateAction, aborts the
					// batch before the composite is executed. It is wrapped so that it reaches the
					// catch below as the cause.
					throw new InvocationTargetException(t);
				} finally {
					monitor.done();
				}
			}
		};

		try {
			// fork=false keeps the runnable on the UI thread, which the confirmation dialogs
			// opened during processing need. cancelable=false means the user cannot stop a batch
			// halfway.
			page.getContainer().run(false, false, runnable);
			// Reached only when the runnable completed without throwing.
			page.updateWizardButton();
		} catch (Throwable e) {
			Throwable e1 = e;
			// Unwraps the cause so that the check below can recognise a validation failure thrown
			// inside the runnable.
			if (e1 instanceof InvocationTargetException) {
				e1 = ((InvocationTargetException) e1).getTargetException();
			}
			// Validation errors get a plain error dialog with the action verb filled in; for
			// example, EXPORT gives "In order to export the selected elements…". All other
			// failures go to the exception dialog.
			if (e1 instanceof ModelValidator.ValidationException) {
				String title = "Invalid synchronization state";
				String message = "In order to {0} the selected elements all related errors must be resolved.";
				message = StringUtils.replace(message, "{0}", action.toString()
						.toLowerCase());
				MessageDialog.openError(page.getShell(),
						StringUtils.capitalize(title), message);
			} else {
				ExceptionDialog.openException(Workbenches
						.getActiveShell(), "Marking Elements Error",
						"Unable to marking selected elements", e1);				
			}			
		} finally {
			// Cleared even after a failure, so the next run needs a fresh setNodes call.
			nodes = null;
		}
	}

	/**
	 * process the element
	 * 
	 * @param node
	 * @param compCommand
	 * @param processedElements
	 * @throws ValidationException 
	 * @throws DBSyncException 
	 */
	private void processElement(SyncNode node, CompositeCommand compCommand,
			Set<SyncNode> processedElements) throws ValidationException, DBSyncException {
		// Dispatches on the node's runtime type. Each branch records the nodes it marks in
		// processedElements, and checkProcessed uses that set later.
		if (node instanceof EntityPackage) {
			this.processPackage((EntityPackage) node, compCommand,
					processedElements);
		} else if (node instanceof Entity) {
			this.processEntity((Entity) node, compCommand, processedElements);
		} else if (node instanceof Attribute) {
			this.processAttribute(node, compCommand, processedElements);
		} else if (node instanceof RelationshipRole) {
			// A role is never marked alone: it is redirected to its parent, so selecting one role
			// processes the whole relationship and its roles.
			this.processElement(node.getParent(), compCommand, processedElements);
		} else if (node instanceof Relationship) {
			this.processRelationship(node, compCommand, processedElements);
		} else if (node instanceof Generalization) {
			this.processGeneralization((Generalization) node, compCommand,
					processedElements);
		} else {
			// Nodes of any other type skip dependency and reference handling and are marked
			// directly if compatible.
			this.updateAction(node, compCommand,processedElements);
		}
	}

	/**
	 * Set the operation on the entity package
	 * 
	 * @param pkg
	 * @param processedElements
	 * @param compCommand
	 * @throws ValidationException 
	 * @throws DBSyncException 
	 */
	private void processPackage(EntityPackage pkg, CompositeCommand compCommand,
			Set<SyncNode> processedElements) throws ValidationException, DBSyncException {
		// The package itself gets no command; only its entities, then its sub-packages, are
		// processed recursively.
		for (Entity entity : pkg.getEntities()) {
			this.processElement(entity, compCommand, processedElements);
		}
		for (EntityPackage entityPackage : pkg.getPackages()) {
			this.processElement(entityPackage, compCommand, processedElements);
		}
	}

	/**
	 * Set the operation on the entity
	 * 
	 * @param entity
	 * @param compCommand
	 * @param processedElements
	 * @throws ValidationException 
	 * @throws DBSyncException 
	 */
	private void processEntity(Entity entity, CompositeCommand compCommand, 
			Set<SyncNode> processedElements) throws ValidationException, DBSyncException {
		List<SyncNode> children = entity.getChildren();
        // REMOVE works downward: it collects what depends on the entity and on its unmarked
        // compatible children. Other operations work upward: they collect what the entity and
        // those children depend on.
        if (action == Constants.Operation.REMOVE) {
			Set<SyncNode> references = this.getReferences(entity,
					processedElements);
			for (SyncNode child : children) {
				if (this.isActionCompatible(child)) {
					if (this.isOpEmpty(child)) {
						references.addAll(this.getReferences(child,
								processedElements));
					}
				}
			}
			// check if there are references to an attribute and to the
			// entity
			if (this.removeRelatedElements(entity, references)) {
				this.updateAction(entity, compCommand, processedElements);
				// updateAction skips children that are incompatible or already carry an operation,
				// so calling it on every child is harmless.
				for (SyncNode node : children) {
					this.updateAction(node, compCommand, processedElements);
					if (node instanceof Generalization) {
						// A generalization child also has its foreign key marked along with it.
						if (((Generalization) node).getForeignKey() != null) {
							this.updateAction(((Generalization) node)
									.getForeignKey(), compCommand,
									processedElements);
						}
					}
				}
				// References are processed only after the entity is marked and recorded. Their own
				// checks then see the entity as processed and do not ask about it again.
				for (SyncNode node : references) {
					this.processElement(node, compCommand, processedElements);
				}
			}
		} else {
			// first holds sync nodes that must receive the same operation; second holds model
			// elements that have no sync node and need manual mapping.
			Pair<Set<SyncNode>, Set<IMFElement>> dependencies = getDependencies(entity, processedElements);
			for (SyncNode child : children) {
				if (this.isActionCompatible(child)) {
					if (this.isOpEmpty(child)) {
						Pair<Set<SyncNode>, Set<IMFElement>> attrDep = 
							this.getDependencies(child, processedElements);
						dependencies.first.addAll(attrDep.first);
						dependencies.second.addAll(attrDep.second);
					}
				}
			}
			// Even one element that needs manual mapping blocks the entity completely: an
			// information dialog is shown and nothing is marked.
			if (!dependencies.second.isEmpty()) {
				this.allertManualMappingElements(entity, dependencies.second);
			} else if (this.processDependencies(entity, dependencies.first)){
				this.updateAction(entity, compCommand, processedElements);
				for (SyncNode node : children) {
					this.updateAction(node, compCommand, processedElements);
					if (node instanceof Generalization) {
						if (((Generalization) node).getForeignKey() != null) {
							this.updateAction(((Generalization) node)
									.getForeignKey(), compCommand, processedElements);
						}
					}
				}
				for (SyncNode node : dependencies.first) {
					this.processElement(node, compCommand, processedElements);
				}
			}
		}
	}

	/**
	 * Set the operation on the generalization
	 * 
	 * @param generalization
	 * @param compCommand
	 * @param processedElements
	 * @throws ValidationException 
	 * @throws DBSyncException 
	 */
	private void processGeneralization(Generalization generalization,
			CompositeCommand compCommand, Set<SyncNode> processedElements) 
			throws ValidationException, DBSyncException {
		// Mirrors processEntity, but without the foreign key step.
		List<SyncNode> children = generalization.getChildren();
		if (action == Constants.Operation.REMOVE) {
			Set<SyncNode> references = this.getReferences(generalization,
					processedElements);
			for (SyncNode child : children) {
				if (this.isActionCompatible(child)) {
					if (this.isOpEmpty(child)) {
						references.addAll(this.getReferences(child,
								processedElements));
					}
				}
			}
			// Declining the dialog leaves the generalization, its children and all of its
			// references unmarked.
			if (this.removeRelatedElements(generalization, references)) {
				this.updateAction(generalization, compCommand, processedElements);
				for (SyncNode node : children) {
					this.updateAction(node, compCommand, processedElements);
				}
				for (SyncNode node : references) {
					this.processElement(node, compCommand, processedElements);
				}
			} 
		} else {
			Pair<Set<SyncNode>, Set<IMFElement>> dependencies = getDependencies(
					generalization, processedElements);
			if (!dependencies.second.isEmpty()) {
				this.allertManualMappingElements(generalization,
						dependencies.second);
			} else if (this.processDependencies(generalization, dependencies.first)) {
				this.updateAction(generalization, compCommand, processedElements);
				for (SyncNode node : children) {
					this.updateAction(node, compCommand, processedElements);
				}
				for (SyncNode node : dependencies.first) {
					this.processElement(node, compCommand, processedElements);
				}
			}
		}
	}

	/**
	 * Set the operation on the attribute
	 * 
	 * @param attribute
	 * @param compCommand
	 * @param processedElements
	 * @throws ValidationException 
	 * @throws DBSyncException 
	 */
	private void processAttribute(SyncNode attribute,
			CompositeCommand compCommand, Set<SyncNode> processedElements) 
			throws ValidationException, DBSyncException {
		SyncNode entity = attribute.getParent();
		// For import or export, an attribute whose entity is not INOUT (the entity exists on one
		// side only) is skipped unless that entity was already marked in this run. REMOVE does not
		// check this.
		if (!this.isSyncStatus(entity)) {
			if (action != Constants.Operation.REMOVE) {
				if (!processedElements.contains(entity)) {
					return;
				}
			}
		}
		if (action == Constants.Operation.REMOVE) {
			Set<SyncNode> references = this.getReferences(attribute, processedElements);
			if (this.removeRelatedElements(attribute, references)) {
				this.updateAction(attribute, compCommand, processedElements);
				// Unlike the other node types, references of an attribute are marked directly with
				// updateAction and not processed recursively.
				for (SyncNode node : references) {
					this.updateAction(node, compCommand, processedElements);
				}
			}
		} else {
			Pair<Set<SyncNode>, Set<IMFElement>> dependencies = getDependencies(attribute, processedElements);
			if (!dependencies.second.isEmpty()) {
				this.allertManualMappingElements(attribute, dependencies.second);
			} else if (this.processDependencies(attribute, dependencies.first)) {
				this.updateAction(attribute, compCommand, processedElements);
				for (SyncNode node : dependencies.first) {
					this.processElement(node, compCommand, processedElements);
					// Recorded as processed even if updateAction declined to mark it, so later
					// checkProcessed calls skip it.
					processedElements.add(node);
				}
			}
		}
	}

	/**
	 * Set the operation on the relationship
	 * 
	 * @param relationship
	 * @param compCommand
	 * @param processedElements
	 * @throws ValidationException 
	 * @throws DBSyncException 
	 */
	private void processRelationship(SyncNode relationship,
			CompositeCommand compCommand, Set<SyncNode> processedElements) 
			throws ValidationException, DBSyncException {
		// A relationship that already carries an operation is skipped entirely, which avoids
		// repeat dialogs when it is reached again as a reference or dependency.
		if (!this.isOpEmpty(relationship)) {
			return;
		}
		if (action == Constants.Operation.REMOVE) {
			Set<SyncNode> references = this.getReferences(relationship,
					processedElements);
			if (this.removeRelatedElements(relationship, references)) {
				this.updateAction(relationship, compCommand, processedElements);
				for (SyncNode node : references) {
					this.updateAction(node, compCommand, processedElements);
				}
				// The relationship's children (its roles) are marked together with it.
				for (SyncNode node : relationship.getChildren()) {
					this.updateAction(node, compCommand, processedElements);
				}
			} 
		} else {
			Pair<Set<SyncNode>, Set<IMFElement>> dependencies = 
				getDependencies(relationship, processedElements);
			if (!dependencies.second.isEmpty()) {
				this.allertManualMappingElements(relationship,
						dependencies.second);
			} else if (this.processDependencies(relationship, dependencies.first)) {
				this.updateAction(relationship, compCommand, processedElements);
				for (SyncNode node : dependencies.first) {
					// Dependencies such as the source and target entities are processed before the
					// roles are marked.
					this.processElement(node, compCommand, processedElements);
				}
				for (SyncNode node : relationship.getChildren()) {
					this.updateAction(node, compCommand, processedElements);
				}
			} 
		}
	}

	/**
	 * Check action compatibility , validate the element and executes the
	 * command
	 * 
	 * @param node
	 * @param compCommand
	 * @param processedElements
	 * @throws ValidationException
	 */
	private void updateAction(SyncNode node, 
			CompositeCommand compCommand, Set<SyncNode> processedElements) 
			throws ValidationException {
		// The only place that adds commands. A node must be compatible with the action and not
		// already carry an operation.
		if (this.isActionCompatible(node)) {		
			if (this.isOpEmpty(node)) {
				// Validation runs only for operations other than REMOVE. An error throws, and
				// because that escapes the runnable it cancels the whole batch, not just this
				// node.
				if (!action.equals(Constants.Operation.REMOVE)) {
					ModelValidator.ValidationResult result = validator
							.validate(node);
					if (result != null && result.isError) {
						throw validator.new ValidationException(node,
								result);
					}
				}
				// INOUT nodes can pass the compatibility check through their children but never
				// get a command or a processed entry themselves; only their children are marked.
				if (node.getStatus() != Constants.Status.INOUT) {
					compCommand.addCommand(new SetOperationCommand(
							node, action));
					processedElements.add(node);
				}
			}
		} 
	}

	/**
	 * Returns elements that must be affected during a sync operation
	 * 
	 * @param node
	 * @param processedElements
	 * @return
	 * @throws DBSyncException 
	 */
	private Pair<Set<SyncNode>, Set<IMFElement>> getDependencies(SyncNode node,
			Set<SyncNode> processedElements) throws DBSyncException {
		// Recursive: each related node that is found also has its own dependencies merged into the
		// two result sets.
		Set<SyncNode> elements = new HashSet<SyncNode>();
		Set<IMFElement> manualMappingElements = new HashSet<IMFElement>();
		// A relationship needs its source and target entities, but only when they have the
		// relationship's status and no operation. For example, exporting an OUT relationship pulls
		// in an OUT source entity but not an INOUT one.
		if (node instanceof Relationship) {
			String sourceId = ((Relationship) node).getSourceEntityId();
			String targetId = ((Relationship) node).getTargetEntityId();
			SyncNode sourceElement = node.getNodeById(sourceId);
			SyncNode targetElement = node.getNodeById(targetId);
			Constants.Status relStatus = node.getStatus();
			if ((sourceElement != null) && (!checkProcessed(processedElements, sourceElement))) {
				if ((sourceElement.getStatus() == relStatus)
						&& (this.isOpEmpty(sourceElement))) {
					elements.add(sourceElement);
					Pair<Set<SyncNode>, Set<IMFElement>> dependencies = getDependencies(
							sourceElement, processedElements);
					elements.addAll(dependencies.first);
					manualMappingElements.addAll(dependencies.second);
				}
			}
			if ((targetElement != null) && (!checkProcessed(processedElements, targetElement))) {
				if ((targetElement.getStatus() == relStatus)
						&& (this.isOpEmpty(targetElement))) {
					elements.add(targetElement);
					Pair<Set<SyncNode>, Set<IMFElement>> dependencies = getDependencies(
							targetElement, processedElements);
					elements.addAll(dependencies.first);
					manualMappingElements.addAll(dependencies.second);
				}
			}
		} else if (node instanceof Entity) {
			// For an entity, only the dependencies of its generalization are merged. The
			// generalization itself is not added here, because processEntity marks it as a child.
			Generalization gen = ((Entity) node).getGeneralization();
			if (gen != null && this.isOpEmpty(gen)) {
				Pair<Set<SyncNode>, Set<IMFElement>> dependencies = getDependencies(gen, processedElements);
				elements.addAll(dependencies.first);
				manualMappingElements.addAll(dependencies.second);
			}
		} else if (node instanceof Generalization) {
			Generalization gen = (Generalization) node;
			SyncNode superDomainClass = node.getNodeById(gen
					.getSuperEntityId());
			// The super entity is added without the status and operation checks applied to
			// relationship endpoints; only checkProcessed filters it.
			if (superDomainClass != null) {
				if (!checkProcessed(processedElements, superDomainClass)) {
					elements.add(superDomainClass);
					Pair<Set<SyncNode>, Set<IMFElement>> dependencies = 
						getDependencies(superDomainClass, processedElements);
					elements.addAll(dependencies.first);
					manualMappingElements.addAll(dependencies.second);
				}
			}
		}
		// Declared dependency ids are resolved against the database first, then matched to sync
		// nodes by id.
		for (String depId : node.getDependencies()) {
			IMFElement mfElem = page.getDatabase().getElementById(depId);
			// In the case the dependencies is a domain class role, 
			// returns the relatives association instead.
			if (mfElem instanceof IAssociationRole) {
				// The id of a role is swapped for its association's id, so the lookup below finds
				// the relationship node.
				mfElem = mfElem.getParentElement();
				depId = mfElem.valueOf("@id");
			}
			SyncNode dep = node.getNodeById(depId);
			// check whether theres is a generalization
			if (dep instanceof Entity) {
				// The generalization of a dependent entity is added whether or not it is already
				// processed or marked.
				if (((Entity)dep).getGeneralization() != null) {
					Generalization gen = ((Entity)dep).getGeneralization();
					elements.add(gen);
					Pair<Set<SyncNode>, Set<IMFElement>> dependencies = getDependencies(gen,
							processedElements);
					elements.addAll(dependencies.first);
					manualMappingElements.addAll(dependencies.second);
				}
			}
			// A dependency that has a sync node is included only if it is unmarked and not yet
			// processed.
			if ((dep != null) && this.isOpEmpty(dep) 
					&& !checkProcessed(processedElements, dep)) {
				elements.add(dep);
				Pair<Set<SyncNode>, Set<IMFElement>> dependencies = getDependencies(dep,
						processedElements);
				elements.addAll(dependencies.first);
				manualMappingElements.addAll(dependencies.second);
			} else if(dep == null) {
				if(!DBSyncHelper.isMappingValid(mfElem)) {
					if(mfElem == null) {
						// The text before the first '#' is looked up as the owning element. When
						// that owner is a domain class, the message names the missing attribute
						// using the text after the '#'.
						String parentId = StringUtils.substringBefore(depId, "#");
						IMFElement depElem = page.getDatabase().getElementById(parentId);
						if(depElem instanceof IDomainClass) {							
							throw new DBSyncException("Unable to find domain model attribute '"
								+ StringUtils.substringAfter(depId, "#") + "' "
								+ "for the class '" + DBSyncHelper.getNameOrId(depElem) + "'.");
						} else {
							throw new DBSyncException("Unable to find domain model SyncNode '"
									+ depId + "' required by " + node.getNameAndId());						
						}
					}
					manualMappingElements.add(mfElem);
				}
			}
		}
		return new Pair<Set<SyncNode>, Set<IMFElement>>(elements, manualMappingElements);
	}

	/**
	 * Extract all the elements that must be treated like references during a
	 * sync
	 * 
	 * @param node
	 * @param processedElements
	 * @return
	 */
	private Set<SyncNode> getReferences(SyncNode node,
			Set<SyncNode> processedElements) {
		// Reverse of getDependencies: collects nodes that depend on this one and would break if it
		// were removed. Each node found adds its own references recursively.
		String id = node.getId();
		Set<SyncNode> result = new HashSet<SyncNode>();
		if (node instanceof Entity) {
			// Relationships with this entity at either end are references of the entity.
			for (Relationship rel : node.getSyncModel().getRelationships()) {
				if (rel.getSourceEntityId().equals(id)
						|| rel.getTargetEntityId().equals(id)) {
					if (!checkProcessed(processedElements, rel)) {
						result.add(rel);
						result.addAll(getReferences(rel, processedElements));
					}
				}
			}
			// A generalization that has this entity as its super entity makes its sub-entity (the
			// generalization's parent) a reference.
			for (Generalization generalization : node.getSyncModel()
					.findNodes(Generalization.class)) {
				if (generalization.getSuperEntityId().equals(id)) {
					Entity subEntity = generalization.getParent();
					if (!checkProcessed(processedElements, subEntity)) {
						result.add(subEntity);
						result.addAll(getReferences(subEntity, processedElements));
					}
				}
			}
		}

		// Derived nodes become references when they declare a dependency on this node. Nodes that
		// are processed, the node itself, nodes already collected and nodes that carry an
		// operation are excluded.
		for (SyncNode derElem : derivedElements) {
			if (!processedElements.contains(derElem) && node != derElem
					&& !result.contains(derElem) && this.isOpEmpty(derElem)) {
				Set<String> dependencies = derElem.getDependencies();
				// For an OUT relationship, derived nodes are matched against the ids of its two
				// association roles taken from the database, not against the relationship's own
				// id.
				if ((node instanceof Relationship)
						&& (Constants.Status.OUT == node.getStatus())) {
					IAssociation rel = (IAssociation) page.getDatabase().getElementById(id);
					if (!nodes.contains(rel)) {
						String role1 = rel.getAssociationRole1()
								.valueOf("@id");
						String role2 = rel.getAssociationRole2()
								.valueOf("@id");
						if (dependencies.contains(role1)
								|| dependencies.contains(role2)) {
							if (!checkProcessed(processedElements, derElem)) {
								result.add(derElem);
								result.addAll(getReferences(derElem,
										processedElements));
							}
						}
					}

				} else if ((node instanceof Generalization)
						&& (Constants.Status.OUT == node.getStatus())) {
					String entityId = ((Generalization) node)
							.getEntityId();
					String superEntityId = ((Generalization) node)
							.getSuperEntityId();
					if (dependencies.contains(entityId)
							&& dependencies.contains(superEntityId)) {
						if (!checkProcessed(processedElements, derElem)) {
							result.add(derElem);
							result.addAll(getReferences(derElem,
									processedElements));
						}
					}
				} else {
					// In every other case a direct dependency on the node's id is enough.
					if (dependencies.contains(id)) {
						if (!checkProcessed(processedElements, derElem)) {
							result.add(derElem);
							result.addAll(getReferences(derElem,
									processedElements));
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Check whether an element is been processed
	 * 
	 * @param processedElements
	 * @param node
	 * @return
	 */
	private boolean checkProcessed(Set<SyncNode> processedElements,
			SyncNode node) {
		// Returns true ("treat as handled") when the node carries an operation, is INOUT, was
		// processed, or was selected. Otherwise the same test is applied to its parent once, so an
		// attribute whose entity was selected counts as handled.
		if (this.isOpEmpty(node) && !this.isSyncStatus(node)) {
			if (!processedElements.contains(node)) {
				if (!nodes.contains(node)) {
					// the node is not among the selected ones, so it can have
					// been processed from a parent element: we need to check if
					// the parent has been processed before
					node = node.getParent();
					if (!processedElements.contains(node)) {
						if (!nodes.contains(node)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Dialog that shows information about the elements that must be affected
	 * during a sync process.
	 * 
	 * @param node
	 * @param elements
	 * @return
	 */
	private boolean processDependencies(SyncNode node, Set<SyncNode> elements) {
		// Nothing to confirm, so the caller goes on without a dialog.
		if (elements.isEmpty()) {
			return true;
		}
		// get element name
		String tag = node.getModelName();
		// set title and message
		String title = "{0} {2} Warning";
		// {0} becomes the lowercased action, {1} the node's name and id, {2} the lowercased tag;
		// the title keeps the tag's case. The "{0}ed" suffix turns import into "imported"; this
		// dialog is reached only from branches other than REMOVE.
		String message = "In order to {0} the {2} '{1}' \n the following referenced elements must also be {0}ed: \n\n";
		// cycle on elements
		for (SyncNode elem : elements) {
			// Attributes are prefixed with their owner's name and id so the user can tell which
			// entity they belong to.
			if(elem instanceof Attribute) {
				message += elem.getParent().getNameAndId() + " - ";
			}
			message += elem.getNameAndId() + "\n";
		}
		message += "\nContinue ?";
		// replace newAction
		String actionString = action.toString().toLowerCase();
		title = StringUtils.replace(title, "{0}", actionString);
		title = StringUtils.replace(title, "{2}", tag);
		// replace newAction, nameAndId and tag
		message = StringUtils.replace(message, "{0}", actionString);
		message = StringUtils.replace(message, "{1}", node.getNameAndId());
		message = StringUtils.replace(message, "{2}", tag.toLowerCase());

		// A false answer leaves the node and all of its dependencies unmarked.
		return MessageDialog.openQuestion(page.getShell(), StringUtils
				.capitalize(title), message);
	}

	/**
	 * Dialog that shows information about the elements that must be affected
	 * but can not be processed.
	 * 
	 * @param node
	 * @param elements
	 */
	private void allertManualMappingElements(SyncNode node,
			Set<IMFElement> elements) {
		// Purely informational: its callers mark nothing after showing it.
		if (elements.isEmpty()) {
			return;
		}
		// get element name
		String tag = node.getModelName();
		// set title and message
		String title = "{0} {2} Warning";
		String message = "In order to {0} the {2} '{1}' \n the following referenced elements must be manually mapped: \n\n";
		// cycle on elements
		for (IMFElement elem : elements) {
			// Each element is listed by its name and id attributes, read with valueOf.
			message += (elem.valueOf("@name") + "  [" + elem.valueOf("@id") + "]\n");
		}
		// replace newAction
		String actionString = action.toString().toLowerCase();
		title = StringUtils.replace(title, "{0}", actionString);
		title = StringUtils.replace(title, "{2}", tag);
		// replace newAction, nameAndId and tag
		message = StringUtils.replace(message, "{0}", actionString);
		message = StringUtils.replace(message, "{1}", node.getNameAndId());
		message = StringUtils.replace(message, "{2}", tag.toLowerCase());

		MessageDialog.openInformation(page.getShell(), StringUtils
				.capitalize(title), message);
	}

	/**
	 * Dialog that asks the user's permission to remove related references
	 * 
	 * @param node
	 * @param elements
	 * @return
	 */
	private boolean removeRelatedElements(SyncNode node, Set<SyncNode> elements) {
		// if the set is empty..
		if (elements.isEmpty()) {
			// return true
			return true;
		}
		// get element name
		String tag = node.getModelName();
		// set title and message
		String title = "Remove " + tag + " Warning";
		// Only {0} (lowercased tag) and {1} (name and id) are replaced; the title is built
		// directly.
		String message = "Removing the {0} '{1}' will also delete all the elements depending on it:" + "\n\n";
		// cycle on elements
		for (SyncNode elem : elements) {
			if(elem instanceof Attribute) {
				message += elem.getParent().getNameAndId() + " - ";
			}
			message += elem.getNameAndId() + "\n";
		}
		message += "\nContinue ?";
		// replace tag and nameAndId
		message = StringUtils.replace(message, "{0}", tag.toLowerCase());
		message = StringUtils.replace(message, "{1}", node.getNameAndId());
		// open question
		return MessageDialog.openQuestion(page.getShell(), StringUtils
				.capitalize(title), message);
	}

	/**
	 * Check if the actions is compatible with the status of the element
	 * 
	 * @param node
	 * @return
	 */
	private boolean isActionCompatible(SyncNode node) {
		// actions never blocked on REMOVE
		if (action.equals(Constants.Operation.REMOVE)) {
			// REMOVE is allowed whatever the node's status.
			return true;
		}
		Constants.Status status = node.getStatus();
		// An INOUT node is compatible only through a compatible descendant; for example, an INOUT
		// entity with one IN attribute is compatible with IMPORT.
		if (status == Constants.Status.INOUT) {
			// if the element has INOUT status, should be processed only if it
			// has at least one compatible child
			for (SyncNode child : node.getChildren()) {
				if (isActionCompatible(child))
					return true;
			}
			return false;
		}
		// IN matches only IMPORT and OUT matches only EXPORT. Any other status is never
		// compatible.
		if (status == Constants.Status.IN) {
			if (action.equals(Constants.Operation.IMPORT))
				return true;
		} else if (status == Constants.Status.OUT) {
			if (action.equals(Constants.Operation.EXPORT))
				return true;
		}
		return false;
	}

	/**
	 * Check if the status is synchronized
	 * 
	 * @param node
	 * @return
	 */
	private boolean isSyncStatus(SyncNode node) {
		// INOUT means the element is present on both sides.
		if (node.getStatus() == Constants.Status.INOUT) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the element has no operation set
	 * 
	 * @param node
	 * @return
	 */
	private boolean isOpEmpty(SyncNode node) {
		// A null operation means unmarked. Once marked, a node is skipped by every later check in
		// the run.
		if (node.getOperation() == null) {
			return true;
		}
		return false;
	}


	// Setters
	
	/**
	 * @param action the action to set
	 */
	public void setAction(Constants.Operation action) {
		// Must be called before run; the value is kept across runs.
		this.action = action;
	}

	/**
	 * @param nodes the nodes to set
	 */
	public void setNodes(Set<SyncNode> nodes) {
		// The set is stored as given and cleared to null when _run finishes.
		this.nodes = nodes;
	}
	
}
