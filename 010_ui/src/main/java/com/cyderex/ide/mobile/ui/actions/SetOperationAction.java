/*
 * Marks the selected sync-tree nodes with one operation (the action field) by collecting
 * SetOperationCommands into a single CompositeCommand and executing it through the page's command
 * manager. Callers must call setAction and setNodes before each run. run shows a busy cursor while
 * _run walks every selected node inside a non-forked progress runnable. For REMOVE, doProcessNode
 * gathers referencing associations and subclasses and asks for confirmation; for other operations
 * it gathers dependencies and asks likewise. processNode dispatches on node type, and a
 * processedElements set shared across the run records marked nodes so recursive searches skip
 * them.
 */
package com.cyderex.ide.mobile.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.mobile.ui.MobileSyncException;
import com.cyderex.ide.mobile.ui.Operation;
import com.cyderex.ide.mobile.ui.Status;
import com.cyderex.ide.mobile.ui.commands.CommandManager;
import com.cyderex.ide.mobile.ui.commands.CompositeCommand;
import com.cyderex.ide.mobile.ui.commands.SetOperationCommand;
import com.cyderex.ide.mobile.ui.model.Association;
import com.cyderex.ide.mobile.ui.model.AssociationRole;
import com.cyderex.ide.mobile.ui.model.Attribute;
import com.cyderex.ide.mobile.ui.model.DomainClass;
import com.cyderex.ide.mobile.ui.model.DomainClassPackage;
import com.cyderex.ide.mobile.ui.model.Generalization;
import com.cyderex.ide.mobile.ui.model.SyncNode;
import com.cyderex.ide.mobile.ui.wizard.SynchronizationPage;
import com.cyderex.ide.model.IAssociationRole;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.custom.BusyIndicator;

public class SetOperationAction extends Action {

	/**
	 * Taken from the page at construction; it executes the composite built in _run.
	 */
	private final CommandManager commandManager;
	private final SynchronizationPage page;
	/**
	 * Operation given to every node that passes updateAction. It must be set before run, because
	 * isActionCompatible dereferences it.
	 */
	private Operation action;
	/**
	 * The user's selection. checkProcessed also reads it to treat these nodes, and nodes whose
	 * parent is among them, as already handled. It is reset to null when _run ends, so setNodes
	 * must precede every run.
	 */
	private Set<SyncNode> nodes;

	public SetOperationAction(SynchronizationPage page) {
		this.page = page;
		commandManager = page.getCommandManager();
	}
	
	

	public void run() {
		BusyIndicator.showWhile(Workbenches.getActiveShell().getDisplay(),
		new Runnable() {
			public void run() {
				_run();
			}
		});
	}

	public void _run() {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException {
				// One work unit per selected node.
				monitor.beginTask("Processing Elements...", nodes.size());
				try {
					// Its finalUpdate hook refreshes the page's sync tree and toolbar.
					CompositeCommand compCommand = new CompositeCommand() {					
						@Override
						public void finalUpdate() {
							page.getMobileSyncTree().refresh(); 
							page.refreshToolbar();
						}					
					};
					// Shared by all selected nodes in this run. updateAction adds each node it
					// marks, and checkProcessed consults the set, so dependency and reference
					// searches skip nodes that were already marked.
					Set<SyncNode> processedElements = new HashSet<>();

					for (SyncNode node : nodes) {
						doProcessNode(node, compCommand, processedElements);

						monitor.worked(1);
					}
					// Nothing is executed when every node was declined or needed no command.
					if (!compCommand.isEmpty()) 
						commandManager.executeCommand(compCommand);
				} catch (Throwable t) {
					// Any failure, runtime errors included, is wrapped so that the container's run
					// rethrows it and the catch below can report it.
					throw new InvocationTargetException(t);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// fork=false keeps the runnable on the UI thread, which the confirmation dialogs
			// opened inside it require; the run is not cancelable.
			page.getContainer().run(false, false, runnable);
			page.updateWizardButton();
		} catch (Throwable e) {
			Throwable e1 = e;
			// Unwraps the runnable's wrapper so the dialog shows the underlying cause.
			if (e instanceof InvocationTargetException) {
				e1 = ((InvocationTargetException)e).getTargetException();
			}
			ExceptionDialog.openException(
				Workbenches.getActiveShell(),
				"Marking Elements Error",
				"Unable to marking selected elements",
				e1);
		} finally {
			nodes = null;
		}
	}
	
	/**
	 * Declining either confirmation dialog skips the node entirely. For REMOVE, references of the
	 * node and of its compatible, unassigned children are gathered first. For other operations,
	 * the node's transitive dependencies are gathered. An empty set means no dialog is shown.
	 */
	private void doProcessNode(SyncNode node, CompositeCommand compCommand,
		Set<SyncNode> processedElements) throws MobileSyncException {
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
			return;
		}
		
		Set<SyncNode> dependencies =
			computeDependencies(new LinkedHashSet<SyncNode>(),
				node, processedElements);
		
		if (processDependencies(node, dependencies)) {
			processNode(node, compCommand, processedElements);
		}
	}

