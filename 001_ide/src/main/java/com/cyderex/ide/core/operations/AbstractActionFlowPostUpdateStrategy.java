/*
 * Builds the undoable operations that follow a change to an action flow. The flow is removed
 * outright when the subclass's isToBeRemove says so. Otherwise, of the code and codeRef
 * attributes, the one the project does not use is cleared. The one it uses is cleared too unless
 * it matches a valid code for the flow.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.model.IActionFlow;

import org.apache.commons.lang.ArrayUtils;

/**
 * Handles @code and @codeRef attributes for action flows.
 * 
 * @param <E> element type
 */
abstract class AbstractActionFlowPostUpdateStrategy<E extends IActionFlow>
		extends AbstractParameterFlowPostUpdateStrategy<E> {

	@Override
	final RedoUndoOperations postUpdate(E idObject, IMFRootElement rootElement) {
		RedoUndoOperations ru = new RedoUndoOperations();

		if (isToBeRemove(idObject)) {
			Operations.removeNode(idObject, ru, rootElement);
		} else {
			String code = idObject.valueOf("@code");
			String codeRef = idObject.valueOf("@codeRef");

			// Nothing is done when both code and codeRef are empty.
			if (!(Strings.isNullOrEmpty(code) && Strings
					.isNullOrEmpty(codeRef))) {
				// If the file's project is not a supported components project type, checkNotNull
				// throws NullPointerException.
				ComponentsProjectType project = Preconditions.checkNotNull(ComponentsProjectType
						.getSupportedType(MFPlugin.getDefault().getFile(rootElement).getProject()));
				boolean useCodeRef = LinkHelper.useCodesAsIdReference(
						idObject, project);
				String[] codes = LinkHelper.getCodes(idObject, project);
				// A null array or a single code is treated as no codes at all, so the kept
				// attribute is cleared as well. For example, with codes {"a"} and code "a",
				// delCode ends up true.
				if(codes == null || codes.length == 1){
					codes = ArrayUtils.EMPTY_STRING_ARRAY;
				}
				boolean delCode = false;
				boolean delCodeRef = false;
				// For example, with codeRef in use, codeRef "x" and codes {"x","y"}, code is
				// cleared and codeRef is kept.
				if (useCodeRef) {
					delCode = true;
					delCodeRef = !ArrayUtils.contains(codes, codeRef);
				} else {
					delCode = !ArrayUtils.contains(codes, code);
					delCodeRef = true;
				}

				if (delCode) {
					Operations.changeAttributeValue(idObject, "code", null, ru,
							rootElement);
				}
				if (delCodeRef) {
					Operations.changeAttributeValue(idObject, "codeRef", null,
							ru, rootElement);
				}
			}
		}
		return ru;
	}

	abstract boolean isToBeRemove(E idObject);

}
