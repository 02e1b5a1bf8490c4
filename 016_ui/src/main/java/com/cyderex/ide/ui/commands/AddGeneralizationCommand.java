/*
 * Creates a generalization connector that makes the source domain class inherit from the target
 * class. The static checks decide when a drag may start and where it may end: the source must have
 * no generalization yet, must not be a system model part, and must not sit in a project with the
 * mobile nature, and the target must not lead back to the source along its superclass chain.
 * execute() adds the connector as a child of the source, then runs the model updater, and keeps
 * the follow-up operations it returns. undo() and redo() replay those operations around removing
 * and re-adding the connector.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.custom.BusyIndicator;

public class AddGeneralizationCommand extends
		AbstractAddWebMLConnectorCommand {

	private IGeneralization newGen;
	
	/**
	 * Follow-up changes produced by the model updater during execute(); stays null if the updater
	 * returned none, in which case undo/redo only handle the connector itself.
	 */
	private RedoUndoOperations postOperations;

	public AddGeneralizationCommand(String modelId) {
		super(modelId);
	}

	@Override
	public boolean canStart() {
		IDomainClass sourceClass = getSourceDomainClass(getSourceModel());
		return canStart(sourceClass);
	}
	
	/*
	 * (non Javadoc)
	 * 
	 * @see com.cyderex.ide.ui.commands.AbstractAddWebMLConnectorCommand#canComplete()
	 */
	public boolean canComplete() {
		IDomainClass targetClass = getTargetDomainClass(getTargetModel());
		if (targetClass == null) {
			return false;
		}
		// Rejects targets already linked to the source through inheritance, because accepting them
		// would close a cycle in the class hierarchy.
		if (connectedByGeneralization(targetClass, getSourceDomainClass(getSourceModel()))) {
			return false;
		}
		if( DomainModelHelper.isSystemModelPart( targetClass ) ) {
			return false;
		}
		return true;
	}

	public static final boolean canConnect(IMFElement source, IMFElement target) {
		if (!(source instanceof IDomainClass)) {
			return false;
		}
		if (!(target instanceof IDomainClass)) {
			return false;
		}
		if (!canStart(source)) {
			return false;
		}
		// Arguments are reversed on purpose: the walk starts at the target and climbs its
		// superclasses looking for the source.
		return !connectedByGeneralization((IDomainClass)target, (IDomainClass)source);
	}

	public static boolean canStart(IMFElement source) {
		if (source == null) {
			return false;
		}
		
		if( DomainModelHelper.isSystemModelPart( source) ) {
			return false;
		}
		
		// Assumes the source's root element maps to a workspace file; the nature check needs that
		// file's project.
		IFile modelFile = MFPlugin.getDefault().getFile(source.getRootElement());
		if (ProjectNatures.hasNature(modelFile.getProject(), "com.cyderex.ide.MobileNature")) {
			return false; 
		}
		if (source instanceof IDomainClass) {
			// A class can have only one generalization, so a class that already has a superclass
			// cannot start another.
			if (((IDomainClass) source).getGeneralization() == null) {
				return true;
			}
		}
		return false;
	}

	public void execute() {
		final MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		IDomainClass sourceEntity = getSourceDomainClass(getSourceModel());
		setRootElement(sourceEntity.getRootElement());
		IDomainClass targetEntity = getTargetDomainClass(getTargetModel());
		// The superClass attribute holds the target's id, not a reference, so the link is resolved
		// by id.
		newGen = createElement(IGeneralization.class, getModelId());
		setAttribute(newGen, "superClass", targetEntity.valueOf("@id"));
		try {
			// Attribute edit parts are swapped for their parent before computing bendpoints, so
			// the route is taken from the containing class figure.
			int[] bendpointValues = WebMLConnectionHelper.computeBendpoints(
					getBendpointEditPart(getSource()), getBendpointEditPart(getTarget()), null);
			if (bendpointValues != null) {
				// For example, bendpoints {10,20,30,40} are stored as "10,20,30,40". If computing
				// them throws, the connector is added without gr:bendpoints.
				setAttribute(newGen, "gr:bendpoints", StringUtils.join(ArrayUtils.toObject(bendpointValues), ","));
			}
		} catch (Throwable t) {
		}
		addChild(newGen, sourceEntity, null);
		// The updater's post operations are captured here so that undo and redo can replay exactly
		// what this update produced.
		BusyIndicator.showWhile(null, new Runnable() {
			@Override
			public void run() {
				MFUpdater updater = newGen.getRootElement().getModelUpdater();
				updater.added(newGen, getClass(), debugInfo);
				postOperations = updater.update(true);
			}
		});
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newGen));
		select(newGen);
	}

	public void undo() {
		// Undo runs in the reverse order of execute: the updater's effects are reverted first,
		// then the connector is deleted.
		if (postOperations != null) {
			executeOperations(postOperations.getUndoOperations());
		}
		delete(newGen);
		endOperationSession();
		select(getSourceDomainClass(getSourceModel()));
	}

	public void redo() {
		// Redo re-attaches the connector before replaying the updater's operations, which mirrors
		// the order used in execute.
		addChild(newGen, getSourceDomainClass(getSourceModel()), null);
		if (postOperations != null) {
			executeOperations(postOperations.getRedoOperations());
		}
		endOperationSession();
		select(newGen);
	}

	public static final IDomainClass getSourceDomainClass(IMFElement sourceModel) {
		return AddAssociationCommand.recomputeModel(sourceModel);
	}

	public static final IDomainClass getTargetDomainClass(IMFElement targetModel) {
		return AddAssociationCommand.recomputeModel(targetModel);
	}
	
	/**
	 * Walks entity1's superclass chain. For example, if A extends B, then (A, B) checks A != B,
	 * moves to B and matches, returning true. A null class or the top of the chain ends the walk
	 * with false.
	 */
	public static final boolean connectedByGeneralization(IDomainClass entity1, IDomainClass entity2) {
		if (entity1 == null) {
			return false;
		}
		if (entity1.equals(entity2)) {
			return true;
		}
		IGeneralization gen = entity1.getGeneralization();
		if (gen != null) {
			return connectedByGeneralization(gen.getSuperDomainClass(), entity2);
		}
		return false;
	}
	
	private GraphicalEditPart getBendpointEditPart(GraphicalEditPart editPart) {
		if (editPart.getModel() instanceof IAttribute) {
			return (GraphicalEditPart)editPart.getParent();
		}
		return editPart;
	}

}
