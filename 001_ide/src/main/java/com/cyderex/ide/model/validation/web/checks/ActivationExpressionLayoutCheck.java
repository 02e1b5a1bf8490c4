/*
 * Reports a missing-file problem on the General tab for a ConditionExpression whose scriptFile
 * path does not resolve to a content file; expressions with no scriptFile are not checked.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;

import java.io.File;

import org.dom4j.Element;

public class ActivationExpressionLayoutCheck extends AbstractWebCheck {
	public ActivationExpressionLayoutCheck() {
		super("ConditionExpression");
	}
	
	@Override
	protected void doCheck(Element condExpr) {
		String condExprName=condExpr.attributeValue("name");
		String scriptFilePath=condExpr.attributeValue("scriptFile");

		if(!Strings.isNullOrEmpty(scriptFilePath)){
			// Resolution is left to the explorer; an absent result, whatever its cause, yields the
			// problem, which carries no fix.
			Optional<File> scriptFile=explorer.getContentFileOptional(scriptFilePath);
			if (!scriptFile.isPresent()) {
				createProblem(InteractionProblem.FILE_MISSING, 
						      "The script file %s for the activation expression %s is invalid.",
						      scriptFilePath, condExprName
				).propertyTabId(MFCommonPropertyGroup.GENERAL.getId())
				.add();
			}
		}
	}
}
