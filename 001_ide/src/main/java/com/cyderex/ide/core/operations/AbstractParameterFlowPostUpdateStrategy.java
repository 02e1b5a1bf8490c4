package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IParameterFlow;

abstract class AbstractParameterFlowPostUpdateStrategy<T extends IParameterFlow>
		extends AbstractWebMLPostUpdateStrategy<T> {

	/**
	 * Unlike the layout variant, no shared cleanup runs here; the result holds only the subclass's
	 * non-empty operations.
	 */
	@Override
	public final RedoUndoOperations postUpdateChanges(T elem,
			IMFRootElement rootElem) {
        RedoUndoOperations extraChanges = new RedoUndoOperations();
        RedoUndoOperations ops = postUpdate(elem, rootElem);
        if (ops != null && !ops.isEmpty()) {
        	extraChanges.addAll(ops);
        }
		return extraChanges;
	}

	abstract RedoUndoOperations postUpdate(T elem,
			IMFRootElement rootElem);

	/**
	 * A flow is to be removed when its ends lie in different CydeRex views or either end has
	 * none. Inside a module view, both ends must also share one generic module definition. Views
	 * and definitions are compared by identity.
	 */
	protected static boolean isToBeRemoveParameterFlow(IParameterFlow flow) {
		IMFElement source = flow.getSourceElement();
		IMFElement target = flow.getTargetElement();
		IMFElement sourceCydeRexView = WebModelHelper.getAncestorOrSelfCydeRexView(source);
		IMFElement targetCydeRexView = WebModelHelper.getAncestorOrSelfCydeRexView(target);
		if (sourceCydeRexView != targetCydeRexView || sourceCydeRexView == null || targetCydeRexView == null) {
			return true;
		}
		if (sourceCydeRexView instanceof IModuleView) {
			IGenericModuleDefinition<?> sourceDefinition = WebModelHelper.getAncestorOrSelfGenericModuleDefinition(source);
			IGenericModuleDefinition<?> targetDefinition = WebModelHelper.getAncestorOrSelfGenericModuleDefinition(target);
			if (sourceDefinition != targetDefinition || sourceDefinition == null || targetDefinition == null) {
				return true;
			}
		}
		return false;
	}
}