	/**
	 * An AssociationRole is redirected to its owning association. Types not matched here are
	 * marked directly through updateAction.
	 */
	private void processNode(
			SyncNode node, 
		 	CompositeCommand compCommand, 
		 	Set<SyncNode> processedElements) throws MobileSyncException {
		if (node instanceof DomainClassPackage)
			processPackage((DomainClassPackage)node, compCommand, processedElements);
		else if (node instanceof DomainClass) 
			processClass((DomainClass)node, compCommand, processedElements);
		else if (node instanceof Attribute)
			processAttribute(node, compCommand, processedElements);
		else if (node instanceof AssociationRole)
			processNode(node.getParent(), compCommand, processedElements);
		else if (node instanceof Association)
			processAssociation(node, compCommand, processedElements);
		else
			updateAction(node, compCommand, processedElements);
	}

	private void processPackage(
			DomainClassPackage pkg,
			CompositeCommand compCommand,
			Set<SyncNode> processedElements) throws MobileSyncException {
		// Classes are processed first, then nested packages recursively. The package node itself
		// receives no command here.
		for (DomainClass domainClass : pkg.getDomainClasses()) {
			processNode(domainClass, compCommand, processedElements);
		}
		for (DomainClassPackage domainClassPackage : pkg.getPackages()) {
			processNode(domainClassPackage, compCommand, processedElements);
		}
	}
	

	private void processClass(
			DomainClass domainClass,
			CompositeCommand compCommand,
			Set<SyncNode> processedElements) throws MobileSyncException {
		List<SyncNode> children = domainClass.getChildren();
		
		// Removal cascades without further confirmation: the class and all its descendants are
		// marked, then every referencing association and subclass is processed recursively.
		if (action == Operation.REMOVE) {
			Set<SyncNode> references = getReferences(domainClass, processedElements);
						
			for (SyncNode child : children) {
				if (isActionCompatible(child) && isOpEmpty(child)) {
					references.addAll(getReferences(child, processedElements));
				}
			}
			
			updateAction(domainClass, compCommand, processedElements);
			for (SyncNode node : domainClass.getDescendant()) {
				updateAction(node, compCommand, processedElements);
			}
			
			for (SyncNode node : references) {
				processNode(node, compCommand, processedElements);
			}
			return;
		}
				

		// Adding the class to a copy makes checkProcessed treat the class, and any node whose
		// parent is the class, as handled. Its own attributes are therefore not reported as
		// dependencies, and the shared set stays unchanged.
		Set<SyncNode> processedElements2 = new HashSet<SyncNode>(processedElements);
		processedElements2.add(domainClass);
		
		Set<SyncNode> dependencies =
			computeDependencies(new LinkedHashSet<SyncNode>(),
				domainClass, processedElements2);
		
		// Marking the class and its descendants first puts them into processedElements, so
		// dependencies that point back to this class see it as handled during the recursion below.
		updateAction(domainClass, compCommand, processedElements);
		for (SyncNode node : domainClass.getDescendant()) {
			updateAction(node, compCommand, processedElements);
		}
		
		for (SyncNode node : dependencies) {
			processNode(node, compCommand, processedElements);
		}
	}
	
