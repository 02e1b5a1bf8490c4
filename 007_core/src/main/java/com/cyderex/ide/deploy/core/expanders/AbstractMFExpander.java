package com.cyderex.ide.deploy.core.expanders;

import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.IExpandableElement;
import com.cyderex.commons.mf.IMFExpander;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.deploy.core.DeployCore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.QName;
import org.dom4j.tree.FlyweightAttribute;
import org.eclipse.core.resources.IProject;

/**
 * abstract {@link IMFExpander} implementation that expands certain attribute
 * values
 * 
 * 
 */
public abstract class AbstractMFExpander implements IMFExpander {
	
	protected static final String DB_NS = "http://www.cyderex.com/2006/WebML/Database";
	
	protected static final QName ID_QNAME = QName.get("id");
	protected final QName NAME_QNAME = QName.get("name");
	protected static final QName TYPE_QNAME = QName.get("type");

	protected IProject project;
	protected IMFRootElement rootElement;
	/**
	 * Filled by subclass constructors. Insertion order is kept and duplicates are ignored.
	 */
	protected final Set<QName> attributeQNames = new LinkedHashSet<QName>();

	/**
	 * {@inheritDoc}
	 */
	public void init(IProject project, IMFRootElement rootElement) {
		this.project = project;
		this.rootElement = rootElement;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<?> attributeList(IExpandableElement element) {
		// With no launch configuration, the stored attributes are returned unchanged.
		if (!isLaunchConfigurationSet()) {
			return element.shadowAttributes();
		}
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (Object a : element.shadowAttributes()) {
			Attribute attribute = (Attribute) a;
			// Each attribute goes through attribute(), so only listed names get expanded values.
			attributes.add(attribute(element, attribute.getQName()));
		}
		return attributes;
	}

	/**
	 * {@inheritDoc}
	 */
	public Attribute attribute(IExpandableElement element, QName qName) {
		if (attributeQNames.contains(qName) && isLaunchConfigurationSet()) {
			// The expanded value is looked up on every call and never written back to the element.
			return new FlyweightAttribute(qName, getAttributeValue(element, qName));
		}
		return element.shadowAttribute(qName);
	}

	/**
	 * get expanded attribute value
	 * 
	 * @param element
	 *            element
	 * @param qName
	 *            attribute
	 * @return expanded attribute value
	 */
	protected String getAttributeValue(IExpandableElement element, QName qName) {
		Map<String, String> attrs = Maps.newHashMap();
		// add id value since it might be used by attribute value
		attrs.put("id", element.shadowAttribute(ID_QNAME).getValue());
		return DeployCore.getDeployAttributeValue(project, getLaunchConfiguration(),
				element.getQualifiedName(), qName.getQualifiedName(), attrs);
	}

	/**
	 * get the selected launch configuration
	 * @return the configuration
	 */
	protected String getLaunchConfiguration() {
		// The selected configuration is the root element's localDeploy attribute. Blank means
		// none.
		return rootElement.valueOf("@localDeploy");
	}

	/**
	 * @return true if a launch configuration is selected
	 */
	protected boolean isLaunchConfigurationSet() {
		return !Strings2.isBlank(getLaunchConfiguration());
	}
}
