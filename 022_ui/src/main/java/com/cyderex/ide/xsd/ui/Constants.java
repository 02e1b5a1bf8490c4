/*
 * Shared constants for the XSD UI: two namespace entries, each with a prefix and URI, and
 * attribute names built from the WRXSD prefix with matching display labels. It also holds a
 * content folder name and a comparator that orders model elements by their name attribute.
 */
package com.cyderex.ide.xsd.ui;

import com.cyderex.commons.mf.IMFElement;

import java.util.Comparator;

public interface Constants {

    enum XsdNamespace {

        WRXSD("wrxsd", "http://www.cyderex.com/2012/WebML/WRXSD"),
        XSD("xsd", "http://www.w3.org/2001/XMLSchema");

        public final String prefix;
        public final String uri;
        public final String name;

        private XsdNamespace(final String name, final String uri) {
            this.name = name;
            this.uri = uri;
            // The prefix is the name plus a colon, so WRXSD gives "wrxsd:" and the attribute names
            // below become, for example, "wrxsd:provider".
            this.prefix = name + ":";
        }
    }

    public static final String XSD_PROVIDER_ATTR_NAME = XsdNamespace.WRXSD.prefix + "provider";

    public static final String XSD_PROVIDER_ATTR_LABEL = "XSD Provider";

    public static final String XSD_TYPE_ATTR_NAME = XsdNamespace.WRXSD.prefix + "type";

    public static final String XSD_TYPE_ATTR_LABEL = "XSD Type";

    public static final String XSD_ELEMENT_ATTR_NAME = XsdNamespace.WRXSD.prefix + "element";

    public static final String XSD_ELEMENT_ATTR_LABEL = "XSD Element";

    public final String CONTENT_FILES_DIR_NAME = "WebContent";

    public static final Comparator<IMFElement> MF_NAME_COMPARATOR = new Comparator<IMFElement>() {

        @Override
        public int compare(IMFElement o1, IMFElement o2) {
            // Case-insensitive comparison of the two "@name" values; a null name value on o1
            // throws NullPointerException.
            return o1.valueOf("@name").compareToIgnoreCase(o2.valueOf("@name"));
        }
    };
}
