package com.cyderex.commons.mf;

import com.cyderex.commons.dom4j.IElementExpander;
import com.cyderex.commons.dom4j.IExpandableElement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.QName;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The expander of a model's elements made of the expanders contributed to the extension point
 * {@value #EXTENSION_POINT_ID} (attribute "class"; optional attribute "element": the qualified
 * name of the only elements it expands): the first one that gives an attribute value other than
 * the stored one wins.
 */
public final class PluggableMFExpander implements IMFExpander, IElementExpander {

	public static final String EXTENSION_POINT_ID = "com.cyderex.commons.mf.expanders";

	private final List<IElementExpander> expanders = new ArrayList<IElementExpander>();

	/** The element qualified name each expander is for (null: every element), by expander index. */
	private final List<String> elementNames = new ArrayList<String>();

	public PluggableMFExpander(IProject project, IMFRootElement rootElement) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null) {
			return;
		}
		for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT_ID)) {
			try {
				Object expander = element.createExecutableExtension("class");
				init(expander, project, rootElement);
				if (expander instanceof IElementExpander) {
					expanders.add((IElementExpander) expander);
					String elementName = element.getAttribute("element");
					elementNames.add(elementName == null || elementName.trim().isEmpty() ? null : elementName.trim());
				}
			} catch (CoreException e) {
				MFPlugin.log(e.getStatus());
			}
		}
	}

	/** Calls init(IProject, IMFRootElement) of expanders that have one. */
	private static void init(Object expander, IProject project, IMFRootElement rootElement) {
		try {
			Method init = expander.getClass().getMethod("init", IProject.class, IMFRootElement.class);
			init.invoke(expander, project, rootElement);
		} catch (NoSuchMethodException e) {
			// nothing to initialize
		} catch (Exception e) {
			throw new IllegalStateException("Cannot initialize expander " + expander, e);
		}
	}

	public List<?> attributeList(IExpandableElement element) {
		List<?> stored = element.shadowAttributes();
		for (int i = 0; i < expanders.size(); i++) {
			IElementExpander expander = expanders.get(i);
			if (!appliesTo(i, element)) {
				continue;
			}
			List<?> attributes = expander.attributeList(element);
			if (attributes != null && !attributes.equals(stored)) {
				return attributes;
			}
		}
		return stored;
	}

	public Attribute attribute(IExpandableElement element, QName qName) {
		Attribute stored = element.shadowAttribute(qName);
		for (int i = 0; i < expanders.size(); i++) {
			IElementExpander expander = expanders.get(i);
			if (!appliesTo(i, element)) {
				continue;
			}
			Attribute attribute = expander.attribute(element, qName);
			if (attribute != null && attribute != stored) {
				return attribute;
			}
		}
		return stored;
	}

	private boolean appliesTo(int index, IExpandableElement element) {
		String elementName = elementNames.get(index);
		return elementName == null || elementName.equals(element.getQualifiedName());
	}
}