	private void processAttribute(
			SyncNode attribute, 
			CompositeCommand compCommand, 
			Set<SyncNode> processedElements) throws MobileSyncException {	
		// check if domainclass is present or not
		if (!isSyncStatus(attribute.getParent()) &&
			action == Operation.IMPORT &&
			!processedElements.contains(attribute.getParent())) {
			

			// The attribute cannot be imported without its class. The class's dependencies are
			// therefore confirmed against the attribute, and declining abandons the attribute too.
			SyncNode domainClass = attribute.getParent();
			Set<SyncNode> dependencies =
				computeDependencies(new LinkedHashSet<SyncNode>(),
					domainClass, processedElements);
		
			if (!processDependencies(attribute, dependencies)) {
				return;
			}
 			
			// Added directly rather than through updateAction, so the class is marked without the
			// compatibility and empty-operation checks.
			compCommand.addCommand(new SetOperationCommand(domainClass, action));
			processedElements.add(domainClass);
			 
			for (SyncNode node : dependencies) {
				processNode(node, compCommand, processedElements);
				// processNode does not add package nodes to the set, so each dependency is
				// recorded here explicitly.
				processedElements.add(node);
			}
		}
		
		if (action == Operation.REMOVE) {
			Set<SyncNode> references = getReferences(attribute, processedElements);
			
			updateAction(attribute, compCommand, processedElements);
			
			for (SyncNode node : references) {
				updateAction(node, compCommand, processedElements);
			}

			// The attribute's children take the same operation after the attribute itself.
			for (SyncNode node : attribute.getChildren()) {
				updateAction(node, compCommand, processedElements);
			}
			
			return;
		}
		else {
			// Dependencies are computed before the attribute is marked, so the search still runs
			// against the shared set as it was on entry.
			Set<SyncNode> dependencies =
				computeDependencies(new LinkedHashSet<SyncNode>(),
					attribute, processedElements);
			
			updateAction(attribute, compCommand, processedElements);
			
			for (SyncNode node : dependencies) {
				processNode(node, compCommand, processedElements);

				processedElements.add(node);
			}

			for (SyncNode node : attribute.getChildren()) {
				updateAction(node, compCommand, processedElements);
			}
		}
	}
	
	private void processAssociation(SyncNode association,
		CompositeCommand compCommand, 
		Set<SyncNode> processedElements) throws MobileSyncException {
		
		// An association that already carries an operation is left untouched, roles included.
		if (!(isOpEmpty(association))) {
			return;
		}
		
		if (action == Operation.REMOVE) {
			Set<SyncNode> references = getReferences(association, processedElements);
			updateAction(association, compCommand, processedElements);
			
			for (SyncNode node : references) {
				updateAction(node, compCommand, processedElements);
			}
			
			for (SyncNode node : association.getChildren()) { // roles
				updateAction(node, compCommand, processedElements);
			}
			return;
		}
		Set<SyncNode> dependencies =
			computeDependencies(new LinkedHashSet<SyncNode>(),
				association, processedElements);
		updateAction(association, compCommand, processedElements);
		
		for (SyncNode node : dependencies) {
			processNode(node, compCommand, processedElements);
		}
		
		// Roles are marked last, after the association and the classes it depends on.
		for (SyncNode node : association.getChildren()) { // roles
			updateAction(node, compCommand, processedElements);
		}
		
	}
	
	/**
	 * Adds a command only when the operation suits the node's status and the node has no operation
	 * yet. The node is recorded in processedElements at once, because its own operation stays null
	 * until the composite executes.
	 */
	private void updateAction(SyncNode node, CompositeCommand compCommand, Set<SyncNode> processedElements) {
		if (isActionCompatible(node) && isOpEmpty(node)) {
			compCommand.addCommand(new SetOperationCommand(node, action));
			processedElements.add(node);
		}
	}
	
