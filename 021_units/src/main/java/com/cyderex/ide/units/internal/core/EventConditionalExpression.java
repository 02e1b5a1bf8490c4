/*
 * Represents a conditional expression sub-event type whose XML element is enriched before the
 * superclass parses it. A Groovy template, rendered with the project type, the classIdExpr value
 * and the defaultPolicy value, yields an XML fragment whose attributes and children are merged
 * into the source element. Rendered fragments are cached per parameter set and cloned on each use,
 * and such expressions cannot be named.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ISubEventType;
import com.cyderex.ide.units.core.ISubEventTypeReference;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

final class EventConditionalExpression extends SubEventType implements
		IConditionalExpression<IEventProperty, IEventType, ISubEventType, ISubEventTypeReference> {

	private String classIdExpr;

	private boolean automatic;

	public EventConditionalExpression(Element elem, IEventType topPluginType,
			IPluginModel pluginModel, IPluginModelElement parent) {
		// expand changes elem in place, so the field reads below see the merged attributes; the
		// project type comes from the top event type's model, not from the pluginModel argument.
		super(expand(elem, topPluginType.getPluginModel().getType()), topPluginType, pluginModel, parent);
		this.classIdExpr = elem.attributeValue("classIdExpr", "");
		// Only the exact string true sets the flag; expand has already defaulted the attribute to
		// false.
		this.automatic = "true".equals(elem.attributeValue("automatic"));
	}

	private static Element expand(Element elem, ComponentsProjectType componentsProjectType) {
		// Writes the attribute back with a default of false so the element always carries an
		// explicit value.
		elem.addAttribute("automatic", elem.attributeValue("automatic", "false"));
		Map<String, String> params = Maps.newHashMap();
		params.put("componentsProjectType", componentsProjectType.name());
		params.put("dataBindingIdExpression", elem.attributeValue("classIdExpr", ""));
		params.put("useDefaultPolicy", elem.attributeValue("defaultPolicy", ""));
		try {
			Element rootElement = createFragmentByTemplate(params);

			for (Attribute attribute : Elements.attributes(rootElement)) {
				String value = attribute.getValue();
				if (Strings.isNullOrEmpty(value)) {
					continue;
				}
				String name = attribute.getQualifiedName();
				// A fragment attribute may fill an empty or missing attribute but never overwrite
				// a non-empty one; a clash throws IllegalStateException, which the catch below
				// logs and rethrows.
				Preconditions.checkState(
						Strings.isNullOrEmpty(elem.attributeValue(name)),
						"%s already set", new Object[] { name });
				elem.addAttribute(name, value);
			}

			Element[] children = Elements.elements(rootElement).toArray(
					new Element[0]);
			// Walking the fragment children backwards and inserting each at index 0 keeps their
			// order ahead of existing content: fragment A, B, C over existing X gives C X, then B
			// C X, then A B C X.
			for (int i = 0; i < children.length; i++) {
				Element child = children[children.length - 1 - i];
				// detach is needed because an element may have only one parent; the children come
				// from a clone, so the cached document stays intact.
				elem.elements().add(0, child.detach());
			}

		} catch (Exception e) {
			Logs.logError(e, UnitsPlugin.getDefault().getBundle());
			// Rethrows runtime exceptions unchanged and wraps checked ones, so a failed expansion
			// aborts construction after logging.
			Throwables.propagate(e);
		}

		return elem;
	}

	@Override
	protected boolean computeCanBeNamed() {
		return Boolean.FALSE;
	}

	public Image getIcon() {
		return ComponentsImages.CONDITIONAL_EXPRESSION.get();
	}

	public ImageDescriptor getIconDescriptor() {
		return ComponentsImages.CONDITIONAL_EXPRESSION.getDescriptor();
	}

	@Override
	public String getClassIdExpr() {
		return classIdExpr;
	}

	@Override
	public boolean isAutomatic() {
		return automatic;
	}
	
	/**
	 * Cache of rendered fragments keyed by the parameter map's contents, so equal maps built by
	 * separate expand calls hit the same entry.
	 */
	private static final Map<Map<String, String>, Document> DOCUMENTS_BY_PARAMS = Maps
			.newHashMap();

	private static Element createFragmentByTemplate(Map<String, String> params)
			throws IOException, TransformException, CoreException,
			DocumentException {
		Document doc = DOCUMENTS_BY_PARAMS.get(params);
		if (doc == null) {
			Bundle uiPluginBundle = Platform
					.getBundle("com.cyderex.ide.units");
			// toFileURL gives a file system location for the bundle entry, which is then opened as
			// a File for the Groovy registry.
			URL templateURL = FileLocator.toFileURL(uiPluginBundle
					.getEntry("Templates/ConditionalExpression.template"));
			File mainTemplateFile = new File(templateURL.getFile());
			GroovyTemplate template = GroovyHelper.REGISTRY.getGroovyTemplate(
					mainTemplateFile, null, GroovyHelper.CLASS_LOADER);
			StringWriter writer = new StringWriter();
			template.evaluate(params, writer);
			doc = DocumentHelper.parseText(writer.toString());
			OutputFormat outputFormat = OutputFormat.createPrettyPrint();
			writer = new StringWriter();
			XMLWriter xmlWriter = new XMLWriter(writer, outputFormat);
			xmlWriter.write(doc);
			DOCUMENTS_BY_PARAMS.put(params, doc);
		}
		// A clone is returned because expand detaches its children; handing out the cached root
		// would leave it empty for the next caller.
		return MFElementHelper.createClone(doc.getRootElement());
	}

}
