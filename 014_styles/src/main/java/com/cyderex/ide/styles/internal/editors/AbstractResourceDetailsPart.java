/*
 * Shared base for titled detail sections of the resources page, fixing the width hint of their
 * row-header labels.
 */
package com.cyderex.ide.styles.internal.editors;

abstract class AbstractResourceDetailsPart extends AbstractResourcesSectionPart {

    static final int HEADER_WIDTH = 70;

    AbstractResourceDetailsPart(ResourcesPage resourcesPage, String title, boolean canBeExpanded, boolean startExpanded) {
        super(resourcesPage, title, canBeExpanded, startExpanded);
    }

}
