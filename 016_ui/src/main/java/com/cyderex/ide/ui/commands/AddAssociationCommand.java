/*
 * Creates an association between two domain classes from a connection gesture. The source and
 * target models are resolved to classes through recomputeModel, so dragging from an attribute
 * counts as its owning class, and classes that belong to the system model are refused. execute
 * builds the association with a unique name and id, sets its bendpoints, adds two roles with names
 * and cardinalities, and appends it to the project's domain model. undo deletes that same instance
 * and redo adds it back, so execute must run before either.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.collect.ImmutableMap;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;

public final class AddAssociationCommand extends AbstractAddWebMLConnectorCommand {

	/**
	 * Kept so that undo and redo work on the instance created by execute.
	 */
	private IAssociation newAssociation;

	/**
	 * Parent of the new association, kept for redo.
	 */
	private IDomainModel domainModel;

	public AddAssociationCommand(String modelId) {
		super(modelId);
	}

	@Override
	public boolean canStart() {
		return canStart(getSourceModel());
	}

	public static boolean canStart(IMFElement source) {
		// A source is refused if it is part of the system model or if it resolves to no class.
		if (DomainModelHelper.isSystemModelPart(source)) {
			return false;
		}
		if (getSourceClass(source) == null) {
			return false;
		}
		return true;
	}

	@Override
	public boolean canComplete() {
		IDomainClass targetClass = getTargetClass();
		if (targetClass == null) {
			return false;
		}
		if (DomainModelHelper.isSystemModelPart(targetClass)) {
			return false;
		}
		return true;
	}

	@Override
	public void execute() {
		IDomainClass sourceClass = getSourceClass();
		// The root element is taken from the source class before any ids are allocated from its id
		// provider.
		setRootElement(sourceClass.getRootElement());
		IMFRootElement rootElement = getRootElement();

		String sourceClassName = sourceClass.valueOf("@name");
		IDomainClass targetClass = getTargetClass();
		String targetClassName = targetClass.valueOf("@name");

		// The association always goes into the project's domain model, whichever element the
		// classes were reached through.
		domainModel = sourceClass.getWebProject().getDomainModel();

		// create new association
		newAssociation = createElement(IAssociation.class,
				getModelId());

		String parentId = MFElementHelper.getParentId(domainModel);
		IMFIdProvider.FirstFreeId firstFreeId = rootElement.getIdProvider()
				.getFirstFreeId(parentId, IAssociation.class, null, true);
		setAttribute(newAssociation, "id", firstFreeId.idValue);
		// The name starts as Source_Target and gets a counter appended while the descendant search
		// finds a clash; for classes Order and Item this gives Order_Item, then Order_Item_2,
		// Order_Item_3 and so on.
		String baseName = sourceClassName + '_' + targetClassName;
		String newName = baseName;
		int relNameIndex = 2;
		while (domainModel.selectSingleElement(
				".//Association[string(@name) = $name]",
				ImmutableMap.of("name", newName)) != null) {
			newName = baseName + '_' + relNameIndex;
			++relNameIndex;
		}
		setAttribute(newAssociation, "name", newName);
		setAttribute(newAssociation, "sourceClass", sourceClass.valueOf("@id"));
		setAttribute(newAssociation, "targetClass", targetClass.valueOf("@id"));

		// For a self-association, two bendpoints form a loop beside the figure. width is half the
		// figure width (0 if the source is not a NodeEditPart), and random is between 0 and 49.
		// For example, a figure 100 wide and random 10 give dx 80 and dy 30, which yields
		// "80,30,80,30;80,-30,80,-30".
		if (sourceClass == targetClass) {
			EditPart ep = getSource();
			int width = 0;
			if (ep instanceof NodeEditPart) {
				width = ((NodeEditPart) ep).getFigure().getBounds().width / 2;
			}
			int random = RandomUtils.nextInt(50);
			String dx = Integer.toString(width + 20 + random);
			String dy = Integer.toString(20 + random);
			String bendpoints = "dx,dy,dx,dy;dx,-dy,dx,-dy";
			bendpoints = StringUtils.replace(bendpoints, "dx", dx);
			bendpoints = StringUtils.replace(bendpoints, "dy", dy);
			setAttribute(newAssociation, "gr:bendpoints", bendpoints);
		} else {
			try {
				// Bendpoints are computed from the edit parts; any Throwable is only logged, so
				// the association is still created, just without bendpoints.
				GraphicalEditPart sourceGraphicalEditPart = this
						.getBendpointEditPart(getSource());
				GraphicalEditPart targetGraphicalEditPart = this
						.getBendpointEditPart(getTarget());
				int[] bendpointValues = WebMLConnectionHelper
						.computeBendpoints(sourceGraphicalEditPart,
								targetGraphicalEditPart, null);
				// A null result writes no attribute; otherwise the values are joined with commas.
				if (bendpointValues != null) {
					((MFElement) newAssociation).setAttribute(
							AbstractMFClipboardHandler.BENDPOINTS_ATTRIBUTE_TO_COPY.getAttributeName(),
							StringUtils.join(
									ArrayUtils.toObject(bendpointValues), ","));
				}
			} catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}

		// Role names follow the pattern SourceToTarget, for example OrderToItem and ItemToOrder.
		// For a self-association on Order both names would be OrderToOrder, so they become
		// OrderToOrder1 and OrderToOrder2. Each name is then checked against its own class by
		// computeValidNewName.
		String name1 = sourceClassName + "To" + targetClassName;
		String name2 = targetClassName + "To" + sourceClassName;
		if (name1.equals(name2)) {
			name1 += "1";
			name2 += "2";
		}
		name1 = FixFieldNameCommand.computeValidNewName(name1, sourceClass);
		name2 = FixFieldNameCommand.computeValidNewName(name2, targetClass);

		firstFreeId = rootElement.getIdProvider()
				.getFirstFreeId(newAssociation.valueOf("@id"), IAssociationRole.class, null, true);
		IAssociationRole1 newRole1 = createElement(
				IAssociationRole1.class, "webml");
		setAttribute(newRole1, "id", firstFreeId.idValue);
		setAttribute(newRole1, "name", name1);
		// Role 1's maximum cardinality follows the target class (1 if singleton, else N); role 2
		// below follows the source class.
		if (targetClass.isSingleton()) {
			setAttribute(newRole1, "maxCard", "1");
		} else {
			setAttribute(newRole1, "maxCard", "N");
		}

		// Role 1 is not added to the model until later, so its id is handed to the second lookup
		// as a one-element collection.
		firstFreeId = rootElement
				.getIdProvider()
				.getFirstFreeId(
						newAssociation.valueOf("@id"),
						IAssociationRole.class,
						Collections.singleton(firstFreeId.idValue),
						true);
		IAssociationRole2 newRole2 = createElement(
				IAssociationRole2.class, "webml");
		setAttribute(newRole2, "id", firstFreeId.idValue);
		setAttribute(newRole2, "name", name2);
		if (sourceClass.isSingleton()) {
			setAttribute(newRole2, "maxCard", "1");
		} else {
			setAttribute(newRole2, "maxCard", "N");
		}

		// The roles are attached before the association joins the domain model, so the association
		// enters the model complete.
		addChild(newRole1, newAssociation, null);
		addChild(newRole2, newAssociation, null);
		addChild(newAssociation, domainModel, null);

		endOperationSession();

		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE
						.getText(newAssociation));

		select(newAssociation);
	}

	@Override
	public void undo() {
		delete(newAssociation);
		endOperationSession();
		// The source class is worked out again from the source model, so an attribute source
		// reselects its owning class.
		select(getSourceClass());
	}

	@Override
	public void redo() {
		addChild(newAssociation, domainModel, null);
		endOperationSession();
		select(newAssociation);
	}

	private IDomainClass getSourceClass() {
		return getSourceClass(getSourceModel());
	}

	public static IDomainClass getSourceClass(IMFElement sourceModel) {
		return recomputeModel(sourceModel);
	}

	private IDomainClass getTargetClass() {
		return recomputeModel(getTargetModel());
	}

	/**
	 * A class maps to itself, an attribute maps to its parent class, and anything else maps to
	 * null, which makes canStart and canComplete fail.
	 */
	public static final IDomainClass recomputeModel(IMFElement model) {
		if (model instanceof IDomainClass) {
			return (IDomainClass) model;
		}
		if (model instanceof IAttribute) {
			return ((IAttribute) model).getParentDomainClass();
		}
		return null;
	}

	/**
	 * For an attribute, its parent edit part is used for the bendpoint computation instead.
	 */
	private GraphicalEditPart getBendpointEditPart(GraphicalEditPart editPart) {
		if (editPart.getModel() instanceof IAttribute) {
			return (GraphicalEditPart) editPart.getParent();
		}
		return editPart;
	}

}
