/*
 * Builds predefined action definitions inside a dom4j WebModel document and keeps track of their
 * ports and port parameters. PredefinedActionDefinitionInfo creates the ActionDefinition element
 * under the first ModuleView, creating that ModuleView first if there is none, and hands back the
 * element, its registered id and its Operations child. PredefinedPort records each
 * PortDefinitionParameter it adds under its lookup key. Flows that point at or leave a port can
 * later have their ParameterBinding targets or sources rewritten from those keys to the parameter
 * ids.
 */
package com.cyderex.ide.model.transform.webml2ifml.pretransform;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class AbstractPredefinedActionDefinition {

	/**
	 * Throws IllegalArgumentException for null or "" and otherwise returns its argument, so it can
	 * be used inline in field assignments.
	 */
	protected static final String checkNotEmpty(String str) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(str));
		return str;
	}

	/**
	 * Package-private, so only classes in this package can extend it.
	 */
	AbstractPredefinedActionDefinition() {
	}

	/**
	 * Groups the handles a subclass needs after creation: the ActionDefinition element, the id
	 * returned when it was registered, and the Operations child where components are added.
	 */
	protected static class PredefinedActionDefinitionInfo {

		final Element actionDefinition;

		final String actionDefinitionId;

		final Element operationUnits;

		private PredefinedActionDefinitionInfo( //
				Element actionDefinition, //
				String actionDefinitionId, //
				Element operationUnits //
		) {
			super();
			this.actionDefinition = actionDefinition;
			this.actionDefinitionId = actionDefinitionId;
			this.operationUnits = operationUnits;
		}

		static PredefinedActionDefinitionInfo createNewActionDefinition( //
				String name, //
				@Nonnull Document document, //
				@Nonnull PTCollections data) {
			Element firstModuleView = getOrCreateFirstModuleView(document, data);
			Element actionDefinition = WebML2IFMLTransformerHelper.markAsNewElement(firstModuleView.addElement("ActionDefinition"));
			// The candidate id is the module view id plus "#ad", so a module view "mv1" yields the
			// candidate "mv1#ad". The value returned by registerNewElement, not the attribute, is
			// kept as the definition id.
			String actionDefinitionId = data.registerNewElement(actionDefinition.addAttribute("id", data.generateFreeId(firstModuleView.attributeValue("id") + "#ad")));
			actionDefinition.addAttribute("name", name);
			Element operations = WebML2IFMLTransformerHelper.markAsNewElement(actionDefinition.addElement("Operations"));
			return new PredefinedActionDefinitionInfo(actionDefinition, actionDefinitionId, operations);
		}

		private static Element getOrCreateFirstModuleView(Document document, PTCollections data) {
			Element webModel = document.getRootElement().element("WebModel");
			Element firstModuleView = webModel.element("ModuleView");
			if (firstModuleView == null) {
				firstModuleView = WebML2IFMLTransformerHelper.markAsNewElement(webModel.addElement("ModuleView"));
				// The parent id may be null or empty; only a non-empty one gets a "#" separator,
				// so the candidate is "mpkg" or, for parent "wm", "wm#mpkg".
				String parentId = Strings.nullToEmpty(MFElementHelper.getParentId(firstModuleView));
				if (!Strings.isNullOrEmpty(parentId)) {
					parentId += "#";
				}
				data.registerNewElement(firstModuleView.addAttribute("id", data.generateFreeId(parentId + "mpkg")));
				firstModuleView.addAttribute("name", "Core Package");
			}
			return firstModuleView;
		}
	}

	/**
	 * id is the id of the PortDefinitionParameter element, key is the name callers use to look the
	 * parameter up, and label is its display name.
	 */
	public static final class PortDefinitionParameter {
		public final String id;

		public final String key;

		public final String label;

		/**
		 * Built lazily on the first toString call and reused afterwards.
		 */
		private String asString;

		private PortDefinitionParameter(String id, String key, String label) {
			super();
			this.id = checkNotEmpty(id);
			this.key = checkNotEmpty(key);
			// A null label is stored as "", while id and key must be non-empty.
			this.label = Strings.nullToEmpty(label);
		}

		private String computeAsString() {
			return getClass().getSimpleName() + ": id='" + id + "' label='" + label + "'   key='" + key + "'";
		}

		@Override
		public final String toString() {
			if (asString == null) {
				asString = computeAsString();
			}
			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}
	}

	public static final class PredefinedPort {

		public final String id;

		/**
		 * Holds one entry per key; addParameter rejects a duplicate key.
		 */
		private final Map<String, PortDefinitionParameter> parameterByKey = Maps.newHashMap();

		protected PredefinedPort(String id) {
			super();
			this.id = checkNotEmpty(id);
		}

		public PortDefinitionParameter getParameter(String key) {
			return parameterByKey.get(key);
		}

		protected Collection<PortDefinitionParameter> getParameters() {
			return Collections.unmodifiableCollection(parameterByKey.values());
		}

		protected PortDefinitionParameter addParameter( //
				Element portDefinition, //
				PTCollections data, //
				String key, //
				String label //
		) {
			Element portDefinitionParameter = WebML2IFMLTransformerHelper.markAsNewElement(portDefinition.addElement("PortDefinitionParameter"));
			// The parameter id is generated from the port definition id plus "#pdp", and the label
			// is also written as the element's name.
			String id = data.registerNewElement(portDefinitionParameter.addAttribute("id", data.generateFreeId(portDefinition.attributeValue("id") + "#pdp")));
			portDefinitionParameter.addAttribute("name", label);
			PortDefinitionParameter parameter = new PortDefinitionParameter(id, key, label);
			// A second parameter with the same key throws IllegalStateException.
			Preconditions.checkState(!parameterByKey.containsKey(parameter.key));
			parameterByKey.put(parameter.key, parameter);
			return parameter;
		}

		/**
		 * Binding targets have the form "<to>.<ending>". When the ending that
		 * Strings2.substringAfterLast returns matches a parameter key, it is replaced by that
		 * parameter's id. Bindings with an empty ending or an unknown key are left as they are.
		 */
		public void updateIncomingBinding( //
				Element flow) {
			String targetFirstToken = flow.attributeValue("to") + '.';
			for (Element parameterBinding : Elements.elements(flow, "ParameterBinding")) {
				String oldTarget = parameterBinding.attributeValue("target");
				String ending = Strings2.substringAfterLast(oldTarget, targetFirstToken);
				if (Strings.isNullOrEmpty(ending)) {
					continue;
				}
				PortDefinitionParameter parameter = getParameter(ending);
				if (parameter == null) {
					continue;
				}
				String newTarget = targetFirstToken + parameter.id;
				parameterBinding.addAttribute("target", newTarget);
			}
		}

		public void updateOutgoingBinding( //
				Element flow) {
			// In dom4j, a null value removes the attribute, so any "code" attribute is dropped
			// from the flow.
			flow.addAttribute("code", null);
			for (Element parameterBinding : Elements.elements(flow, "ParameterBinding")) {
				String source = parameterBinding.attributeValue("source");
				if (Strings.isNullOrEmpty(source)) {
					continue;
				}
				// Here the source holds a parameter key rather than an id.
				PortDefinitionParameter parameter = getParameter(source);
				if (parameter == null) {
					// A binding whose source matches no key of this port is removed from the flow
					// instead of being kept with an unresolved source.
					parameterBinding.detach();
					continue;
				}
				parameterBinding.addAttribute("source", parameter.id);
			}
		}
	}
}
