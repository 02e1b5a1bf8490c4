/*
 * Menu action that adds a condition sub-element under the selected element's conditional
 * expression, labelled from the expression's name and the condition type. It is enabled only when
 * the selected element is an ISubVRulesContainer whose validation container is the same instance
 * given at construction. Running it wraps the element and sub-element in an
 * AddVRuleConditionalExpressionCommand on the part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.model.validation.IAssociationRoleCondition;
import com.cyderex.ide.components.core.model.validation.IAttributesCondition;
import com.cyderex.ide.components.core.model.validation.IConditionalExpression;
import com.cyderex.ide.components.core.model.validation.IKeyCondition;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.ui.commands.AddVRuleConditionalExpressionCommand;
import com.cyderex.ide.units.ComponentsImages;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public final class AddVRuleConditionalExpressionAction extends LazySelectionAction {
	private ISubElement conditionSubElement;

	private IValidationContainer validationContainer;

	public AddVRuleConditionalExpressionAction( final IWorkbenchPart part,
			final ISubElement conditionSubElement,
			final IValidationContainer validationContainer ) {

		super( part );
		this.conditionSubElement = conditionSubElement;
		this.validationContainer = validationContainer;

		// The sub-element's parent must be an IConditionalExpression, otherwise the cast throws.
		final IConditionalExpression selector = (IConditionalExpression) conditionSubElement
				.getParentElement();
		final StringBuffer text = new StringBuffer( "Add " ); //$NON-NLS-1$
		// The part of the name before "ConditionalExpression" becomes a prefix:
		// "InputConditionalExpression" with a key condition yields "Add Input Key Condition". A
		// name without that suffix is kept whole, and a name starting with it adds no prefix.
		final String prefix = StringUtils.substringBefore( selector
				.getElementName(), "ConditionalExpression" ); //$NON-NLS-1$
		if ( !prefix.equals( "" ) ) { //$NON-NLS-1$
			text.append( prefix );
			text.append( ' ' );
		}
		if ( conditionSubElement instanceof IKeyCondition ) {
			text.append( "Key Condition" ); //$NON-NLS-1$
			setImageDescriptor( ComponentsImages.KEY_CONDITION.getDescriptor() );
		} else if ( conditionSubElement instanceof IAttributesCondition ) {
			text.append( "Attributes Condition" ); //$NON-NLS-1$
			setImageDescriptor( ComponentsImages.ATTRIBUTES_CONDITION.getDescriptor() );
		} else if ( conditionSubElement instanceof IAssociationRoleCondition ) {
			text.append( "Association Role Condition" ); //$NON-NLS-1$
			setImageDescriptor( ComponentsImages.ASSOCIATION_ROLE_CONDITION.getDescriptor() );
		}
		// A sub-element of any other type leaves the text as "Add " plus any prefix, and no image
		// is set.
		setText( text.toString() );
		setDescription( text.toString() );
	}

	@Override
	protected final boolean calculateEnabled() {
		final IMFElement modelElement = SelectionHelper.getModelElement( getSelection(), true );
		
		// Unlike AddSubVRuleAction, there is no editable-project or cardinality check here. A null
		// selection fails the instanceof test.
		if ( !( modelElement instanceof ISubVRulesContainer ) ) {
			return false;
		}

		final IProject modelProject = Preconditions.checkNotNull( MFPlugin
				.getDefault().getFile( modelElement.getRootElement() ).getProject() );
		final IValidationContainer modelValidationContainer = VRuleHelper
					.getValidationContainer( (ISubVRulesContainer) modelElement, modelProject );
		// This is an identity comparison, so an equal but distinct container disables the action.
		if ( modelValidationContainer == validationContainer ) {
			return true;
		}
		return false;
	}

	public void run() {
		// Relies on calculateEnabled having checked that the selection is an ISubVRulesContainer;
		// the cast throws otherwise.
		final AddVRuleConditionalExpressionCommand cmd = new AddVRuleConditionalExpressionCommand(
				( (ISubVRulesContainer) SelectionHelper.getModelElement( getSelection(), true  ) ), conditionSubElement );
		cmd.setEditor( (MFGraphEditor) getWorkbenchPart() );
		final CommandStack commandStack = getWorkbenchPart().getAdapter( CommandStack.class );
		commandStack.execute( cmd );
	}

}
