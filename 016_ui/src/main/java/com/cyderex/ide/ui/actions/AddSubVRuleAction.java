/*
 * Offers a menu action that adds one kind of validation sub-element to the selected model element,
 * with its label and icon picked from that sub-element's type. Enablement ties the action to the
 * validation container it was built for and to the sub-element's cardinality limit. Running it
 * builds an AddSubVRuleCommand and executes it on the part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.model.validation.IAssociationRoleCondition;
import com.cyderex.ide.components.core.model.validation.IAttributesCondition;
import com.cyderex.ide.components.core.model.validation.IKeyCondition;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.ui.commands.units.AddSubVRuleCommand;
import com.cyderex.ide.units.ComponentsImages;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AddSubVRuleAction extends LazySelectionAction {
	/**
	 * Template of the sub-element to add: its type picks the label and icon, and its element name
	 * and MaxCard value drive enablement.
	 */
	private ISubElement vRuleElement;

	/**
	 * Container this action belongs to; calculateEnabled compares it by reference.
	 */
	private IValidationContainer validationContainer;

	public AddSubVRuleAction( final IWorkbenchPart part,
			final ISubElement vRuleElement, final IValidationContainer validationContainer) {
		super( part );
		this.vRuleElement = vRuleElement;
		this.validationContainer = validationContainer;

		// The checks run in order, so a sub-element matching several condition interfaces gets the
		// first match's label and icon. Any other type falls back to the shared label provider and
		// the components plug-in image.
		String label = null;
		if ( vRuleElement instanceof IKeyCondition ) {
			label = "Key Condition"; //$NON-NLS-1$
			setImageDescriptor( ComponentsImages.KEY_CONDITION.getDescriptor() );
		} else if ( vRuleElement instanceof IAttributesCondition ) {
			label = "Attributes Condition"; //$NON-NLS-1$
			setImageDescriptor( ComponentsImages.ATTRIBUTES_CONDITION.getDescriptor() );
		} else if ( vRuleElement instanceof IAssociationRoleCondition ) {
			label = "Association Role Condition"; //$NON-NLS-1$
			setImageDescriptor( ComponentsImages.ASSOCIATION_ROLE_CONDITION.getDescriptor() );
		} else {
			label = ComponentsViewers.LABEL_PROVIDER.getText( vRuleElement );
			setImageDescriptor( ComponentsUI.getDefault().getImageDescriptor( vRuleElement ) );
		}
		setText( label );
		// The description is the label with an "Add " prefix, for example "Add Key Condition".
		setDescription( new StringBuilder().append( "Add " ).append( label ) //$NON-NLS-1$
				.toString() );
	}

	@Override
	protected final boolean calculateEnabled() {
		final IMFElement modelElement = SelectionHelper.getModelElement( getSelection(), true );
		if ( !MFMultiEditor.isEditableProject( modelElement ) ) {
			return false;
		}
		if ( !( modelElement instanceof ISubVRulesContainer ) ) {
			return false;
		}
		final IProject modelProject = Preconditions.checkNotNull( MFPlugin
				.getDefault().getFile( modelElement.getRootElement() ).getProject() );
		final IValidationContainer modelValidationContainer = VRuleHelper.getValidationContainer(
				(ISubVRulesContainer) modelElement, modelProject );
		// This is a reference comparison, so an equal but distinct container instance still
		// disables the action.
		if ( modelValidationContainer != validationContainer ) {
			return false;
		}
		final String maxValue = vRuleElement
				.getStringValue( ISubElement.MaxCard.class );
		// Only the literal "1" limits cardinality. With "1" and an existing child named after the
		// sub-element, the action is disabled. Any other value, including null, leaves it enabled.
		if( "1".equals(maxValue) ) {
			if ( modelElement.selectSingleElement( vRuleElement.getElementName() ) == null) {
				return true;
			}
			return false;
		}
					
		return true;
	}

	public void run() {
		final IMFElement modelElement = SelectionHelper.getModelElement( getSelection(), true );
		final AddSubVRuleCommand cmd = new AddSubVRuleCommand( modelElement, vRuleElement );
		// The part must be an MFGraphEditor, otherwise the cast throws.
		cmd.setEditor( (MFGraphEditor) getWorkbenchPart() );
		final CommandStack commandStack = getWorkbenchPart().getAdapter( CommandStack.class );
		// Executing through the command stack rather than directly keeps the addition undoable.
		commandStack.execute( cmd );
	}

}
