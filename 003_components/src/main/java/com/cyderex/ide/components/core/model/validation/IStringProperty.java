/*
 * Validation property type for string values; besides its named settings, it reads the text of a
 * ProposalsScript child.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.XPath;

public interface IStringProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface DefaultValue extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}

	/**
	 * Relative path: the text of this property's own ProposalsScript child element.
	 */
	@XPath("ProposalsScript")
	public String getProposalsScriptText();
}
