/*
 * Fills the child list shown for a model element in a tree view. The superclass children come
 * first, then the element's properties, nodes and outgoing connections, and then one group for
 * each optional interface the element implements, in the fixed order coded here. An element that
 * implements several of these interfaces gets each group appended in turn.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.ide.model.IParameterDeclarationHolder;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.ISubEventsContainer;
import com.cyderex.ide.model.ISubUnitsContainer;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.IVRulesContainer;
import com.cyderex.ide.model.IVariableHolder;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;

public abstract class AbstractWebTreeNodeConfig<E extends IWebMLElement>
		extends AbstractMFTreeNodeConfig<E> {

	public AbstractWebTreeNodeConfig(String modelId) {
		super(modelId);
	}

	@Override
	protected void fillModelChildren(ModelChildrenInfo<E> modelChildrenInfo) {
		// The super call runs first, so the inherited children lead the list and the web-specific
		// ones follow them.
		super.fillModelChildren(modelChildrenInfo);
		E element = modelChildrenInfo.getModelElement();
		List<Object> children = modelChildrenInfo.getChildren();
		children.addAll(element.getPropertyList());
		// Node children and source connections reuse the static helpers of
		// AbstractWebGraphNodeConfig.
		AbstractWebGraphNodeConfig.fillNodeChildren(element, children);
		AbstractWebGraphNodeConfig.fillSourceConnections(element, children);
		if (element instanceof IParameterFlow) {
			children.addAll(((IParameterFlow) element).getParameterBindingList());
		}
		if (element instanceof IVariableHolder) {
			children.addAll(((IVariableHolder) element).getVariableList());
		}
		if (element instanceof IParameterDeclarationHolder) {
			IParameterDeclarations parameterDeclarations = ((IParameterDeclarationHolder) element).getParameterDeclarations();
			// A null declarations object is skipped rather than added as a child.
			if (parameterDeclarations != null) {
				children.add(parameterDeclarations);
			}
		}
		if (element instanceof IPortDefinition) {
			children.addAll(((IPortDefinition) element).getPortDefinitionParameterList());
		}

		if (element instanceof ISubUnitsContainer) {
			children.addAll(((ISubUnitsContainer) element).getSubUnitList());
		}

		if (element instanceof ISubEventsContainer) {
			children.addAll(((ISubEventsContainer) element).getSubEventList());
		}

		if (element instanceof IVRulesContainer) {
			children.addAll(((IVRulesContainer) element).getVRuleList());
		}

		if (element instanceof ISubVRulesContainer) {
			children.addAll(((ISubVRulesContainer) element).getSubVRuleList());
		}
	}

}
