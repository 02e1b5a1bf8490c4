/*
 * After a parameter declaration is updated, clears one of its attributes based on the kind of
 * element that holds it. For a web model or web view holder it clears preserve; for a page or
 * abstract page holder it clears duration. The change is recorded into a new RedoUndoOperations
 * that is returned to the caller.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarationHolder;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebView;

public final class ParameterDeclarationPostUpdateStrategy extends
		AbstractWebModelElementPostUpdateStrategy<IParameterDeclaration> {

	@Override
	RedoUndoOperations postUpdate(IParameterDeclaration parameterDeclaration,
			IMFRootElement root) {
		RedoUndoOperations result = new RedoUndoOperations();
		IParameterDeclarationHolder parameterDeclarationHolder = parameterDeclaration
				.getParameterDeclarationHolder();
		if (parameterDeclarationHolder instanceof IWebModel
				|| parameterDeclarationHolder instanceof IWebView) {
			Operations.changeAttributeValue(parameterDeclaration, "preserve",
					null, result, root);
		} else if (parameterDeclarationHolder instanceof IPage
				|| parameterDeclarationHolder instanceof IAbstractPage) {
			Operations.changeAttributeValue(parameterDeclaration, "duration",
					null, result, root);
		}
		// If the holder is null or none of the four types, both instanceof tests fail and the
		// returned operations stay empty.
		return result;
	}
}
