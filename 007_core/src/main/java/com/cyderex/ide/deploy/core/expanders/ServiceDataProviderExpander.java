package com.cyderex.ide.deploy.core.expanders;

import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.IExpandableElement;
import com.cyderex.ide.deploy.core.DeployCore;

import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.QName;
import org.dom4j.tree.FlyweightAttribute;

/**
 * expands all attributes of service data provider except id name and type
 * 
 * 
 */
public class ServiceDataProviderExpander extends AbstractMFExpander {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getAttributeValue(IExpandableElement element, QName qName) {
		// Unlike the base, the stored type is passed as well as the id.
		Map<String, String> attrs = Maps.newHashMap();
		// add id and type value since it might be used by attribute value
		attrs.put("id", element.shadowAttribute(ID_QNAME).getValue());
		attrs.put("type", element.shadowAttribute(TYPE_QNAME).getValue());
		return DeployCore.getDeployAttributeValue(project, getLaunchConfiguration(),
				element.getQualifiedName(), qName.getQualifiedName(), attrs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Attribute attribute(IExpandableElement element, QName qName) {
		// do not handle id name and type attributes
		if (!ID_QNAME.equals(qName) && !NAME_QNAME.equals(qName) && !TYPE_QNAME.equals(qName)
				&& isLaunchConfigurationSet()) {
			// attributeQNames stays empty here. Every attribute except id, name and type is
			// expanded, so new attributes need no registration.
			return new FlyweightAttribute(qName, getAttributeValue(element, qName));
		}
		return element.shadowAttribute(qName);
	}

}
