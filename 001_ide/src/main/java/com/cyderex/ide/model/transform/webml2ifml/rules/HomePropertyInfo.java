/*
 * Tells whether an element is the home of its SiteView. get finds the nearest SiteView, which can
 * be the element itself, and returns an info holding it only when the element's id equals that
 * SiteView's "home" attribute; otherwise it returns null.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import org.dom4j.Element;

public final class HomePropertyInfo {

    private final Element siteView;

    public HomePropertyInfo(Element siteView) {
        this.siteView = siteView;
        assert siteView != null;
    }

    public Element getSiteView() {
        return siteView;
    }

    /**
     * The search starts at the element itself and returns null when no SiteView encloses it.
     */
    public static Element getAncestorSiteView(Element element) {
        for (Element e = element; e != null; e = e.getParent()) {
            if ("SiteView".equals(e.getQualifiedName())) {
                return e;
            }
        }
        return null;
    }

    public static HomePropertyInfo get(Element element) {
        Element siteView = getAncestorSiteView(element);
        if (siteView == null) {
            return null;
        }
        // if this is not home, just return null
        if (!element.attributeValue("id").equals(siteView.attributeValue("home"))) {
            return null;
        }
        return new HomePropertyInfo(siteView);
    }
}
