/*
 * Snapshots certain child elements of one model element as detached DOM copies and recreates them
 * under a target element. These are layout parameters and the conditional layout, visibility and
 * disable children. A static table lists, for each public type, the tags of those child types that
 * its clipboard handler accepts; get, the constructor and transferTo all read this table. When the
 * source has no children for a tag, the copies stored in the parent snapshot are inherited
 * instead.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.IConditionalAttributeVisibility;
import com.cyderex.ide.model.IConditionalEventDisable;
import com.cyderex.ide.model.IConditionalEventVisibility;
import com.cyderex.ide.model.IConditionalFieldDisable;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalFieldVisibility;
import com.cyderex.ide.model.ILayoutParameter;

import java.util.Collection;
import java.util.Set;

import org.dom4j.Element;

public final class LayoutSubElements extends LayoutProperties {
	
	/**
	 * Maps a public type to the qualified tags of the sub-elements it can hold; a type missing
	 * from this table has no sub-element support.
	 */
	private static final ImmutableSetMultimap<Class<? extends IMFElement>, String> AVAILABLE_SUB_ELEMENT_TAGS;
	
	static {
		Set<Class<? extends IMFElement>> allSubElementsPublicTypes = Sets.newHashSet();
		allSubElementsPublicTypes.add(ILayoutParameter.class);
		allSubElementsPublicTypes.add(IConditionalFieldLayout.class);
		allSubElementsPublicTypes.add(IConditionalAttributeVisibility.class);
		allSubElementsPublicTypes.add(IConditionalFieldVisibility.class);
		allSubElementsPublicTypes.add(IConditionalFieldDisable.class);
		allSubElementsPublicTypes.add(IConditionalEventVisibility.class);
		allSubElementsPublicTypes.add(IConditionalEventDisable.class);
		ImmutableSetMultimap.Builder<Class<? extends IMFElement>, String> builder = ImmutableSetMultimap.builder();
		for(Class<? extends IMFElement> publicType : LayoutProperties.PUBLIC_TYPES) {
			WRCorePlugin plugin = WRCorePlugin.getDefault();
			// Class initialization needs the core plugin and a clipboard handler for each public
			// type.
			AbstractMFClipboardHandler clipboardHandler = plugin.getClipboardHandler(publicType);
			Collection<Class<? extends IMFElement>> childPublicTypes = clipboardHandler.getChildNodeTypesMap().values();
			for (Class<? extends IMFElement> childPublicType : allSubElementsPublicTypes)
				if (childPublicTypes.contains(childPublicType)) {
					String tag = MFElementHelper.readQualifiedName(childPublicType);
					builder.put(publicType, tag);
				}
		}
		AVAILABLE_SUB_ELEMENT_TAGS = builder.build();
	}
	
	/**
	 * Returns null for a null source or for a type with no entry in the table.
	 */
	public static final LayoutSubElements get(IMFElement source, LayoutSubElements parentLayoutProperties) {
		if(source != null && AVAILABLE_SUB_ELEMENT_TAGS.containsKey(source.getPublicType())) {
			return new LayoutSubElements(source, parentLayoutProperties);
		}
		return null;
	}
	
	private final ImmutableSetMultimap<String, Element> fSubElements;
	/**
	 * The computeId key, which may be null or empty; LayoutPropertiesSet logs and discards such
	 * snapshots.
	 */
	final String id;
	
	private LayoutSubElements(IMFElement model, LayoutSubElements parentLayoutProperties) {
		super();
		Preconditions.checkNotNull(model);
		id = LayoutProperties.computeId(model);
		ImmutableSetMultimap.Builder<String, Element> builder = ImmutableSetMultimap.builder();
		for(String subElementTag : AVAILABLE_SUB_ELEMENT_TAGS.get(model.getPublicType())) {
			Collection<IMFElement> subElements = model.selectElements(subElementTag);
			if(subElements == null || subElements.isEmpty()) {
				// Inheritance: if the source had two conditional-visibility elements and this
				// child has none, this snapshot stores copies of those two.
				if(parentLayoutProperties != null) {
					for(Element parentSubElement : parentLayoutProperties.fSubElements.get(subElementTag)) {
						Element element = parentSubElement.createCopy();
						builder.put(subElementTag, element);
					}
				}
				continue;
			}
			for(IMFElement child : subElements) {
				// Copies are detached from the live model, so later edits to the source do not
				// change the snapshot.
				Element element = ((MFElement)child).getDOMElement().createCopy();
				builder.put(subElementTag, element);
			}
		}
		fSubElements = builder.build();
	}
	
	@Override
	public void transferTo(MFElement targetElement) {
		Preconditions.checkNotNull(targetElement);
		// The target's own type decides which tags are written, so stored tags that the target
		// type does not accept are not transferred.
		for(String subElementTag : AVAILABLE_SUB_ELEMENT_TAGS.get(targetElement.getPublicType())) {
			for(Element subElement : fSubElements.get(subElementTag)) {
				// A fresh copy is made on each transfer, so the same snapshot can be applied
				// several times.
				Element element = createCopy(subElement);
				IMFElement newElement = MFElementHelper.createElement(element, "webml");
				// Elements the helper cannot build are skipped.
				if(newElement != null) {
					targetElement.addChild(newElement, null);
				}
			}
		}
	}
	
	@Deprecated
	public static Element createCopy(Element element) {
		Element result = MFElementHelper.createCopy(
				element,
				"webml");
		//Drops the data attached to the copied nodes
		clearData(result);
		return result;
	}
	
	/**
	 * Recurses depth-first through the element children only.
	 */
	private static void clearData(Element element) {
		element.setData(null);
		for(Object child : element.elements()) {
			if(child instanceof Element) {
				clearData((Element)child);
			}
		}
	}
}
