/*
 * Holds the node filters that select elements for the WebML-to-IFML rules. Every filter returns
 * false for non-Element nodes. Each then tests the element's qualified name, its parent, its
 * attributes or a helper.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.NodeFilter;

public final class WebML2IFMLNodeFilters {
	private WebML2IFMLNodeFilters() {
		super();
	}

	/**
	 * Matches the five domain-model tags: Class, Attribute, AssociationRole1, AssociationRole2 and
	 * ContextParameter.
	 */
	final static NodeFilter DOMAIN_MODEL_ELEMENT_WITH_RESERVED_IDS = new NodeFilter() {
		@Override
		public boolean matches(Node node) {
			if (!(node instanceof Element)) {
				return false;
			}

			Element element = (Element) node;
			String qualifiedName = element.getQualifiedName();

			if (!"Class".equals(qualifiedName) && !"Attribute".equals(qualifiedName)
					&& !"AssociationRole1".equals(qualifiedName) && !"AssociationRole2".equals(qualifiedName)
					&& !"ContextParameter".equals(qualifiedName)) {
				return false;
			}

			return true;
		}
	};

	/**
	 * Module and Action must sit directly under Page or MasterContainer, and any other element
	 * directly under ViewComponents. Either way, the element must have a direct data-flow child.
	 */
	final static NodeFilter PAGE_COMPONENT_WITH_OUTGOING_DATA_FLOW = new NodeFilter() {
		@Override
		public boolean matches(Node node) {
			if (!(node instanceof Element)) {
				return false;
			}

			Element element = (Element) node;
			String qualifiedName = element.getQualifiedName();

			// Rejecting WebProject first keeps the root, whose getParent() is null, away from the
			// parent lookup below.
			if ("WebProject".equals(qualifiedName)) {
				return false;
			}

			String parentQualifiedName = element.getParent().getQualifiedName();

			if ("Module".equals(qualifiedName) || "Action".equals(qualifiedName)) {
				if (!("Page".equals(parentQualifiedName) || "MasterContainer".equals(parentQualifiedName))) {
					return false;
				}
			} else if (!"ViewComponents".equals(parentQualifiedName)) {
				return false;
			}

			if (element.element(PreTransformer.FlowType.DATA_FLOW.qualifiedName) != null) {
				return true;
			}

			return false;
		}
	};

	/**
	 * Matches elements with a non-empty id that is not in the unchangeable-id set and that are not
	 * the root. A WebProject element must be the root, or checkState throws IllegalStateException.
	 * With debugging enabled, a root that is not WebProject also throws.
	 */
	final static NodeFilter ELEMENT_WITH_CHANGEABLE_ID = new NodeFilter() {
		@Override
		public boolean matches(Node node) {
			if (!(node instanceof Element)) {
				return false;
			}

			Element element = (Element) node;
			String elementId = element.attributeValue("id");
			if (Strings.isNullOrEmpty(elementId)) {
				return false;
			}

			if (WebMLElementHelper.getUnchangeableIds().contains(elementId)) {
				return false;
			}

			if ("WebProject".equals(element.getQualifiedName())) {
				Preconditions.checkState(element.getDocument().getRootElement() == element);
				return false;
			}

			if (MFDebugHelper.ENABLED && element.getDocument().getRootElement() == element) {
				Preconditions.checkState("WebProject".equals(element.getQualifiedName()));
				return false;
			}

			return true;
		}
	};

	/**
	 * Matches input and output port definitions whose direct parent is a content page as
	 * IS_CONTENT_PAGE defines it.
	 */
	final static NodeFilter PORT_DEFINITION_INSIDE_CONTENT_PAGE = new NodeFilter() {
		@Override
		public boolean matches(Node node) {
			if (!(node instanceof Element)) {
				return false;
			}

			Element element = (Element) node;
			String qualifiedName = element.getQualifiedName();
			if (!"InputPortDefinition".equals(qualifiedName) && !"OutputPortDefinition".equals(qualifiedName)) {
				return false;
			}

			return IS_CONTENT_PAGE.matches(element.getParent());
		}
	};
	/**
	 * Matches any element whose qualified name is a known flow type.
	 */
	final static NodeFilter FLOWS = new NodeFilter() {
		@Override
		public boolean matches(Node node) {
			if (!(node instanceof Element)) {
				return false;
			}

			Element element = (Element) node;
			if (PreTransformer.FlowType.getByQualifiedName(element.getQualifiedName()) != null) {
				return true;
			}
			return false;
		};
	};

	/**
	 * Matches a Page whose id equals the contentPage attribute of its hybrid module ancestor. A
	 * Page with no such ancestor does not match.
	 */
	final static NodeFilter IS_CONTENT_PAGE = new NodeFilter() {
		@Override
		public boolean matches(Node node) {
			if (!(node instanceof Element)) {
				return false;
			}

			Element page = (Element) node;
			String pageQualifiedName = page.getQualifiedName();
			if (!"Page".equals(pageQualifiedName)) {
				return false;
			}

			Element hybridModuleDefinition = AbstractNodeTransformation.getAncestorHybridModule(page);
			if (hybridModuleDefinition == null) {
				return false;
			}

			if (page.attributeValue("id").equals(hybridModuleDefinition.attributeValue("contentPage"))) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Delegates the decision entirely to the transformer helper.
	 */
	public final static NodeFilter SIDE_COMPONENT_CAPABLE = new NodeFilter() {
		@Override
		public boolean matches(Node node) {
			if (!(node instanceof Element)) {
				return false;
			}

			return WebML2IFMLTransformerHelper.isSideComponentCapable((Element) node);
		}
	};

	/**
	 * Matches Module and Action elements wherever they appear, with no parent check.
	 */
	public final static NodeFilter MODULE_AND_ACTION = new NodeFilter() {
		@Override
		public boolean matches(Node node) {
			if (!(node instanceof Element)) {
				return false;
			}

			String qualifiedName = ((Element) node).getQualifiedName();
			if(!("Module".equals(qualifiedName) || "Action".equals(qualifiedName))){
				return false;
			}

			return true;
		}
	};
}
