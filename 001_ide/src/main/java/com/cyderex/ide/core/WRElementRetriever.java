/*
 * Resolves ids and id references against one MF root element and returns the backing dom4j
 * elements. A "to" reference to a NavigationFlow, DataFlow, SuccessFlow or ErrorFlow is answered
 * from the incoming-flow list of the referenced element. Every other reference goes to the
 * superclass.
 */
package com.cyderex.ide.core;

import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.ITargetDataFlowElement;
import com.cyderex.ide.model.ITargetErrorFlowElement;
import com.cyderex.ide.model.ITargetNavigationFlowElement;
import com.cyderex.ide.model.ITargetSuccessFlowElement;

import java.util.Collection;

import org.dom4j.Element;
import org.dom4j.QName;

public class WRElementRetriever extends AbstractWorkspaceElementRetriever {

	/**
	 * Set once in the constructor; every lookup goes through this root.
	 */
	private IMFRootElement root;

	public WRElementRetriever(IMFRootElement root) {
		this.root = root;
	}

	@Override
	public Element getById(String id) {
		final IMFElement elem = this.root.getElementById(id);
		if (elem != null) {
			return ((MFElement) elem).getDOMElement();
		}
		return null;
	}

	@Override
	public Collection<Element> getByIdRef(String idref, QName attributeQName,
		QName elementQName) {
		// Only the "to" attribute is handled here. The check uses the qualified name, so a
		// prefixed attribute name does not match.
		if ("to".equals(attributeQName.getQualifiedName())) {
			final IMFElement element = this.root.getElementById(idref);
			final String qualifiedName = elementQName.getQualifiedName();
			if ("NavigationFlow".equals(qualifiedName)) {
				// Each branch returns a new HashSet, and that set is empty when the target id is
				// unknown or the target lacks the matching interface. For example, a DataFlow
				// lookup on an element that is not an ITargetDataFlowElement returns an empty set
				// and does not fall back to the superclass.
				final Collection<Element> result = Sets.newHashSet();
				if (element instanceof ITargetNavigationFlowElement) {
					for (IMFElement flow : ((ITargetNavigationFlowElement) element)
						.getIncomingNavigationFlowList()) {
						result.add(((MFElement) flow).getDOMElement());
					}
					return result;
				}
				return result;
			} else if ("DataFlow".equals(qualifiedName)) {
				final Collection<Element> result = Sets.newHashSet();
				if (element instanceof ITargetDataFlowElement) {
					for (IMFElement flow : ((ITargetDataFlowElement) element)
						.getIncomingDataFlowList()) {
						result.add(((MFElement) flow).getDOMElement());
					}
					return result;
				}
				return result;
			} else if ("SuccessFlow".equals(qualifiedName)) {
				final Collection<Element> result = Sets.newHashSet();
				if (element instanceof ITargetSuccessFlowElement) {
					for (IMFElement flow : ((ITargetSuccessFlowElement) element)
						.getIncomingSuccessFlowList()) {
						result.add(((MFElement) flow).getDOMElement());
					}
					return result;
				}
				return result;
			} else if ("ErrorFlow".equals(qualifiedName)) {
				final Collection<Element> result = Sets.newHashSet();
				if (element instanceof ITargetErrorFlowElement) {
					for (IMFElement flow : ((ITargetErrorFlowElement) element)
						.getIncomingErrorFlowList()) {
						result.add(((MFElement) flow).getDOMElement());
					}
					return result;
				}
				return result;
			}
		}
		// Other attributes, and "to" with any other element name, use the inherited lookup.
		return super.getByIdRef(idref, attributeQName, elementQName);
	}
}
