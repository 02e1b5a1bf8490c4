/*
 * Edits the activation condition of a derived element as an expression built from items joined by
 * and/or, and stores it back into the shared wizard context.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.ui.dialogs.EditConditionItemDialog;
import com.cyderex.ide.ui.expressioneditor.ExpressionItemDescriptor;

import java.util.Map;

public class ConditionDerivedElementWizardPage extends DerivedExpressionEditorWizardPage {

	public ConditionDerivedElementWizardPage(Map<String, Object> wizardContext,
			AbstractSelectionWizard wizard) {
		super(
				"Condition",
				"Step 2 - Build the activation expression",
				wizardContext,
				new ExpressionItemDescriptor("Condition", new String[] { "and", "or" },
						new String[] { "AND", "OR" }, EditConditionItemDialog.class), wizard);
	}

	@Override
	protected String getInputValue() {
		return getCondition();
	}

	@Override
	protected final void updateCurrentResult() {
		// Saves the edited value as the condition before recomputing, so the recomputed result
		// uses it.
		setCondition(getTempValue());
		recomputeCurrentResult();
	}

}
