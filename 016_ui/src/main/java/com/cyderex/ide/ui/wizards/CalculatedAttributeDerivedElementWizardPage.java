/*
 * Expression-editor page for a calculated attribute that offers five operator buttons. It keeps
 * the edited expression as the pre-query and attaches the derived result type as extra data.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.dialogs.EditExpressionItemDialog;
import com.cyderex.ide.ui.expressioneditor.ExpressionItemDescriptor;

import java.util.Map;

public class CalculatedAttributeDerivedElementWizardPage extends DerivedExpressionEditorWizardPage {
	/**
	 * Index-aligned with OPERATORS_LABELS; here each label equals its value.
	 */
	public static final String[] OPERATORS_VALUES = new String[] { "+", "-", "*", "/", "||" };

	public static final String[] OPERATORS_LABELS = new String[] { "+", "-", "*", "/", "||" };

	public CalculatedAttributeDerivedElementWizardPage(
		Map<String, Object> wizardContext,
		AbstractSelectionWizard wizard) {
		super("Calculated Attribute", 
			"Attribute Derivation - Step 2 - Calculated attribute: "
				+ "Build the calculated attribute expression using the provided buttons.", 
			wizardContext, 
			new  ExpressionItemDescriptor("Term", 
				OPERATORS_VALUES, 
				OPERATORS_LABELS, 
				EditExpressionItemDialog.class), 
			wizard);
	}
	
	@Override
	protected String getInputValue() {
		return getPreQuery();
	}
	
	/**
	 * Copies the edited value into the pre-query before asking DerivationPlugin for its type. The
	 * page element must be an IAttribute for the cast.
	 */
	final protected void updateCurrentResult() {
		setPreQuery(getTempValue());
		String preQuery = getPreQuery();
		String newType = null;
		try {
			IAttribute attribute = (IAttribute) getWebMLElement();
			newType = DerivationPlugin.getDerivedAttributeType(attribute, preQuery);
		} catch (DerivationException e) {
			newType = null;
		}
		if (newType != null && !newType.equals("")) {
			setExtraData("$newType$" + newType);
		} else {
			setExtraData(null);
		}
		recomputeCurrentResult();
	}
}
