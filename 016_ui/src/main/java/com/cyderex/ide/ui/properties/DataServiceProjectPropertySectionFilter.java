package com.cyderex.ide.ui.properties;

/**
 * Section filter keyed on the com.cyderex.ide.DataServiceNature project nature.
 */
public class DataServiceProjectPropertySectionFilter extends AbstractProjectNaturePropertySectionFilter {

    public DataServiceProjectPropertySectionFilter() {
        super(new String[] { "com.cyderex.ide.DataServiceNature" }, false);
    }

}
