/*
 * Reports an SMTPServer element that has neither a url nor a jndiName attribute; either one alone
 * passes, and the message names the server by its name attribute or an empty string.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;

import org.dom4j.Element;

public class SMTPServerCheck extends AbstractWebCheck {
	
	public SMTPServerCheck() {
		super("SMTPServer");
	}

	@Override
	protected void doCheck(Element smtpServer) {
		if (Strings.isNullOrEmpty(smtpServer.attributeValue("url")) && 
			Strings.isNullOrEmpty(smtpServer.attributeValue("jndiName"))) {
			createProblem(StructureProblem.MISSING, "The URL of the SMTP Server %s is unspecified.", smtpServer.attributeValue("name", "")).add();
		}
	}
}