	/**
	 * Accumulates into deps, in insertion order, every node that must take the operation along
	 * with node. For an association these are the source and target classes when they share its
	 * status. For any node they are its declared dependency ids, with a role replaced by its
	 * owning association. Children are searched recursively but are not added themselves. The
	 * deps.contains tests stop cycles.
	 */
	private Set<SyncNode> computeDependencies(
		Set<SyncNode> deps, SyncNode node,
			Set<SyncNode> processedElements) throws MobileSyncException {

		// Local copy grown during the walk and handed to deeper calls. The caller's set is never
		// modified.
		Set<SyncNode> processedElements2 = new HashSet<SyncNode>(processedElements);
		processedElements2.add(node);

		if (node instanceof Association) {
			
			String sourceId = ((Association)node).getSourceDomainClassId();
			String targetId = ((Association)node).getTargetDomainClassId();
			
			SyncNode sourceNode = node.getNodeById(sourceId);
			SyncNode targetNode = node.getNodeById(targetId);

			Status associationStatus = node.getStatus();

			if (sourceNode != null && 
				!checkProcessed(processedElements, sourceNode)) {
				// Example: an association with status IN pulls in only endpoint classes that are
				// also IN. An INOUT endpoint has already been excluded by checkProcessed.
				if (sourceNode.getStatus() == associationStatus && 
					isOpEmpty(sourceNode) &&
					!deps.contains(sourceNode)) {
					deps.add(sourceNode);
					
					processedElements2.add(sourceNode);
					computeDependencies(deps, sourceNode, processedElements2);
				}
			}
			
			if (targetNode != null && 
				!checkProcessed(processedElements, targetNode)) {
				if (targetNode.getStatus() == associationStatus &&
					isOpEmpty(targetNode) &&
					!deps.contains(targetNode)) {
					deps.add(targetNode);
					
					processedElements2.add(targetNode);
					computeDependencies(deps, targetNode, processedElements2);
				}
			}
		}
		
		 
		for (String depId : node.getDependencies()) {
			IMFElement mfElem = node.getSyncModel().getMobileElementById(depId);
			
			// A role id is mapped to its parent association, whose id is read from its @id
			// attribute.
			if (mfElem instanceof IAssociationRole) {
				mfElem = mfElem.getParentElement();
				depId = mfElem.valueOf("@id");
			}
			
			SyncNode dep = node.getNodeById(depId);
			
			// Here checkProcessed uses the set passed in, while the recursion receives the grown
			// copy.
			if (dep != null && 
				isOpEmpty(dep) && 
				!checkProcessed(processedElements, dep) &&
				!deps.contains(dep)) {
				deps.add(dep);
				computeDependencies(deps, dep, processedElements2);
			}
		}

		// A child's own dependencies count as the node's, so an attribute's referenced elements
		// surface under its class.
		for (SyncNode child : node.getChildren()) {
			if (isActionCompatible(child) &&
				isOpEmpty(child)) {
				processedElements2.add(child);
				computeDependencies(deps, child, processedElements2);
			}
		}
		return deps;
	}
	
