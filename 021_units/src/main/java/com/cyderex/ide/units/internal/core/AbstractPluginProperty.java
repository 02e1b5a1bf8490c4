/*
 * Builds one property descriptor from a dom4j element, reading its name, description, raw
 * attributes, figure display order, label and an optional IsEnabled Groovy script. Subclasses
 * supply the property type through computePropertyType and the string form through
 * computeAsString. The constructor calls computePropertyType before the subclass constructor body
 * runs. The editor-slot count combines the type's count with one extra slot for removable
 * properties. isEnabled runs the script once per selected model, binding "element" to the model's
 * DOM element and "getById" to an id lookup on that model.
 */
package com.cyderex.ide.units.internal.core;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.collect.Maps.newHashMap;
import static com.cyderex.commons.eclipse.core.runtime.Logs.logError;
import static com.cyderex.commons.transform.groovy.GroovyHelper.CLASS_LOADER;
import static com.cyderex.commons.transform.groovy.GroovyHelper.REGISTRY;
import static com.cyderex.ide.units.internal.core.PluginTypeHelper.getNormalizedAttribute;
import static org.apache.commons.lang.StringUtils.isWhitespace;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginProperty.IPropertyType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.ObjectUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.dom4j.Attribute;
import org.dom4j.Element;

abstract class AbstractPluginProperty<T extends IPropertyType> extends AbstractPluginModelElement implements IPluginProperty<T> {
	/**
	 * Holds every attribute of the element by qualified name, with null values stored as "". get()
	 * may add further keys with "" values.
	 */
	private final Map<String, String> fAttributes = newHashMap();
	
	private final String name;
	private final String fDescription;
	private final boolean fHideFigureWhenEmpty;
	private final int figureDisplayOrder;
	
	private final String label;
	private final String isEnabledScriptText;

	private final boolean removable;
	private final T propertyType;
	private final int externalEditorsCount;
	
	AbstractPluginProperty(Element elem, IPluginModel componentModel, IPluginPropertyHolder<?, ?, ?> parent) {
		super(componentModel, parent);
		
		name = elem.getName();
		
		fDescription = elem.valueOf("string(Description[1])");
		fHideFigureWhenEmpty = "true".equalsIgnoreCase(elem.attributeValue("hideFigureWhenEmpty"));
		for (Attribute attribute : Elements.attributes(elem)) {
			fAttributes.put(attribute.getQualifiedName(), Strings.nullToEmpty(attribute.getValue()));
		}
		
		int order = 0;
		try {
			// Negative or unparsable values give 0: "-3" becomes 0 through Math.max, and "abc"
			// makes parseInt throw, so order keeps its initial 0.
			order = Math.max(Integer.parseInt(elem.attributeValue("figureDisplayOrder", "0")), 0);
		}
		catch (Exception e) {
		}
		this.figureDisplayOrder = order;
		
		propertyType = computePropertyType(name);

		String attrName = "attributeName";
		
        // Chooses which attribute getNormalizedAttribute may take the label from when "label" is
        // absent: "elementName" for these four property kinds, "typeAttributeName" for
        // TypeProperty, and "attributeName" for all others.
        if (name.equals("ValidationLinksProperty") || name.equals("SortAttributesProperty") || name.equals("ListProperty") || name.equals("TextProperty")){
            attrName = "elementName";
        }else if(name.equals("TypeProperty")){
            attrName = "typeAttributeName";
        }
        
		label = getNormalizedAttribute(elem, "label", attrName);
		validate(elem);
		
		isEnabledScriptText = getScriptText(elem, "IsEnabled");
		// compile the script in advance; failures are ignored here
		if (isEnabledScriptText != null && !isWhitespace(isEnabledScriptText)) {
			try {
				REGISTRY.getGroovyScript(isEnabledScriptText, CLASS_LOADER, null);
			}
			catch (Throwable e) {
			}				
		}
		removable = "true".equals(elem.attributeValue("removable"));
		// For example, a type with 2 external editors on a removable property gives 3.
		externalEditorsCount = propertyType.getExternalEditorsCount() + (removable ? 1 : 0);
	}

	@Override
	public final IPluginPropertyHolder<?, ?, ?> getParent() {
		return (IPluginPropertyHolder<?, ?, ?>) super.getParent();
	}

	@Override
	public final int getExternalEditorsCount() {
		return externalEditorsCount;
	}

