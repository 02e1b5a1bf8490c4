/*
 * Reports whether an element is its owner's default, meaning the owner's "default" attribute
 * equals the element's id. The owner is the element's parent, or the grandparent when the parent
 * is an Operations or Events container.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import org.dom4j.Element;

public final class DefaultPropertyInfo {

    private final Element owner;

    public DefaultPropertyInfo(Element owner) {
        this.owner = owner;
        assert owner != null;
    }

    public Element getOwner() {
        return owner;
    }

    /**
     * For an element inside Operations or Events, returns the component above that container;
     * otherwise returns the direct parent.
     */
    public static Element getDefaultOwnerElement(Element element) {
        Element parent = element.getParent();
        final String parentQualifiedName = parent.getQualifiedName();
        if ("Operations".equals(parentQualifiedName) || "Events".equals(parentQualifiedName)) {
            return parent.getParent();
        }
        return parent;
    }

    /**
     * Returns null when the element is not its owner's default. The element must have an id,
     * because the comparison is called on its id value.
     */
    public static DefaultPropertyInfo get(Element element) {
        final Element owner = getDefaultOwnerElement(element);
        if (!element.attributeValue("id").equals(owner.attributeValue("default"))) {
            return null;
        }
        return new DefaultPropertyInfo(owner);
    }

}
