/*
 * Adds one kind of condition (key, attributes or association role) to a plugin conditional
 * expression, with one instance per condition type and parent plugin type. The constructor derives
 * the label and icon from the condition type and from the owning expression's element name.
 * calculateEnabled maps the selected component, event, sub-unit or sub-event to its plugin type
 * through UnitHelper and enables only when that is the very parent type this action was built for
 * and the expression is not based on a singleton class. run picks the sub-element class from the
 * parent type and executes an AddConditionalExpressionCommand on the editor's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.SelectionExpressionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IGenericPluginComponent;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.commands.units.AddConditionalExpressionCommand;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IAssociationRoleCondition;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IKeyCondition;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubEventType;
import com.cyderex.ide.units.core.ISubPluginType;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public final class AddConditionalExpressionAction extends LazySelectionAction {

	/**
	 * Condition type that this action adds.
	 */
	private final ISubPluginType<?, ?, ?, ?> fConditionType;
	/**
	 * Plugin type whose instances accept the condition; compared by identity in calculateEnabled.
	 */
	private final IPluginPropertyHolder<?, ?, ?> fParentType;
	/**
	 * Expression that owns the condition type; the cast requires the condition type's parent to be
	 * a conditional expression.
	 */
	private final IConditionalExpression<?, ?, ?, ?> fConditionalExpression;

	public AddConditionalExpressionAction(IWorkbenchPart workbenchPart,
			ISubPluginType<?, ?, ?, ?> conditionType,
			IPluginPropertyHolder<?, ?, ?> parentType) {
		super(workbenchPart);

		this.fConditionType = conditionType;
		this.fParentType = parentType;
		this.fConditionalExpression = (IConditionalExpression<?, ?, ?, ?>) conditionType
				.getParent();

		StringBuffer text = new StringBuffer("Add ");

		// For example the element name "SelectorConditionalExpression" gives the prefix "Selector"
		// and the text "Add Selector Key Condition"; a name without the separator is used whole.
		String prefix = StringUtils.substringBefore(
				this.fConditionalExpression.getElementName(), "ConditionalExpression");

		// An empty prefix is skipped so the label has no double space.
		if (!prefix.equals("")) {
			text.append(prefix);
			text.append(' ');
		}

		// A condition type outside these three keeps the text "Add " plus the prefix and gets no
		// icon.
		if (conditionType instanceof IKeyCondition) {
			text.append("Key Condition");
			setImageDescriptor(ComponentsImages.KEY_CONDITION.getDescriptor());
		} else if (conditionType instanceof IAttributesCondition) {
			text.append("Attributes Condition");
			setImageDescriptor(ComponentsImages.ATTRIBUTES_CONDITION.getDescriptor());
		} else if (conditionType instanceof IAssociationRoleCondition) {
			text.append("Association Role Condition");
			setImageDescriptor(ComponentsImages.ASSOCIATION_ROLE_CONDITION
					.getDescriptor());
		}

		setText(text.toString());
		setDescription(text.toString());
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.commons.mf.ui.actions.LazySelectionAction#calculateEnabled()
	 */
	protected final boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);

		IPluginPropertyHolder<?, ?, ?> type = null;

		ComponentsProjectType componentsProjectType = fConditionType.getPluginModel()
				.getType();

		// A plugin model without a project type throws here and the exception leaves
		// calculateEnabled.
		Preconditions.checkNotNull(componentsProjectType);

		// Components and events resolve to their top-level type, sub-units and sub-events through
		// their own lookups; any other selection, null included, disables the action.
		if ((model instanceof IPluginComponent) || (model instanceof IPluginEvent))
			type = UnitHelper.getTopPluginType(model, componentsProjectType);
		else if (model instanceof ISubUnit)
			type = UnitHelper.getSubComponentType((ISubUnit) model,
					componentsProjectType);
		else if (model instanceof ISubEvent)
			type = UnitHelper.getSubEventType((ISubEvent) model,
					componentsProjectType);
		else
			return false;

		// Identity check: the selected element's type must be the same object this action was
		// created for.
		if (type != fParentType)
			return false;

		IGenericPluginComponent component = (IGenericPluginComponent) model;

		// The condition is refused when the expression is based on a singleton class for this
		// component.
		if (SelectionExpressionHelper.isBasedOnSingletonClass(
				this.fConditionalExpression, component))
			return false;

		return true;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.commons.mf.ui.actions.AbstractActionDelegate#run()
	 */
	public void run() {
		Class<? extends IMFElement> genericSubPluginType = null;

		// Component-side types add under ISubUnit and event-side types under ISubEvent.
		if ((fParentType instanceof IComponentType)
				|| (fParentType instanceof ISubComponentType))
			genericSubPluginType = ISubUnit.class;
		else if ((fParentType instanceof IEventType)
				|| (fParentType instanceof ISubEventType))
			genericSubPluginType = ISubEvent.class;
		else {
			// Any other parent type is logged and nothing is executed.
			Logs.logError("Unexpected state");
			return;
		}

		// The selection is read again here instead of reusing the enablement check's result.
		AddConditionalExpressionCommand cmd = new AddConditionalExpressionCommand(
				SelectionHelper.getModelElement(getSelection(), true), fConditionType,
				genericSubPluginType);

		// The cast assumes the part is an MFGraphEditor.
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());

		getWorkbenchPart().getAdapter(CommandStack.class)
				.execute(cmd);
	}
}