	/**
	 * Only StringProperty elements are checked. An empty or missing attributeName puts the element
	 * into error status, with its XML in the message, instead of throwing.
	 */
	private void validate(Element elem) {
		if ("StringProperty".equals(getName())) { 
			if (isNullOrEmpty(get("attributeName"))) {
				setErrorStatus("Invalid attribute name: ''" + System.getProperty("line.separator") + elem.asXML());
			}
		}
	}

	@Override
	public final String getLabel() {
		return label;
	}
	
	@Override
	public final String getName() {
		return name;
	}
	
	@Override
	public final T getPropertyType() {
		return propertyType;
	}

	@Override
	public final String get(String name) {
		// Throws IllegalArgumentException for a null or empty name.
		checkArgument(!isNullOrEmpty(name));
		String value = fAttributes.get(name);
		// A missing key is stored as "", so later calls return the same value, and getAll still
		// leaves the key out because it skips empty values.
		if (value == null) {
			value = "";
			fAttributes.put(name, "");
		}
		return value;
	}
	
	@Override
	public final Map<String, String> getAll() {
		// Copies only non-empty values into a fresh read-only map. Later changes to fAttributes do
		// not show in a map that was already returned.
		Map<String, String> map = newHashMap();
		for (Entry<String, String> entry : fAttributes.entrySet()) {
			if (isNullOrEmpty(entry.getValue())) {
				continue;
			}
			map.put(entry.getKey(), entry.getValue());
		}
		return Collections.unmodifiableMap(map);
	}
	
	@Override
	public final String getDescription() {
		return fDescription;
	}
	
	@Override
	public final int getFigureDisplayOrder() {
		return figureDisplayOrder;
	}
	
	@Override
	public final boolean hideFigureWhenEmpty() {
		return fHideFigureWhenEmpty;
	}

	protected abstract String computeAsString();
	
	private String asString;
	
	@Override
	public final String toString() {
		// The string is computed once and cached. If computeAsString returns null, Object's
		// default form is cached instead, so computeAsString is not called again.
		if (asString == null) {
			asString = computeAsString();
		}
		if (asString == null) {
			asString = super.toString();
		}
		return asString;
	}
	
	@Override
	public boolean isEnabled(Collection<IMFElement> models) {
		// A null or empty selection is never enabled. Otherwise each model must pass, and the
		// first failure stops the loop.
		if (models == null || models.isEmpty()) {
			return false;
		}
		boolean isSingleSelection = models.size() == 1;
		for (IMFElement model : models) {
			if (!isEnabled(model, isSingleSelection)) {
				return false;
			}
		}
		return true;
	}
	
	private final boolean isEnabled(final IMFElement model, boolean isSingleSelection) {
		if (model == null) {
			return false;
		}
		if (isEnabledScriptText != null && !isWhitespace(isEnabledScriptText)) {
			try {
				// Looks up the script in the shared registry by its text, the same call the
				// constructor made ahead of time.
				Class<?> script = REGISTRY.getGroovyScript(isEnabledScriptText, CLASS_LOADER, null).getScriptClass();
				Binding binding = new Binding();
				// The model is cast to MFElement. Any other implementation throws
				// ClassCastException here, which the catch below logs before the method returns
				// true.
				binding.setVariable("element", ((MFElement)model).getDOMElement());
				Closure getByIdClosure = new Closure(script) {
					
					private static final long serialVersionUID = -2744035917818876798L;

					public Object doCall(Object obj) {
						// ObjectUtils.toString turns a null argument into "" before the id lookup.
						return model.getElementById(ObjectUtils.toString(obj));
					}
				};
				binding.setVariable("getById", getByIdClosure);
				Script scriptObject = InvokerHelper.createScript(script, binding);
				
				Object result = scriptObject.run();
				// Any result that is not a Boolean, null included, counts as enabled.
				if (!(result instanceof Boolean)) {
					return true;
				}
				else {
					return (Boolean) result;
				}
			}
			catch (Throwable e) {
				// After logging, control falls through to the final return, so a failing script
				// leaves the property enabled.
				logError(e, "Cannot evaluate IsEnabled for property " + this + " on element " + model.getQualifiedName() + "@" + model.valueOf("@id"), UnitsPlugin.getDefault().getBundle()); 
			}				
		}
		return true;
	}

	private static String getScriptText(Element unitElem, String tagName) {
		Element elem = unitElem.element(tagName);
		if (elem == null) {
			return null;
		}
		// An empty or whitespace-only tag text gives null, the same as a missing tag.
		String text = elem.getText();
		if (!isWhitespace(text)) {
			return text;
		}
		return null;
	}

	protected abstract T computePropertyType(String propertyName);

}
