/*
 * Supplies the inherited error/warning preference page with the problem types defined by the web
 * package's WebValidator.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.ide.model.validation.web.WebValidator;

import java.util.Set;

public final class WebErrorWarningPreferencePage extends AbstractIFMLErrorWarningPreferencePage {

	@Override
	protected Set<IProblemInfo.IType> getProblemTypes() {
		return WebValidator.getProblemTypes();
	}

}
