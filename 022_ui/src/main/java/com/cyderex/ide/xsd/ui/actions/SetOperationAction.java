/*
 * Marks a set of selected synchronization nodes with one operation, and pulls in the nodes they
 * depend on (import) or that refer to them (remove). run shows a busy cursor and runs one pass in
 * the wizard container. In that pass doProcessNode lets the user confirm any extra nodes,
 * processNode dispatches by node type, and updateAction queues a SetOperationCommand. All commands
 * go into one CompositeCommand that is executed at the end, so node operations are still unset
 * during the pass. The shared processedElements set is what records which nodes were already
 * marked. setAction and setNodes must be called before each run.
 */
package com.cyderex.ide.xsd.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.xsd.ui.Operation;
import com.cyderex.ide.xsd.ui.Status;
import com.cyderex.ide.xsd.ui.XsdSyncException;
import com.cyderex.ide.xsd.ui.commands.CommandManager;
import com.cyderex.ide.xsd.ui.commands.CompositeCommand;
import com.cyderex.ide.xsd.ui.commands.SetOperationCommand;
import com.cyderex.ide.xsd.ui.model.Attribute;
import com.cyderex.ide.xsd.ui.model.Entity;
import com.cyderex.ide.xsd.ui.model.EntityPackage;
import com.cyderex.ide.xsd.ui.model.Generalization;
import com.cyderex.ide.xsd.ui.model.Relationship;
import com.cyderex.ide.xsd.ui.model.RelationshipRole;
import com.cyderex.ide.xsd.ui.model.SyncNode;
import com.cyderex.ide.xsd.ui.wizard.SynchronizationPage;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;

public class SetOperationAction extends Action {
	private final CommandManager commandManager;
	private final SynchronizationPage page;
	/**
	 * The operation being applied. isActionCompatible and every branch compare against it, so it
	 * must be set before run.
	 */
	private Operation action;
	/**
	 * The user's selection. checkProcessed reads it during the pass, and _run sets it back to null
	 * when it finishes.
	 */
	private Set<SyncNode> nodes;

	public SetOperationAction(SynchronizationPage page) {
		this.page = page;
		commandManager = page.getCommandManager();
	}

	public void run() {
		// The busy cursor covers the whole pass, including the confirmation dialogs opened along
		// the way.
		BusyIndicator.showWhile(Workbenches.getActiveShell().getDisplay(), new Runnable() {
			@Override
			public void run() {
				_run();
			}
		});
	}

