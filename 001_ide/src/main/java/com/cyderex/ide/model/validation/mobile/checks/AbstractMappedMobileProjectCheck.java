/*
 * Base for mobile checks that need the domain models of the data service project named as a
 * dependency in the element's document.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

public abstract class AbstractMappedMobileProjectCheck extends AbstractMobileCheck {

	public AbstractMappedMobileProjectCheck(String localName) {
		super(localName);
	}
	
	/**
	 * Returns null when the document names no dependency project, or when the named workspace
	 * project is missing or closed (isAccessible is false); callers must handle null.
	 */
	protected DataServiceDomainModels getDataServiceDomainModels(Element element) {
		DataServiceDomainModels dsdm = null;
		String serverProjectName = DataServiceProject.getDataServiceProjectDepName(element.getDocument());
		IProject serverProject = !Strings.isNullOrEmpty(serverProjectName) ? Workspaces.getRoot().getProject(serverProjectName) : null;
		if (serverProject != null && serverProject.isAccessible()) {
			dsdm = DataServiceProject.getDataServiceDomainModels(serverProject);
		}
		return dsdm;
	}
}
