/*
 * Maps each of three view tags to a builder that makes a detached copy of a model element with the
 * same qualified name and only a chosen subset of its attributes. Callers pick a builder with
 * getByViewTag and then call build, which delegates to that builder's doBuild and rejects a null
 * result. Attribute names become namespaced QNames through getQName, which caches each lookup in a
 * shared static map filled on first use.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.QName;

final class ElementsBuilders {

	/**
	 * Keys are the view tags accepted by getByViewTag; the map is made unmodifiable once it is
	 * filled.
	 */
	private static final Map<String, IElementsBuilder> ELEMENTS_BUILDER_BY_VIEW;
	static {
		Map<String, IElementsBuilder> builders = Maps
				.newHashMap();
		builders.put("DomainModel", new DomainModelElementsBuilder());
		builders.put("SiteView", new SiteViewElementsBuilder());
		builders.put("ModuleView", new ModuleViewElementsBuilder());
		ELEMENTS_BUILDER_BY_VIEW = Collections.unmodifiableMap(builders);
	}

	private ElementsBuilders() {
	}

	public static final IElementsBuilder getByViewTag(String viewTag) {
		IElementsBuilder builder = ELEMENTS_BUILDER_BY_VIEW.get(viewTag);
		// An unknown tag fails fast with a NullPointerException carrying the tag, instead of
		// returning null.
		Preconditions.checkNotNull(builder, "Missing build for tag %s", viewTag);
		return builder;
	}

	public interface IElementsBuilder {
		Element build(@Nullable Element parent);
	}
	
	private static abstract class AbstractElementsBuilder implements IElementsBuilder {

		/**
		 * Final, so every builder gets the same null check: a doBuild that returns null makes
		 * build throw a NullPointerException naming the parent.
		 */
		@Override
		public final Element build(@Nullable Element parent) {
			Element element = doBuild(parent);
			Preconditions.checkNotNull(element,
					"Cannot build another element from %s", parent);
			return element;
		}
		
		abstract Element doBuild(Element parent);
		
	}
	
	private static final class SiteViewElementsBuilder extends AbstractElementsBuilder {

		private final String[] attributesToCopy = new String[] { "id", "name" };

		@Override
		Element doBuild(Element parent) {
			// The copy comes from the shared document factory, so it is a new element that is not
			// attached to parent's document.
			Element eviewElement = ModelInterfaceExtractor.DOC_FACTORY
					.createElement(parent.getQName());
			for (String attributeName : attributesToCopy) {
				QName qName = getQName(attributeName);
				// emptyToNull turns an empty or missing value into null, and dom4j's addAttribute
				// adds nothing for a null value, so blank attributes are left out of the copy.
				eviewElement.addAttribute(qName,
						Strings.emptyToNull(parent.attributeValue(qName)));
			}
			return eviewElement;
		}

	}

	/**
	 * Resolves the name in the webml namespace once and caches it; a name MFElementHelper cannot
	 * resolve throws NullPointerException and is not cached, so the next call tries again.
	 */
	private static QName getQName(String attributeName) {
		QName qName = QNAME_BY_ATTRIBUTE_NAME.get(attributeName);
		if (qName == null) {
			qName = Preconditions.checkNotNull(MFElementHelper.getQName(
					attributeName, "webml"));
			QNAME_BY_ATTRIBUTE_NAME.put(attributeName, qName);
		}
		return qName;
	}

	private static final Map<String, QName> QNAME_BY_ATTRIBUTE_NAME = Maps
			.newHashMap();

	private static final class ModuleViewElementsBuilder extends AbstractElementsBuilder {

		private final String[] attributesToCopy = new String[] { "id", "name" };

		@Override
		Element doBuild(Element parent) {
			Element eviewElement = ModelInterfaceExtractor.DOC_FACTORY
					.createElement(parent.getQName());
			for (String attributeName : attributesToCopy) {
				QName qName = getQName(attributeName);
				eviewElement.addAttribute(qName,
						Strings.emptyToNull(parent.attributeValue(qName)));
			}
			// Only hybrid module definitions also carry the single-layout flag; other module view
			// elements get just id and name.
			if ("HybridModuleDefinition"
					.equals(parent.getQualifiedName())) {
				eviewElement.addAttribute(ModuleProject.SINGLE_LAYOUT_ATTRIBUTE_QNAME,
						Strings.emptyToNull(parent
								.attributeValue(ModuleProject.SINGLE_LAYOUT_ATTRIBUTE_QNAME)));
			}
			return eviewElement;
		}
		
	}

	private static final class DomainModelElementsBuilder extends AbstractElementsBuilder {

		@Override
		Element doBuild(Element parent) {
			Element eviewElement = ModelInterfaceExtractor.DOC_FACTORY
					.createElement(parent.getQName());
			String qualifiedName = parent.getQName()
					.getQualifiedName();
			// The attributes to copy come from the clipboard handler registered for this element's
			// qualified name.
			AbstractMFClipboardHandler handler = AbstractXMLEPSubProject
					.getClipboardHandlerForQualifiedName(qualifiedName);
			// Without a handler, the copy keeps only the element name, not even its id.
			if (handler == null) {
				return eviewElement;
			}
			QName idQName = getQName("id");
			eviewElement.addAttribute(idQName,
					Strings.emptyToNull(parent.attributeValue(idQName)));
			for (IClipboardAttributeDescriptor descr : handler
					.getAttributesToCopy()) {
				String attributeName = descr.getAttributeName();
				// Attributes named with the gr: prefix are never copied, even when the handler
				// lists them.
				if (attributeName.startsWith("gr:")) {
					continue;
				}
				QName qName = getQName(attributeName);
				eviewElement.addAttribute(qName,
						Strings.emptyToNull(parent.attributeValue(qName)));
			}
			return eviewElement;
		}
		
	}
}
