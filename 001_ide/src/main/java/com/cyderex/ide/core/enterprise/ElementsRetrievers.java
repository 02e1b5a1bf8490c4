/*
 * Maps each of three view tags to a retriever that picks, from a view's element tree, the elements
 * an enterprise project may expose, and that decides for each attribute whether it may be shared.
 * getByViewTag returns the retriever for a tag. retrieve walks or queries the tree, and
 * mayBeShared checks the tag of the element that owns the attribute. The module view retriever
 * also consults the module nature's visibility provider, fetched lazily, both to skip whole module
 * definitions and to drop any collected element that sits under an element the provider hides.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.WRCoreDebug;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

final class ElementsRetrievers {

	static final IElementsRetriever getByViewTag(String viewTag) {
		IElementsRetriever retriever = ELEMENTS_RETRIEVER_BY_VIEW.get(viewTag);
		// Unknown tags throw a NullPointerException with the tag in the message.
		Preconditions.checkNotNull(retriever, "Missing retriever for tag %s",
				viewTag);
		return retriever;
	}

	public interface IElementsRetriever {
		Collection<Element> retrieve(Element parentElement);

		boolean mayBeShared(@Nonnull Attribute attribute, @Nonnull IProject project);
	}
	
	static abstract class AbstractElementsRetriever implements IElementsRetriever {
		
	}

	private static final class ModuleViewElementsRetriever extends AbstractElementsRetriever {

		/**
		 * Child tags of a module definition that are collected along with it and whose attributes
		 * may be shared.
		 */
		private static final Set<String> PORT_DEFINITION_QUALIFIED_NAMES = ImmutableSet
				.of("InputPortDefinition", "OutputPortDefinition",
						"SuccessPortDefinition", "ErrorPortDefinition");

		private ElementsVisibilityProviders.AbstractElementsVisibilityProvider fAccessValidator;

		private static boolean DEBUG;
		static {
			if (DEBUG = WRCoreDebug.ENTERPRISE_PROJECT
					.isEnabled() && "".equals("xxx")) {
				MFDebugHelper.printOutRemove();
			}
		}

		/**
		 * Fetched on first use and cast to the abstract type so that the package-level
		 * canMakeVisible can be called; getByNatureId throws if the nature has no provider.
		 */
		private ElementsVisibilityProviders.AbstractElementsVisibilityProvider getAccessValidator() {
			if (fAccessValidator == null) {
				fAccessValidator = (ElementsVisibilityProviders.AbstractElementsVisibilityProvider) ElementsVisibilityProviders
						.getByNatureId("com.cyderex.ide.ModuleNature");
			}
			return fAccessValidator;
		}

		@Override
		public Collection<Element> retrieve(Element view) {
			Set<Element> elements = Sets.newHashSet();
			// The view itself is always part of the result.
			elements.add(view);
			Set<Element> mainElements = Sets.newHashSet();
			findMainElements(view, mainElements);
			if (DEBUG) {
				// check correctness against own rules
				Set<Element> temp = Sets.newHashSet(view
						.selectNodes(".//*["
								+ "self::ModulePackage" + " or "
								+ "self::ActionDefinition" + " or "
								+ "self::HybridModuleDefinition" + ""
								+ "]"));
				Preconditions.checkState(temp.equals(mainElements));
			}

			// Only an explicit false skips a definition; a null from canMakeVisible counts as no
			// objection.
			for (Element genericModuleDefinition : mainElements) {
				Boolean canBeShared = getAccessValidator()
						.canMakeVisible(genericModuleDefinition);
				if (canBeShared != null && !canBeShared) {
					continue;
				}
				elements.add(genericModuleDefinition);
				// Only direct children that are port definitions are added, together with their
				// direct PortDefinitionParameter children.
				for (Element child : Elements
						.elements(genericModuleDefinition)) {
					if (!PORT_DEFINITION_QUALIFIED_NAMES
							.contains(child.getQualifiedName())) {
						continue;
					}
					elements.add(child);
					elements.addAll(child.selectNodes("PortDefinitionParameter"));
				}
			}

			// Second pass: each collected element is kept only if neither it nor any ancestor up
			// to the nearest ModuleView element is reported invisible. For example, a
			// PortDefinitionParameter whose InputPortDefinition is visible but whose enclosing
			// ModulePackage returns false is removed, while an element whose whole chain answers
			// null or true survives.
			for (Iterator<Element> i = elements.iterator(); i.hasNext();) {
				Element e = i.next();
				while (e != null) {
					if ("ModuleView".equals(e.getQualifiedName())) {
						break;
					}
					Boolean visible = getAccessValidator().canMakeVisible(e);
					if (visible == null || visible == true) {
						e = e.getParent();
						// Reaching the document root without meeting a ModuleView element keeps
						// the element.
						if (e == null) {
							break;
						}
						continue;
					}
					i.remove();
					break;
				}
			}

			// Copied from a hash set, so the order of the returned list is not defined.
			return Lists.newArrayList(elements);
		}

		/**
		 * Collects ModulePackage, ActionDefinition and HybridModuleDefinition elements at any
		 * depth, including view itself, but does not descend into ViewComponents, Operations or
		 * Events subtrees.
		 */
		private static void findMainElements(Element view,
				Set<Element> mainElements) {
			String tag = view.getQualifiedName();
			if ("ModulePackage".equals(tag)
					|| "ActionDefinition".equals(tag)
					|| "HybridModuleDefinition".equals(tag)) {
				mainElements.add(view);
			}
			if ("ViewComponents".equals(tag) || "Operations".equals(tag)
					|| "Events".equals(tag)) {
				return;
			}
			for (Iterator<?> i = view.elementIterator(); i.hasNext();) {
				findMainElements((Element) i.next(), mainElements);
			}
		}

		@Override
		public final boolean mayBeShared(@Nonnull Attribute attribute,
				@Nonnull IProject enterpriseProject) {
			Element element = attribute.getParent();
			String tag = element.getQualifiedName();
			// Attributes of action definitions, port definitions and port parameters may always be
			// shared.
			if ("ActionDefinition".equals(tag)
					|| PORT_DEFINITION_QUALIFIED_NAMES.contains(tag)
					|| "PortDefinitionParameter".equals(tag)) {
				return true;
			} else if ("HybridModuleDefinition".equals(tag)) {
				if (!Strings.isNullOrEmpty(element.attributeValue("contentPage"))) {
					return false;
				} else if (!"true".equals(element
							.attributeValue(ModuleProject.SINGLE_LAYOUT_ATTRIBUTE_QNAME))) {
					return false;
				}
				return true;
			}
			return false;
		}
		
	}

	private static final class SiteViewElementsRetriever extends AbstractElementsRetriever {

		private static final Set<String> SHARABLE_QUALIFIED_NAMES = ImmutableSet
				.of("SiteView", "LandingEvent", "LandingEventParameter");

		@Override
		public Collection<Element> retrieve(Element siteView) {
			Set<Element> result = Sets.newHashSet();
			result.add(siteView);
			// Collects every LandingEvent at any depth below the site view, plus the direct
			// LandingEventParameter children of each one.
			for (Iterator<?> it = siteView.selectNodes(".//LandingEvent")
					.iterator(); it.hasNext();) {
				Element landingEvent = (Element) it.next();
				result.add(landingEvent);
				result.addAll(landingEvent.selectNodes("LandingEventParameter"));
			}
			return result;
		}

		@Override
		public final boolean mayBeShared(@Nonnull Attribute attribute,
				@Nonnull IProject enterpriseProject) {
			return SHARABLE_QUALIFIED_NAMES.contains(attribute.getParent()
							.getQualifiedName());
		}
		
	}

	private static final class DomainModelElementsRetriever extends AbstractElementsRetriever {

		@Override
		public Collection<Element> retrieve(Element dataModel) {
			// Selects every descendant element except those named Comment. The data model element
			// itself is not included, and descendants of a Comment element are still selected.
			return dataModel.selectNodes(".//*[not(self::Comment)]");
		}

		@Override
		public final boolean mayBeShared(@Nonnull Attribute attribute,
				@Nonnull IProject enterpriseProject) {
			// Every attribute of a domain model element may be shared.
			return true;
		}
		
	}

	/**
	 * Keys match the view tags used by ElementsBuilders.
	 */
	private static final Map<String, IElementsRetriever> ELEMENTS_RETRIEVER_BY_VIEW;
	static {
		Map<String, IElementsRetriever> retrievers = Maps
				.newHashMap();
		retrievers.put("DomainModel", new DomainModelElementsRetriever());
		retrievers.put("SiteView", new SiteViewElementsRetriever());		
		retrievers.put("ModuleView", new ModuleViewElementsRetriever());
		ELEMENTS_RETRIEVER_BY_VIEW = Collections.unmodifiableMap(retrievers);
	}

	private ElementsRetrievers() {
	}

}
