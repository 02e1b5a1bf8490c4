/*
 * Role mobile filter that adds nothing to the inherited mobile section filter.
 */
package com.cyderex.ide.ui.properties;

public final class RoleMobilePropertySectionFilter extends MobilePropertySectionFilter {

}
