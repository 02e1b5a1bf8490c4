/*
 * Decides which linked elements the quick outline shows for the "webml" model. Only IWebMLElement
 * instances are kept, and parameter bindings, data flows and any element whose qualified name
 * contains "Condition" are filtered out.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.contributors.AbstractMFExecutableExtension;
import com.cyderex.commons.mf.ui.contributors.IMFQuickOutlineContributor;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IWebMLElement;

public final class WebMLQuickOutlineContributor extends AbstractMFExecutableExtension implements
		IMFQuickOutlineContributor {

	public WebMLQuickOutlineContributor() {
		super(0);
	}

	@Override
	public String getModelId() {
		return "webml";
	}

	@Override
	public boolean isRelevant(Object linkedModelElement) {
		if (!(linkedModelElement instanceof IWebMLElement)) {
			return false;
		} else {
			IWebMLElement elem = (IWebMLElement) linkedModelElement;
			if (elem instanceof IParameterBinding) {
				return false;
			}
			if (elem instanceof IDataFlow) {
				return false;
			}
			// This is a case-sensitive substring test anywhere in the qualified name, so a name
			// containing "Conditional" is also excluded.
			if (elem.getQName().getQualifiedName().contains("Condition")) {
				return false;
			}
			return true;
		}
	}
}
