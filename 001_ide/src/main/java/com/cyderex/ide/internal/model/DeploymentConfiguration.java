/*
 * Wraps a DeploymentConfiguration element and gives typed access to its DatabaseConfiguration and
 * SMTPServerConfiguration child elements. getUpdateStrategy supplies one
 * DeploymentConfigurationUpdateStrategy that every instance shares.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.DeploymentConfigurationUpdateStrategy;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.ISMTPServerConfiguration;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class DeploymentConfiguration extends WebMLElement implements IDeploymentConfiguration {
	
	public static final QName QNAME = getQName("DeploymentConfiguration", "webml");
	private static final Class<IDeploymentConfiguration> PUBLIC_TYPE = IDeploymentConfiguration.class;
	/**
	 * Created once per class, so every getUpdateStrategy call on every DeploymentConfiguration
	 * returns this same object.
	 */
	private static final IMFUpdateStrategy UPDATE_STRATEGY = new DeploymentConfigurationUpdateStrategy();

	public DeploymentConfiguration(Element elem, String modelId) {
		super(elem, modelId);
	}

	public IMFUpdateStrategy getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public Class<IDeploymentConfiguration> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Evaluates the relative path "DatabaseConfiguration" with no variable set, so it returns only
	 * direct children with that tag and never deeper descendants.
	 */
	public List<IDatabaseConfiguration> getDatabaseConfigurationList() {
		return selectElements("DatabaseConfiguration", null);
	}

	public List<ISMTPServerConfiguration> getSMTPServerConfigurationList() {
		return selectElements("SMTPServerConfiguration", null);
	}

}