	/**
	 * Only a DomainClass yields references: associations from
	 * getAssociationsWithoutAssignedUserAssociations with the class at either end, and subclasses
	 * found through generalizations, the latter followed recursively. Any other node type gets an
	 * empty set.
	 */
	private Set<SyncNode> getReferences(SyncNode node,
		Set<SyncNode> processedElements) {
		String id = node.getId();
		Set<SyncNode> result = new HashSet<SyncNode>();

		if (node instanceof DomainClass) {
			Collection<Association> associations =
				node.getSyncModel().getAssociationsWithoutAssignedUserAssociations();
			for (Association association : associations) {
				if (association.getSourceDomainClassId().equals(id) ||
						association.getTargetDomainClassId().equals(id)) {
					if (!checkProcessed(processedElements, association)) {				
						result.add(association);
						
						// check others association referring current association
						result.addAll(getReferences(association, processedElements));
					}
				}
			}
			
			for (Generalization generalization :
					node.getSyncModel().<Generalization>findNodes(Generalization.class)) {
				if (id.equals(generalization.getSuperDomainClassId())) {
					DomainClass subDomainClass =
						generalization.getParent();
					if (!checkProcessed(processedElements, subDomainClass)) {
						result.add(subDomainClass);
						result.addAll(getReferences(subDomainClass, processedElements));
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * A node counts as handled when it already has an operation, is INOUT, was marked in this run
	 * or selected by the user, or when its parent was marked or selected. Example: an attribute
	 * whose class is in nodes is not listed as a separate dependency. The nodes field must be
	 * non-null.
	 */
	private boolean checkProcessed(Set<SyncNode> processedElements, SyncNode node) {
		if (!isOpEmpty(node) || isSyncStatus(node)) { // se è valorizzata o in Sync
			return true;
		}
		
		if (processedElements.contains(node) ||
				nodes.contains(node)) {
			return true;
		}
	
		node = node.getParent();
		
		if (processedElements.contains(node) ||
				nodes.contains(node)) {
			return true;
		}
		
		return false;
	}
		
	/**
	 * The parameter nodes shadows the field and holds the dependencies to show. The question
	 * appends "ed" to the lowercased label, so a label of Import reads "must also be imported".
	 * The method returns true only on OK.
	 */
	private boolean processDependencies(SyncNode node, Set<SyncNode> nodes) {
		if (nodes.isEmpty()) {
			return true;
		}
		String tag = node.getType();
		String title = "{0} {2} Warning";
		String question = "In order to {0} the {2} '{1}'\nthe following elements must also be {0}ed, continue?";
		title = title.replace("{0}", action.label);
		title = title.replace("{2}", tag);
		question = question.replace("{0}", action.label.toLowerCase());
		question = question.replace("{1}", node.getNameAndId());
		question = question.replace("{2}", tag.toLowerCase());
		ConfirmProcessNodesDialog confirmDialog = new ConfirmProcessNodesDialog(page.getShell(), title, question, nodes);
		if (confirmDialog.open() == IDialogConstants.OK_ID) {
			return true;
		}		
		return false;

	}
		
	/**
	 * Same flow as processDependencies, but with a fixed removal wording. The set lists the
	 * elements that will be removed with the node.
	 */
	private boolean removeRelatedElements(SyncNode node, Set<SyncNode> nodes) {
		if (nodes.isEmpty()) {
			return true;
		}
		String tag = node.getType(); 
		String title = "Remove " + tag + " Warning";
		String question = "Removing the {0} '{1}' will cause the removal of\nall elements depending on it, continue?";
		question = question.replace("{0}", tag.toLowerCase());
		question = question.replace("{1}", node.getNameAndId());
		ConfirmProcessNodesDialog confirmDialog = new ConfirmProcessNodesDialog(page.getShell(), title, question, nodes);
		if (confirmDialog.open() == IDialogConstants.OK_ID) {
			return true;
		}
		return false;

	}

	/**
	 * REMOVE suits every node. Otherwise an INOUT node qualifies when it is a leaf or when any
	 * child qualifies recursively, and an IN node qualifies only for IMPORT. Example: for IMPORT,
	 * an INOUT class whose only children are IN leaves qualifies, but for any other non-REMOVE
	 * operation it does not.
	 */
	private boolean isActionCompatible(SyncNode node) {
		if (action.equals(Operation.REMOVE))
			return true;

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
		} else if (status == Status.IN && action.equals(Operation.IMPORT)) {
			return true;
		}
		return false;
	}
	
	/**
	 * INOUT is treated as already in sync.
	 */
	private boolean isSyncStatus(SyncNode node) {
		if (node.getStatus() == Status.INOUT) {
			return true;
		}
		return false;
	}
	/**
	 * A null operation means the node is still unassigned.
	 */
	private boolean isOpEmpty(SyncNode node) {
		if (node.getOperation() == null) {
			return true;
		}
		return false;
	}
	

	/**
	 * Must be called before run.
	 */
	public void setAction(Operation action) {
		this.action = action;
	}

	/**
	 * Must be called before every run, because _run clears the field when it finishes.
	 */
	public void setNodes(Set<SyncNode> nodes) {
		this.nodes = nodes;
	}

}
