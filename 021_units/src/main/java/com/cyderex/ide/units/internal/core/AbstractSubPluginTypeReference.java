/*
 * Resolves a reference element in a plugin definition XML to the sub plugin type it names. The
 * constructor checks the element, finds the nearest enclosing sub plugin element with the same
 * elementName by walking up the dom4j tree, and turns its nesting into a slash-separated path that
 * starts with the top type's name. getReferencedSubPluginType later compares that path with the
 * path names in the top type's sub type tree and caches what it finds. The path is fixed at
 * construction, while the lookup waits until the sub types are first asked for.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ISubPluginTypeReference;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

abstract class AbstractSubPluginTypeReference<T extends ITopPluginType, S extends ISubPluginType<?, ?, ?, ?>>
		extends AbstractPluginModelElement implements ISubPluginTypeReference<S> {

	private final String elementName;

	private final String elementPathName;

	/**
	 * Set on the first call to getReferencedSubPluginType, so a lookup that found nothing is
	 * cached as null and the tree is not searched again.
	 */
	private boolean init;

	private final T topPluginType;

	private ISubPluginType<?, ?, ?, ?> refSubPluginType;

	protected final int figureDisplayOrder;

	/**
	 * Reference elements must use this tag plus the "Reference" suffix, and path building stops
	 * climbing at the first ancestor whose tag differs from it.
	 */
	private final String fSubPluginElementTag;

	public AbstractSubPluginTypeReference(Element elem, T topPluginType,
			IPluginModel pluginModel, S parent, String subPluginElementTag)
			throws Exception {
		super(pluginModel, parent);

		fSubPluginElementTag = subPluginElementTag;

		elementName = PluginTypeHelper.getAttribute(elem, "elementName");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(elementName), "Missing element name");
		Preconditions.checkArgument(
				(subPluginElementTag + "Reference").equals(elem
						.getQualifiedName()));

		elementPathName = computeElementPathName(elem.getParent(), elementName,
				topPluginType);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(elementPathName));
		this.topPluginType = topPluginType;
		// A missing or non-numeric figureDisplayOrder parses as 0, and negative values are raised
		// to 0, so "-3" gives 0 and "7" gives 7.
		this.figureDisplayOrder = Math.max(NumberUtils.toInt(
				elem.attributeValue("figureDisplayOrder", "0"), 0), 0);
	}

	private String computeElementPathName(Element node, String elementName,
			T topPluginType) {
		// Only direct children of this node with the sub plugin tag are in scope, and a miss
		// retries one level further up.
		Map<String, Element> scopedElementsByElementName = getScopedElementsByElementName(node);
		Element subComp = scopedElementsByElementName.get(elementName);
		if (subComp != null) {
			List<String> tokens = Lists.newArrayList();
			// Each element that is itself a sub plugin element adds its elementName to the front,
			// so nesting A > B gives [A, B], and top type T then gives "T/A/B".
			while (fSubPluginElementTag.equals(subComp.getQualifiedName())) {
				tokens.add(0, PluginTypeHelper.getAttribute(subComp, "elementName"));
				subComp = subComp.getParent();
			}
			tokens.add(0, topPluginType.getName());
			return Joiner.on('/').join(tokens);
		}

		// not declared at this level: look in the enclosing scope
		return computeElementPathName(node.getParent(), elementName,
				topPluginType);
	}

	private Map<String, Element> getScopedElementsByElementName(Element node) {
		Map<String, Element> scopedElementsByElementName = Maps.newHashMap();
		for (Element subCompElem : Elements.selectElements(node, fSubPluginElementTag)) {
			String tag = PluginTypeHelper.getAttribute(subCompElem, "elementName");
			// Two sub plugin elements with the same elementName under one node fail with
			// IllegalStateException.
			Preconditions.checkState(!scopedElementsByElementName.containsKey(tag));
			scopedElementsByElementName.put(tag, subCompElem);
		}
		return scopedElementsByElementName;
	}

	@Override
	public final String getElementName() {
		return elementName;
	}

	@Override
	public final String getElementPathName() {
		return elementPathName;
	}

	@Override
	public final String toString() {
		return getElementName();
	}

	@Override
	public final S getReferencedSubPluginType() {
		if (!init) {
			init = true;
			refSubPluginType = findReferencedSubUnitType(
					topPluginType.getSubPluginTypes());
		}
		return (S) refSubPluginType;
	}

	private ISubPluginType findReferencedSubUnitType(List<ISubPluginType> subTypes) {
		// Depth-first search: a node is matched before its children are searched, and the first
		// match in list order wins.
		for (ISubPluginType subType : subTypes) {
			if (elementPathName.equals(subType.getPathName())) {
				return subType;
			}

			ISubPluginType foundSubType = findReferencedSubUnitType(
					subType.getSubPluginTypes());
			if (foundSubType != null) {
				return foundSubType;
			}
		}

		return null;
	}

	@Override
	public final int getFigureDisplayOrder() {
		return figureDisplayOrder;
	}
}
