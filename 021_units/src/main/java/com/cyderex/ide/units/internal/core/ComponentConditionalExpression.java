/*
 * Builds a conditional-expression sub-component from an XML element after merging a fragment
 * rendered by a Groovy template into it. The constructor first runs expand, which sets the
 * "automatic" attribute explicitly and fills the template parameters from the element and the
 * model's project type. It then copies the template root's non-empty attributes onto the element
 * and prepends the template's children, so the superclass only ever sees the merged element.
 * Rendered documents are cached in a static map keyed by the parameter map, and each call gets a
 * clone of the cached root.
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
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubComponentTypeReference;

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

final class ComponentConditionalExpression extends SubComponentType implements
		IConditionalExpression<IComponentProperty, IComponentType, ISubComponentType, ISubComponentTypeReference> {

	private String classIdExpr;
	private boolean automatic;

	public ComponentConditionalExpression(Element elem, IComponentType topPluginType, IPluginModel pluginModel,
			IPluginModelElement parent) {
		// expand changes elem in place before the superclass constructor runs, and the fields
		// below read the same, already merged element.
		super(expand(elem, topPluginType.getPluginModel().getType()), topPluginType, pluginModel, parent);
		this.classIdExpr = elem.attributeValue("classIdExpr", "");
		// Only the exact lowercase "true" gives true; expand has already written "false" when the
		// attribute was missing.
		this.automatic = "true".equals(elem.attributeValue("automatic"));
	}

	private static Element expand(Element elem, ComponentsProjectType componentsProjectType) {
		// Writes back the element's own value, or "false" when it is absent, so from here on the
		// attribute is always present.
		elem.addAttribute("automatic", elem.attributeValue("automatic", "false"));
		Map<String, String> params = Maps.newHashMap();
		params.put("componentsProjectType", componentsProjectType.name());
		// Missing attributes become empty strings, so the params map holds no nulls and compares
		// by content as a cache key.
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
				// A template attribute may only fill an attribute that is unset or empty on the
				// element; if both give "x" a non-empty value, checkState throws, and the catch
				// below logs the exception and rethrows it.
				Preconditions.checkState(Strings.isNullOrEmpty(elem.attributeValue(name)), "%s already set", name);
				elem.addAttribute(name, value);
			}
			Element[] children = Elements.elements(rootElement).toArray(new Element[0]);
			// prepend the template children, walking backwards to keep their order
			for (int i = 0; i < children.length; i++) {
				// With template children A, B, C, the loop inserts C, then B, then A at index 0,
				// leaving A, B, C ahead of the element's own children.
				Element child = children[children.length - 1 - i];
				// detach removes the child from the cloned root first, so the node has a single
				// parent after the insert.
				elem.elements().add(0, child.detach());
			}
		} catch (Exception e) {
			Logs.logError(e, UnitsPlugin.getDefault().getBundle());
			// Checked exceptions come back wrapped in RuntimeException, so construction fails
			// after the error is logged.
			Throwables.propagate(e);
		}
		return elem;
	}

	@Override
	protected boolean computeCanBeNamed() {
		return false;
	}

	@Override
	public Image getIcon() {
		return ComponentsImages.CONDITIONAL_EXPRESSION.get();
	}

	@Override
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
	 * Shared by all instances as a plain HashMap; one entry is added per distinct parameter set on
	 * first use.
	 */
	private static final Map<Map<String, String>, Document> DOCUMENTS_BY_PARAMS = Maps.newHashMap();

	private static Element createFragmentByTemplate(Map<String, String> params)
			throws IOException, TransformException, CoreException, DocumentException {
		// Two elements with the same project type, classIdExpr and defaultPolicy share one
		// rendered document.
		Document doc = DOCUMENTS_BY_PARAMS.get(params);
		if (doc == null) {
			Bundle uiPluginBundle = Platform.getBundle("com.cyderex.ide.units");
			URL templateURL = FileLocator
					.toFileURL(uiPluginBundle.getEntry("Templates/ConditionalExpression.template"));
			File mainTemplateFile = new File(templateURL.getFile());
			GroovyTemplate template = GroovyHelper.REGISTRY.getGroovyTemplate(mainTemplateFile, null,
					GroovyHelper.CLASS_LOADER);
			StringWriter writer = new StringWriter();
			template.evaluate(params, writer);
			// A parse failure throws DocumentException before anything is cached, so the next call
			// renders again.
			doc = DocumentHelper.parseText(writer.toString());
			OutputFormat outputFormat = OutputFormat.createPrettyPrint();
			writer = new StringWriter();

			XMLWriter xmlWriter = new XMLWriter(writer, outputFormat);
			xmlWriter.write(doc);
			DOCUMENTS_BY_PARAMS.put(params, doc);
		}
		// A clone is returned because expand detaches children from it, which must not alter the
		// cached document.
		return MFElementHelper.createClone(doc.getRootElement());
	}

}
