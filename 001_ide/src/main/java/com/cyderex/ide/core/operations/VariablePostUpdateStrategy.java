/*
 * Cleans up a variable after a model update. The component reference is cleared when it is empty,
 * does not resolve, or is no longer among the components available to the variable. The parameter
 * is cleared when the component reference is cleared or when its name is not among that
 * component's parameters. Changes are returned as undoable operations, or null when nothing needs
 * to change.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.VariableHelper;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.model.IVariable;

import java.util.Collection;

public final class VariablePostUpdateStrategy extends AbstractWebMLPostUpdateStrategy<IVariable>{
	
	@Override
	protected RedoUndoOperations postUpdateChanges(IVariable variable, IMFRootElement webElem) {
		boolean clearComponentIdRef = false;
		boolean clearParameter = false;
		
		final String idRef = variable.getPageComponentId();
		final IPageComponent componentRef = variable.getPageComponent();
		
		// An empty id and an id that resolves to no component both count as a dangling reference.
		if(Strings.isNullOrEmpty(idRef) || componentRef == null) {
			clearComponentIdRef = true;
		}else {
			final Collection<IPageComponent> availableElements = NavigationFlowPostUpdateStrategy.getAvailablePageComponents(variable);
			if(availableElements == null || !availableElements.contains(componentRef)) {
				clearComponentIdRef = true;
			}else {
				final String parameter = variable.valueOf('@' + VariableClipboardHandler.PARAMETER_ATTRIBUTE_TO_COPY.getAttributeName());
				if(!Strings.isNullOrEmpty(parameter)) {
					boolean paramFound = false;
					// Matches the stored parameter by exact name against the component's parameter
					// list, passing null for the last two lookup arguments.
					for(VariableHelper.ParameterInfo parInfo : VariableHelper.getParameterInfoList(
							idRef, 
							webElem, null, null)) {
						if(parameter.equals(parInfo.name)) {
							paramFound = true;
							break;
						}
					}
					
					if(!paramFound) {
						clearParameter = true;
					}
				}
			}
		}
		
		// A parameter belongs to its component, so clearing the component reference also clears
		// the parameter.
		if(clearComponentIdRef) {
			clearParameter = true;
		}
		
		if(!clearComponentIdRef && !clearParameter) {
			return null;
		}
		
		RedoUndoOperations operations = new RedoUndoOperations();
		
		if(clearComponentIdRef) {
			// Setting null removes the value through a recorded change, and both changes share one
			// operations object.
			Operations.changeAttributeValue(variable, VariableClipboardHandler.COMPONENT_ID_ATTRIBUTE_TO_COPY.getAttributeName(), null, operations, webElem);
		}
		if(clearParameter) {
			Operations.changeAttributeValue(variable, VariableClipboardHandler.PARAMETER_ATTRIBUTE_TO_COPY.getAttributeName(), null, operations, webElem);
		}
		
		return operations;
	}
}