	public void _run() {
		final IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Processing Elements...", nodes.size());
				try {

					// Every change of the pass goes into this one composite, so the command
					// manager executes the whole selection as a single command; finalUpdate
					// redraws the sync tree and the page toolbar.
					CompositeCommand compCommand = new CompositeCommand() {
						@Override
						public void finalUpdate() {
							page.getXsdSyncTree().refresh();
							page.refreshToolbar();
						}
					};
					// Shared by all selected nodes, so checkProcessed leaves nodes already marked
					// earlier in this pass out of later dependency and reference searches.
					Set<SyncNode> processedElements = new HashSet<SyncNode>();
					for (SyncNode node : nodes) {
						doProcessNode(node, compCommand, processedElements);
						monitor.worked(1);
					}
					// The composite stays empty when, for example, the user cancels every
					// confirmation; an empty composite is not handed to the command manager.
					if (!compCommand.isEmpty()) {
						commandManager.executeCommand(compCommand);
					}
				} catch (Throwable t) {
					throw new InvocationTargetException(t);
				} finally {
					monitor.done();
				}
			}
		};

		try {
			// fork is false, so the runnable runs on the UI thread, which the confirmation dialogs
			// opened from doProcessNode require; cancel is false.
			page.getContainer().run(false, false, runnable);
			page.updateWizardButton();
		} catch (final Throwable e) {
			Throwable e1 = e;
			// Failures inside the runnable arrive wrapped, so the dialog shows the underlying
			// cause instead.
			if (e1 instanceof InvocationTargetException) {
				e1 = ((InvocationTargetException) e1).getTargetException();
			}
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Marking Elements Error", "Unable to marking selected elements", e1);
			return;
		} finally {
			// Cleared on success and on failure, so the caller must call setNodes again before the
			// next run.
			nodes = null;
		}
	}

	/**
	 * Gathers the extra nodes that marking this node would drag in. It looks at the node itself
	 * and at each child that fits the action and has no operation yet. The user must confirm those
	 * nodes before processNode marks anything; if the user cancels, nothing is queued for this
	 * selected node.
	 */
	private void doProcessNode(SyncNode node, CompositeCommand compCommand, Set<SyncNode> processedElements) throws XsdSyncException {
		List<SyncNode> children = node.getChildren();
		if (action == Operation.REMOVE) {
			Set<SyncNode> references = getReferences(node, processedElements);
			for (SyncNode child : children) {
				if (isActionCompatible(child) && isOpEmpty(child)) {
					references.addAll(getReferences(child, processedElements));
				}
			}
			if (removeRelatedElements(node, references)) {
				processNode(node, compCommand, processedElements);
			}
		} else {
			Set<SyncNode> dependencies = computeDependencies(new LinkedHashSet<SyncNode>(), node, processedElements);
			for (SyncNode child : children) {
				if (isActionCompatible(child) && isOpEmpty(child)) {
					computeDependencies(dependencies, child, processedElements);
				}
			}
			if (processDependencies(node, dependencies)) {
				processNode(node, compCommand, processedElements);
			}
		}
	}

	/**
	 * Dispatches on node type. A package recurses into its entities and sub-packages, a
	 * relationship role is handled through its parent, and any other unlisted type is simply
	 * marked.
	 */
	private void processNode(SyncNode node, CompositeCommand compCommand, Set<SyncNode> processedElements) throws XsdSyncException {
		if (node instanceof EntityPackage) {
			processPackage((EntityPackage) node, compCommand, processedElements);
		} else if (node instanceof Entity) {
			processEntity((Entity) node, compCommand, processedElements);
		} else if (node instanceof Attribute) {
			processAttribute(node, compCommand, processedElements);
		} else if (node instanceof RelationshipRole) {
			processNode(node.getParent(), compCommand, processedElements);
		} else if (node instanceof Relationship) {
			processRelationship(node, compCommand, processedElements);
		} else {
			updateAction(node, compCommand, processedElements);
		}
	}

	private void processPackage(EntityPackage pkg, CompositeCommand compCommand, Set<SyncNode> processedElements) throws XsdSyncException {
		for (Entity entity : pkg.getEntities()) {
			processNode(entity, compCommand, processedElements);
		}
		for (EntityPackage entityPackage : pkg.getPackages()) {
			processNode(entityPackage, compCommand, processedElements);
		}
	}

	/**
	 * Asks no confirmation; when this runs for a selected entity, doProcessNode has already asked.
	 * The extra nodes are processed after the entity and its descendants are marked, and they may
	 * lead back here for other entities.
	 */
	private void processEntity(Entity entity, CompositeCommand compCommand, Set<SyncNode> processedElements) throws XsdSyncException {
		List<SyncNode> children = entity.getChildren();
		if (action == Operation.REMOVE) {
			// Gathered before any updateAction call. Once the entity and its descendants are in
			// processedElements, checkProcessed would treat them, and any node whose parent is
			// among them, as already handled.
			Set<SyncNode> references = getReferences(entity, processedElements);
			for (SyncNode child : children) {
				if (isActionCompatible(child) && isOpEmpty(child)) {
					references.addAll(getReferences(child, processedElements));
				}
			}
			updateAction(entity, compCommand, processedElements);
			for (SyncNode node : entity.getDescendant()) {
				updateAction(node, compCommand, processedElements);
			}
			for (SyncNode node : references) {
				processNode(node, compCommand, processedElements);
			}
		} else {
			Set<SyncNode> dependencies = computeDependencies(new LinkedHashSet<SyncNode>(), entity, processedElements);
			for (SyncNode child : children) {
				if (isActionCompatible(child) && isOpEmpty(child)) {
					computeDependencies(dependencies, child, processedElements);
				}
			}
			updateAction(entity, compCommand, processedElements);
			for (SyncNode node : entity.getDescendant()) {
				updateAction(node, compCommand, processedElements);
			}
			for (SyncNode node : dependencies) {
				processNode(node, compCommand, processedElements);
			}
		}
	}

	private void processAttribute(SyncNode attribute, CompositeCommand compCommand, Set<SyncNode> processedElements) throws XsdSyncException {
		SyncNode entity = attribute.getParent();
		// Acts only when the owning entity is INOUT, the action is REMOVE, or the entity was
		// already marked in this pass. For example, during an import, an attribute of an IN entity
		// that was not processed is left alone.
		if (isSyncStatus(entity) || action == Operation.REMOVE || processedElements.contains(entity)) {
			if (action == Operation.REMOVE) {
				// getReferences yields nodes only for entities, so for an attribute this set is
				// empty; only the attribute and its children are marked.
				Set<SyncNode> references = getReferences(attribute, processedElements);
				updateAction(attribute, compCommand, processedElements);
				for (SyncNode node : references) {
					updateAction(node, compCommand, processedElements);
				}
				for (SyncNode node : attribute.getChildren()) {
					updateAction(node, compCommand, processedElements);
				}
			} else {
				Set<SyncNode> dependencies = computeDependencies(new LinkedHashSet<SyncNode>(), attribute, processedElements);
				updateAction(attribute, compCommand, processedElements);
				for (SyncNode node : dependencies) {
					processNode(node, compCommand, processedElements);
					// Recorded even when updateAction declined to mark the dependency, so later
					// checkProcessed calls skip it.
					processedElements.add(node);
				}
				for (SyncNode node : attribute.getChildren()) {
					updateAction(node, compCommand, processedElements);
				}
			}
		}
	}

	private void processRelationship(SyncNode relationship, CompositeCommand compCommand, Set<SyncNode> processedElements) throws XsdSyncException {
		// Nothing is done for a relationship that already carries an operation.
		if (isOpEmpty(relationship)) {
			if (action == Operation.REMOVE) {
				Set<SyncNode> references = getReferences(relationship, processedElements);
				updateAction(relationship, compCommand, processedElements);
				for (SyncNode node : references) {
					updateAction(node, compCommand, processedElements);
				}
				for (SyncNode node : relationship.getChildren()) {
					updateAction(node, compCommand, processedElements);
				}
			} else {
				Set<SyncNode> dependencies = computeDependencies(new LinkedHashSet<SyncNode>(), relationship, processedElements);
				updateAction(relationship, compCommand, processedElements);
				for (SyncNode node : dependencies) {
					processNode(node, compCommand, processedElements);
				}
				for (SyncNode node : relationship.getChildren()) {
					updateAction(node, compCommand, processedElements);
				}
			}
		}
	}

	/**
	 * Queues the operation only for a node that fits the action and has no operation yet. An INOUT
	 * node with children is never marked itself. The node goes into processedElements only when a
	 * command was queued.
	 */
	private void updateAction(SyncNode node, CompositeCommand compCommand, Set<SyncNode> processedElements) {
		if (isActionCompatible(node) && isOpEmpty(node) && !(node.getStatus() == Status.INOUT && !node.getChildren().isEmpty())) {
			compCommand.addCommand(new SetOperationCommand(node, action));
			processedElements.add(node);
		}
	}

	/**
	 * Adds to deps, depth first, each unhandled node this node needs, then the nodes those need,
	 * and returns the same set. Every node enters deps at most once, which ends the recursion on
	 * cycles. Callers pass a LinkedHashSet, so deps keeps the order of discovery, and that order
	 * is used both in the confirmation dialog and for processing.
	 */
	private Set<SyncNode> computeDependencies(Set<SyncNode> deps, SyncNode node, Set<SyncNode> processedElements) throws XsdSyncException {
		// A relationship depends on its source and target domain classes.
		if (node instanceof Relationship) {
			String sourceId = ((Relationship) node).getSourceDomainClassId();
			String targetId = ((Relationship) node).getTargetDomainClassId();
			SyncNode sourceNode = node.getNodeById(sourceId);
			SyncNode targetNode = node.getNodeById(targetId);
			Status relStatus = node.getStatus();
			// An endpoint counts only when it has the same status as the relationship, has no
			// operation and is not already handled.
			if (sourceNode != null && !checkProcessed(processedElements, sourceNode) && sourceNode.getStatus() == relStatus && isOpEmpty(sourceNode)) {
				if (!deps.contains(sourceNode)) {
					deps.add(sourceNode);
					computeDependencies(deps, sourceNode, processedElements);
				}
			}
			if (targetNode != null && !checkProcessed(processedElements, targetNode) && targetNode.getStatus() == relStatus && isOpEmpty(targetNode)) {
				if (!deps.contains(targetNode)) {
					deps.add(targetNode);
					computeDependencies(deps, targetNode, processedElements);
				}
			}
		}
		for (String depId : node.getDependencies()) {
			IMFElement mfElem = node.getSyncModel().getWebMLElementById(depId);
			// A dependency on an association role is replaced by one on the element that contains
			// the role, found through its @id.
			if (mfElem instanceof IAssociationRole) {
				mfElem = mfElem.getParentElement();
				depId = mfElem.valueOf("@id");
			}
			SyncNode dep = node.getNodeById(depId);
			if (dep != null && isOpEmpty(dep) && !checkProcessed(processedElements, dep) && !deps.contains(dep)) {
				deps.add(dep);
				computeDependencies(deps, dep, processedElements);
			}
		}
		return deps;
	}

	/**
	 * Only entities have references: each relationship that has the entity as source or target,
	 * and each sub-entity whose generalization names it as the super class, plus the references of
	 * those nodes in turn. Any other node type gives an empty set, and nodes checkProcessed
	 * reports as handled are left out.
	 */
	private Set<SyncNode> getReferences(SyncNode node, Set<SyncNode> processedElements) {
		String id = node.getId();
		Set<SyncNode> result = new HashSet<SyncNode>();
		if (node instanceof Entity) {
			for (Relationship rel : node.getSyncModel().getRelationships()) {
				if (rel.getSourceDomainClassId().equals(id) || rel.getTargetDomainClassId().equals(id)) {
					if (!checkProcessed(processedElements, rel)) {
						result.add(rel);
						result.addAll(getReferences(rel, processedElements));
					}
				}
			}
			for (Generalization generalization : node.getSyncModel().<Generalization>findNodes(Generalization.class)) {
				if (id.equals(generalization.getSuperDomainClassId())) {
					Entity subEntity = generalization.getParent();
					if (!checkProcessed(processedElements, subEntity)) {
						result.add(subEntity);
						result.addAll(getReferences(subEntity, processedElements));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when a node should be left out: it already has an operation, it is INOUT, or
	 * the node or its parent is in processedElements or in the selection. For example, an unmarked
	 * IN attribute whose entity was selected returns true through the parent check.
	 */
	private boolean checkProcessed(Set<SyncNode> processedElements, SyncNode node) {
		if (isOpEmpty(node) && !isSyncStatus(node)) {
			if (processedElements.contains(node) || nodes.contains(node)) {
				return true;
			} else {
				node = node.getParent();
				if (processedElements.contains(node) || nodes.contains(node)) {
					return true;
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true without any dialog when there is nothing extra to confirm. With the label
	 * Import and the name Order, the title becomes 'Import Order Warning' and the question says
	 * that to import the order, the listed elements must also be imported.
	 */
	private boolean processDependencies(SyncNode node, Set<SyncNode> nodes) {
		if (nodes.isEmpty()) {
			return true;
		}
		final String tag = node.getName();
		String title = "{0} {2} Warning";
		String question = "In order to {0} the {2} '{1}'\n" + "the following elements must also be {0}ed, continue?";
		title = title.replace("{0}", action.label);
		title = title.replace("{2}", tag);
		question = question.replace("{0}", action.label.toLowerCase());
		question = question.replace("{1}", node.getNameAndId());
		question = question.replace("{2}", tag.toLowerCase());
		ConfirmProcessNodesDialog confirmDialog = new ConfirmProcessNodesDialog(page.getShell(), title, question, nodes);
		if (confirmDialog.open() == Window.OK) {
			return true;
		}
		return false;
	}

	/**
	 * Works like processDependencies, but with fixed removal wording; true means the user chose to
	 * continue.
	 */
	private boolean removeRelatedElements(SyncNode node, Set<SyncNode> nodes) {
		if (nodes.isEmpty()) {
			return true;
		}

		final String tag = node.getName();
		String title = "Remove " + tag + " Warning";
		String question = "Removing the {0} '{1}' will cause the removal of\n" + "all elements depending on it, continue?";
		question = question.replace("{0}", tag.toLowerCase());
		question = question.replace("{1}", node.getNameAndId());
		ConfirmProcessNodesDialog confirmDialog = new ConfirmProcessNodesDialog(page.getShell(), title, question, nodes);
		if (confirmDialog.open() == Window.OK) {
			return true;
		}
		return false;
	}

	/**
	 * REMOVE fits every node. For other actions, an INOUT node fits when it is a leaf or when any
	 * of its children fits, checked recursively. An IN node fits only IMPORT, and every other
	 * status never fits.
	 */
	private boolean isActionCompatible(SyncNode node) {
		if (action.equals(Operation.REMOVE)) {
			return true;
		}
		Status status = node.getStatus();
		if (status == Status.INOUT) {
			if (node.getChildren().isEmpty()) {
				return true;
			}
			for (SyncNode child : node.getChildren()) {
				if (isActionCompatible(child)) {
					return true;
				}
			}
			return false;
		} else if (status == Status.IN && action.equals(Operation.IMPORT)) {
			return true;
		}
		return false;
	}

	private boolean isSyncStatus(SyncNode node) {
		if (node.getStatus() == Status.INOUT) {
			return true;
		}
		return false;
	}

	private boolean isOpEmpty(SyncNode node) {
		if (node.getOperation() == null) {
			return true;
		}
		return false;
	}

	public void setAction(Operation action) {
		this.action = action;
	}

	/**
	 * Must be called before each run, because _run clears this field when it ends.
	 */
	public void setNodes(Set<SyncNode> nodes) {
		this.nodes = nodes;
	}

}
