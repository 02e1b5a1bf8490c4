package com.cyderex.ide.ui.properties;

/**
 * This filter implements selection conditions for projects that do not have
 * the Web nature.
 */
public class NonWebNaturePropertySectionFilter extends
        AbstractProjectNaturePropertySectionFilter {

    /**
     * The nature id and the true flag go to the parent filter, which does the matching.
     */
    public NonWebNaturePropertySectionFilter() {
        super(new String[] { "com.cyderex.ide.WebNature" }, true);
    }

}
