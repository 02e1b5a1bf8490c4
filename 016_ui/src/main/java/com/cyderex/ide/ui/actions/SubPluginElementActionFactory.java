/*
 * Builds the add-element actions for the plugin type tree of every unit project that matches the
 * editor project's components type. It walks each top plugin type's sub plugin types recursively.
 * A conditional-expression sub type gets no plain action; instead it yields three
 * AddConditionalExpressionAction instances for its KeyCondition, AttributesCondition and
 * AssociationRoleCondition sub types. Direct sub types become AddSubElementAction, while deeper
 * and referenced sub types become AddSubSubElementAction. The index field numbers ids across the
 * whole walk and across calls.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.actions.ISelectionActionFactory;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ISubPluginTypeReference;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.PredicateUtils;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class SubPluginElementActionFactory implements ISelectionActionFactory {

	/**
	 * Shared by all helper methods and never reset, so each action id in one factory's lifetime
	 * gets a distinct number.
	 */
	private int index = 1;

	public List<SelectionAction> createActions(MFGraphEditor part) {
		final ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getSupportedType(part.getMultiEditor().getModelFile()
						.getProject());
		List<SelectionAction> actions = Lists.newArrayList();
		// The outer for has no braces; its body is only the inner loop over top plugin types.
		for (IUnitProject prj : UnitsPlugin.getUnitModel(
				componentsProjectType).getUnitProjects(null))
			for (ITopPluginType<?, ?, ?> type : prj.getTopPluginTypes()) {
				// Conditional-expression actions for a top type are added before the actions for
				// its other sub types.
				addConditionalExpressions(part, type, actions);
				for (ISubPluginType<?, ?, ?, ?> subType : type
						.getSubPluginTypes()) {

					// Conditional-expression sub types are skipped here because
					// addConditionalExpressions already produced their actions.
					if (!(subType instanceof IConditionalExpression)) {
						final AddSubElementAction action = new AddSubElementAction(
								part, subType, type);
						// These ids have no "$" separator, for example "AddSubElementAction3",
						// unlike the other actions built here.
						action.setId(action.getClass().getSimpleName() + index);
						actions.add(action);
						index++;
					}
					// Recursion runs for every sub type, conditional ones included, so their
					// children are also visited.
					addSubSubElementActions(part, subType, actions);
				}
			}

		return actions;
	}

	/**
	 * For each conditional-expression sub type of the holder, it adds three actions and advances
	 * index by three; two such sub types give six actions.
	 */
	private void addConditionalExpressions(IWorkbenchPart part,
			IPluginPropertyHolder<?, ?, ?> propertyHolder,
			List<SelectionAction> actions) {
		final Collection<?> selectors = CollectionUtils.select(propertyHolder
				.getSubPluginTypes(), PredicateUtils
				.instanceofPredicate(IConditionalExpression.class));
		for (Object s : selectors) {
			IConditionalExpression<?, ?, ?, ?> sel = (IConditionalExpression<?, ?, ?, ?>) s;
			final AddConditionalExpressionAction keyCondAction = new AddConditionalExpressionAction(
					part, sel.getSubPluginType("KeyCondition"),
					propertyHolder);
			keyCondAction.setId(keyCondAction.getClass().getSimpleName() + "$"
					+ index);
			actions.add(keyCondAction);
			index++;

			final AddConditionalExpressionAction attsCondAction = new AddConditionalExpressionAction(
					part, sel.getSubPluginType("AttributesCondition"),
					propertyHolder);
			attsCondAction.setId(attsCondAction.getClass().getSimpleName()
					+ "$" + index);
			actions.add(attsCondAction);
			index++;

			final AddConditionalExpressionAction roleCondAction = new AddConditionalExpressionAction(
					part, sel.getSubPluginType("AssociationRoleCondition"),
					propertyHolder);
			roleCondAction.setId(roleCondAction.getClass().getSimpleName()
					+ "$" + index);
			actions.add(roleCondAction);
			index++;
		}

	}

	/**
	 * Recurses through nested sub types, adding conditional-expression actions at each level and
	 * ending only at types with no sub types. References add one action each but are not descended
	 * into.
	 */
	private void addSubSubElementActions(IWorkbenchPart part,
			ISubPluginType<?, ?, ?, ?> subType, List<SelectionAction> actions) {
		addConditionalExpressions(part, subType, actions);
		for (ISubPluginType<?, ?, ?, ?> subSubType : subType
				.getSubPluginTypes()) {

			if (!(subSubType instanceof IConditionalExpression)) {
				final AddSubSubElementAction action = new AddSubSubElementAction(
						part, subSubType, subType);
				action.setId(action.getClass().getSimpleName() + "$" + index);
				actions.add(action);
				index++;
			}
			addSubSubElementActions(part, subSubType, actions);
		}
		for (ISubPluginTypeReference<?> ref : subType
				.getSubPluginTypeReferences()) {
			ISubPluginType<?, ?, ?, ?> refSubType = ref
					.getReferencedSubPluginType();
			// References whose target resolves to null produce no action and do not advance index.
			if (refSubType != null) {
				final AddSubSubElementAction action = new AddSubSubElementAction(
						part, refSubType, subType);
				action.setId(action.getClass().getSimpleName() + "$" + index);
				actions.add(action);
				index++;
			}
		}
	}
}
